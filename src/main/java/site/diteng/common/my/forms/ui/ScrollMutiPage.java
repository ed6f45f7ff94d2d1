package site.diteng.common.my.forms.ui;

/**
 * Paging of a card list that loads more while scrolling; the stand-in prints every record.
 */
public class ScrollMutiPage {
    /**
     * Records loaded per scroll step; 20 unless set.
     */
    private int pageSize = 20;

    public int getPageSize() {
        return pageSize;
    }

    public ScrollMutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
