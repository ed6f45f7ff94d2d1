/*
 * Builds a snapshot of spare-quantity sales per customer for yesterday, the current month and the
 * current year, and stores it as one JSON row in ReportMsg. For each period, execute sets a date
 * range on dataIn's head and calls downloadDetail_ByPartSpare once per bill table pair, so both
 * sets of bills fold into the shared dataOut keyed by customer. The customer count, the total
 * Amount_ and the average per customer are read off dataOut into the head of a separate DataSet.
 * dataIn and dataOut are then cleared before the next period.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.tools.DataUpdateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportBCSaleAnalyseService implements IReportService {

    @Override
    public String title() {
        return Lang.as("年度批发赠品分析");
    }

    /**
     * Returns an empty DataSet that carries only a message. The arguments are applied only when
     * some are given, so a text containing % passes through untouched when called without them.
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0)
            ds.setMessage(String.format(format, args));
        else
            ds.setMessage(format);
        return ds;
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn)
            throws DataValidateException, DataUpdateException {
        DataSet dataOut = new DataSet();

        // 日报表
        int num = 0;
        double amount = 0;
        String avgAmount = "0";
        // 日合计
        dataIn.head().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        dataIn.head().setValue("TBDate_To", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        // Both calls write into the same dataOut; a customer with rows in both table pairs
        // is merged into one row and so counts once in num.
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB1B", "TranB1H");
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB2B", "TranB2H");
        DataSet data = new DataSet();
        // num counts distinct customers left in dataOut after merging, not bills.
        num = dataOut.size();
        amount = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            amount += dataOut.getDouble("Amount_");
        }
        avgAmount = "0";
        if (num != 0)
            avgAmount = Utils.formatFloat("0", amount / num);
        data.head().setValue("DayCusNum", num);
        data.head().setValue("DayAmount", Utils.formatFloat("0", amount));
        data.head().setValue("DayAvgAmount", avgAmount);

        // Both sets must be cleared here, because downloadDetail_ByPartSpare merges into whatever
        // rows dataOut already holds. Without the clear, the month totals would add on top of
        // yesterday's rows.
        dataIn.clear();
        dataOut.clear();

        // 月合计
        dataIn.head().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
        dataIn.head().setValue("TBDate_To", new FastDate().toMonthEof().getDate());
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB1B", "TranB1H");
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB2B", "TranB2H");
        num = dataOut.size();
        amount = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            amount += dataOut.getDouble("Amount_");
        }
        avgAmount = "0";
        if (num != 0)
            avgAmount = Utils.formatFloat("0", amount / num);
        data.head().setValue("MonthCusNum", num);
        data.head().setValue("MonthAmount", Utils.formatFloat("0", amount));
        data.head().setValue("MonthAvgAmount", avgAmount);

        // 年合计
        String yearMonthBegin = new Datetime().format("yyyy") + "01";
        String yearMonthEnd = new Datetime().format("yyyy") + "12";
        dataIn.clear();
        dataOut.clear();
        dataIn.head().setValue("TBDate_From", new Datetime(yearMonthBegin).toMonthBof());
        dataIn.head().setValue("TBDate_To", new Datetime(yearMonthEnd).toMonthEof());
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB1B", "TranB1H");
        downloadDetail_ByPartSpare(handle, dataIn, dataOut, "TranB2B", "TranB2H");
        num = dataOut.size();
        amount = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            amount += dataOut.getDouble("Amount_");
        }
        avgAmount = "0";
        if (num != 0)
            avgAmount = Utils.formatFloat("0", amount / num);
        data.head().setValue("YearCusNum", num);
        data.head().setValue("YearAmount", Utils.formatFloat("0", amount));
        data.head().setValue("YearAvgAmount", avgAmount);
        data.head().setValue("Title", Lang.as("年度批发赠品分析"));

        // If the query finds an existing ReportMsg row for this corporation and report class, the
        // first one returned is deleted before a fresh row is appended. A rerun therefore replaces
        // the earlier snapshot instead of adding another.
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportBCSaleAnalyse'", "ReportMsg",
                handle.getCorpNo());
        cdsReport.open();
        if (!cdsReport.eof())
            cdsReport.delete();
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", data.json());
        cdsReport.setValue("Class_", "ReportBCSaleAnalyse");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 12);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();

        // The caller gets only a state flag; the report content lives in the stored row.
        return new DataSet().setState(1);
    }

    /**
     * Adds one bill table pair's per-customer spare totals into dataOut. Only the TBDate_ range is
     * read from dataIn's head, and the date filter is skipped when TBDate_From has no value.
     */
    private void downloadDetail_ByPartSpare(IHandle handle, DataSet dataIn, DataSet dataOut, String TabelBName,
            String TabelHName) {
        DataRow headIn = dataIn.head();

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        // 日期起迄
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("h.TB_='BC' or h.TB_='AG'");
        // 隐藏历史数据
        Variant ADay = new Variant();
        // ADay is passed in empty and read afterwards, so the day count comes from this call. When
        // hiding is on, bills older than today minus that many days are excluded, even inside the
        // requested range.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        f.byParam("b.SpareNum_>0");
        f.byField("b.Final_", true);
        f.byParam("pi.UPControl_>=0");
        f.add("select h.CusCode_,");
        // Bills whose TB_ starts with A are negated, so they offset sales. For example, a customer
        // with 10 spare units at OriUP_ 5 on a BC bill and 2 units on an AG bill nets 8 units and
        // 40.
        f.add("sum((case when left(h.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end)) as SpareNum_,");
        f.add("sum((case when left(h.TB_,1)='A' then -b.SpareNum_*b.OriUP_");
        f.add("else b.SpareNum_*b.OriUP_ end)) as Amount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", TabelHName, TabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // The PartStock join adds no columns, but as an inner join it drops lines whose part has
        // no PartStock row.
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");

        f.setOrderText("group by h.CusCode_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // locate moves dataOut's cursor to the matching customer, so the current() and
            // getDouble calls that follow update that row. A customer not found is appended with
            // every column copied from the query row.
            if (dataOut.locate("CusCode_", cdsTmp.getString("CusCode_"))) {
                dataOut.current().setValue("SpareNum_", dataOut.getDouble("SpareNum_") + cdsTmp.getDouble("SpareNum_"));
                dataOut.current().setValue("Amount_", dataOut.getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
            } else
                dataOut.append().current().copyValues(cdsTmp.current());
        }
    }
}
