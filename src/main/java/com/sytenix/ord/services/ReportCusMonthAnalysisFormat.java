/*
 * Renders the customer monthly statistics panel: a title, an empty chart2 div and the Subject_
 * text, all taken from the head record of dataSet(). Three customer counts from the same head
 * record are then emitted as a JSON array to the client-side chartCategoryCus function. Only the
 * head record is read, and the script runs after the markup it draws into.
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
 * The bean is prototype-scoped, so each lookup from the container gets its own instance.
 */
@Component
@Scope("prototype")
public class ReportCusMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportCusMonthAnalysisFormat.class);


    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The id chart2 ties this div to the chartCategoryCus call in the script, and the height
        // sets the drawing area.
        html.println("        <div id='chart2' style='width: 100%;height: 9.7rem'></div>");
        html.println("        <span>%s</span>", dataSet().head().getString("Subject_"));
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        //定义一个列表，将统计数据加入此列表
        List<Integer> data1 = new ArrayList<Integer>();
        //将字段值填入列表
        data1.add(ds.head().getInt("CusNewNum"));
        data1.add(ds.head().getInt("CusStopNum"));
        // The chart consumes the values by position: new customers, stopped customers, then
        // customers without orders. For example, 4, 1 and 7 become [4,1,7].
        data1.add(ds.head().getInt("NotOrderNum"));


        try {
            ObjectMapper mapper = new ObjectMapper();//实例化ObjectMapper
            //把data1转成json
            String jsonCus = mapper.writeValueAsString(data1);

            html.println("<script>");
            html.println("var dataCus = %s;", jsonCus);
            html.println("$(function(){");
            // The script runs inside jQuery's ready callback, so the chart2 div already exists
            // when it executes.
            html.println("var cp = new chartCategoryCus('chart2', dataCus);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // A serialization failure is only logged, and the panel is left without a chart
            // script.
            log.error(e.getMessage(), e);
        }

    }

}
