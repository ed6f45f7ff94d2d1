/*
 * Renders the BC yearly chart box: a title box with an empty chartBC div, then a script that feeds
 * twelve monthly amounts to the page-side chartCategoryYearBC function. The amounts come from the
 * head fields BCMonthAmount1 to BCMonthAmount12, which ReportBCYearAnalysisService stores as
 * formatted values and which are read back here as doubles.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractStencil;

@Component
@Scope("prototype")
public class ReportBCYearAnalysisFormat extends AbstractStencil {
	private static final Logger log = LoggerFactory.getLogger(ReportBCYearAnalysisFormat.class);

	public void output(HtmlWriter html) {
		html.println("<div class='list-title-box'>");
		html.println("    <div class='list-title'><span class='line'></span>");
		html.println(this.dataSet().head().getString("Title"));
		html.println("    </div>");
		html.println("    <ul class='list-title_item'>");
		html.println("        <li>");
		html.println("        <div id='chartBC' style='width: 100%;height: 200px'></div>");
		html.println("        </li>");
		html.println("    </ul>");
		html.println("</div>");

		// 构造json字符串
		DataSet dataOut = this.dataSet();
		List<Double> items = new ArrayList<>();
		for (int i = 1; i <= 12; i++)
			items.add(dataOut.head().getDouble(String.format("BCMonthAmount%s", i)));
		// The third chart argument is the sum of the twelve values; for example, 100 in March and
		// 50 in May give 150.
		double amount = items.stream().reduce(Double::sum).orElse(0.0);
		try {
			ObjectMapper mapper = new ObjectMapper();
			String jsonData = mapper.writeValueAsString(items);
			html.println("<script>");
			html.println("var dataBCAmount = %s;", jsonData);
			html.println("$(function(){");
			html.println("var cp = new chartCategoryYearBC('chartBC', dataBCAmount, %s);", amount);
			html.println("cp.init();");
			html.println("});");
			html.println("</script>");
		} catch (JsonProcessingException e) {
			log.error(e.getMessage(), e);
		}
	}
}
