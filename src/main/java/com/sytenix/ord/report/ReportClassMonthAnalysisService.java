/*
 * Ranks this month's sales by product class. For each of two bill table pairs it totals line
 * amounts per PartInfo Class1_ and merges both into one dataOut keyed by Code_. The grand total of
 * all classes goes on the head with the title. The whole set is then stored as JSON in ReportMsg,
 * replacing any earlier row for this report class.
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

import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportClassMonthAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("本月销售大类汇总分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        // 本月按大类，销售额最高的是哪个大类
        DataSet dataOut = new DataSet();
        downloadDetail_ByClass(handle, "TranB1B", "TranB1H", dataOut);
        downloadDetail_ByClass(handle, "TranB2B", "TranB2H", dataOut);
        // 销售额合计
        double amount = 0;
        // TotalAmount sums the merged class rows, so return amounts already reduce it.
        dataOut.first();
        while (dataOut.fetch()) {
            amount += dataOut.getDouble("OriAmount_");
        }
        dataOut.head().setValue("Title", Lang.as("本月销售大类汇总分析"));
        dataOut.head().setValue("TotalAmount", Utils.formatFloat("0", amount));
        // 写入Report消息表
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportClassMonthAnalysis'", "ReportMsg",
                handle.getCorpNo());
        cdsReport.open();
        if (!cdsReport.eof())
            cdsReport.delete();
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportClassMonthAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 7);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        return new DataSet().setState(1);
    }

    /**
     * The dates come from the clock, not from dataIn, so the range is always the first to the last
     * day of the running month.
     */
    private void downloadDetail_ByClass(IHandle handle, String tabelBName, String tabelHName, DataSet dataOut) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Lines on bills whose TB_ starts with B count positively and all others (here AG)
        // negatively. For example, 120 sold and 20 returned in one class yields 100.
        ds.add("select pi.Class1_ as Code_,sum(case when left(H.TB_,1)='B' then b.OriAmount_ else -b.OriAmount_ end) as OriAmount_");
        ds.add("from %s h",tabelHName);
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",tabelBName);
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ","PartInfo");
        ds.add("where h.CorpNo_='%s'", handle.getCorpNo());
        ds.add("and h.TBDate_ between '%s' and '%s'", new Datetime().toMonthBof().getDate(),
                new Datetime().toMonthEof().getDate());
        ds.add("and (h.TB_='BC' or h.TB_='AG')");
        // Besides requiring final lines and UPControl_ of at least 0, one literal Class1_ value is
        // kept out of the ranking.
        ds.add("and b.Final_=1 and pi.UPControl_>=0 and pi.Class1_<>'虚拟商品'");
        ds.add("group by pi.Class1_");
        ds.open();
        ds.first();
        while (ds.fetch()) {
            if (!dataOut.locate("Code_", ds.getString("Code_"))) {
                dataOut.append().current().copyValues(ds.current());
            } else {
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_") + ds.getDouble("OriAmount_"));
            }
            // The merged amount is rewritten as a formatted value after every fetch, and the next
            // merge reads it back with getDouble. A class present in both tables therefore ends
            // with one summed OriAmount_.
            dataOut.setValue("OriAmount_", Utils.formatFloat("0", dataOut.getDouble("OriAmount_")));
        }
    }
}
