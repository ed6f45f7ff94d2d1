package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

/** A book (a running total kept in a table) that UpdateManager feeds with the data items it accepts. */
public interface IBook {

    /** Applies one data item of the month to the book; items of other kinds are ignored. */
    void update(IHandle handle, String bookMonth, Object data) throws DataException;
}
