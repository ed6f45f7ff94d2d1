// Stand-in for the framework's book source (cn.cerc.mis.book.IBookSource): reads its records for the
// manager's corp and date range (open) and adds them to the list (output).
package cn.cerc.mis.book;

public interface IBookSource {

    void open(BatchManager manage);

    void output(BookDataList list) throws cn.cerc.db.core.DataException;
}
