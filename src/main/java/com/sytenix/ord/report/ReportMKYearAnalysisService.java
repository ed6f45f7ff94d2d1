/*
 * Sums the confirmed MK documents of OrdH for each of the twelve months of the current year. The
 * twelve totals and the title are saved as the ReportMKYearAnalysis snapshot through
 * ReportABDayAnalysisService.save.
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

/** Production value of each month of this year: the confirmed production orders (OrdH, TB_ MK). */
@Component
@Scope("prototype")
public class ReportMKYearAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("年度生产产值分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        String year = new Datetime().getYear();
        DataSet dataOut = new DataSet();
        for (int i = 1; i <= 12; i++) {
            // The month string is the year followed by the zero-padded month, so month 3 appends
            // "03". toMonthBof and toMonthEof then bound that month.
            Datetime month = new Datetime(String.format("%s%02d", year, i));
            double amount = ReportABDayAnalysisService.amount(handle, "OrdH", "TOriAmount_", TBType.MK,
                    month.toMonthBof().getDate(), month.toMonthEof().getDate());
            // The keys run from ADMonthAmount1 to ADMonthAmount12 without zero padding, unlike the
            // month string that is parsed.
            dataOut.head().setValue(String.format("ADMonthAmount%s", i), Utils.formatFloat("0", amount));
        }
        dataOut.head().setValue("Title", title());
        // Each run replaces the corp's earlier yearly snapshot, which is stored with Sort_ 13.
        ReportABDayAnalysisService.save(handle, ReportTypeEnum.ReportMKYearAnalysis, dataOut, 13);
        return new DataSet().setState(1);
    }
}
