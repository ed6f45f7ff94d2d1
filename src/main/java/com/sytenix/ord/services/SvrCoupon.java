/*
 * Serves the coupon pages: each public method reads its request from dataIn().head(), works on
 * t_coupon_h and t_coupon_b of the signed-in corp through openHead and openBody, and writes to
 * dataOut. A coupon is created as draft by append or copyCoupon; modify, saveConfig and delete
 * accept only drafts; updateFinal moves it between draft and effective and needs at least one line
 * to make it effective. selectCoupon then marks one unused line of a customer as used while the
 * coupon is effective and inside its dates. No method here sets a head's Status_ to -1; search
 * only filters it out.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ord.forms.coupon.ICoupon;

/**
 * Coupons (t_coupon_h) and the downstream customers that may use them (t_coupon_b), as FrmCoupon and the
 * order pages call them. Status_ of the head: 0 draft, 1 effective, -1 voided; of a line: 0 unused, 1 used.
 */
@Description("优惠券管理")
@Component
@Scope("prototype")
public class SvrCoupon extends CustomService {

    /** Coupons of the corp; Status_ "-2" (or empty) gives all that are not voided. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_coupon_h");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text).or().like("Subject_", text).or().like("Remark_", text);
        }
        if (headIn.hasValue("BeginDateFrom"))
            where.gte("BeginDate_", headIn.getFastDate("BeginDateFrom").getDate());
        if (headIn.hasValue("BeginDateTo"))
            where.lte("BeginDate_", headIn.getFastDate("BeginDateTo").getDate() + " 23:59:59");
        if (headIn.hasValue("EndDateFrom"))
            where.gte("EndDate_", headIn.getFastDate("EndDateFrom").getDate());
        if (headIn.hasValue("EndDateTo"))
            where.lte("EndDate_", headIn.getFastDate("EndDateTo").getDate() + " 23:59:59");
        String status = headIn.getString("Status_");
        // Empty or -2 hides only voided coupons; any other value must match exactly, so 0 lists
        // drafts only.
        if (Utils.isEmpty(status) || "-2".equals(status))
            where.neq("Status_", -1);
        else
            where.eq("Status_", headIn.getInt("Status_"));
        where.build();
        // Latest start first; coupons sharing a start date sort by code.
        ds.add("order by BeginDate_ desc,Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** New draft coupon; Class_ is "beanName`maxSelect" as the page offers it. Returns Code_. */
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        // Only the part before the first backtick is kept, so "a`3" stores "a"; an empty Class_
        // leaves "" and fails the next check.
        String className = headIn.getString("Class_").split("`")[0];
        DataValidateException.stopRun(Lang.as("优惠券类型不允许为空"), Utils.isEmpty(className));
        DataValidateException.stopRun(Lang.as("生效时间不允许为空"), !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun(Lang.as("失效时间不允许为空"), !headIn.hasValue("EndDate_"));
        // An end date equal to the start date passes, so a coupon may last a single day.
        DataValidateException.stopRun(Lang.as("失效时间不能早于生效时间"),
                headIn.getFastDate("EndDate_").getDate().compareTo(headIn.getFastDate("BeginDate_").getDate()) < 0);
        // A quantity of 0 is accepted.
        DataValidateException.stopRun(Lang.as("发行数量不能小于0"), headIn.getInt("Num_") < 0);
        String subject = headIn.getString("Subject_");
        // The bean's subject is a fallback used only when no Subject_ is sent and the bean named
        // by Class_ implements ICoupon; otherwise an empty subject is stored.
        if (Utils.isEmpty(subject) && Application.getBean(this, className) instanceof ICoupon coupon)
            subject = coupon.getSubject();

        MysqlQuery ds = openHead("");
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", newCode());
        ds.setValue("Subject_", subject);
        // Start and end are widened to whole days, from 00:00:00 of the start date to 23:59:59 of
        // the end date, which selectCoupon and openUsable compare against the current time.
        ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_").getDate() + " 00:00:00");
        ds.setValue("EndDate_", headIn.getFastDate("EndDate_").getDate() + " 23:59:59");
        ds.setValue("Final_", false);
        ds.setValue("Status_", 0);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("Num_", headIn.getInt("Num_"));
        ds.setValue("Class_", className);
        // 0 marks a coupon made here; copyCoupon stores the source's UID_ instead.
        ds.setValue("SrcUID_", 0);
        stamp(ds, true);
        ds.post();
        dataOut().head().setValue("Code_", ds.getString("Code_"));
        return true;
    }

