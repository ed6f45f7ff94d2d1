package site.diteng.common.ord.other;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a document page to the products added to it: whether it worked, its messages and
 * the number of lines the document now has.
 */
public class ShoppingHandle {
    private boolean result;
    private int num;
    private final List<String> messages = new ArrayList<>();

    /**
     * Starts as an empty record, so getSr() is not null unless setSr(null) is called.
     */
    private ShoppingRecord sr = new ShoppingRecord("", "", 0);

    /** The user's draft document of the page's type (from the shopping cart). */
    public ShoppingRecord getSr() {
        return sr;
    }

    public ShoppingHandle setSr(ShoppingRecord sr) {
        this.sr = sr;
        return this;
    }

    public boolean isResult() {
        return result;
    }

    public ShoppingHandle setResult(boolean result) {
        this.result = result;
        return this;
    }

    public int getNum() {
        return num;
    }

    public ShoppingHandle setNum(int num) {
        this.num = num;
        return this;
    }

    public ShoppingHandle addMessage(String message) {
        // Null or empty messages are dropped, so the joined text has no blank breaks.
        if (message != null && !"".equals(message))
            messages.add(message);
        return this;
    }

    public String getMessage() {
        // Messages are joined with <br/> for display as HTML. With none, this returns "".
        return String.join("<br/>", messages);
    }
}
