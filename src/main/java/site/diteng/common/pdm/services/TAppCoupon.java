/*
 * Keeps each corp's list of discount reasons in coupon_subject: it lists them, adds one only once,
 * and deletes one by UID_. It also makes sure a discount product row exists in PartInfo. Every
 * query filters on the handle's corp, so one corp never reads or changes another corp's reasons or
 * products.
 */
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The reasons of the temporary discounts a corp gives on its documents (table coupon_subject), and the
 * discount product the documents take them off with.
 */
@Component
public class TAppCoupon implements IService {

    /** The corp's reasons. */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,Subject_,AppUser_,AppDate_ from %s", "coupon_subject");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by UID_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }

    /** Keeps reason Subject_ (once); with Check a reason kept already is refused. */
    public DataSet append(IHandle handle, DataRow headIn) {
        // Trimming first means " Gift" and "Gift" count as one reason, and a reason of spaces only
        // is refused as empty.
        String subject = headIn.getString("Subject_").trim();
        if ("".equals(subject))
            return new DataSet().setMessage("优惠原因不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "coupon_subject");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Subject_", subject).build();
        query.open();
        // An existing reason is an error only with Check; otherwise the answer is ok and nothing
        // is written, so repeated calls add no duplicate.
        if (!query.eof()) {
            if (headIn.getBoolean("Check"))
                return new DataSet().setMessage(String.format("优惠原因 %s 已存在！", subject)).setError();
            return new DataSet().setOk();
        }
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Subject_", subject);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        return new DataSet().setOk();
    }

    /** Forgets the reason UID_. */
    public DataSet delete(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "coupon_subject");
        // The corp is part of the filter, so a UID_ belonging to another corp is reported as not
        // found rather than deleted.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UID_", headIn.getLong("UID_")).build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage("找不到该优惠原因！").setError();
        // Deletes only the row under the cursor, the first match.
        query.delete();
        return new DataSet().setOk();
    }

    /** Makes sure the discount product ProductCode exists (the line that takes the discount off). */
    public DataSet InputCoupon(IHandle handle, DataRow headIn) {
        String code = headIn.getString("ProductCode");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        // Created only when missing; an existing product with that code keeps its own description
        // and unit.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", code);
            // The product carries a fixed description, an empty spec and a money unit, so a
            // document line using it reads as an amount taken off.
            query.setValue("Desc_", "减：优惠金额");
            query.setValue("Spec_", "");
            query.setValue("Unit_", "元");
            query.post();
        }
        return new DataSet().setOk();
    }
}
