/*
 * Ranks this month's gross profit by product class across two bill table pairs, giving each class
 * its sales, cost and profit. The per-class rows and the overall TotalProfit go into one DataSet,
 * which is stored as JSON in ReportMsg and replaces any earlier row for this report class.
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

import site.diteng.common.pur.report.IReportService;

/**
 * 本月销售大类毛利额汇总分析
 *
 */
@Component
@Scope("prototype")
public class ReportClassMonthProfitAnalysisService implements IReportService {

	@Override
	public String title() {
		return Lang.as("本月销售大类毛利分析");
	}

	@Override
	public DataSet execute(IHandle handle, DataSet dataIn) {
		// 本月按大类，毛利最高的是哪个大类
		DataSet dataOut = new DataSet();
		downloadDetail_ByClass(handle, "TranB1B", "TranB1H", dataOut);
		downloadDetail_ByClass(handle, "TranB2B", "TranB2H", dataOut);
		// TotalProfit is summed from the per-class Profit_ values, which already net out AG bills.
		double profit = 0;
		dataOut.first();
		while (dataOut.fetch()) {
			profit += dataOut.getDouble("Profit_");
		}
		dataOut.head().setValue("Title", Lang.as("本月销售大类毛利分析"));
		dataOut.head().setValue("TotalProfit", Utils.formatFloat("0", profit));
		// 写入Report消息表
		MysqlQuery cdsReport = new MysqlQuery(handle);
		cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportClassMonthProfitAnalysis'", "ReportMsg",
				handle.getCorpNo());
		cdsReport.open();
		if (!cdsReport.eof())
			cdsReport.delete();
		cdsReport.append();
		cdsReport.setValue("CorpNo_", handle.getCorpNo());
		cdsReport.setValue("Data_", dataOut.json());
		cdsReport.setValue("Class_", "ReportClassMonthProfitAnalysis");
		cdsReport.setValue("ReportType_", 0);
		cdsReport.setValue("Sort_", 8);
		cdsReport.setValue("AppUser_", handle.getUserCode());
		cdsReport.setValue("AppDate_", new Datetime());
		cdsReport.post();
		return new DataSet().setState(1);
	}

	private void downloadDetail_ByClass(IHandle handle, String tabelBName, String tabelHName, DataSet dataOut) {
		MysqlQuery ds = new MysqlQuery(handle);
		// 成本为 Num_*CostUP_
		ds.add("select pi.Class1_ as Code_,");
		// Cost is quantity times CostUP_ and is negated for non-B bills, just like the amount, so
		// returns lower both sales and cost.
		ds.add(
				"sum(case when left(H.TB_,1)='B' then B.Num_*B.CostUP_ else -B.Num_*B.CostUP_ end) as CostAmount_,");
		ds.add("sum(case when left(H.TB_,1)='B' then b.OriAmount_ else -b.OriAmount_ end) as Amount_");
		ds.add("from %s b", tabelBName);
		ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tabelHName);
		ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
		// The range is the current calendar month taken from the clock; dataIn is not consulted.
		ds.add("where b.CorpNo_='%s'", handle.getCorpNo());
		ds.add("and h.TBDate_ between '%s' and '%s'", new Datetime().toMonthBof().getDate(),
				new Datetime().toMonthEof().getDate());
		ds.add("and (h.TB_='BC' or h.TB_='AG')");
		ds.add("and b.Final_=1 and pi.UPControl_>=0 and pi.Class1_<>'虚拟商品'");
		ds.add("group by pi.Class1_");
		ds.open();
		ds.first();
		while (ds.fetch()) {
			// When a class appears again in the second table pair, its Amount_ and CostAmount_ are
			// added to the existing row.
			if (!dataOut.locate("Code_", ds.getString("Code_"))) {
				dataOut.append().current().copyValues(ds.current());
			} else {
				dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + ds.getDouble("Amount_"));
				dataOut.setValue("CostAmount_", dataOut.getDouble("CostAmount_") + ds.getDouble("CostAmount_"));
			}
			// Profit_ is recomputed from the running totals after each row. Amount 500 and cost
			// 300 give 200; adding 100 and 40 from the second table gives 600 minus 340, which is
			// 260.
			dataOut.setValue("Profit_", Utils
					.formatFloat("0", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_")));
		}
	}
}
