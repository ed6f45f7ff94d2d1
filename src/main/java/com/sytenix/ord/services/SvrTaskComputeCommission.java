/*
 * Rebuilds one month of sales commissions inside one transaction. execute first deletes the
 * month's sales_commission_detail and sales_level_total rows. appendLines then walks the sales
 * lines and after them the return lines, writing one signed detail row for each and adding its
 * amount to a per-salesman total. Both passes share two maps: levels caches each salesman's row
 * from getLevel, and totals sums the amounts. execute turns totals into sales_level_total rows
 * before committing; the rate of a line depends on the salesman's level for the month and the
 * product's scale on the document date.
 */
package com.sytenix.ord.services;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

/**
 * 业务提成重新计算 of month YM_: each effective sales (BC) and return (AG) line of the month that is not
 * excluded (t_commission_part) earns its salesman the product's commission scale of his level
 * (sales_level_detail in force that month; part_level_scale_detail in force on the document's date); the lines
 * go to sales_commission_detail and the sum per salesman to sales_level_total, replacing the month's former
 * results.
 */
@Description("业务提成重新计算")
@Component
@Scope("prototype")
public class SvrTaskComputeCommission extends CustomService {

    @Override
    public boolean execute() throws DataValidateException {
        String ym = dataIn().head().getString("YM_");
        // Only six digits pass, e.g. 202403; whether they form a real month is not checked here.
        DataValidateException.stopRun(Lang.as("提成计算年月不允许为空！"), !ym.matches("\\d{6}"));
        // 202403 becomes 2024-03-01, from which beginDate and endDate are the first and last day
        // of March.
        Datetime month = new Datetime(ym.substring(0, 4) + "-" + ym.substring(4) + "-01");
        String beginDate = month.toMonthBof().getDate();
        String endDate = month.toMonthEof().getDate();

        // The deletes and all inserts run in one transaction that is committed at the end.
        try (Transaction tx = new Transaction(this)) {
            // The end bound gets 23:59:59 so that lines timed during the last day are removed as
            // well.
            MysqlServer.execute("delete from sales_commission_detail where CorpNo_=? and TBDate_ between ? and ?",
                    getCorpNo(), beginDate, endDate + " 23:59:59");
            MysqlServer.execute("delete from sales_level_total where CorpNo_=? and YM_=?", getCorpNo(), Integer.parseInt(ym));

            // levels is filled lazily by appendLines, one getLevel query per salesman across both
            // passes; totals holds the signed sum per SalesCode_.
            Map<String, DataRow> levels = new HashMap<>();
            Map<String, Double> totals = new HashMap<>();
            // Sales pass with sign 1, then returns with sign -1, so returns lower a salesman's
            // total.
            appendLines(TBType.BC.name(), "TranB1H", "TranB1B", 1, beginDate, endDate, ym, levels, totals);
            appendLines(TBType.AG.name(), "TranB2H", "TranB2B", -1, beginDate, endDate, ym, levels, totals);

            MysqlQuery total = new MysqlQuery(this);
            total.add("select * from %s", "sales_level_total");
            // Opens the table with no rows, only as a target for appends.
            total.setMaximum(0);
            total.open();
            for (var item : totals.entrySet()) {
                // Never null: every key in totals got its levels entry in appendLines before its
                // first merge.
                DataRow level = levels.get(item.getKey());
                total.append();
                total.setValue("CorpNo_", getCorpNo());
                total.setValue("YM_", Integer.parseInt(ym));
                total.setValue("SalesCode_", item.getKey());
                total.setValue("Level_", level.getInt("Level_"));
                total.setValue("ParentCode_", level.getString("ParentCode_"));
                // Rounded to two decimals, as each detail amount was, which clears floating-point
                // residue from the sum.
                total.setValue("Amount_", Utils.roundTo(item.getValue(), -2));
                total.setValue("AppUser_", getUserCode());
                total.setValue("AppDate_", new Datetime());
                total.post();
            }
            tx.commit();
        }
        return true;
    }

