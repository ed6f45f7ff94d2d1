/*
 * Computes yesterday's sales figures for the caller's company and saves them as a JSON snapshot in
 * ReportMsg under class ReportSaleDayAnalysis. Four sums over finalized documents come from OrdH
 * (OD), TranB1H (BC), TranB2H (AG) and ARCashH (AR, which sums OriAmount_ rather than
 * TOriAmount_). A count of OrdH OD rows with Status_=0 gives the draft total. All values go into
 * the head of dataOut, which is serialized into Data_, and the caller only receives state 1.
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
public class ReportSaleDayAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("昨日销售分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // One date string for yesterday is reused by every query, so all five figures cover the
        // same single day, with TBDate_ compared by equality rather than by range.
        String yesterDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();

        // 下载昨日接单金额
        MysqlQuery dsOD = new MysqlQuery(handle);
        dsOD.add("select sum(TOriAmount_) as DayAmount from %s", "OrdH");
        dsOD.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(),
                yesterDate, TBType.OD.name());
        dsOD.add("and Final_=1");
        dsOD.open();
        // 下载昨日销货金额
        MysqlQuery dsBC = new MysqlQuery(handle);
        dsBC.add("select sum(TOriAmount_) as DayAmount from %s", "TranB1H");
        dsBC.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(),
                yesterDate, TBType.BC.name());
        dsBC.add("and Final_=1");
        dsBC.open();
        // 下载昨日退货金额
        MysqlQuery dsAG = new MysqlQuery(handle);
        dsAG.add("select sum(TOriAmount_) as DayAmount from %s", "TranB2H");
        dsAG.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(),
                yesterDate, TBType.AG.name());
        dsAG.add("and Final_=1");
        dsAG.open();
        // 下载昨日收款金额
        MysqlQuery dsAR = new MysqlQuery(handle);
        dsAR.add("select sum(OriAmount_) as DayAmount from %s", "ARCashH");
        dsAR.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(),
                yesterDate, TBType.AR.name());
        dsAR.add("and Final_=1");
        dsAR.open();
        // 下载草稿数量
        MysqlQuery ds = new MysqlQuery(handle);
        // The draft count filters on Status_=0 alone, with no Final_ condition, unlike the four
        // amount queries above.
        ds.add("select count(*) as DraftNum from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(),
                yesterDate, TBType.OD.name());
        ds.add("and Status_=0");
        ds.open();

        // 写入
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", Lang.as("昨日销售分析"));
        // The draft count is embedded in a localized sentence rather than stored as a field of its
        // own.
        dataOut.head().setValue("Subject_",
                String.format(Lang.as("昨日尚有销售订单草稿 %s 单"), ds.getInt("DraftNum")));
        // 销售金额
        dataOut.head().setValue("DayAmountOD", Utils.formatFloat("0", dsOD.getDouble("DayAmount")));
        dataOut.head().setValue("DayAmountBC", Utils.formatFloat("0", dsBC.getDouble("DayAmount")));
        dataOut.head().setValue("DayAmountAG", Utils.formatFloat("0", dsAG.getDouble("DayAmount")));
        dataOut.head().setValue("DayAmountAR", Utils.formatFloat("0", dsAR.getDouble("DayAmount")));
        // 写入数据库
        MysqlQuery cdsReport = new MysqlQuery(handle);
        // ReportMsg holds the snapshot per company and Class_. If a row is found, the current one
        // is deleted before the new row is appended, so the saved Data_ comes from this run.
        cdsReport.add(
                "select * from %s where CorpNo_='%s' and Class_='ReportSaleDayAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        if (!cdsReport.eof())
            cdsReport.delete();
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportSaleDayAnalysis");
        cdsReport.setValue("ReportType_", 0);
        // Sort_ 2 and ReportType_ 0 are fixed values for this report's row.
        cdsReport.setValue("Sort_", 2);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();

        // 返回
        return new DataSet().setState(1);
    }
}
