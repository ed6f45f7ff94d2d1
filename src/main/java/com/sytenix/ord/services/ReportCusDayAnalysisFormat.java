/*
 * Renders a title panel for the customer daily statistics on the dashboard, then a script that
 * draws a chart in it. The Title and Subject_ text and the five counts all come from the head
 * record of dataSet(). The counts are serialized into a JSON array and handed to the client-side
 * chartCategoryCusDay function. The markup is printed before the script so that the chart4 div
 * already exists when the script looks it up.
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
 * With prototype scope the Spring container creates a new instance each time this bean is
 * requested, instead of sharing one.
 */
@Component
@Scope("prototype")
public class ReportCusDayAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportCusDayAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // This id must match the first argument passed to chartCategoryCusDay below, or the chart
        // has nowhere to draw.
        html.println("        <div id='chart4' style='width: 100%;height: 11rem'></div>");
        html.println("        <span>%s</span>", dataSet().head().getString("Subject_"));
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        //定义一个列表，将统计数据加入此列表
        List<Integer> data1 = new ArrayList<Integer>();
        //将字段值填入列表
        data1.add(ds.head().getInt("CusODNum"));
        // The order of the values matters because the chart script reads them by position: index 0
        // is CusODNum and index 4 is NotOrderNum. For example, counts 3, 5, 1, 0, 2 serialize to
        // [3,5,1,0,2].
        data1.add(ds.head().getInt("CusBCNum"));
        data1.add(ds.head().getInt("CusAGNum"));
        data1.add(ds.head().getInt("CusStopNum"));
        data1.add(ds.head().getInt("NotOrderNum"));

        try {
            ObjectMapper mapper = new ObjectMapper();//实例化ObjectMapper
            //把data1转成json
            String jsonData = mapper.writeValueAsString(data1);

            html.println("<script>");
            // A JSON array is also a valid JavaScript array literal, so the serialized string is
            // embedded directly as the variable's value.
            html.println("var dataCusDay = %s;", jsonData);
            // The jQuery ready callback defers chart creation until the DOM is loaded, which
            // guarantees that the chart4 div is present.
            html.println("$(function(){");
            html.println("var cp = new chartCategoryCusDay('chart4', dataCusDay);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // If serialization fails, no script block is written. The panel markup has already
            // been printed, so the chart area stays empty.
            log.error(e.getMessage(), e);
        }

    }
}
