package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Search of sales (or production) order heads for the order list: head TB_ (OD), TBDate_From/TBDate_To,
 * CusCode_, SalesCode_, WHCode_, CusOrdNo_, TBNo_ (a trailing * begins with), Status_ (-2 or empty: all but void), Process_, SearchText_
 * (number, manage number or customer order number), MaxRecord_ (default 500). Rows: the head fields with
 * the short names of the customer and the receiving customer (CusName, RecName), the names of the sales,
 * creating and updating users (SalesName, AppName, UpdateName) and the lines' total quantity (SumNum_),
 * newest first.
 */
public class TAppTranOD_serachPlanHead extends Handle {

    public TAppTranOD_serachPlanHead(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.*,c.ShortName_ as CusName,r.ShortName_ as RecName,s.Name_ as SalesName,a.Name_ as AppName,");
        // SumNum_ is a subquery for each head. ifnull makes it 0 for a head with no lines, not
        // null.
        query.add("u.Name_ as UpdateName,(select ifnull(sum(b.Num_),0) from %s b where b.CorpNo_=h.CorpNo_", "OrdB");
        query.add("and b.TBNo_=h.TBNo_) as SumNum_ from %s h", "OrdH");
        // These are left joins, so a head whose customer or user code has no match still appears,
        // with that name null.
        query.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.add("left join %s r on r.CorpNo_=h.CorpNo_ and r.Code_=h.RecCode_", "cusinfo");
        query.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SalesCode_", "userinfo");
        query.add("left join %s a on a.CorpNo_=h.CorpNo_ and a.Code_=h.AppUser_", "userinfo");
        query.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.UpdateUser_", "userinfo");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", getCorpNo());
        where.eq("h.TB_", headIn.hasValue("TB_") ? headIn.getString("TB_") : "OD");
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "CusCode_", "SalesCode_", "WHCode_", "CusOrdNo_" })
            if (headIn.hasValue(field))
                where.eq("h." + field, headIn.getString(field));
        // the list's default number "OD*": a trailing * means "begins with"
        String tbNo = headIn.getString("TBNo_");
        // Only the last character is cut, so "OD2*" finds numbers beginning with "OD2". Any other
        // value must match the number exactly.
        if (tbNo.endsWith("*"))
            where.like("h.TBNo_", tbNo.substring(0, tbNo.length() - 1), SqlWhere.LinkOptionEnum.Right);
        else if (!"".equals(tbNo))
            where.eq("h.TBNo_", tbNo);
        String status = headIn.getString("Status_");
        // Empty and -2 both mean every status above -1, which leaves out void orders. Any other
        // value, such as 0, must match exactly.
        if ("".equals(status) || "-2".equals(status))
            where.gt("h.Status_", -1);
        else
            where.eq("h.Status_", headIn.getInt("Status_"));
        // A Process_ of -1 means any process, the same as leaving it out.
        if (headIn.hasValue("Process_") && !"-1".equals(headIn.getString("Process_")))
            where.eq("h.Process_", headIn.getInt("Process_"));
        // The text may appear anywhere in any one of the three numbers. Every other filter above
        // still applies.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.ManageNo_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.CusOrdNo_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // TBNo_ orders heads that share a date, so the list keeps a stable order.
        query.add("order by h.TBDate_ desc,h.TBNo_ desc");
        // Without MaxRecord_ at most 500 heads come back, the newest by the sort above.
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        return query.disableStorage().setOk();
    }
}
