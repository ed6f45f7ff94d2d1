// Stand-in for the framework's HTML text buffer (cn.cerc.db.core.HtmlWriter): components print
// their markup into it.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    /** Appends the text as it is; with arguments the text is a String.format pattern. */
    public HtmlWriter print(String text, Object... args) {
        if (args != null && args.length > 0)
            builder.append(String.format(text, args));
        else if (text != null)
            builder.append(text);
        return this;
    }

    /** Like print, then a line break. */
    public HtmlWriter println(String text, Object... args) {
        print(text, args);
        builder.append("\n");
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
