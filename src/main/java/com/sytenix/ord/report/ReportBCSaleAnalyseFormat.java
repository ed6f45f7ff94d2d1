/*
 * Renders a giveaway summary panel from head values: a title with a details link, then nine lines.
 * The lines give the customer count, total amount and average per customer for yesterday, this
 * month and this year. Counts are read as integers and amounts as doubles, so an amount prints as
 * Java's double text such as 1500.0.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractStencil;

//赠送分析 输出格式
@Scope("prototype")
@Component
public class ReportBCSaleAnalyseFormat extends AbstractStencil {

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("  <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        //详情
        UrlRecord url = new UrlRecord();
        url.setSite("TSchSaleByPartSpare1");
        // Both bounds are set to yesterday's date, each computed separately from the current date,
        // so the link opens a one-day search that matches the yesterday figures.
        url.putParam("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        url.putParam("TBDate_To", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        // The anchor's opening tag and its text are split over two println calls, and the closing
        // div after the link ends the title div opened above.
        html.println("  <a href='%s'", url.getUrl());
        html.println("  style='float: right;padding-right: 1em'>%s</a></div>", Lang.as("详情"));

        html.println("  <ul class='list-title_item'>");
        html.println("      <li>");
        // Each line wraps the value in a blue span between a label and a unit suffix; the last
        // line ends with a full stop instead of a semicolon.
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("昨日赠送客户"), this.dataSet().head().getInt("DayCusNum"), Lang.as("家；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("昨日赠送金额"), this.dataSet().head().getDouble("DayAmount"), Lang.as("元；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("昨日赠送每家平均金额"), this.dataSet().head().getDouble("DayAvgAmount"), Lang.as("元；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本月赠送客户"), this.dataSet().head().getInt("MonthCusNum"), Lang.as("家；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本月赠送金额"), this.dataSet().head().getDouble("MonthAmount"), Lang.as("元；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本月赠送每家平均金额"), this.dataSet().head().getDouble("MonthAvgAmount"), Lang.as("元；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本年赠送客户"), this.dataSet().head().getInt("YearCusNum"), Lang.as("家；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本年赠送金额"), this.dataSet().head().getDouble("YearAmount"), Lang.as("元；"));
        html.println("      <span>%s <span style=\"color:blue\">%s</span> %s</span><br/>", Lang.as("本年赠送每家平均金额"), this.dataSet().head().getDouble("YearAvgAmount"), Lang.as("元。"));
        html.println("      </li>");
        html.println("  </ul>");
        html.println("</div>");
    }
}
