/*
 * Supplier price documents are created and confirmed through one entry point, append, which picks
 * the path by whether the request carries line rows. With lines, it checks the supplier, builds a
 * new CD number, and writes one head and its numbered lines in a single transaction as a draft.
 * Without lines, updateStatus looks up that draft and, in a second transaction, marks the head
 * confirmed and every line final. A document is therefore made by one call and confirmed by a
 * later call that carries only its head.
 */
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * The service TAppPartSupply: the supplier price documents (CD, PartSupplyH/PartSupplyB) that record what
 * a supplier quoted for each part.
 */
@Component
public class TAppPartSupply implements IService {

    /**
     * With lines: a new draft document of the head (SupCode_, TBDate_, TaxType_, TaxRate_, Remark_) and the
     * lines (PartCode_, Desc_, Spec_, Unit_, OriUP_, ExUP_, TaxUP_, MinNum_); head TBNo_ of the answer is
     * its number. Without lines: the document TBNo_ gets Status_ 1, it and its lines becoming effective.
     */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // No line rows means this is a confirmation: the head's TBNo_ and Status_ are passed on
        // and checked in updateStatus.
        if (dataIn.eof())
            return updateStatus(handle, headIn.getString("TBNo_"), headIn.getInt("Status_"));

        String supCode = headIn.getString("SupCode_");
        // The supplier is checked before the number is built and before anything is written.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CD);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", "PartSupplyH");
            // No existing rows are read; the query is opened only to append new head records.
            head.setMaximum(0);
            head.open();
            head.append();
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TBNo_", tbNo);
            head.setValue("TB_", TBType.CD.name());
            head.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            head.setValue("SupCode_", supCode);
            head.setValue("TaxType_", headIn.getInt("TaxType_"));
            head.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
            head.setValue("Remark_", headIn.getString("Remark_"));
            // A new document is a draft, with Status_ 0 and Final_ false, until updateStatus
            // confirms it.
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.post();

            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "PartSupplyB");
            body.setMaximum(0);
            body.open();
            // Line numbers follow the order of the request rows, so three rows get It_ 1, 2 and 3.
            int it = 0;
            for (DataRow row : dataIn) {
                body.append();
                body.setValue("CorpNo_", handle.getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("It_", ++it);
                for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_" })
                    body.setValue(field, row.getString(field));
                for (String field : new String[] { "OriUP_", "ExUP_", "TaxUP_", "MinNum_" })
                    body.setValue(field, row.getDouble(field));
                body.setValue("Final_", false);
                body.post();
            }
            // The head and all lines are committed together, and only after the last line is
            // posted.
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    private DataSet updateStatus(IHandle handle, String tbNo, int status) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // Status_ 1 is the only value accepted. A missing Status_ reads as 0 and stops here with
        // the empty-lines message.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许保存单据！"), status != 1);
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "PartSupplyH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        // An unknown number stops before any write.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());
        // A document already at Status_ 1 is refused, so the confirming updates run once per
        // document.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), head.getInt("Status_") == 1);
        try (Transaction tx = new Transaction(handle)) {
            head.edit();
            head.setValue("Status_", 1);
            head.setValue("Final_", true);
            head.setValue("UpdateUser_", handle.getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "PartSupplyB");
            body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            body.open();
            // Every line of the document is marked Final_. A document with no lines still has its
            // head confirmed.
            while (body.fetch()) {
                body.edit();
                body.setValue("Final_", true);
                body.post();
            }
            tx.commit();
        }
        // The answer has the same shape as append's, with only TBNo_ in the head.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
