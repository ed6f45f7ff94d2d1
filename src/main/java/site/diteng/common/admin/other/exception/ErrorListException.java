package site.diteng.common.admin.other.exception;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;

/** Collects error messages; add() returns this so it can be thrown at once, checkErrors() throws when any. */
public class ErrorListException extends DataException {
    private static final long serialVersionUID = 1L;
    private final List<String> items = new ArrayList<>();

    public ErrorListException() {
        // The message is built from the items by getMessage, so the text given to super is not
        // used.
        super("");
    }

    public ErrorListException add(String format, Object... args) {
        // Without args, the text is kept as written, so a '%' in a plain message is not read as a
        // format.
        items.add(args.length > 0 ? String.format(format, args) : format);
        return this;
    }

    @Override
    public String getMessage() {
        return String.join("\n", items);
    }

    public void checkErrors() throws ErrorListException {
        // Throws this same object only when at least one error was added.
        if (!items.isEmpty())
            throw this;
    }
}
