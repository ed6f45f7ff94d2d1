/*
 * Keeps the supplier quotation table supxjinfo in step with an inquiry. append reads the inquiry
 * head for its comma-separated suppliers and the lines for the items. Inside one transaction it
 * then adds one unquoted row for each supplier and line pair not already present, so a repeated
 * call adds nothing new. delete removes all the inquiry's rows. Both read the corp from the handle
 * and need a non-empty TBNo_.
 */
package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The queued work of an inquiry (询价单 XJ, tranxjh/tranxjb): when it becomes effective each of its
 * suppliers (head SupCode_, comma separated) gets its lines in the quotation table supxjinfo to quote;
 * when it is cancelled those rows go.
 */
@Component
public class SvrTaskTranXJ implements IService {

    /** One supxjinfo row for each supplier and line of the inquiry TBNo_, not yet quoted. */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // stopRun throws with this message when its condition holds, so an empty number stops the
        // call before any query runs.
        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select SupCode_ from %s", "tranxjh");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("询价单 %s 不存在"), tbNo), head.eof());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "tranxjb");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();

        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery info = new MysqlQuery(handle);
            info.add("select * from %s", "supxjinfo");
            info.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            // The inquiry's existing rows are loaded first, so the locate below can skip pairs
            // made by an earlier call.
            info.open();
            // For example, "S1,,S2 " splits into "S1", "" and "S2 ": the blank is skipped and "S2
            // " is trimmed to "S2" here and wherever it is stored.
            for (String supCode : head.getString("SupCode_").split(",")) {
                if ("".equals(supCode.trim()))
                    continue;
                for (DataRow line : body) {
                    // Matching on supplier plus line number is what keeps a rerun from adding
                    // duplicate rows.
                    if (info.locate("SupCode_;It_", supCode.trim(), line.getInt("It_")))
                        continue;
                    info.append();
                    info.setValue("CorpNo_", handle.getCorpNo());
                    info.setValue("TBNo_", tbNo);
                    info.setValue("It_", line.getInt("It_"));
                    info.setValue("SupCode_", supCode.trim());
                    info.setValue("PartCode_", line.getString("PartCode_"));
                    info.setValue("Desc_", line.getString("Desc_"));
                    info.setValue("Spec_", line.getString("Spec_"));
                    info.setValue("Unit_", line.getString("Unit_"));
                    info.setValue("Num_", line.getDouble("Num_"));
                    // A new row starts with no price, status 0 and no supplier confirmation,
                    // waiting for the supplier to quote.
                    info.setValue("OriUP_", 0);
                    info.setValue("Status_", 0);
                    info.setValue("SupFinal_", false);
                    info.setValue("Remark_", line.getString("Remark_"));
                    info.setValue("AppUser_", handle.getUserCode());
                    info.setValue("AppDate_", new Datetime());
                    info.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Removes the supplier rows of the inquiry TBNo_ from supxjinfo. */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        // This runs as a single statement outside any transaction, and it deletes every supplier's
        // rows whatever their Status_, quoted ones included.
        MysqlServer.execute("delete from supxjinfo where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }
}
