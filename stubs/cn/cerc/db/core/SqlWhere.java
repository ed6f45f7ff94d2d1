// Stand-in for the framework's where-clause builder (cn.cerc.db.core.SqlWhere). Conditions are joined
// with "and"; AND() opens a bracketed group joined to its parent with "and", OR() one joined with
// "or"; or() makes the current group join its own conditions with "or" (and() back to "and").
// build() puts "where ..." after the SQL it belongs to (a query's SqlText, or "select * from <table>"
// for SqlWhere.create(handle, entityClass)) and returns that SqlText. Values are written as SQL
// literals: text quoted and escaped, numbers as they are, booleans as 1/0, enums by ordinal.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jakarta.persistence.Table;

public class SqlWhere {

    public enum LinkOptionEnum {
        /** '%value%' */
        All,
        /** '%value' */
        Left,
        /** 'value%' */
        Right;
    }

    private final SqlWhere parent;
    private final SqlText sqlText;
    private final List<Object> items = new ArrayList<>();
    private String joiner = "and";
    private DataRow dataRow;
    private boolean built;

    public SqlWhere() {
        this(new SqlText());
    }

    public SqlWhere(SqlText sqlText) {
        this.parent = null;
        this.sqlText = sqlText;
    }

    private SqlWhere(SqlWhere parent) {
        this.parent = parent;
        this.sqlText = parent.sqlText;
        this.dataRow = parent.dataRow;
    }

    /** A where over the entity's table; with @EntityKey(corpNo = true) it starts with the session's corp. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        String name = table != null && !table.name().isEmpty() ? table.name() : entityClass.getSimpleName();
        SqlWhere where = new SqlWhere(new SqlText(String.format("select * from %s", name)));
        EntityKey key = entityClass.getAnnotation(EntityKey.class);
        if (handle != null && key != null && key.corpNo() && key.fields().length > 0)
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    public static SqlWhere create(Class<?> entityClass) {
        return create(null, entityClass);
    }

    /** Row that eq(field) with no value reads from. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    private SqlWhere item(String condition) {
        items.add(condition);
        return this;
    }

    /** Value as a SQL literal. */
    public static String toSql(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean b)
            return b ? "1" : "0";
        if (value instanceof Number)
            return DataRow.asString(value);
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        return "'" + Utils.safeString(value.toString()) + "'";
    }

    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return item(field + " is null");
        return item(field + "=" + toSql(value));
    }

    /** field = the set DataRow's value, only when that row has one. */
    public SqlWhere eq(String field) {
        if (dataRow != null && dataRow.hasValue(field))
            eq(field, dataRow.getValue(field));
        return this;
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return item(field + " is not null");
        return item(field + "<>" + toSql(value));
    }

    public SqlWhere gt(String field, Object value) {
        return item(field + ">" + toSql(value));
    }

    public SqlWhere gte(String field, Object value) {
        return item(field + ">=" + toSql(value));
    }

    public SqlWhere lt(String field, Object value) {
        return item(field + "<" + toSql(value));
    }

    public SqlWhere lte(String field, Object value) {
        return item(field + "<=" + toSql(value));
    }

    public SqlWhere between(String field, Object from, Object to) {
        return item(String.format("%s between %s and %s", field, toSql(from), toSql(to)));
    }

    /** field in (...); an empty list matches nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return item("1=2");
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(toSql(value));
        return item(String.format("%s in (%s)", field, String.join(",", list)));
    }

    /** field in (sqlList), the list already written as SQL, e.g. "'AB01','AB02'"; empty matches nothing. */
    public SqlWhere in(String field, String sqlList) {
        if (sqlList == null || sqlList.isBlank())
            return item("1=2");
        return item(String.format("%s in (%s)", field, sqlList));
    }

    public SqlWhere in(String field, Object[] values) {
        return in(field, values == null ? List.of() : java.util.Arrays.asList(values));
    }

    public SqlWhere in(String field, int[] values) {
        List<Object> list = new ArrayList<>();
        for (int value : values)
            list.add(value);
        return in(field, list);
    }

    /** (f1,f2,...) in ((v1,v2,...),...): rows matching any of the value groups; none matches nothing. */
    public SqlWhere inGroup(List<String> fields, List<Object[]> values) {
        if (values == null || values.isEmpty())
            return item("1=2");
        List<String> groups = new ArrayList<>();
        for (Object[] group : values) {
            List<String> list = new ArrayList<>();
            for (Object value : group)
                list.add(toSql(value));
            groups.add("(" + String.join(",", list) + ")");
        }
        return item(String.format("(%s) in (%s)", String.join(",", fields), String.join(",", groups)));
    }

    /** field like '%value%'; a value ending in "*" begins with the rest. */
    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value == null ? "" : value;
        if (text.endsWith("*"))
            return item(field + " like " + toSql(text.substring(0, text.length() - 1) + "%"));
        String pattern = switch (option) {
        case All -> "%" + text + "%";
        case Left -> "%" + text;
        case Right -> text + "%";
        };
        return item(field + " like " + toSql(pattern));
    }

    /** field is null (true) or is not null (false). */
    public SqlWhere isNull(String field, boolean value) {
        return item(field + (value ? " is null" : " is not null"));
    }

    /** Adds a condition written as SQL. */
    public SqlWhere add(String condition) {
        return item(condition);
    }

    /** Opens a group joined to this one with "and". */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(this);
        items.add(new Group("and", child));
        return child;
    }

    /** Opens a group joined to this one with "or". */
    public SqlWhere OR() {
        SqlWhere child = new SqlWhere(this);
        items.add(new Group("or", child));
        return child;
    }

    /** Joins this group's conditions with "or". */
    public SqlWhere or() {
        this.joiner = "or";
        return this;
    }

    /** Joins this group's conditions with "and". */
    public SqlWhere and() {
        this.joiner = "and";
        return this;
    }

    private record Group(String link, SqlWhere where) {
    }

    private String text() {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            String link = joiner;
            String cond;
            if (item instanceof Group g) {
                cond = g.where().text();
                if (cond.isEmpty())
                    continue;
                cond = "(" + cond + ")";
                link = g.link();
            } else {
                cond = item.toString();
            }
            if (sb.length() > 0)
                sb.append(" ").append(link).append(" ");
            sb.append(cond);
        }
        return sb.toString();
    }

    private SqlWhere root() {
        SqlWhere root = this;
        while (root.parent != null)
            root = root.parent;
        return root;
    }

    /** The conditions, without "where". */
    @Override
    public String toString() {
        return root().text();
    }

    /** Adds "where ..." (when there are conditions) to the SQL text and returns it; once only. */
    public SqlText build() {
        SqlWhere root = root();
        if (!root.built) {
            root.built = true;
            String text = root.text();
            if (!text.isEmpty())
                root.sqlText.add("where " + text);
        }
        return root.sqlText;
    }

    /** The SQL text with this where built into it. */
    public SqlText sqlText() {
        return build();
    }
}
