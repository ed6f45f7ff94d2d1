/*
 * Serves one company's list of followed products. Lookups read special_part joined to PartInfo,
 * and a picker lists PartInfo rows not yet in special_part. Writers insert, re-level and delete
 * special_part rows keyed by CorpNo_ and PartCode_. A sales report nests a union of sales lines
 * and return lines with Status_ 1 under a grouping and joins it to the followed products, their
 * PartInfo and their PartStock. Every query is limited to getCorpNo(), and byPart adds the same
 * brand and class filters to each product query through alias pi.
 */
package com.sytenix.ord.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * Products followed closely (特别关注商品, table special_part): one row per product with its level Level_
 * (SpecialPartEntity.SpecialLevelEnum: 0 普通, 1 重要, 2 极重要), and what they sold. FrmSpecialPart lists,
 * adds, re-levels and removes them and shows their sales.
 */
@Description("特别关注商品")
@Component
@Scope("prototype")
public class SvrSpecialPart extends CustomService {
    /**
     * Name lookup for salesman codes, read only in the detail mode of specialSale.
     */
    @Autowired
    private UserList userList;

    /** The followed products (SearchText_, Brand_, Class1_..Class3_, Level_, MaxRecord_), newest first. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", getCorpNo());
        f.byLink(new String[] { "s.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        // Adds equality filters for whichever of Brand_ and Class1_ to Class3_ the head holds.
        byPart(f, headIn);
        if (headIn.hasValue("Level_"))
            f.byField("s.Level_", headIn.getInt("Level_"));
        f.add("select s.PartCode_,s.Level_,s.AppDate_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_");
        f.add("from %s s", "special_part");
        // Inner join, so a followed product with no PartInfo row is left out of the list.
        f.add("inner join %s pi on pi.CorpNo_=s.CorpNo_ and pi.Code_=s.PartCode_", "PartInfo");
        f.setOrderText("order by s.AppDate_ desc");
        if (headIn.getInt("MaxRecord_") > 0)
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.openReadonly());
        return true;
    }

    /** Products not followed yet (SearchText_, YMFrom/YMTo of their filing month, Brand_, classes), to pick from. */
    public boolean searchPart() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byParam("pi.Used_<2"); // 停用商品不列出
        f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        byPart(f, headIn);
        // YMFrom and YMTo are compared as yyyyMM text with the month of pi.AppDate_; e.g. YMFrom
        // 202401 and YMTo 202403 keep products with AppDate_ from January through March 2024, both
        // months included.
        if (headIn.hasValue("YMFrom"))
            f.byParam("date_format(pi.AppDate_,'%Y%m')>=" + SqlWhere.toSql(headIn.getString("YMFrom")));
        if (headIn.hasValue("YMTo"))
            f.byParam("date_format(pi.AppDate_,'%Y%m')<=" + SqlWhere.toSql(headIn.getString("YMTo")));
        // Drops products of the same company that already have a special_part row.
        f.byParam("not exists(select * from special_part s where s.CorpNo_=pi.CorpNo_ and s.PartCode_=pi.Code_)");
        f.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_ from %s pi", "PartInfo");
        f.setOrderText("order by pi.Code_");
        if (headIn.getInt("MaxRecord_") > 0)
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.openReadonly());
        return true;
    }

    /** Follows the products of the rows (PartCode_) at the head's Level_; ones already followed are kept. */
    public boolean append() throws DataValidateException {
        String level = dataIn().head().getString("Level_");
        // Level_ is only checked for emptiness; Integer.parseInt below turns it into the stored
        // number, so a non-numeric value ends in a NumberFormatException.
        DataValidateException.stopRun(Lang.as("关注等级不允许为空！"), Utils.isEmpty(level));
        DataValidateException.stopRun(Lang.as("请选择要关注的商品！"), dataIn().eof());
        Datetime now = new Datetime();
        // Each row is looked up on its own, so a PartCode_ listed twice in the input is inserted
        // by the first row and then found and skipped by the second.
        for (DataRow row : dataIn().records()) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "special_part");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", row.getString("PartCode_")).build();
            ds.open();
            // An already followed product keeps its Level_ and dates; only updatePartLevel changes
            // the level.
            if (!ds.eof())
                continue;
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("PartCode_", row.getString("PartCode_"));
            ds.setValue("Level_", Integer.parseInt(level));
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", now);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", now);
            ds.post();
        }
        return true;
    }

    /** Sets Level_ of each row's product (PartCode_). */
    public boolean updatePartLevel() throws DataValidateException {
        for (DataRow row : dataIn().records()) {
            // The check is per row, so rows before one with a blank Level_ are already updated
            // when the run stops.
            DataValidateException.stopRun(Lang.as("关注等级不允许为空！"), !row.hasValue("Level_"));
            // UpdateDate_ is taken fresh for each row; a PartCode_ that is not followed matches no
            // row and changes nothing.
            MysqlServer.execute("update special_part set Level_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and PartCode_=?",
                    row.getInt("Level_"), getUserCode(), new Datetime().toString(), getCorpNo(), row.getString("PartCode_"));
        }
        return true;
    }

    /** Stops following each row's product (PartCode_). */
    public boolean deleteSpecialPart() {
        // An unknown PartCode_ deletes nothing; an empty input does nothing and still returns
        // true.
        for (DataRow row : dataIn().records())
            MysqlServer.execute("delete from special_part where CorpNo_=? and PartCode_=?", getCorpNo(),
                    row.getString("PartCode_"));
        return true;
    }

    /**
     * What the followed products sold in TBDate_From..TBDate_To (effective sales BC less effective returns AG),
     * per product, or per document and product when Mode is "Detail"; with CusCode_, SalesCode_, classes,
     * Level_ and SearchText_ to narrow it.
     */
    public boolean specialSale() {
        DataRow headIn = dataIn().head();
        // Any Mode other than exactly Detail, including none, gives one row per product.
        boolean detail = "Detail".equals(headIn.getString("Mode"));
        // TBDate_From and TBDate_To are read as dates and quoted into the SQL text.
        String dateFrom = SqlWhere.toSql(headIn.getFastDate("TBDate_From"));
        String dateTo = SqlWhere.toSql(headIn.getFastDate("TBDate_To"));
        StringBuilder docWhere = new StringBuilder();
        // docWhere is spliced into both halves of the union, so sales and returns are filtered by
        // the same dates, Status_, customer and salesman.
        docWhere.append(String.format(" and h.TBDate_ between %s and %s and h.Status_=1", dateFrom, dateTo));
        if (headIn.hasValue("CusCode_"))
            docWhere.append(" and h.CusCode_=").append(SqlWhere.toSql(headIn.getString("CusCode_")));
        if (headIn.hasValue("SalesCode_"))
            docWhere.append(" and h.SalesCode_=").append(SqlWhere.toSql(headIn.getString("SalesCode_")));

        // In detail mode the document columns lead each union half, which keeps the column order
        // of both halves the same. The outer grouping then splits the sums per document as well as
        // per product.
        String docFields = detail ? "h.TBNo_,h.TBDate_,h.CusCode_,h.SalesCode_," : "";
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", getCorpNo());
        f.byLink(new String[] { "s.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        byPart(f, headIn);
        if (headIn.hasValue("Level_"))
            f.byField("s.Level_", headIn.getInt("Level_"));
        // d.* brings Num_, Amount_, BackNum_ and BackAmount_, plus the document columns in detail
        // mode.
        f.add("select d.*,s.Level_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("ifnull(ps.Stock_,0) as Stock_,ifnull(ps.AvaiStock_,0) as AvaiStock_");
        f.add("from %s s", "special_part");
        f.add("inner join %s pi on pi.CorpNo_=s.CorpNo_ and pi.Code_=s.PartCode_", "PartInfo");
        // Left join with ifnull, so a product with no PartStock row reports Stock_ and AvaiStock_
        // as 0.
        f.add("left join %s ps on ps.CorpNo_=s.CorpNo_ and ps.Code_=s.PartCode_", "PartStock");
        // Inner join to the grouped movements, so a followed product with no sale or return in the
        // range does not appear.
        f.add("inner join (select %sPartCode_,sum(Num_) as Num_,sum(Amount_) as Amount_,", detail ? "TBNo_,TBDate_,CusCode_,SalesCode_," : "");
        f.add(" sum(BackNum_) as BackNum_,sum(BackAmount_) as BackAmount_ from (");
        // Sales half: the quantity and OriAmount_ fill Num_ and Amount_, and the return columns
        // are 0.
        f.add(" select %sb.PartCode_,b.Num_,b.OriAmount_ as Amount_,0 as BackNum_,0 as BackAmount_", docFields);
        f.add(" from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add(" where h.CorpNo_=%s and h.TB_='%s'%s", SqlWhere.toSql(getCorpNo()), TBType.BC.name(), docWhere);
        f.add(" union all");
        // Return half: the same positions, but the values land in BackNum_ and BackAmount_; they
        // stay positive and are subtracted afterwards.
        f.add(" select %sb.PartCode_,0,0,b.Num_,b.OriAmount_", docFields);
        f.add(" from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        f.add(" where h.CorpNo_=%s and h.TB_='%s'%s", SqlWhere.toSql(getCorpNo()), TBType.AG.name(), docWhere);
        f.add(") t group by %sPartCode_) d on d.PartCode_=s.PartCode_", detail ? "TBNo_,TBDate_,CusCode_,SalesCode_," : "");
        // Detail rows come in date, then document, then product order.
        f.setOrderText(detail ? "order by d.TBDate_,d.TBNo_,s.PartCode_" : "order by s.PartCode_");
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(f.openReadonly());

        // Customer short names are loaded only in detail mode, the only mode whose rows carry
        // CusCode_; otherwise cusList stays null and is never read.
        BatchCache<CusInfoEntity> cusList = detail ? EntityQuery.findBatch(this, CusInfoEntity.class) : null;
        dataOut.first();
        while (dataOut.fetch()) {
            // Net of the two sums, e.g. Amount_ 500 and BackAmount_ 120 give NetSalesAmount 380;
            // returns are not taken off Num_.
            dataOut.setValue("NetSalesAmount", dataOut.getDouble("Amount_") - dataOut.getDouble("BackAmount_"));
            if (detail) {
                dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
                dataOut.setValue("SalesName_", userList.getName(dataOut.getString("SalesCode_")));
            }
        }
        return true;
    }

    /**
     * Adds an equality filter on pi for each of Brand_, Class1_, Class2_ and Class3_ that has a
     * value in the head, so every caller must alias PartInfo as pi.
     */
    private static void byPart(BuildQuery f, DataRow headIn) {
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
    }
}
