// Stand-in for the framework's SQL batch (cn.cerc.db.dao.BatchScript): lines added with add() form
// one statement until addSemicolon(); exec() runs the statements in order on the database (inside
// the thread's Transaction when one is open) and clears the script.
package cn.cerc.db.dao;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class BatchScript {
    private final List<String> statements = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();
    private boolean newLine = false;

    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String text) {
        if (current.length() > 0)
            current.append(newLine ? "\n" : " ");
        current.append(text);
        return this;
    }

    public BatchScript add(String format, Object... args) {
        if (args == null || args.length == 0)
            return add(format);
        return add(String.format(format, args));
    }

    /** Ends the current statement. */
    public BatchScript addSemicolon() {
        String text = current.toString().trim();
        if (!text.isEmpty())
            statements.add(text);
        current.setLength(0);
        return this;
    }

    /** Whether added lines are joined with line breaks (else spaces). */
    public BatchScript setNewLine(boolean newLine) {
        this.newLine = newLine;
        return this;
    }

    public BatchScript clean() {
        statements.clear();
        current.setLength(0);
        return this;
    }

    public int size() {
        return statements.size() + (current.toString().isBlank() ? 0 : 1);
    }

    public List<String> items() {
        List<String> result = new ArrayList<>(statements);
        if (!current.toString().isBlank())
            result.add(current.toString().trim());
        return result;
    }

    public BatchScript exec() {
        List<String> list = items();
        clean();
        for (String sql : list)
            MysqlServer.execute(sql);
        return this;
    }

    @Override
    public String toString() {
        return String.join(";\n", items());
    }
}
