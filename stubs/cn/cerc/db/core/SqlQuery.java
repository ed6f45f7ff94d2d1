// Stand-in for the framework's SQL-backed DataSet (cn.cerc.db.core.SqlQuery). It holds a SqlText;
// open() runs it on the database and loads the rows (cursor on row 1). Unless opened read-only or
// disableStorage() was called, post() writes the current row back to the table named after the
// first FROM of the SQL: an appended row is inserted (the auto-increment key, e.g. UID_, is read
// back), a changed row is updated by its key with the fields that changed, and delete() deletes the
// current row by its key. The key is what setKeyFields() set, else the table's primary key, else UID_.
// Only fields that are columns of the table are written. SQL text passes to the server unchanged.
package cn.cerc.db.core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.mysql.MysqlServer;

public class SqlQuery extends DataSet implements IHandle {
    private static final long serialVersionUID = 1L;
    private static final Pattern STAR = Pattern.compile("(?is)^\\s*select\\s+(\\w+)\\.\\*\\s+from\\b");
    private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+`?([\\w.]+)`?");
    private static final Pattern LIMIT = Pattern.compile("(?is)\\blimit\\s+\\d+(\\s*,\\s*\\d+)?\\s*;?\\s*$");
    private static final Map<String, TableInfo> tables = new ConcurrentHashMap<>();

    private transient IHandle handle;
    private transient ISession session;
    private SqlText sql = new SqlText();
    private boolean active;
    private String table;
    private String[] keyFields;

    /** Columns of a table, its primary key and its auto-increment column. */
    public record TableInfo(Set<String> columns, List<String> keys, String autoIncrement) {
    }

    public SqlQuery() {
    }

    public SqlQuery(IHandle handle) {
        this.handle = handle;
        this.session = handle == null ? null : handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public IHandle handle() {
        return handle;
    }

    // ---- SQL text

    public SqlText sql() {
        return sql;
    }

    public String sqlText() {
        return sql.text();
    }

    public SqlQuery setSql(SqlText sql) {
        this.sql = sql == null ? new SqlText() : sql;
        return this;
    }

    public SqlQuery add(String text) {
        sql.add(text);
        return this;
    }

    public SqlQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    /** A where builder whose build() adds "where ..." to this query's SQL. */
    public SqlWhere addWhere() {
        return new SqlWhere(sql);
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(sql).setDataRow(dataRow);
    }

    /** Row limit applied by open() (-1 or 0 = no limit). */
    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    public int maximum() {
        return sql.maximum();
    }

    public boolean active() {
        return active;
    }

    /** Clears the rows, the fields and the SQL text. */
    @Override
    public SqlQuery clear() {
        super.clear();
        sql.clear();
        active = false;
        return this;
    }

    /** Sets the SQL text and opens it. */
    public SqlQuery attach(String sqlText) {
        super.clear();
        sql.clear();
        sql.add(sqlText);
        return open();
    }

    // ---- table and key

    /** Table written by post()/delete(): the one set, else the table of "select x.*", else the first FROM of the SQL. */
    public String table() {
        if (table != null)
            return table;
        Matcher star = STAR.matcher(sql.text());
        if (star.find()) {
            Matcher aliased = Pattern.compile("(?is)\\b(?:from|join)\\s+`?([\\w.]+)`?\\s+(?:as\\s+)?" + star.group(1) + "\\b")
                    .matcher(sql.text());
            if (aliased.find())
                return aliased.group(1);
        }
        Matcher m = FROM.matcher(sql.text());
        if (!m.find())
            throw new IllegalStateException("no table in SQL: " + sql.text());
        return m.group(1);
    }

    public SqlQuery setTable(String table) {
        this.table = table;
        return this;
    }

    public SqlQuery setKeyFields(String... fields) {
        this.keyFields = fields;
        return this;
    }

    public static TableInfo tableInfo(String table) {
        return tables.computeIfAbsent(table, name -> MysqlServer.call(conn -> {
            Set<String> columns = new LinkedHashSet<>();
            List<String> keys = new ArrayList<>();
            String auto = null;
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("show columns from `" + name.replace("`", "") + "`")) {
                while (rs.next()) {
                    String field = rs.getString("Field");
                    columns.add(field);
                    if ("PRI".equalsIgnoreCase(rs.getString("Key")))
                        keys.add(field);
                    String extra = rs.getString("Extra");
                    if (extra != null && extra.toLowerCase().contains("auto_increment"))
                        auto = field;
                }
            }
            return new TableInfo(columns, keys, auto);
        }));
    }

    private List<String> keys(TableInfo info) {
        if (keyFields != null && keyFields.length > 0)
            return List.of(keyFields);
        if (!info.keys().isEmpty())
            return info.keys();
        if (info.columns().contains("UID_"))
            return List.of("UID_");
        throw new IllegalStateException("table " + table() + " has no primary key to write rows by");
    }

    // ---- reading