    /** Deletes a draft coupon with its lines. */
    public boolean delete() throws DataValidateException, WorkingException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        MysqlQuery ds = openHead(code);
        // Only drafts can go; an unknown code has already thrown in openHead.
        DataValidateException.stopRun(Lang.as("只有未确认的优惠券才允许删除"), ds.getInt("Status_") != 0);
        ds.delete();
        MysqlQuery body = openBody(code);
        // Each delete removes the current line, so the loop runs until none are left; a coupon
        // with no lines skips it.
        while (!body.eof())
            body.delete();
        return true;
    }

    /** The coupon head, and its lines with the customers' names, types and price levels. */
    public boolean download() throws DataValidateException, WorkingException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        // openHead throws for an unknown code, so no lines are read then; the head goes into
        // dataOut's head and the lines into its rows.
        dataOut().head().copyValues(openHead(code).current());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,c.ShortName_ as CusName_,c.CusType_,c.OutUPLevel_ from %s b", "t_coupon_b");
        ds.add("left join %s c on c.CorpNo_=b.CorpNo_ and c.Code_=b.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo()).eq("b.Code_", code);
        where.build();
        ds.add("order by b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Saves a downloaded coupon as edited: the head fields of a draft, and its lines replaced by those of
     * dataIn (renumbered). The lines may not outnumber the issued quantity.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        MysqlQuery head = openHead(code);
        DataValidateException.stopRun(Lang.as("只有未确认的优惠券才允许修改"), head.getInt("Status_") != 0);
        // Without Num_ in the head the stored quantity stays the limit.
        int num = headIn.hasValue("Num_") ? headIn.getInt("Num_") : head.getInt("Num_");
        // The limit is checked against the number of dataIn rows, the lines to be stored: three
        // lines with Num_ 2 are refused.
        DataValidateException.stopRun(String.format(Lang.as("可使用下游 %s 个，不允许大于发行数量 %s"), dataIn().size(), num),
                dataIn().size() > num);
        head.edit();
        if (headIn.hasValue("Subject_"))
            head.setValue("Subject_", headIn.getString("Subject_"));
        if (headIn.hasValue("BeginDate_"))
            head.setValue("BeginDate_", headIn.getFastDate("BeginDate_").getDate() + " 00:00:00");
        if (headIn.hasValue("EndDate_"))
            head.setValue("EndDate_", headIn.getFastDate("EndDate_").getDate() + " 23:59:59");
        head.setValue("Num_", num);
        if (headIn.hasValue("Remark_"))
            head.setValue("Remark_", headIn.getString("Remark_"));
        stamp(head, false);
        head.post();

        MysqlQuery body = openBody(code);
        // All stored lines are deleted first, so a line missing from dataIn is dropped together
        // with its use state.
        while (!body.eof())
            body.delete();
        int it = 0;
        for (DataRow row : dataIn().records()) {
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("Code_", code);
            body.setValue("It_", ++it);
            body.setValue("Status_", row.getInt("Status_"));
            // UseDate_ is written only when the row has one, leaving unused lines without a date.
            if (row.hasValue("UseDate_"))
                body.setValue("UseDate_", row.getDatetime("UseDate_"));
            body.setValue("CusCode_", row.getString("CusCode_"));
            body.setValue("VineCorp_", row.getString("VineCorp_"));
            body.setValue("Remark_", row.getString("Remark_"));
            body.post();
        }
        return true;
    }

    /** Final_ "true" makes a draft effective, "false" revokes an effective coupon back to draft. */
    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        boolean fnl = headIn.getBoolean("Final_");
        MysqlQuery ds = openHead(code);
        if (fnl) {
            DataValidateException.stopRun(Lang.as("只有未确认的优惠券才允许生效"), ds.getInt("Status_") != 0);
            // Making a coupon effective needs at least one customer line.
            DataValidateException.stopRun(Lang.as("请先增加可使用此优惠券的下游客户"), openBody(code).eof());
        } else {
            // Revoking works only from effective (1), so a voided coupon stays voided.
            DataValidateException.stopRun(Lang.as("只有已确认的优惠券才允许撤销"), ds.getInt("Status_") != 1);
        }
        ds.edit();
        ds.setValue("Final_", fnl);
        // Final_ and Status_ change together, true with 1 and false with 0.
        ds.setValue("Status_", fnl ? 1 : 0);
        stamp(ds, false);
        ds.post();
        return true;
    }

    /** New draft coupon with the settings of CopyCode_ (no lines); returns its Code_. */
    public boolean copyCoupon() throws DataValidateException, WorkingException {
        String copyCode = dataIn().head().getString("CopyCode_");
        DataValidateException.stopRun(Lang.as("被复制的优惠券编号不允许为空"), Utils.isEmpty(copyCode));
        MysqlQuery src = openHead(copyCode);
        MysqlQuery ds = openHead("");
        ds.append();
        // Config_ travels with the other settings, but the lines do not, and the copied dates are
        // not checked again.
        ds.copyRecord(src.current(), "CorpNo_", "Subject_", "BeginDate_", "EndDate_", "Remark_", "Num_", "Class_",
                "Config_");
        ds.setValue("Code_", newCode());
        ds.setValue("Final_", false);
        ds.setValue("Status_", 0);
        // SrcUID_ links the copy to the source head's UID_.
        ds.setValue("SrcUID_", src.getInt("UID_"));
        stamp(ds, true);
        ds.post();
        dataOut().head().setValue("Code_", ds.getString("Code_"));
        return true;
    }

    /** Stores the settings (Config_, DataSet JSON) of a coupon type's configuration page. */
    public boolean saveConfig() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        MysqlQuery ds = openHead(code);
        DataValidateException.stopRun(Lang.as("只有未确认的优惠券才允许修改配置"), ds.getInt("Status_") != 0);
        ds.edit();
        // Stored as sent; configInfo and openUsable later read it as DataSet JSON.
        ds.setValue("Config_", headIn.getString("Config_"));
        stamp(ds, false);
        ds.post();
        return true;
    }

    /** Customers of the corp to choose from (by text, salesman, price level, type, area). */
    public boolean searchCus() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Returns at most 500 rows unless MaxRecord_ sets another limit.
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.add("select c.Code_,c.ShortName_,c.Name_,c.OutUPLevel_,c.CusType_,c.SalesCode_,c.VineCorp_,");
        ds.add("u.Name_ as SalesName_ from %s c", "cusinfo");
        ds.add("left join %s u on u.CorpNo_=c.CorpNo_ and u.Code_=c.SalesCode_", "userinfo");
        // Disabled customers (Disable_ other than 0) are left out.
        SqlWhere where = ds.addWhere();
        where.eq("c.CorpNo_", getCorpNo()).eq("c.Disable_", 0);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("c.Code_", text).or().like("c.ShortName_", text).or().like("c.Name_", text);
        }
        // Each filter given must match exactly; filters left empty add no condition.
        for (String field : new String[] { "SalesCode_", "CusType_", "Area1_", "Area2_", "Area3_" }) {
            if (headIn.hasValue(field))
                where.eq("c." + field, headIn.getString(field));
        }
        if (headIn.hasValue("OutUPLevel_"))
            where.eq("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        where.build();
        ds.add("order by c.Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Parts in use to add to a coupon's settings (by text, brand, classes). */
    public boolean searchPart() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.add("select Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_ from %s", "PartInfo");
        // Only parts with Used_ below 2 are offered, with the same row limit as searchCus.
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).lt("Used_", 2);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text).or().like("Desc_", text).or().like("Spec_", text);
        }
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq(field, headIn.getString(field));
        }
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Lines of all coupons with their customer and use state. */
    public boolean searchCusUseDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.Code_,b.It_,b.CusCode_,b.Status_,b.UseDate_,b.Remark_,h.Subject_,h.BeginDate_,h.EndDate_,");
        ds.add("h.Class_,h.Config_,h.AppDate_,c.ShortName_ as CusName_ from %s b", "t_coupon_b");
        // The inner join drops lines whose head is gone, and the left join keeps lines whose
        // customer is unknown, with a null CusName_.
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.add("left join %s c on c.CorpNo_=b.CorpNo_ and c.Code_=b.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.Code_", text).or().like("h.Subject_", text);
        }
        if (headIn.hasValue("CusCode_"))
            where.eq("b.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Status_"))
            where.eq("b.Status_", headIn.getInt("Status_"));
        where.build();
        ds.add("order by h.AppDate_ desc,b.Code_,b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        // A second pass over dataOut adds ConfigInfo, the readable summary of each row's Config_.
        while (dataOut().fetch())
            dataOut().setValue("ConfigInfo", configInfo(dataOut().getString("Config_")));
        return true;
    }

    /** Effective, unused coupons a customer may use now (TBNo_: the order they are for). */
    public boolean getCouponData() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));
        // A null code adds no coupon filter, so every usable coupon of the customer is listed, one
        // row per unused line.
        openUsable(cusCode, null);
        return true;
    }

    /** The coupon Code_, when the signed-in corp (as downstream) or CusCode_ may use it. */
    public boolean getMyCoupon() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        // An empty CusCode_ adds no customer filter, so each unused line of the coupon yields a
        // row.
        openUsable(dataIn().head().getString("CusCode_"), code);
        return true;
    }

    /** Marks the customer's coupon Code_ as used for order TBNo_. */
    public boolean selectCoupon() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        String cusCode = headIn.getString("CusCode_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("优惠券编号不允许为空"), Utils.isEmpty(code));
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));
        DataValidateException.stopRun(Lang.as("订单编号不允许为空"), Utils.isEmpty(tbNo));
        MysqlQuery head = openHead(code);
        Datetime now = new Datetime();
        // Only an effective coupon between its start and end is usable; since append stores full
        // days, the whole end date still passes.
        DataValidateException.stopRun(Lang.as("此优惠券未生效或已过期"), head.getInt("Status_") != 1
                || now.compareTo(head.getDatetime("BeginDate_")) < 0 || now.compareTo(head.getDatetime("EndDate_")) > 0);
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "t_coupon_b");
        // Only an unused line of this customer qualifies; when there are several, the first one
        // read is marked.
        SqlWhere where = body.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code).eq("CusCode_", cusCode).eq("Status_", 0);
        where.build();
        body.open();
        // An empty set means the customer has no line on this coupon or has used them all.
        DataValidateException.stopRun(Lang.as("您无法使用此优惠券！"), body.eof());
        body.edit();
        body.setValue("Status_", 1);
        body.setValue("UseDate_", now);
        // Remark_ is overwritten with the order number, which is how a used line shows its order.
        body.setValue("Remark_", tbNo);
        body.post();
        return true;
    }

    /**
     * Appends to dataOut every unused line of an effective coupon whose dates enclose the current
     * time, narrowed by code and customer when given, and adds Amount_ and ConfigInfo from each
     * row's Config_.
     */
    private void openUsable(String cusCode, String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.Code_,h.Subject_,h.BeginDate_,h.EndDate_,h.Class_,h.Config_,b.It_,b.CusCode_");
        ds.add("from %s h", "t_coupon_h");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.Code_=h.Code_", "t_coupon_b");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1).eq("b.Status_", 0);
        if (code != null)
            where.eq("h.Code_", code);
        if (!Utils.isEmpty(cusCode))
            where.eq("b.CusCode_", cusCode);
        // The current time is passed as text and compared with the stored start and end.
        String now = new Datetime().toString();
        where.lte("h.BeginDate_", now).gte("h.EndDate_", now);
        where.build();
        // Coupons expiring soonest come first.
        ds.add("order by h.EndDate_,h.Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            // Amount_ is lifted from the head of the Config_ JSON so callers read it as a plain
            // column.
            DataSet config = new DataSet().setJson(dataOut().getString("Config_"));
            dataOut().setValue("Amount_", config.head().getDouble("Amount_"));
            dataOut().setValue("ConfigInfo", configInfo(dataOut().getString("Config_")));
        }
    }

    // What the coupon's settings say: amount, quantity and the parts it covers
    private static String configInfo(String config) {
        // An empty Config_ gives an empty summary without parsing.
        if (Utils.isEmpty(config))
            return "";
        DataSet ds = new DataSet().setJson(config);
        StringBuilder text = new StringBuilder();
        if (ds.head().hasValue("Amount_"))
            text.append(Lang.as("满")).append(ds.head().getDouble("Amount_"));
        if (ds.head().hasValue("Num_"))
            text.append(text.length() > 0 ? "," : "").append(Lang.as("数量")).append(ds.head().getInt("Num_"));
        // Parts of the summary join with a comma only after some text; Amount_ 100, Num_ 2 and
        // three part rows give 满100.0,数量2,3 个商品 with the texts as written.
        if (ds.size() > 0)
            text.append(text.length() > 0 ? "," : "").append(String.format(Lang.as("%s 个商品"), ds.size()));
        return text.toString();
    }

    // The head of coupon code (code "" opens an empty set to append to)
    private MysqlQuery openHead(String code) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_coupon_h");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        ds.open();
        // Only a non-empty code must exist; the set is opened with open, not openReadonly, so
        // callers edit, append to or delete it.
        if (!"".equals(code) && ds.eof())
            throw new WorkingException(String.format(Lang.as("优惠券 %s 不存在"), code));
        return ds;
    }

    private MysqlQuery openBody(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_coupon_b");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Code_", code);
        where.build();
        ds.add("order by It_");
        // Opened for change, in It_ order, so delete and modify can remove lines and append new
        // ones.
        ds.open();
        return ds;
    }

    private void stamp(MysqlQuery ds, boolean append) {
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        // append true also sets the creation user and date; edits touch only the update fields.
        if (append) {
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        }
    }

    // YH + yyMMdd + a 3 digit number of the day, e.g. YH261212001
    private String newCode() {
        String prefix = "YH" + new Datetime().format("yyMMdd");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select max(Code_) as Code_ from %s", "t_coupon_h");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).like("Code_", prefix, SqlWhere.LinkOptionEnum.Right);
        where.build();
        ds.openReadonly();
        String last = ds.getString("Code_");
        // No code yet today gives 1 and so 001; a last code ending in 007 gives 8 and so 008.
        int no = Utils.isEmpty(last) ? 1 : Integer.parseInt(last.substring(prefix.length())) + 1;
        return String.format("%s%03d", prefix, no);
    }
}
