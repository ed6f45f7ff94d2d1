// Stand-in for the framework's batch of book sources (cn.cerc.mis.book.BatchManager): a handle with a
// date range; startNow() opens each source, collects its records and hands each to the book handlers.
package cn.cerc.mis.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

public class BatchManager extends Handle {

    /** Takes one record; virtual: the record was made up rather than read. False stops the run. */
    @FunctionalInterface
    public interface IBookHandler {
        boolean process(Object bookData, boolean virtual);
    }

    private final List<IBookSource> sources = new ArrayList<>();
    private final List<IBookHandler> books = new ArrayList<>();
    private Datetime dateFrom = new Datetime();
    private Datetime dateTo = new Datetime();

    public BatchManager(IHandle handle) {
        super(handle.getSession());
    }

    /** The range; wholeDays: from the start of the first day to the end of the last. */
    public void setDateRange(Datetime dateFrom, Datetime dateTo, boolean wholeDays) {
        this.dateFrom = wholeDays ? dateFrom.toDayStart() : dateFrom;
        this.dateTo = wholeDays ? dateTo.toDayEnd() : dateTo;
    }

    public Datetime getDateFrom() {
        return dateFrom;
    }

    public Datetime getDateTo() {
        return dateTo;
    }

    public void addSource(IBookSource source) {
        sources.add(source);
    }

    public List<IBookSource> getSources() {
        return sources;
    }

    public void addBook(IBookHandler book) {
        books.add(book);
    }

    public void startNow() throws cn.cerc.db.core.DataException {
        for (IBookSource source : sources) {
            source.open(this);
            BookDataList list = new BookDataList();
            source.output(list);
            for (Object item : list)
                for (IBookHandler book : books)
                    if (!book.process(item, false))
                        return;
        }
    }
}
