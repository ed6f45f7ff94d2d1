/*
 * Maps the customers of an entrusting corp onto customers of the warehouse corp. syncCustomer
 * walks the incoming rows inside one transaction. It looks each row up in t_contrast_cus by
 * warehouse corp, entrusting corp and customer code. When there is no pairing, it calls
 * appendCustomer to create the next C-numbered customer and then records the pairing. Every input
 * row yields one output row with the customer code it maps to.
 */
package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The customers of the entrusting corps in the cloud warehouse: each customer of corp CorpNo_ has a
 * customer of its own here (cusinfo), paired in t_contrast_cus.
 */
@Component
public class SvrCsmCusInfo implements IService {
    /**
     * Customer fields copied from an incoming row into a new customer, each one only when the row
     * has it.
     */
    private static final String[] FIELDS = { "ShortName_", "Name_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_",
            "Currency_", "FreightWay_", "TaxRate_" };

    /**
     * For each customer row (Code_ and its data) of corp head CorpNo_: its customer here, added when it has
     * none yet; answers net_corp_no_, net_cus_code_ and cus_code_ of each.
     */
    public DataSet syncCustomer(IHandle handle, DataSet dataIn) throws DataValidateException {
        String netCorpNo = dataIn.head().getString("CorpNo_");
        // stopRun throws when its condition holds, so an empty corp stops the call before any row
        // is handled.
        DataValidateException.stopRun(Lang.as("委托企业不允许为空！"), "".equals(netCorpNo));
        DataSet dataOut = new DataSet();
        // commit is reached only after every row has been handled; a row with an empty code throws
        // inside the block and skips it.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String netCusCode = row.getString("Code_");
                DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(netCusCode));
                MysqlQuery contrast = new MysqlQuery(handle);
                contrast.add("select * from %s", "t_contrast_cus");
                contrast.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("net_corp_no_", netCorpNo)
                        .eq("net_cus_code_", netCusCode).build();
                contrast.open();
                String cusCode;
                // With no pairing yet, the new customer is created first so that its code can be
                // stored in the pairing row.
                if (contrast.eof()) {
                    cusCode = appendCustomer(handle, row);
                    contrast.append();
                    contrast.setValue("CorpNo_", handle.getCorpNo());
                    contrast.setValue("Code_", cusCode);
                    contrast.setValue("net_corp_no_", netCorpNo);
                    contrast.setValue("net_cus_code_", netCusCode);
                    contrast.post();
                } else
                    cusCode = contrast.getString("Code_");
                dataOut.append();
                dataOut.setValue("net_corp_no_", netCorpNo);
                dataOut.setValue("net_cus_code_", netCusCode);
                dataOut.setValue("cus_code_", cusCode);
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    /** A new customer of the warehouse with the data of row, numbered C00001, C00002... */
    private static String appendCustomer(IHandle handle, DataRow row) {
        // Finds the highest six-character code starting with C in this corp; for C00041 the new
        // code is C00042.
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select max(Code_) as Code_ from %s", "cusinfo");
        max.addWhere().eq("CorpNo_", handle.getCorpNo()).like("Code_", "C", LinkOptionEnum.Right).add("length(Code_)=6")
                .build();
        max.openReadonly();
        String last = max.getString("Code_");
        int no = 0;
        // A highest code whose tail is not all digits, such as CABCDE, leaves no at 0, so the
        // result is C00001.
        if (last.length() == 6 && last.substring(1).chars().allMatch(Character::isDigit))
            no = Integer.parseInt(last.substring(1));
        String code = String.format("C%05d", no + 1);

        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select * from %s", "cusinfo");
        // Reads no rows; the query is opened only so that a new row can be appended and posted.
        cus.setMaximum(0);
        cus.open();
        cus.append();
        cus.setValue("CorpNo_", handle.getCorpNo());
        cus.setValue("Code_", code);
        for (String field : FIELDS) {
            if (row.exists(field))
                cus.setValue(field, row.getValue(field));
        }
        // A new customer starts enabled, and its creating and updating user and time are the same.
        cus.setValue("Disable_", false);
        cus.setValue("AppUser_", handle.getUserCode());
        cus.setValue("AppDate_", new Datetime());
        cus.setValue("UpdateUser_", handle.getUserCode());
        cus.setValue("UpdateDate_", new Datetime());
        cus.post();
        return code;
    }
}