    public SqlQuery open() {
        return open(false);
    }

    public SqlQuery openReadonly() {
        return open(true);
    }

    protected SqlQuery open(boolean readonly) {
        String text = sql.text();
        if (sql.maximum() >= 0 && !LIMIT.matcher(text).find())
            text = text + "\nlimit " + sql.maximum();
        String command = text;
        records().clear();
        fields().clear();
        setReadonly(readonly);
        MysqlServer.call(conn -> {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(command)) {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                String[] names = new String[count];
                for (int i = 1; i <= count; i++) {
                    names[i - 1] = meta.getColumnLabel(i);
                    fields().add(names[i - 1]);
                }
                while (rs.next()) {
                    DataRow row = newRow();
                    for (int i = 1; i <= count; i++)
                        row.load(names[i - 1], rs.getObject(i));
                    records().add(row);
                }
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + "\nSQL: " + command, e.getSQLState(), e.getErrorCode(), e);
            }
            return null;
        });
        active = true;
        first();
        return this;
    }

    // ---- writing

    private boolean writable() {
        return storage() && !readonly();
    }

    private static Object toJdbc(Object value) {
        if (value instanceof FastDate fd)
            return fd.isEmpty() ? null : java.sql.Date.valueOf(fd.asLocalDate());
        if (value instanceof FastTime ft)
            return ft.isEmpty() ? null : ft.getTime();
        if (value instanceof Datetime dt)
            return dt.isEmpty() ? null : dt.asTimestamp();
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof DataRow row)
            return row.json();
        return value;
    }

    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        if (writable()) {
            if (row.state() == DataRow.DataRowState.Insert)
                insertRow(row);
            else if (!row.delta().isEmpty())
                updateRow(row);
        }
        row.setState(DataRow.DataRowState.None);
    }

    private void insertRow(DataRow row) {
        String tableName = table();
        TableInfo info = tableInfo(tableName);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : row.fields().names()) {
            Object value = toJdbc(row.getValue(field));
            if (!info.columns().contains(field) || value == null)
                continue;
            if (field.equals(info.autoIncrement()) && !row.hasValue(field))
                continue;
            names.add("`" + field + "`");
            values.add(value);
        }
        String command = String.format("insert into `%s` (%s) values (%s)", tableName, String.join(",", names),
                String.join(",", java.util.Collections.nCopies(names.size(), "?")));
        Object key = MysqlServer.call(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(command, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, values);
                ps.executeUpdate();
                if (info.autoIncrement() != null) {
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (rs.next())
                            return rs.getLong(1);
                    }
                }
                return null;
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + "\nSQL: " + command, e.getSQLState(), e.getErrorCode(), e);
            }
        });
        if (key != null && !row.hasValue(info.autoIncrement()))
            row.load(info.autoIncrement(), key);
    }

    private void updateRow(DataRow row) {
        String tableName = table();
        TableInfo info = tableInfo(tableName);
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : row.delta().keySet()) {
            if (!info.columns().contains(field))
                continue;
            sets.add("`" + field + "`=?");
            values.add(toJdbc(row.getValue(field)));
        }
        if (sets.isEmpty())
            return;
        List<String> where = new ArrayList<>();
        for (String key : keys(info)) {
            Object value = row.delta().containsKey(key) ? row.delta().get(key) : row.getValue(key);
            if (!row.exists(key))
                throw new IllegalStateException(String.format("cannot update %s: key %s is not in the query", tableName, key));
            where.add("`" + key + "`=?");
            values.add(toJdbc(value));
        }
        String command = String.format("update `%s` set %s where %s", tableName, String.join(",", sets),
                String.join(" and ", where));
        execute(command, values);
    }

    @Override
    protected void onDelete(DataRow row) {
        if (!writable() || row.state() == DataRow.DataRowState.Insert)
            return;
        String tableName = table();
        TableInfo info = tableInfo(tableName);
        List<String> where = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String key : keys(info)) {
            if (!row.exists(key))
                throw new IllegalStateException(String.format("cannot delete from %s: key %s is not in the query", tableName, key));
            Object value = row.delta().containsKey(key) ? row.delta().get(key) : row.getValue(key);
            where.add("`" + key + "`=?");
            values.add(toJdbc(value));
        }
        execute(String.format("delete from `%s` where %s", tableName, String.join(" and ", where)), values);
    }

    private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++)
            ps.setObject(i + 1, values.get(i));
    }

    private static int execute(String command, List<Object> values) {
        return MysqlServer.call(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(command)) {
                bind(ps, values);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + "\nSQL: " + command, e.getSQLState(), e.getErrorCode(), e);
            }
        });
    }

    /** Posts every row still appended or changed (for callers that edit several rows, then save). */
    public void save() {
        int saved = recNo();
        for (int i = 1; i <= size(); i++) {
            setRecNo(i);
            post();
        }
        setRecNo(saved);
    }

}
