package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.mysql.MysqlServer;

/** Adds amounts to the row of a totals table identified by its key columns (the row is made when missing). */
public class BookTotals {

    /** keys: column, value, column, value...; fields and values: the columns to add to. */
    public static void add(String table, Object[] keys, String[] fields, double... values) {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // keys go in column-value pairs; an unpaired last element is skipped.
        for (int i = 0; i + 1 < keys.length; i += 2) {
            names.add((String) keys[i]);
            params.add(keys[i + 1]);
        }
        List<String> updates = new ArrayList<>();
        // values needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            names.add(fields[i]);
            params.add(values[i]);
            // An existing row gets the new amount added: stored 100 plus 30 gives 130. This needs
            // a unique key over the key columns.
            updates.add(String.format("%1$s=%1$s+values(%1$s)", fields[i]));
        }
        // Table and column names go into the SQL text itself; only the values are bound.
        String sql = String.format("insert into %s (%s) values (%s) on duplicate key update %s", table,
                String.join(",", names), String.join(",", names.stream().map(n -> "?").toList()),
                String.join(",", updates));
        MysqlServer.execute(sql, params.toArray());
    }
}
