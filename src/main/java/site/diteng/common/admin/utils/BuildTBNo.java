/*
 * Builds a document number by bumping a database counter row kept per corp, document type and day,
 * then formatting type, day and counter.
 */
package site.diteng.common.admin.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.admin.other.ITBConfig;

/** Document numbers: the type, the day (yyMMdd) and a per corp/type/day counter, e.g. OD2612120001. */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, ITBConfig tb) {
        String day = new Datetime().format("yyMMdd");
        long no = MysqlServer.call(conn -> {
            // The first call of a day inserts the row with 1; when the row for this corp, type and
            // day already exists, the duplicate key raises No_ by one instead. In both cases
            // last_insert_id(expr) records the new value on this connection.
            try (PreparedStatement ps = conn.prepareStatement("insert into tbno_counter (CorpNo_,TB_,Date_,No_) "
                    + "values (?,?,?,last_insert_id(1)) on duplicate key update No_=last_insert_id(No_+1)")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, tb.name());
                ps.setString(3, day);
                ps.executeUpdate();
            }
            // Must run on the same connection as the update, because last_insert_id is kept per
            // connection. This returns this call's counter even when other callers are bumping it
            // at the same time.
            try (PreparedStatement ps = conn.prepareStatement("select last_insert_id()");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        });
        // %04d pads the counter to four digits (12 becomes 0012); from 10000 on, the number simply
        // grows to five digits.
        return String.format("%s%s%04d", tb.name(), day, no);
    }
}
