/*
 * Renders the member birthday panel: a title line from the head record of dataSet() with a
 * right-aligned details link, followed by the Subject_ text. Unlike the other report stencils, it
 * prints only markup and draws no chart.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractStencil;

/**
 * Prototype scope makes the container build a new instance for each lookup.
 */
@Component
@Scope("prototype")
public class ReportVipBirthAnalysisFormat extends AbstractStencil {

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'>");
        html.println("        <span class='line'></span>%s", dataSet().head().getString("Title"));
        UrlRecord url = new UrlRecord();
        // The link target is built from the TFrmVipBirthday site name through UrlRecord rather
        // than written as a literal URL.
        url.setSite("TFrmVipBirthday");
        // Lang.as supplies the link label through the language lookup, so the label follows the
        // session language rather than being fixed.
        html.println("    <a href='%s' style='float: right;padding-right: 1em'>%s</a>", url.getUrl(), Lang.as("详情"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <span>%s</span>", dataSet().head().getString("Subject_"));
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

    }
}
