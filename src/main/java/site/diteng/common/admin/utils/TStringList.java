package site.diteng.common.admin.utils;

import java.util.ArrayList;

/** A list of texts, as the older code keeps messages and document numbers. */
public class TStringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public int count() {
        return size();
    }

    /** The texts one per line. */
    public String text() {
        // CRLF between items, none at the end; an empty list gives "".
        return String.join("\r\n", this);
    }

    /** The text at index. */
    public String Strings(int index) {
        // An index out of range throws, as ArrayList.get does.
        return get(index);
    }
}
