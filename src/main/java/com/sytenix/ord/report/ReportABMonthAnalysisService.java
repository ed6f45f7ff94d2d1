/*
 * Computes this month's and this year's totals for three document types and saves them as one
 * snapshot. Each row of items names the type, the table and the summed field. Both totals of a row
 * come from ReportABDayAnalysisService.amount, once with the month bounds and once with the year
 * bounds. The head keys are built from the type, so AB yields MonthAmountAB and YearAmountAB.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.pur.report.IReportService;

/**
 * This month's and this year's confirmed purchase receipts (AB), purchase returns (BG) and payments
 * (APCashH, AP).
 */
@Component
@Scope("prototype")
public class ReportABMonthAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("本月进货数据分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        Datetime today = new Datetime();
        // All four bounds come from one Datetime, so every sum uses the same month and year even
        // if the run crosses midnight.
        String monthBof = today.toMonthBof().getDate();
        String monthEof = today.toMonthEof().getDate();
        String yearBof = today.toYearBof().getDate();
        String yearEof = today.toYearEof().getDate();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", title());
        String[][] items = { { "AB", "TranA2H", "TOriAmount_" }, { "BG", "TranA2H", "TOriAmount_" },
                { "AP", "APCashH", "OriAmount_" } };
        for (String[] item : items) {
            // valueOf throws IllegalArgumentException for a name with no TBType constant, so a new
            // items row needs a matching constant.
            TBType tb = TBType.valueOf(item[0]);
            dataOut.head().setValue("MonthAmount" + item[0], Utils.formatFloat("0",
                    ReportABDayAnalysisService.amount(handle, item[1], item[2], tb, monthBof, monthEof)));
            dataOut.head().setValue("YearAmount" + item[0], Utils.formatFloat("0",
                    ReportABDayAnalysisService.amount(handle, item[1], item[2], tb, yearBof, yearEof)));
        }
        // The snapshot is stored with Sort_ 6 and replaces this report's earlier row for the corp.
        ReportABDayAnalysisService.save(handle, ReportTypeEnum.ReportABMonthAnalysis, dataOut, 6);
        return new DataSet().setState(1);
    }
}
