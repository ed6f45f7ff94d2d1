/*
 * Reads the AA head of this corp and looks up the supplier and the receiver in supinfo. It builds
 * a print head in which the receipt's own contact and phone take precedence over the receiver's
 * card. Every TranA2B line is then copied whole, with InvalidNum_ added.
 */
package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The service TAppTranAA: the print data of an opening purchase receipt (AA, kept with the receipts in
 * TranA2H/TranA2B): the supplier and receiver in the head, the lines with the rejected quantity (QCRetNum_)
 * as InvalidNum_.
 */
@Component
public class TAppTranAA implements IService {

    /**
     * Refuses an empty or unknown number. Because of the TB_ filter, a receipt of another type
     * with the same number counts as unknown.
     */
    public DataSet GetDetailData1(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranA2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "AA").eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());
        String supCode = head.getString("SupCode_");
        // A receipt without RecCode_ uses the supplier as the receiver.
        String recCode = head.hasValue("RecCode_") ? head.getString("RecCode_") : supCode;
        DataRow sup = supplier(handle, supCode);
        // When the two codes match, the supplier row is reused instead of being looked up again.
        DataRow rec = recCode.equals(supCode) ? sup : supplier(handle, recCode);
        UserList users = SpringBean.get(UserList.class);

        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.setValue("TBNo_", tbNo);
        h.setValue("TBDate_", head.getFastDate("TBDate_"));
        h.setValue("SupCode_", supCode);
        h.setValue("SupName_", sup.getString("ShortName_"));
        h.setValue("RecName_", rec.getString("ShortName_"));
        h.setValue("Contact_", head.hasValue("Contact_") ? head.getString("Contact_") : rec.getString("Contact_"));
        h.setValue("Tel_", head.hasValue("Tel_") ? head.getString("Tel_") : rec.getString("Tel1_"));
        h.setValue("WHCode_", head.getString("WHCode_"));
        h.setValue("Logistics_", head.getString("Logistics_"));
        h.setValue("FastMail_", head.getString("FastMail_"));
        // HeadRemark and FootRemark both carry the same head Remark_.
        h.setValue("HeadRemark", head.getString("Remark_"));
        h.setValue("FootRemark", head.getString("Remark_"));
        // AppUser_ is turned into a display name through UserList. PrintUser_ is the name of the
        // session user who prints.
        h.setValue("AppUser_", users.getName(head.getString("AppUser_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "TranA2B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        for (DataRow row : body) {
            dataOut.append();
            // Every TranA2B column is copied into the output line before InvalidNum_ is set.
            dataOut.current().copyValues(row);
            dataOut.setValue("InvalidNum_", row.getDouble("QCRetNum_"));
        }
        return dataOut.setOk();
    }

    private static DataRow supplier(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ShortName_,Contact_,Tel1_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        // An unknown code yields a new empty DataRow rather than null.
        return query.eof() ? new DataRow() : query.current();
    }
}
