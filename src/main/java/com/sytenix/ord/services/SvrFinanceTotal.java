/*
 * Builds a yearly cash summary. download_ByYear first takes the opening balance from every
 * document dated before the year. It then walks the twelve months, adding each month's balance to
 * a running total that is that month's EndAmount_ and the next month's BeginAmount_. amount runs
 * one sum query per document type and date window, and table maps the type to its header table.
 * detail lists the documents behind one month's figure.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Money in and out of a year by month, from the confirmed documents: payments to suppliers (APCashH
 * TB_ AP), receipts from customers (ARCashH TB_ AR) and fee documents (APDeptH TB_ FY). A month's
 * balance is receipts less payments and expenses; the opening balance is the sum of the balances of
 * all earlier months.
 */
@Component
@Scope("prototype")
public class SvrFinanceTotal implements IService {

    /** One row per month (Year_ holds yyyyMM) and a last row "合计：" with the year's sums. */
    public DataSet download_ByYear(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        // Year_ must be exactly four digits; it then builds both the year's start and each month.
        DataValidateException.stopRun(Lang.as("统计年份不能为空！"), !year.matches("\\d{4}"));
        String currency = headIn.getString("Currency_");
        String yearBegin = year + "-01-01";
        // A null lower bound sums every document before the year. For example, AR 1000, AP 300 and
        // FY 200 give an opening balance of 500.
        double begin = amount(handle, TBType.AR, currency, null, yearBegin)
                - amount(handle, TBType.AP, currency, null, yearBegin)
                - amount(handle, TBType.FY, currency, null, yearBegin);
        DataSet dataOut = new DataSet();
        double apTotal = 0, arTotal = 0, fyTotal = 0;
        for (int i = 1; i <= 12; i++) {
            Datetime month = new Datetime(String.format("%s%02d", year, i));
            String from = month.toMonthBof().getDate();
            // The window runs from the first day of the month up to, but not including, the first
            // day of the next month. For the twelfth month that is the first day of the next year.
            String next = month.toMonthBof().inc(Datetime.DateType.Month, 1).getDate();
            double ap = amount(handle, TBType.AP, currency, from, next);
            double ar = amount(handle, TBType.AR, currency, from, next);
            double fy = amount(handle, TBType.FY, currency, from, next);
            // For example, an opening of 500 with AR 800, AP 200 and FY 100 gives a balance of
            // 500, an end of 1000, and the next month opens at 1000.
            double remain = ar - ap - fy;
            dataOut.append();
            dataOut.setValue("Year_", month.getYearMonth());
            // Only the written values are rounded; begin carries the unrounded running total
            // forward.
            dataOut.setValue("BeginAmount_", Utils.roundTo(begin, -2));
            dataOut.setValue("APAmount_", Utils.roundTo(ap, -2));
            dataOut.setValue("ARAmount_", Utils.roundTo(ar, -2));
            dataOut.setValue("FYAmount_", Utils.roundTo(fy, -2));
            dataOut.setValue("RemainAmount", Utils.roundTo(remain, -2));
            begin += remain;
            dataOut.setValue("EndAmount_", Utils.roundTo(begin, -2));
            apTotal += ap;
            arTotal += ar;
            fyTotal += fy;
        }
        // The total row has no opening or closing balance, only the year's sums of the three kinds
        // and their difference.
        dataOut.append();
        dataOut.setValue("Year_", Lang.as("合计："));
        dataOut.setValue("APAmount_", Utils.roundTo(apTotal, -2));
        dataOut.setValue("ARAmount_", Utils.roundTo(arTotal, -2));
        dataOut.setValue("FYAmount_", Utils.roundTo(fyTotal, -2));
        dataOut.setValue("RemainAmount", Utils.roundTo(arTotal - apTotal - fyTotal, -2));
        return dataOut.setState(1);
    }

    /** The confirmed documents of kind TB_ (AP, AR or FY) in month YM_ (yyyyMM). */
    public DataSet detail(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不能为空！"), !ym.matches("\\d{6}"));
        // A TB_ other than AR or AP, including an empty one, selects FY.
        TBType tb = TBType.AR.name().equals(headIn.getString("TB_")) ? TBType.AR
                : TBType.AP.name().equals(headIn.getString("TB_")) ? TBType.AP : TBType.FY;
        Datetime month = new Datetime(ym);
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb.name());
        f.byField("h.Final_", true);
        // Uses the month's first and last day inclusively, the same month that the window in
        // download_ByYear covers.
        f.byBetween("h.TBDate_", month.toMonthBof().getDate(), month.toMonthEof().getDate());
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        // Fee documents have a department instead of a customer or supplier. The select returns
        // the same columns as the AR/AP branch, with an empty bank name and AccName_ as the
        // subject.
        if (tb == TBType.FY) {
            f.add("select h.TBNo_,h.TBDate_,h.DeptCode_ as ObjCode_,o.Name_ as ObjName_,'' as BankName_,h.Remark_,");
            f.add("h.AccName_ as Subject_,h.OriAmount_ as Amount_ from %s h", table(tb));
            f.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.DeptCode_", "dept");
        } else {
            f.add("select h.TBNo_,h.TBDate_,h.ObjCode_,o.ShortName_ as ObjName_,h.BankName_,h.Remark_,h.Subject_,");
            f.add("h.OriAmount_ as Amount_ from %s h", table(tb));
            // AR documents name customers (cusinfo) and AP documents name suppliers (supinfo).
            f.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=h.ObjCode_",
                    tb == TBType.AR ? "cusinfo" : "supinfo");
        }
        f.setOrder("order by h.TBDate_,h.TBNo_");
        return f.openReadonly().setState(1);
    }

    /** The sum of the confirmed documents of kind tb dated from (inclusive, none: all before) to before. */
    private double amount(IHandle handle, TBType tb, String currency, String from, String before) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(OriAmount_) as Amount_ from %s", table(tb));
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).eq("Final_", true)
                .lt("TBDate_", before);
        if (from != null)
            where.gte("TBDate_", from);
        // An empty currency adds all currencies together into one sum.
        if (!Utils.isEmpty(currency))
            where.eq("Currency_", currency);
        where.build();
        query.openReadonly();
        return query.getDouble("Amount_");
    }

    private static String table(TBType tb) {
        // Any type other than AR or AP maps to the fee table APDeptH.
        return tb == TBType.AR ? "ARCashH" : tb == TBType.AP ? "APCashH" : "APDeptH";
    }
}
