/*
 * Builds the print data of one sales delivery note for the caller's corp. It checks the number and
 * reads the head from TranB1H. It then reads the receiving customer from cusinfo, whose code comes
 * from the head, so that query must follow. Last it reads the lines from TranB1B and merges
 * everything into one DataSet: the head holds the document and address fields, and each row is a
 * line with package counts added.
 */
package site.diteng.common.custom.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The delivery note of a sale (BC, TranB1H/TranB1B) printed in packages: per line the whole packages Num1_
 * of Rate1_ each and the rest Remainder_; the head the receiving customer (ShortName_, Contact_, Tel_,
 * Address_) and the carrier (Logistics_, FastMail_).
 */
@Component
public class TApp164003Print implements IService {

    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // stopRun throws when its condition is true, so an empty number ends the call before any
        // query runs.
        DataValidateException.stopRun(Lang.as("销售单号不允许为空!"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranB1H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());
        // The goods go to RecCode_ when the head has one, otherwise to the ordering customer
        // CusCode_.
        String recCode = head.hasValue("RecCode_") ? head.getString("RecCode_") : head.getString("CusCode_");
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select ShortName_,Contact_,Tel1_,Mobile_,Address_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", recCode).build();
        cus.openReadonly();

        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.setValue("TBNo_", tbNo);
        h.setValue("TBDate_", head.getFastDate("TBDate_"));
        h.setValue("ManageNo_", head.getString("ManageNo_"));
        h.setValue("ShortName_", cus.getString("ShortName_"));
        h.setValue("Contact_", head.hasValue("Contact_") ? head.getString("Contact_") : cus.getString("Contact_"));
        // Like contact and address, the phone prefers the document's own value: first Tel_, then
        // the customer's Tel1_, then its Mobile_.
        h.setValue("Tel_", head.hasValue("Tel_") ? head.getString("Tel_")
                : cus.hasValue("Tel1_") ? cus.getString("Tel1_") : cus.getString("Mobile_"));
        h.setValue("Address_", head.hasValue("Address_") ? head.getString("Address_") : cus.getString("Address_"));
        h.setValue("Logistics_", head.getString("Logistics_"));
        h.setValue("FastMail_", head.getString("FastMail_"));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select It_,PartCode_,Desc_,Spec_,Unit_,Num_,Rate1_,OriAmount_,Remark_ from %s", "TranB1B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        for (DataRow row : body) {
            double num = row.getDouble("Num_");
            // A Rate1_ of zero or less counts as 1, which avoids dividing by zero and makes each
            // unit one package.
            double rate = row.getDouble("Rate1_") > 0 ? row.getDouble("Rate1_") : 1;
            // For example, Num_ 25 with Rate1_ 12 gives floor(25 / 12) = 2 packages and a
            // Remainder_ of 25 − 2 × 12 = 1.
            double packages = Math.floor(num / rate);
            dataOut.append();
            // Copying first lets the effective rate written next replace the stored Rate1_ on the
            // output row.
            dataOut.current().copyValues(row);
            dataOut.setValue("Rate1_", rate);
            dataOut.setValue("Num1_", packages);
            dataOut.setValue("Remainder_", num - packages * rate);
            dataOut.setValue("Lossy_", "");
        }
        return dataOut.setOk();
    }
}
