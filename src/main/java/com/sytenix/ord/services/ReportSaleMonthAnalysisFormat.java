/*
 * Renders the monthly and yearly sales panel: a title, a chart1 div and the Subject_ text from the
 * head record of dataSet(). It builds two parallel lists of four amounts each, one for the month
 * and one for the year, in the same OD, BC, AG, AR order. Both lists are serialized to JSON and
 * passed together to the client-side chartCategorySale function. Keeping the two lists in the same
 * order lets the chart pair month and year values index by index.
 */
package com.sytenix.ord.services;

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

/**
 * Each container lookup creates a new instance because of prototype scope.
 */
@Component
@Scope("prototype")
public class ReportSaleMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportSaleMonthAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The chart1 id must match the first argument of chartCategorySale below.
        html.println("        <div id='chart1' style='width: 100%;height: 11.4rem'></div>");
        html.println("        <span>%s</span>", dataSet().head().getString("Subject_"));
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        //定义一个列表，将统计数据加入此列表
        List<Double> dataMonth = new ArrayList<Double>();
        //将字段值填入列表
        dataMonth.add(ds.head().getDouble("MonthAmountOD"));
        dataMonth.add(ds.head().getDouble("MonthAmountBC"));
        dataMonth.add(ds.head().getDouble("MonthAmountAG"));
        // Index order OD, BC, AG, AR must stay aligned with dataYear so that each month value sits
        // beside its year value.
        dataMonth.add(ds.head().getDouble("MonthAmountAR"));

        //定义一个列表，将统计数据加入此列表
        List<Double> dataYear = new ArrayList<Double>();

        //将字段值填入列表
        dataYear.add(ds.head().getDouble("YearAmountOD"));
        dataYear.add(ds.head().getDouble("YearAmountBC"));
        dataYear.add(ds.head().getDouble("YearAmountAG"));
        // The year list mirrors the month list position for position. For example, MonthAmountOD
        // 100.0 pairs with YearAmountOD 1500.0, both at index 0.
        dataYear.add(ds.head().getDouble("YearAmountAR"));

        try {
            ObjectMapper mapper = new ObjectMapper();//实例化ObjectMapper
            //把dataMonth和dataYear转成json
            String jsonMonth = mapper.writeValueAsString(dataMonth);
            // Both lists are serialized inside the same try block, so if either fails neither
            // variable is emitted.
            String jsonYear = mapper.writeValueAsString(dataYear);

            html.println("<script>");
            html.println("var dataMonth = %s;", jsonMonth);
            html.println("var dataYear = %s;", jsonYear);
            html.println("$(function(){");
            // Both arrays are passed in month-then-year order. The ready callback ensures that
            // chart1 exists first.
            html.println("var cp = new chartCategorySale('chart1', dataMonth, dataYear);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");

        } catch (JsonProcessingException e) {
            // On failure the panel stays in the page without a script, and the exception is only
            // logged.
            log.error(e.getMessage(), e);
        }

    }
}
