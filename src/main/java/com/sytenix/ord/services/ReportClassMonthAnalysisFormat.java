/*
 * Renders a panel with the report title, a details link and the head's TotalAmount, then a bar
 * chart of class amounts. Records are sorted by OriAmount_ descending, the leading ones become
 * separate bars and the rest merge into one "综合" bar. Both series are written as JSON into an
 * inline script that builds chartBarClass on the div with id chart.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UrlRecord;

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
public class ReportClassMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportClassMonthAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));

        UrlRecord url = new UrlRecord();
        url.setSite("TSchCurrentSale02");

        html.println("    <a href='%s'", url.getUrl());
        html.println("    style='float: right;padding-right: 1em'>%s</a></div>", Lang.as("详情"));
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <span>%s：%s %s</span>", Lang.as("总金额"), dataSet().head().getString("TotalAmount"), Lang.as("元"));
        html.println("        <div id='chart' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");


        List<Double> dataAmount = new ArrayList<>();
        List<String> dataClass = new ArrayList<>();
        DataSet ds = dataSet();
        // Sorting before first() makes the loop see the largest amounts first, so the separate
        // bars are the biggest classes.
        ds.setSort("OriAmount_ DESC");
        ds.first();
        double oriAmount = 0d;
        while (ds.fetch()) {
            // 前6项单独显示，其余合计为"综合"
            if (ds.recNo() >= 6) {
                // With ten records, those at recNo 6 to 10 add to this running total instead of
                // getting their own bar.
                oriAmount += ds.getDouble("OriAmount_");
                continue;
            }

            dataClass.add(ds.getString("Code_"));
            // The 0.## pattern trims each amount, so 1234.567 goes into the chart as 1234.57.
            dataAmount.add(Double.parseDouble(Utils.formatFloat("0.##", ds.getDouble("OriAmount_"))));
        }
        // The merged bar appears only when the remainder sums above zero.
        if (oriAmount > 0) {
            dataClass.add(Lang.as("综合"));
            dataAmount.add(Double.parseDouble(Utils.formatFloat("0.##", oriAmount)));
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Escaping < keeps a class code containing "</script>" from ending the inline script
            // early; the browser still decodes it to the same text.
            String jsonClass = mapper.writeValueAsString(dataClass).replace("<", "\\u003c");
            String jsonAmount = mapper.writeValueAsString(dataAmount);

            html.println("<script>");
            html.println("var dataClass = %s;", jsonClass);
            html.println("var dataAmount = JSON.parse('%s');", jsonAmount);
            html.println("$(function(){");
            html.println("var cp = new chartBarClass('chart', dataClass, dataAmount);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // If serialization fails, the title panel is already written but no script follows, so
            // the chart div stays empty.
            log.error(e.getMessage(), e);
        }
    }

}
