// Stand-in for the framework's SQL text builder (cn.cerc.db.core.SqlText): lines added with
// add(text) or add(format, args) (String.format), joined by line breaks; maximum() is the row limit
// a query applies when it opens the text (-1 = none).
package cn.cerc.db.core;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private int maximum = -1;

    public SqlText() {
    }

    public SqlText(String text) {
        add(text);
    }

    public SqlText add(String text) {
        if (text == null || text.isEmpty())
            return this;
        if (this.text.length() > 0)
            this.text.append("\n");
        this.text.append(text);
        return this;
    }

    public SqlText add(String format, Object... args) {
        if (args == null || args.length == 0)
            return add(format);
        return add(String.format(format, args));
    }

    public String text() {
        return text.toString();
    }

    public String getText() {
        return text();
    }

    public SqlText setText(String text) {
        clear();
        return add(text);
    }

    public SqlText clear() {
        text.setLength(0);
        return this;
    }

    public int maximum() {
        return maximum;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    @Override
    public String toString() {
        return text();
    }
}
