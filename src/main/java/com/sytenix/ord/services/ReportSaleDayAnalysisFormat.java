/*
 * Renders the daily sales amount panel: a title, a chart3 div and the Subject_ text from the head
 * record of dataSet(). Four daily amounts from the same head record are serialized as a JSON array
 * of doubles and passed to the client-side chartCategorySaleDay function. The markup is printed
 * first so that the script's target div exists, and the script itself waits for page load.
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
 * Prototype scope gives each container lookup a new instance of this stencil.
 */
@Component
@Scope("prototype")
public class ReportSaleDayAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportSaleDayAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // chart3 must match the first argument of chartCategorySaleDay, or the chart will not find
        // its container.
        html.println("        <div id='chart3' style='width: 100%;height: 11.4rem'></div>");
        html.println("        <span>%s</span>", dataSet().head().getString("Subject_"));
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        //定义一个列表，将统计数据加入此列表
        List<Double> data1 = new ArrayList<Double>();
        //将字段值填入列表
        data1.add(ds.head().getDouble("DayAmountOD"));
        data1.add(ds.head().getDouble("DayAmountBC"));
        data1.add(ds.head().getDouble("DayAmountAG"));
        // The values are read positionally by the chart script in the order OD, BC, AG, AR. For
        // example, amounts 1200.5, 800.0, 50.0 and 0.0 serialize to [1200.5,800.0,50.0,0.0].
        data1.add(ds.head().getDouble("DayAmountAR"));

        try {
            ObjectMapper mapper = new ObjectMapper();//实例化ObjectMapper
            //把data1转成json
            String jsonData = mapper.writeValueAsString(data1);

            html.println("<script>");
            // The JSON array is written directly as a JavaScript array literal.
            html.println("var dataSaleDay = %s;", jsonData);
            html.println("$(function(){");
            // This is created inside jQuery's ready callback, so chart3 is in the DOM before
            // drawing starts.
            html.println("var cp = new chartCategorySaleDay('chart3', dataSaleDay);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // If serialization fails, only a log entry is written and the panel renders without a
            // chart.
            log.error(e.getMessage(), e);
        }

    }

}
