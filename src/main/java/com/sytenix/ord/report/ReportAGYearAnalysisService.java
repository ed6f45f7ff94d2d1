/*
 * Computes this year's confirmed return amounts month by month and stores them as a JSON snapshot
 * in the ReportMsg table for this corp, returning only a success state. Each month is a separate
 * sum query over TranB2H bounded by the month's first and last day. The twelve totals and a title
 * go into a head row read by the AG year format class.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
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

@Scope("prototype")
@Component
public class ReportAGYearAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("年度退货汇总分析");
    }

    /**
     * 年度退货汇总分析
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        String year = new Datetime().getYear();
        String beginDate = "";
        String endDate = "";
        String yearMonth = "";

        DataSet dataSet = new DataSet();
        for (int i = 1; i <= 12; i++) {
            // Pads single-digit months so the text is always six characters: for year YYYY, i=3
            // gives YYYY03 and i=11 gives YYYY11.
            if (i <= 9) {
                yearMonth = year + "0" + i;
            } else {
                yearMonth = year + "" + i;
            }
            beginDate = new Datetime(yearMonth).toMonthBof().getDate();
            endDate = new Datetime(yearMonth).toMonthEof().getDate();
            // 获取每月已生效的退货单金额
            double amount = this.downloadODMonthAmount(handle, beginDate, endDate);
            // 月度汇总
            dataSet.head()
                    .setValue(String.format("AGMonthAmount%s", i),
                            Utils.formatFloat("0", amount));
        }

        // 把处理好的数据，转为 json 文本，写入到 ReportMsg 的 Data_ 字段中
        dataSet.head().setValue("Title", Lang.as("年度退货汇总分析"));
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportAGYearAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // The current snapshot row for this corp and class, if one exists, is deleted before the
        // new one is appended.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataSet.json());
        cdsReport.setValue("Class_", "ReportAGYearAnalysis");
        // ReportType_ 0 and Sort_ 11 are fixed values stored with the snapshot, while AppUser_ and
        // AppDate_ record who ran it and when.
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 11);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        // Callers get only state 1; the figures themselves exist only in the stored row.
        return new DataSet().setState(1);
    }

    /**
     * 获取指定日期区间内已生效的退货单金额合计
     */
    private double downloadODMonthAmount(IHandle handle, String beginDate, String endDate) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(TOriAmount_) as MonthAmount from %s", "TranB2H");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
        // Only AG-type documents with Final_=1 are summed, and between makes both boundary dates
        // inclusive.
        ds.add("and TB_='%s' and Final_=1", TBType.AG.name());
        ds.open();
        return ds.getDouble("MonthAmount");
    }
}
