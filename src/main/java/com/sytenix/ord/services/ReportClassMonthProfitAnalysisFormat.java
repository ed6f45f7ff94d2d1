/*
 * Renders a panel with the report title, a details link and the head's TotalProfit, then a chart
 * of profit per class. Records are sorted by Profit_ descending, the leading ones become separate
 * entries and the rest merge into one "综合" entry. The two lists go to an inline script that builds
 * chartBarClassProfit on the div with id chart5, with the profit values before the labels.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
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
public class ReportClassMonthProfitAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportClassMonthProfitAnalysisFormat.class);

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
        html.println("        <span>%s：%s %s</span>", Lang.as("总毛利"), dataSet().head().getString("TotalProfit"), Lang.as("元"));
        html.println("        <div id='chart5' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");


        List<Double> pieData = new ArrayList<>();
        List<String> legendData = new ArrayList<>();
        DataSet ds = dataSet();
        // Sorting first means the separate entries are the classes with the highest profit.
        ds.setSort("Profit_ DESC");
        ds.first();
        double amount = 0d;
        while (ds.fetch()) {
            // 前6项单独显示，其余合计为"综合"
            if (ds.recNo() >= 6) {
                // Records at recNo 6 and beyond are summed here; with ten records, recNo 6 to 10
                // form the merged entry.
                amount += ds.getDouble("Profit_");
                continue;
            }

            legendData.add(ds.getString("Code_"));
            // Unlike the amount chart, profits are added without rounding to two decimals.
            pieData.add(ds.getDouble("Profit_"));
        }
        // Profits can be negative, so remainders of -50 and 20 sum to -30 and no merged entry is
        // added.
        if (amount > 0) {
            legendData.add(Lang.as("综合"));
            pieData.add(amount);
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonPie = mapper.writeValueAsString(pieData);
            String jsonLegend = mapper.writeValueAsString(legendData);

            html.println("<script>");
            // The profit list holds only numbers, so its JSON has no quotes that could break the
            // single-quoted JSON.parse literal.
            html.println("var data = JSON.parse('%s');", jsonPie);
            html.println("var legendData = %s;", jsonLegend.replace("<", "\\u003c"));
            html.println("$(function(){");
            html.println("var cp = new chartBarClassProfit('chart5', legendData, data);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // A serialization failure is only logged, leaving the panel without its chart script.
            log.error(e.getMessage(), e);
        }

    }

}
