// Stand-in for the framework's query builder (cn.cerc.db.mysql.BuildQuery): SQL lines from add(),
// conditions from by...() joined with "and" into one where clause, then the group/order text, then
// the offset/limit; open() runs it as a MysqlQuery (dataSet()) and returns that query.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;

public class BuildQuery implements AutoCloseable {
    private final MysqlQuery dataSet;
    private final List<String> lines = new ArrayList<>();
    private final List<String> params = new ArrayList<>();
    private String groupText;
    private String orderText;
    private int offset;

    public BuildQuery(IHandle handle) {
        this.dataSet = new MysqlQuery(handle);
    }

    public BuildQuery add(String text) {
        if (text != null && !text.isEmpty())
            lines.add(text);
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        if (args == null || args.length == 0)
            return add(format);
        return add(String.format(format, args));
    }

    /** field = value (text quoted and escaped, numbers as they are, booleans as 1/0); text ending in "*" begins with; no condition for empty text. */
    public BuildQuery byField(String field, Object value) {
        if (value == null || "".equals(value))
            return this;
        if (value instanceof String text && text.endsWith("*"))
            params.add(field + " like " + SqlWhere.toSql(text.substring(0, text.length() - 1) + "%"));
        else
            params.add(field + "=" + SqlWhere.toSql(value));
        return this;
    }

    /** Adds a condition written as SQL (kept in brackets). */
    public BuildQuery byParam(String condition) {
        if (condition != null && !condition.isBlank())
            params.add("(" + condition + ")");
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        params.add(String.format("%s between %s and %s", field, SqlWhere.toSql(from), SqlWhere.toSql(to)));
        return this;
    }

    /** Any of the fields contains the text, or begins with it when it ends in "*" (nothing is added when the text is empty). */
    public BuildQuery byLink(String[] fields, String text) {
        if (Utils.isEmpty(text) || fields.length == 0)
            return this;
        String value = text.trim();
        String pattern = SqlWhere.toSql(value.endsWith("*") ? value.substring(0, value.length() - 1) + "%" : "%" + value + "%");
        List<String> items = new ArrayList<>();
        for (String field : fields)
            items.add(field + " like " + pattern);
        params.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    public BuildQuery byRange(String field, Object... values) {
        List<String> items = new ArrayList<>();
        for (Object value : values)
            items.add(SqlWhere.toSql(value));
        params.add(items.isEmpty() ? "1=2" : String.format("%s in (%s)", field, String.join(",", items)));
        return this;
    }

    public BuildQuery byRange(String field, String[] values) {
        return byRange(field, (Object[]) values);
    }

    public BuildQuery byRange(String field, int[] values) {
        Object[] items = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            items[i] = values[i];
        return byRange(field, items);
    }

    public BuildQuery byRange(String field, Collection<?> values) {
        return byRange(field, values.toArray());
    }

    /** field is null (true) or is not null (false). */
    public BuildQuery byNull(String field, boolean value) {
        params.add(field + (value ? " is null" : " is not null"));
        return this;
    }

    /** Text after the where clause, e.g. "group by ... order by ...". */
    public BuildQuery setOrderText(String text) {
        this.orderText = text;
        return this;
    }

    public BuildQuery setOrder(String text) {
        return setOrderText(text);
    }

    public BuildQuery setGroup(String text) {
        this.groupText = text;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        dataSet.setMaximum(maximum);
        return this;
    }

    public BuildQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getCommandText() {
        StringBuilder sb = new StringBuilder(String.join("\n", lines));
        if (!params.isEmpty())
            sb.append("\nwhere ").append(String.join(" and ", params));
        if (!Utils.isEmpty(groupText))
            sb.append("\n").append(groupText);
        if (!Utils.isEmpty(orderText))
            sb.append("\n").append(orderText);
        if (offset > 0) {
            int max = dataSet.maximum() > 0 ? dataSet.maximum() : Integer.MAX_VALUE;
            sb.append(String.format("\nlimit %d,%d", offset, max));
        }
        return sb.toString();
    }

    /** The query this builder opens into. */
    public MysqlQuery dataSet() {
        return dataSet;
    }

    public MysqlQuery open() {
        prepare();
        return dataSet.open();
    }

    public MysqlQuery openReadonly() {
        prepare();
        return dataSet.openReadonly();
    }

    private void prepare() {
        int max = dataSet.maximum();
        dataSet.clear();
        dataSet.setMaximum(max);
        dataSet.add(getCommandText());
    }

    /** Drops the built text and the query's rows. */
    @Override
    public void close() {
        lines.clear();
        params.clear();
        groupText = null;
        orderText = null;
        dataSet.clear();
    }

    @Override
    public String toString() {
        return getCommandText();
    }
}
