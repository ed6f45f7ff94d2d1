/*
 * Builds a year-at-a-glance snapshot of order-intake totals for the caller's company and stores it
 * as JSON in the ReportMsg table. execute walks the twelve months of the current year and asks
 * downloadODMonthAmount for each month's summed TOriAmount_. It writes the rounded sums to head
 * fields ODMonthAmount1 to ODMonthAmount12, then saves the head as one ReportMsg row of class
 * ReportODYearAnalysis. The returned DataSet only carries state 1, so the figures have to be read
 * back from ReportMsg.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportODYearAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("年度接单汇总分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        String year = new Datetime().getYear();
        String beginDate = "", endDate = "", str = "";
        // 年度接单汇总
        DataSet dataOut = new DataSet();
        for (int i = 1; i <= 12; i++) {
            // Single-digit months are padded so the string is always the year plus two digits:
            // month 3 gives year+"03", and month 11 gives year+"11".
            if (i <= 9)
                str = year + "0" + i;
            else
                str = year + i;
            beginDate = new Datetime(str).toMonthBof().getDate();
            endDate = new Datetime(str).toMonthEof().getDate();
            double amount = downloadODMonthAmount(handle, beginDate, endDate);
            // Keys are numbered 1 to 12 without padding, unlike the date string, and each amount
            // is formatted with the pattern "0".
            dataOut.head().setValue(String.format("ODMonthAmount%s", i),
                    Utils.formatFloat("0", amount));
        }
        // 标题
        dataOut.head().setValue("Title", Lang.as("年度接单汇总分析"));
        // 写入
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add(
                "select * from %s where CorpNo_='%s' and Class_='ReportODYearAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        if (!cdsReport.eof())
            cdsReport.delete();
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportODYearAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 9);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        // 返回
        return new DataSet().setState(1);
    }

    /**
     * Sums the finalized OD headers in OrdH for one company whose TBDate_ lies between the two
     * dates inclusive. Because it is an aggregate without grouping, the query yields one row,
     * which is read as MonthAmount.
     */
    private double downloadODMonthAmount(IHandle handle, String beginDate, String endDate) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(TOriAmount_) as MonthAmount from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(),
                beginDate, endDate);
        ds.add("and TB_='%s' and Final_=1", TBType.OD.name());
        ds.open();
        return ds.getDouble("MonthAmount");
    }
}
