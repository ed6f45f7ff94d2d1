/*
 * Computes yesterday's totals of three document types and stores them as one snapshot row. execute
 * asks amount for each sum, passing the same day as both bounds, formats each sum to a whole
 * number and hands the head to save. save replaces the corp's earlier row for the report. The
 * month analysis and the yearly production analysis reuse amount and save, so changing either one
 * changes those reports too.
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
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.pur.report.IReportService;

/** Yesterday's confirmed purchase receipts (AB), purchase returns (BG) and payments (APCashH, AP). */
@Component
@Scope("prototype")
public class ReportABDayAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("昨日进货数据分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // The same date is passed as both bounds of the between filter, so only documents dated
        // that day count.
        String yesterDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", title());
        // The pattern "0" keeps no decimal places, so each stored figure is a whole-number string.
        dataOut.head().setValue("DayAmountAB",
                Utils.formatFloat("0", amount(handle, "TranA2H", "TOriAmount_", TBType.AB, yesterDate, yesterDate)));
        dataOut.head().setValue("DayAmountBG",
                Utils.formatFloat("0", amount(handle, "TranA2H", "TOriAmount_", TBType.BG, yesterDate, yesterDate)));
        dataOut.head().setValue("DayAmountAP",
                Utils.formatFloat("0", amount(handle, "APCashH", "OriAmount_", TBType.AP, yesterDate, yesterDate)));
        // The value 3 is written into Sort_ of the stored row; the other analyses pass their own
        // numbers.
        save(handle, ReportTypeEnum.ReportABDayAnalysis, dataOut, 3);
        // The figures are not returned: callers get only an empty set with state 1, and the data
        // lives in ReportMsg.
        return new DataSet().setState(1);
    }

    /** The sum of field over the confirmed documents of type tb in table dated from beginDate to endDate. */
    static double amount(IHandle handle, String table, String field, TBType tb, String beginDate, String endDate) {
        MysqlQuery ds = new MysqlQuery(handle);
        // field and table are formatted into the SQL text. The corp, type, Final_ and date filters
        // are added through addWhere.
        ds.add("select sum(%s) as Amount_ from %s", field, table);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).eq("Final_", true)
                .between("TBDate_", beginDate, endDate).build();
        ds.openReadonly();
        return ds.getDouble("Amount_");
    }

    /** Replaces the snapshot of report in ReportMsg with dataOut. */
    static void save(IHandle handle, ReportTypeEnum report, DataSet dataOut, int sort) {
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s", "ReportMsg");
        cdsReport.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Class_", report.name()).build();
        // The query uses open rather than openReadonly because the row is deleted and a new one is
        // appended through this same query.
        cdsReport.open();
        // Removes the current, first found row, if there is one, before appending. With one row
        // per corp and Class_, each report keeps a single snapshot.
        if (!cdsReport.eof())
            cdsReport.delete();
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        // The whole dataOut, meaning the head figures and the Title, is stored as JSON in Data_.
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", report.name());
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", sort);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
    }
}
