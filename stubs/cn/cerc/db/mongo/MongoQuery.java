// Stand-in for the framework's cn.cerc.db.mongo.MongoQuery (no document store here): the documents of a
// collection are JSON rows of the MariaDB table mongo_doc (coll_, doc_). It takes the same small SQL as
// the callers write: "select ... from <collection>" and "where a='x' and b=1" (conditions joined with
// and, compared as text). open() loads the matching documents as rows; post() writes the current row
// back as a whole document (inserted when new). A child list is kept in a field as DataSet JSON.
package cn.cerc.db.mongo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class MongoQuery extends DataSet {
    private static final long serialVersionUID = 1L;
    private static final String TABLE = "mongo_doc";
    private static final Pattern SELECT = Pattern.compile(
            "(?is)^\\s*select\\s+.+?\\s+from\\s+`?([\\w.]+)`?(?:\\s+where\\s+(.*?))?\\s*$");
    private static final Pattern CONDITION = Pattern.compile("(?is)^\\s*(\\w+)\\s*=\\s*(.+?)\\s*$");

    private final StringBuilder sql = new StringBuilder();
    private final Map<DataRow, Long> ids = new IdentityHashMap<>();
    private String collection;

    public MongoQuery(IHandle handle) {
    }

    public MongoQuery add(String text, Object... args) {
        if (sql.length() > 0)
            sql.append(' ');
        sql.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    public MongoQuery open() {
        Matcher m = SELECT.matcher(sql.toString());
        if (!m.matches())
            throw new IllegalArgumentException("MongoQuery cannot read: " + sql);
        collection = m.group(1);
        Map<String, String> where = conditions(m.group(2));
        clear();
        ids.clear();
        MysqlServer.call(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select UID_, doc_ from " + TABLE + " where coll_=? order by UID_")) {
                ps.setString(1, collection);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DataRow doc = new DataRow().setJson(rs.getString(2));
                        if (!matches(doc, where))
                            continue;
                        DataRow row = newRow();
                        for (String field : doc.fields().names())
                            row.setValue(field, doc.getValue(field));
                        row.setState(DataRow.DataRowState.None);
                        records().add(row);
                        ids.put(row, rs.getLong(1));
                    }
                }
            }
            return null;
        });
        first();
        return this;
    }

    private static boolean matches(DataRow doc, Map<String, String> where) {
        for (var item : where.entrySet()) {
            if (!item.getValue().equals(doc.getString(item.getKey())))
                return false;
        }
        return true;
    }

    // field -> value of "a='x' and b=1"; a quoted value may hold '' and backslash escapes.
    private static Map<String, String> conditions(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isBlank())
            return result;
        for (String part : splitAnd(text)) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches())
                throw new IllegalArgumentException("MongoQuery cannot read condition: " + part);
            result.put(m.group(1), unquote(m.group(2)));
        }
        return result;
    }

    private static List<String> splitAnd(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < text.length()) {
                    sb.append(c).append(text.charAt(++i));
                    continue;
                }
                if (c == '\'') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        sb.append("''");
                        i++;
                        continue;
                    }
                    quoted = false;
                }
                sb.append(c);
                continue;
            }
            if (c == '\'') {
                quoted = true;
                sb.append(c);
                continue;
            }
            if (text.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(sb.toString());
                sb.setLength(0);
                i += 4;
                continue;
            }
            sb.append(c);
        }
        parts.add(sb.toString());
        return parts;
    }

    private static String unquote(String value) {
        if (value.length() < 2 || value.charAt(0) != '\'' || value.charAt(value.length() - 1) != '\'')
            return value;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() - 1)
                c = value.charAt(++i);
            else if (c == '\'' && value.charAt(i + 1) == '\'')
                i++;
            sb.append(c);
        }
        return sb.toString();
    }

    /** Writes the current row as its document: inserted when new, else replaced. */
    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        if (collection == null)
            throw new IllegalStateException("MongoQuery.post() before open()");
        DataRow doc = new DataRow();
        for (String field : row.fields().names()) {
            if (!row.isNull(field))
                doc.setValue(field, row.getValue(field));
        }
        String json = doc.json();
        Long id = ids.get(row);
        if (id == null) {
            long key = MysqlServer.call(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("insert into " + TABLE + " (coll_, doc_) values (?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, collection);
                    ps.setString(2, json);
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        rs.next();
                        return rs.getLong(1);
                    }
                }
            });
            ids.put(row, key);
        } else {
            MysqlServer.execute("update " + TABLE + " set doc_=? where UID_=?", json, id);
        }
        super.post();
    }

    /** The child list kept in the field. */
    public DataSet getChildDataSet(String field) {
        return new DataSet().setJson(getString(field));
    }

    /** Keeps the child list in the field of the current row. */
    public MongoQuery setChildDataSet(String field, DataSet child) {
        setValue(field, child.json());
        return this;
    }
}
