// Stand-in for the framework's grid paging (cn.cerc.ui.grid.MutiPage): the stand-in prints all
// records on one page, so only the page size is kept.
package cn.cerc.ui.grid;

public class MutiPage {
    private int pageSize = 100;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
