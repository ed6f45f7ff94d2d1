/*
 * Totals the current year's final BC bills from TranB1H month by month and stores the result as
 * one JSON row in ReportMsg, which ReportBCYearAnalysisFormat later charts. Each month's total
 * goes on the head as BCMonthAmountN, with N from 1 to 12, alongside the title.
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
public class ReportBCYearAnalysisService implements IReportService {

	@Override
	public String title() {
		return Lang.as("年度销售汇总分析");
	}

	@Override
	public DataSet execute(IHandle handle, DataSet dataIn) {
		String year = new Datetime().getYear(); // 当年
		String beginDate = "";
		String endDate = "";
		String str = "";
		// 批量按月生成报表
		DataSet dataOut = new DataSet();
		double amount;
		for (int i = 1; i <= 12; i++) {
			// Months below 10 are zero-padded, so str is always the year followed by two digits.
			// For i=3 it is the year then 03, and for i=11 the year then 11.
			if (i <= 9)
				str = year + "0" + i;
			else
				str = year + i;
			beginDate = new Datetime(str).toMonthBof().getDate();
			endDate = new Datetime(str).toMonthEof().getDate();
			amount = downloadODMonthAmount(handle, beginDate, endDate);
			dataOut.head().setValue(String.format("BCMonthAmount%s", i), Utils.formatFloat("0", amount));
		}
		dataOut.head().setValue("Title", Lang.as("年度销售汇总分析"));

		// 检查是否已经存在
		MysqlQuery cdsReport = new MysqlQuery(handle);
		cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportBCYearAnalysis'", "ReportMsg",
				handle.getCorpNo());
		cdsReport.open();
		// Any existing row for this corporation and report class is deleted first, so each run
		// replaces the previous snapshot.
		if (!cdsReport.eof())
			cdsReport.delete();
		cdsReport.append();
		cdsReport.setValue("CorpNo_", handle.getCorpNo());
		cdsReport.setValue("Data_", dataOut.json());
		cdsReport.setValue("Class_", "ReportBCYearAnalysis");
		cdsReport.setValue("ReportType_", 0);
		cdsReport.setValue("Sort_", 10);
		cdsReport.setValue("AppUser_", handle.getUserCode());
		cdsReport.setValue("AppDate_", new Datetime());
		cdsReport.post();
		return new DataSet().setState(1);
	}

	/**
	 * Sums the header totals (TOriAmount_) of final BC bills in the range. Only TranB1H is
	 * queried, and AG bills are not subtracted.
	 */
	private double downloadODMonthAmount(IHandle handle, String beginDate, String endDate) {
		MysqlQuery ds = new MysqlQuery(handle);
		ds.add("select sum(TOriAmount_) as MonthAmount from %s", "TranB1H");
		ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), beginDate, endDate);
		ds.add("and TB_='%s' and Final_=1", TBType.BC.name());
		ds.open();
		return ds.getDouble("MonthAmount");
	}
}
