/*
 * Renders a titled panel with an empty chart container, then an inline script that feeds three
 * head amounts to a page-side chart function. The div id chartDayAB in the markup must match the
 * first argument passed to chartCategoryDayAB. The script runs on document ready, so the div
 * exists before the chart is built.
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
public class ReportABDayAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportABDayAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <div id='chartDayAB' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        DataSet ds = this.dataSet();
        // Order matters: AB, BG and AP become array positions 0, 1 and 2 for the chart, so 500,
        // 120 and 0 serialize as [500.0,120.0,0.0].
        List<Double> data1 = new ArrayList<>();
        data1.add(ds.head().getDouble("DayAmountAB"));
        data1.add(ds.head().getDouble("DayAmountBG"));
        data1.add(ds.head().getDouble("DayAmountAP"));
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(data1);
            html.println("<script>");
            html.println("var dataDayAB = %s;", jsonData);
            html.println("$(function(){");
            html.println("var cp = new chartCategoryDayAB('chartDayAB', dataDayAB);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
