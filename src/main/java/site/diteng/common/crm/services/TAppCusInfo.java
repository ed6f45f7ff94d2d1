package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** Customer services used by other services. */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * The customer that production orders without a buyer are made for (head CusName_, e.g. 生产客户):
     * found by its short name, else by code MK001, or added under code MK001; dataOut head: CusCode_, CusName_.
     */
    public boolean CusMKDefault() {
        String name = dataIn().head().getString("CusName_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        // The short name is tried first, so an existing customer of that name wins over MK001.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", name).build();
        query.open();
        // Code MK001 is looked for only when no customer has that short name.
        if (query.eof()) {
            query = new MysqlQuery(this);
            query.add("select * from %s", "cusinfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", "MK001").build();
            query.open();
        }
        // A row is added only when neither search found one; the name becomes both its short and
        // its full name.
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
        // CusName_ is always the asked name, even when MK001 was found under another name.
        dataOut().head().setValue("CusCode_", query.getString("Code_")).setValue("CusName_", name);
        return true;
    }

    /**
     * What the customer (head CusCode_) owes on confirmed documents: its sales (TranB1H, BC) less its
     * sales returns (TranB2H, AG); dataOut head ARAmount_ holds it negated (the pages flip the sign).
     */
    public boolean GetCusARAmount() {
        String cusCode = dataIn().head().getString("CusCode_");
        // Only confirmed (Final_ 1) documents count; e.g. sales of 1000 and returns of 200 give
        // 800, sent as ARAmount_ -800.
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

    /** The customer head Code_: dataOut head holds its cusinfo row (areas, contact, mobile...). */
    public boolean DownloadSingle() {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        // A missing customer fails the call instead of answering with an empty head.
        if (query.eof())
            return fail(String.format("客户 %s 不存在！", code));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * The credit the customer (head CusCode_) may still use: its limit (cusinfo AllowAmount_) less the credit
     * its documents use (cus_credit_line Amount_); dataOut head CusCode_, AllowAmount_, UsedAmount_, CusCredits.
     */
    public boolean getCusCreditLimit() {
        String cusCode = dataIn().head().getString("CusCode_");
        // An empty code fails before any query is run.
        if ("".equals(cusCode))
            return fail("客户代码为空，无法获取信用额度！");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select c.AllowAmount_,l.Amount_ from %s c", "cusinfo");
        // A left join, so a customer without a cus_credit_line row is still found.
        query.add("left join %s l on l.CorpNo_=c.CorpNo_ and l.CusCode_=c.Code_", "cus_credit_line");
        query.addWhere().eq("c.CorpNo_", getCorpNo()).eq("c.Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format("客户 %s 不存在！", cusCode));
        double allow = query.getDouble("AllowAmount_");
        double used = query.getDouble("Amount_");
        // E.g. a limit of 10000 with 2500 used gives CusCredits 7500; a negative value means the
        // limit is exceeded.
        dataOut().head().setValue("CusCode_", cusCode).setValue("AllowAmount_", allow).setValue("UsedAmount_", used)
                .setValue("CusCredits", allow - used);
        return true;
    }

    /** The customers of the user's latest orders, the latest first (at most 10): rows CusCode_, CusName_. */
    public boolean getHistory() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.CusCode_,c.ShortName_ as CusName_,max(h.AppDate_) as LastDate_ from %s h", "OrdH");
        // The inner join leaves out orders whose customer is no longer in cusinfo.
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.AppUser_", getUserCode()).build();
        // Grouping lists each customer once, with the date of its latest order by this user.
        query.add("group by h.CusCode_,c.ShortName_");
        query.add("order by LastDate_ desc");
        query.setMaximum(10);
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /**
     * The customers of code Code_ or whose code or names hold SearchText_ (enabled ones with Disable_ false),
     * at most MaxRecord_: rows of cusinfo.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        // A filter is added only for each key that headIn carries.
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("SearchText_")) {
            // The text may match the code, short name or full name; this group is joined by AND to
            // the other filters.
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text).or().like("ShortName_", text).or().like("Name_", text);
        }
        where.build();
        query.add("order by Code_");
        // When MaxRecord_ is 0 or absent, no maximum is set here.
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
