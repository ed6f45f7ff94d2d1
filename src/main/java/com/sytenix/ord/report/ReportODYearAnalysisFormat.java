/*
 * Renders the OD yearly chart box: a title taken from the head, an empty chartOD div, and a script
 * that hands twelve monthly amounts and their sum to the page-side chartCategoryYearOD function.
 * The values are read from the head fields ODMonthAmount1 to ODMonthAmount12 as doubles and
 * serialised to a JSON array with Jackson.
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
public class ReportODYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportODYearAnalysisFormat.class);

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <div id='chartOD' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        // 构造json字符串
        DataSet dataOut = this.dataSet();
        List<Double> items = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            items.add(dataOut.head().getDouble(String.format("ODMonthAmount%s", i)));
        // The sum becomes the chart's total argument; with only January at 80 and December at 20,
        // it is 100.
        double amount = items.stream().reduce(Double::sum).orElse(0.0);
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(items);
            html.println("<script>");
            // The JSON array is printed directly into a JavaScript variable assignment, so the
            // page script receives twelve numbers in month order.
            html.println("var dataODAmount = %s;", jsonData);
            html.println("$(function(){");
            html.println("var cp = new chartCategoryYearOD('chartOD', dataODAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
