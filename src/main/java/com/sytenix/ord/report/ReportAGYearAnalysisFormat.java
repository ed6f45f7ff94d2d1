/*
 * Renders the yearly returns panel: a titled chart container and a script passing twelve monthly
 * amounts plus their total to chartCategoryYearAG. It reads the AGMonthAmount1 to AGMonthAmount12
 * head fields, the same names ReportAGYearAnalysisService writes.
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

@Scope("prototype")
@Component
public class ReportAGYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportAGYearAnalysisFormat.class);

    /**
     * 年度退货汇总分析格式化输出
     */
    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <div id='chartAG' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        DataSet dataOut = this.dataSet();

        List<Double> items = new ArrayList<>();
        // Months run 1 to 12 with no zero padding, so the keys are AGMonthAmount1 to
        // AGMonthAmount12 and list index i-1 holds month i.
        for (int i = 1; i <= 12; i++) {
            items.add(dataOut.head()
                    .getDouble(String.format("AGMonthAmount%s", i)));
        }
        // Sums the twelve values, so 100, 250 and ten zeros give 350.0. The orElse default applies
        // only to an empty stream, which cannot occur with twelve items.
        double amount = items.stream().reduce(Double::sum).orElse(0.0);
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(items);
            html.println("<script>");
            html.println("var dataAGAmount = %s;", jsonData);
            html.println("$(function(){");
            // The total is inserted through %s as Java's double text, such as 350.0, which
            // JavaScript reads as a number.
            html.println("var cp = new chartCategoryYearAG('chartAG', dataAGAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
