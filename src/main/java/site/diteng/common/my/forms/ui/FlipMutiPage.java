package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

/**
 * Paging of a grid that flips page by page in the real client; the stand-in prints every record.
 */
public class FlipMutiPage extends MutiPage {

    /** The page sizes of the real client (small, middle, big pages). */
    public enum FlipSizeEnum {
        small, middle, big;
    }

    /**
     * Middle unless a page picks another size. setPageSize returns this for chaining.
     */
    private FlipSizeEnum flipSize = FlipSizeEnum.middle;

    public FlipMutiPage setPageSize(FlipSizeEnum flipSize) {
        this.flipSize = flipSize;
        return this;
    }

    public FlipSizeEnum getFlipSize() {
        return flipSize;
    }
}
