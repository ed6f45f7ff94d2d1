package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;

/** Searches business records of several sources over a date range (see BatchManager). */
public class SearchManager extends BatchManager {

    /**
     * Only passes the handle on; the searching is BatchManager's.
     */
    public SearchManager(IHandle handle) {
        super(handle);
    }
}