    // 写入当月有效单据的提成明细，sign 为 1（销售）或 -1（退货）
    private void appendLines(String tb, String tableH, String tableB, int sign, String beginDate, String endDate,
            String ym, Map<String, DataRow> levels, Map<String, Double> totals) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.SalesCode_,h.AppUser_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        ds.add("b.Num_,b.OriUP_,b.OriAmount_ from %s h", tableH);
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableB);
        ds.add("where h.CorpNo_=%s and h.TB_=%s and h.Status_=1", SqlWhere.toSql(getCorpNo()), SqlWhere.toSql(tb));
        ds.add("and h.TBDate_ between %s and %s", SqlWhere.toSql(beginDate), SqlWhere.toSql(endDate));
        // A line marked Exclude_ 1 in t_commission_part for the same document and item number gets
        // no commission row at all.
        ds.add("and not exists(select * from %s p where p.CorpNo_=b.CorpNo_ and p.TBNo_=b.TBNo_ and p.It_=b.It_ and p.Exclude_=1)",
                "t_commission_part");
        ds.add("order by h.TBDate_,h.TBNo_,b.It_");
        ds.openReadonly();

        MysqlQuery detail = new MysqlQuery(this);
        detail.add("select * from %s", "sales_commission_detail");
        // Opens the detail table with no rows, only as a target for appends.
        detail.setMaximum(0);
        detail.open();
        while (ds.fetch()) {
            String salesCode = ds.getString("SalesCode_");
            // The level comes from the month being computed, while the scale below comes from the
            // document's own date.
            DataRow level = levels.computeIfAbsent(salesCode, code -> getLevel(code, ym));
            double scale = getScale(ds.getString("PartCode_"), ds.getFastDate("TBDate_").getDate(), level.getInt("Level_"));
            double oriAmount = sign * ds.getDouble("OriAmount_");
            // Example: OriAmount_ 1000 at scale 0.03 gives 30.00 on a sale; a return of 200 at the
            // same scale gives -200 and -6.00, so the salesman's total is 24.00.
            double amount = Utils.roundTo(oriAmount * scale, -2);
            detail.append();
            detail.setValue("CorpNo_", getCorpNo());
            detail.setValue("TBDate_", ds.getFastDate("TBDate_"));
            detail.setValue("TBNo_", ds.getString("TBNo_"));
            detail.setValue("CusCode_", ds.getString("CusCode_"));
            detail.setValue("SalesCode_", salesCode);
            detail.setValue("UserCode_", ds.getString("AppUser_"));
            detail.setValue("PartCode_", ds.getString("PartCode_"));
            detail.setValue("It_", ds.getInt("It_"));
            detail.setValue("Desc_", ds.getString("Desc_"));
            detail.setValue("Spec_", ds.getString("Spec_"));
            detail.setValue("Unit_", ds.getString("Unit_"));
            // Num_ and OriAmount_ carry the sign, while OriUP_ is stored as on the document.
            detail.setValue("Num_", sign * ds.getDouble("Num_"));
            detail.setValue("OriUP_", ds.getDouble("OriUP_"));
            detail.setValue("OriAmount_", oriAmount);
            detail.setValue("Scale_", scale);
            detail.setValue("Amount_", amount);
            detail.post();
            totals.merge(salesCode, amount, Double::sum);
        }
    }

    // 业务在计算年月有效的等级（0 为等级异常：未设置）
    private DataRow getLevel(String salesCode, String ym) {
        // Takes the newest sales_level_detail row at or before the month; e.g. rows for 202301 at
        // level 2 and 202405 at level 3 give level 2 for 202403. With no row, getScale turns the
        // resulting level 0 into a scale of 0.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Level_,ParentCode_ from %s", "sales_level_detail");
        ds.add("where CorpNo_=%s and SalesCode_=%s and YM_<=%s", SqlWhere.toSql(getCorpNo()), SqlWhere.toSql(salesCode),
                SqlWhere.toSql(Integer.parseInt(ym)));
        ds.add("order by YM_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        DataRow row = new DataRow();
        row.setValue("Level_", ds.eof() ? 0 : ds.getInt("Level_"));
        row.setValue("ParentCode_", ds.eof() ? "" : ds.getString("ParentCode_"));
        return row;
    }

    // 商品在单据日期有效的等级提成比例
    private double getScale(String partCode, String tbDate, int level) {
        // Levels outside 1..3, including 0, return 0 without querying.
        if (level < 1 || level > 3)
            return 0;
        MysqlQuery ds = new MysqlQuery(this);
        // The level selects the column, e.g. level 2 reads LevelScale2_.
        ds.add("select LevelScale%d_ as Scale_ from %s", level, "part_level_scale_detail");
        // Only rows with Final_ 1 count, and the newest EffectDate_ on or before the document date
        // wins; with no such row the scale is 0.
        ds.add("where CorpNo_=%s and PartCode_=%s and EffectDate_<=%s and Final_=1", SqlWhere.toSql(getCorpNo()),
                SqlWhere.toSql(partCode), SqlWhere.toSql(tbDate));
        ds.add("order by EffectDate_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("Scale_");
    }
}
