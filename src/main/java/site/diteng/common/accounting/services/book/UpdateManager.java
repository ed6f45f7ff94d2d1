package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

/** Collects the data items of a document and, on execute(), applies each to every book added. */
public class UpdateManager {
    private final IHandle handle;
    private final List<IBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    /**
     * Stays "" until setBookMonth is called.
     */
    private String bookMonth = "";

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    /** The month (yyyyMM) the items belong to. */
    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(IBook book) {
        books.add(book);
    }

    /**
     * Returns the item so its setters can be chained.
     */
    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() throws DataException {
        // Every book gets every item and chooses by type what it books.
        for (IBook book : books)
            for (Object data : items)
                book.update(handle, bookMonth, data);
        // Cleared only when all books took all items; if a book throws, the items stay and a new
        // execute applies them again.
        items.clear();
    }
}
