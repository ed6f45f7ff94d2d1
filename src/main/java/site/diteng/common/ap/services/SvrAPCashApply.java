/*
 * Builds a draft payment apply from chosen purchase order lines in two phases. The first loop
 * reads each line with its order head, checks that the order is effective and has the same
 * supplier as the first line, and subtracts what live applies already ask for. Every check runs
 * before anything is written, so a failing line leaves no rows behind. The second phase takes a
 * new PF number and, in one transaction, writes the apply lines numbered from 1 and then the head
 * carrying their summed amount.
 */
package site.diteng.common.ap.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Payment applies (付款申请单 PF, t_ap_cash_apply_h/t_ap_cash_apply_b): what is asked to be paid to a
 * supplier for the lines of its purchase orders (DA, PurH/PurB).
 */
@Component
public class SvrAPCashApply implements IService {

    /**
     * A draft payment apply for the purchase order lines of dataIn (TBNo_, It_), all of one supplier, each
     * for what of its amount no other apply asks yet; answers its TBNo_.
     */
    public DataSet createDAtoPF(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("请选择要生成付款申请单的采购记录！"), dataIn.eof());
        DataSet lines = new DataSet();
        // Supplier and currency come from the first line; later lines must match the supplier,
        // while their currency is not compared.
        String supCode = null;
        String currency = "";
        for (DataRow row : dataIn) {
            String srcNo = row.getString("TBNo_");
            int srcIt = row.getInt("It_");
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select h.SupCode_,h.Status_,h.Currency_,b.* from %s b", "PurB");
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
            query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", srcNo).eq("b.It_", srcIt).build();
            query.openReadonly();
            // Stops on a missing line before the status check reads Status_ from an empty result.
            DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 不存在"), srcNo, srcIt), query.eof());
            DataValidateException.stopRun(String.format(Lang.as("采购单 %s 未生效，不允许申请付款！"), srcNo),
                    query.getInt("Status_") != 1);
            if (supCode == null) {
                supCode = query.getString("SupCode_");
                currency = query.getString("Currency_");
            }
            DataValidateException.stopRun(Lang.as("请勾选相同供应商的单据进行此操作！"),
                    !supCode.equals(query.getString("SupCode_")));

            MysqlQuery applied = new MysqlQuery(handle);
            applied.add("select sum(b.OriAmount_) as OriAmount_ from %s b", "t_ap_cash_apply_b");
            applied.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_ap_cash_apply_h");
            // Only applies with Status_ above -1 count toward what is already asked.
            applied.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.SrcNo_", srcNo).eq("b.SrcIt_", srcIt)
                    .gt("h.Status_", -1).build();
            applied.openReadonly();
            // Example: an order line of 1000 with applies summing 300 gives 700 for the new line;
            // applies summing 1000 give 0, which stops the run.
            double amount = query.getDouble("OriAmount_") - applied.getDouble("OriAmount_");
            DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已全部申请付款！"), srcNo, srcIt),
                    amount <= 0);
            lines.append();
            // Item fields come from the order line, while OriAmount_ is the remaining amount
            // rather than the line's full amount.
            lines.copyRecord(query.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "OriUP_", "Remark_");
            lines.setValue("SrcNo_", srcNo);
            lines.setValue("SrcIt_", srcIt);
            lines.setValue("OriAmount_", amount);
        }

        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "t_ap_cash_apply_b");
            // With a maximum of 0 no existing rows are read; the query serves only to append new
            // ones.
            body.setMaximum(0);
            body.open();
            double total = 0;
            int it = 0;
            for (DataRow line : lines) {
                body.append();
                body.current().copyValues(line);
                body.setValue("CorpNo_", handle.getCorpNo());
                body.setValue("TBNo_", tbNo);
                // Line numbers restart at 1 for the new apply and follow the order of dataIn.
                body.setValue("It_", ++it);
                body.post();
                total += line.getDouble("OriAmount_");
            }
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", "t_ap_cash_apply_h");
            head.setMaximum(0);
            head.open();
            head.append();
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TBNo_", tbNo);
            head.setValue("TBDate_", new FastDate());
            head.setValue("SupCode_", supCode);
            head.setValue("Currency_", currency);
            // The head total is the sum of the remaining amounts written to the lines.
            head.setValue("TOriAmount_", total);
            // Status_ 0 and Final_ false leave the apply as a draft.
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.setValue("UpdateUser_", handle.getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        // The number is answered both in the head and in a single record.
        dataOut.append().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
