/*
 * Inserts one row into pur_log on each call, stamped with the handle's corp and user and the
 * current time, and stores the name of the log type's enum in Type_.
 */
package site.diteng.common.pur.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.pur.entity.PurLogType;

/** The log of purchase changes (table pur_log): what happened to which product of which order. */
@Component
public class PurLog {

    public void savePurLog(IHandle handle, PurLogType type, String tbNo, String partCode, Number oldNum,
            Number newNum, String remark) {
        // A null old or new quantity is written as 0, so a log row cannot tell a missing value
        // from zero; other numbers are written as doubles.
        MysqlServer.execute("insert into pur_log (CorpNo_,Type_,TBNo_,PartCode_,OldNum_,NewNum_,Remark_,AppUser_,"
                + "AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), type.name(), tbNo, partCode,
                oldNum == null ? 0 : oldNum.doubleValue(), newNum == null ? 0 : newNum.doubleValue(), remark,
                handle.getUserCode(), new Datetime().asTimestamp());
    }
}
