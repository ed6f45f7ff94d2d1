/*
 * Shows the corp's stored analysis results and recomputes them on request. execute reads every
 * ReportMsg row of the corp in Sort_ then Class_ order, parses Data_ as a JSON data set and
 * appends it to the page through the matching format bean, or as a plain list when no bean exists.
 * compute runs TaskReportAnalysis and redirects back so the list shows the new figures.
 */
package com.sytenix.ord.report;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import site.diteng.common.admin.report.AbstractStencil;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The corp's analyses (day, month and year figures computed from its documents, kept in ReportMsg), each
 * drawn by its format (bean "<class>Format"); compute() computes them again now.
 */
@Webform(module = "TOrd", name = "经营分析报表", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmReportAnalysis extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("经营分析报表"));
        page.getHeader().addLeftMenu("FrmReportAnalysis.compute", Lang.as("重新计算"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Class_,Data_ from %s", "ReportMsg");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Sort_,Class_");
        query.openReadonly();
        // Every stored row is drawn as its own block, in the query's order.
        while (query.fetch()) {
            DataSet data = new DataSet().setJson(query.getString("Data_"));
            String name = query.getString("Class_") + "Format";
            // Bean ids lower the first letter: Class_ SaleDay gives the bean saleDayFormat.
            String beanId = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            if (SpringBean.context().containsBean(beanId)) {
                AbstractStencil stencil = SpringBean.context().getBean(beanId, AbstractStencil.class);
                stencil.setDataSet(data);
                page.appendContent(stencil::output);
            } else {
                // The fallback writes the head's Title as heading and every other head field as a
                // name: value item.
                page.appendContent(html -> {
                    html.println("<div class='list-title-box'><div class='list-title'>%s</div><ul>",
                            data.head().getString("Title"));
                    data.head().fields().names().stream()
                            .filter(field -> !"Title".equals(field))
                            .forEach(field -> html.println("<li>%s: %s</li>", field, data.head().getString(field)));
                    html.println("</ul></div>");
                });
            }
        }
        return page;
    }

    public IPage compute() {
        TaskReportAnalysis.compute(this);
        return new RedirectPage(this, "FrmReportAnalysis");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function codes such as compute go to the base form's default dispatch.
        return super.callDefault(funcId);
    }
}
