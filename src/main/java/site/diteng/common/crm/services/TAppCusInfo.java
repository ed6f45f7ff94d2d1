package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** Customer services used by other services. */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * The customer that production orders without a buyer are made for (head CusName_, e.g. 生产客户):
     * found by its short name, or added under code MK001; dataOut head: CusCode_, CusName_.
     */
    public boolean CusMKDefault() {
        String name = dataIn().head().getString("CusName_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", name).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Code_", "MK001");
            query.setValue("ShortName_", name);
            query.setValue("Name_", name);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
        }
        dataOut().head().setValue("CusCode_", query.getString("Code_")).setValue("CusName_", name);
        return true;
    }

    /**
     * What the customer (head CusCode_) owes on confirmed documents: its sales (TranB1H, BC) less its
     * sales returns (TranB2H, AG); dataOut head ARAmount_ holds it negated (the pages flip the sign).
     */
    public boolean GetCusARAmount() {
        String cusCode = dataIn().head().getString("CusCode_");
        double amount = sum("TranB1H", "BC", cusCode) - sum("TranB2H", "AG", cusCode);
        dataOut().head().setValue("CusCode_", cusCode).setValue("ARAmount_", -amount);
        return true;
    }

    private double sum(String table, String tb, String cusCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(TOriAmount_) as Amount_ from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", tb).eq("CusCode_", cusCode).eq("Final_", 1).build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("Amount_");
    }

    /** The receiving addresses of the customer (head CusCode_), kept in the Mongo collection of customers. */
    public cn.cerc.db.core.DataSet downloadReceiving(cn.cerc.db.core.IHandle handle, cn.cerc.db.core.DataRow headIn) {
        cn.cerc.db.mongo.MongoQuery query = new cn.cerc.db.mongo.MongoQuery(handle);
        query.add("select * from %s", site.diteng.common.admin.config.MongoTable.getCusInfo());
        query.add("where corpNo_='%s' and cusCode_='%s'", handle.getCorpNo(), headIn.getString("CusCode_").replace("'", "''"));
        query.open();
        return query;
    }
}
