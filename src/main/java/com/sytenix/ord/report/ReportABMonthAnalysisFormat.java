/*
 * Renders a titled panel holding an empty chart div and a script. On document ready the script
 * builds the chartCategoryMonthAB chart from two three-value arrays: month totals and year totals
 * for AB, BG and AP.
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
public class ReportABMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportABMonthAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // This id must match the first argument passed to chartCategoryMonthAB in the script
        // below.
        html.println("        <div id='chartMonthAB' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        DataSet ds = this.dataSet();
        List<Double> dataMonth = new ArrayList<>();
        dataMonth.add(ds.head().getDouble("MonthAmountAB"));
        dataMonth.add(ds.head().getDouble("MonthAmountBG"));
        dataMonth.add(ds.head().getDouble("MonthAmountAP"));

        // The year list keeps the same AB, BG, AP order as the month list so positions line up,
        // e.g. month [10.0,2.0,0.0] against year [300.0,40.0,5.0].
        List<Double> dataYear = new ArrayList<>();
        dataYear.add(ds.head().getDouble("YearAmountAB"));
        dataYear.add(ds.head().getDouble("YearAmountBG"));
        dataYear.add(ds.head().getDouble("YearAmountAP"));
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonMonth = mapper.writeValueAsString(dataMonth);
            String jsonYear = mapper.writeValueAsString(dataYear);
            html.println("<script>");
            html.println("$(function(){");
            // Both JSON arrays are substituted directly as JavaScript literals, month first and
            // year second.
            html.println("var cp = new chartCategoryMonthAB('chartMonthAB', %s, %s);", jsonMonth, jsonYear);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
