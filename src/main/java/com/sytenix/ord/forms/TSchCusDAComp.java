/*
 * Reports how fully orders from downstream accounts were completed within a date range. execute
 * builds a search form that defaults to the current month and stores the chosen dates in a
 * per-user memory buffer. It then lists the summary from the VineLink service, with a detail link
 * on each account. detail reads the dates back from the same buffer key and asks the detail
 * service for one account's orders. detail therefore depends on execute having stored a range for
 * the same user.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.MallServices;

@Webform(module = "TOrd", name = "接单完成分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCusDAComp extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("接单完成分析"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于查询对下游子公司的接单完成分析"));
        // The buffer is keyed by user code and the name TSchCusDAComp, the same key that detail
        // opens; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusDAComp")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchCusDAComp").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
            // The start date field carries the search button, and its pattern accepts only four
            // digits, two digits and two digits joined by hyphens.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate(Lang.as("起始日期"), "Date_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            // Each default is set before loadConfig and readAll, so submitted values can replace
            // it. With no submit, the range runs from the first to the last day of the current
            // month.
            search.dataRow().setValue("Date_From", new Datetime().toMonthBof().getDate());
            search.addBlock(style.getDate(Lang.as("截止日期"), "Date_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("Date_To", new Datetime().toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The final dates are copied into the buffer so that detail can reuse the same range.
            search.buffer().setValue("Date_From", search.dataRow().getString("Date_From"));
            search.buffer().setValue("Date_To", search.dataRow().getString("Date_To"));

            // The whole search row, with both dates, is the service input.
            ServiceSign svr = MallServices.TAppVineLink.Search_CusDAComplete.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col0 = new StringField(grid, Lang.as("下游帐套"), "CusCode_", 6);
            var col1 = new StringField(grid, Lang.as("下游简称"), "CusName_", 6).setShortName("");
            var col2 = new StringField(grid, Lang.as("客户类型"), "CusType_", 6);
            var col3 = new DoubleField(grid, Lang.as("订单完成率"), "Achieve_", 6);
            var col4 = new DoubleField(grid, Lang.as("平均完成天数"), "Aiveriage_", 6);
            var col5 = new DoubleField(grid, Lang.as("总单数"), "Num_", 6);
            var col6 = new StringField(grid, Lang.as("下游区域"), "SalesArea_", 6);

            var opera = new OperaField(grid);
            opera.setShortName("");
            // Each detail link passes the row's CusCode_ as the cusCode parameter.
            opera.createUrl((rs, url) -> {
                url.setSite("TSchCusDAComp.detail");
                url.putParam("cusCode", rs.getString("CusCode_"));
            });
            // On phones each record is laid out as four lines, and the last three are shown as
            // tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }

        return jspPage;
    }

    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCusDAComp", Lang.as("接单完成分析"));
        header.setPageTitle(Lang.as("订单完成明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于查询对下游子公司的接单完成分析"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusDAComp")) {
            var dateFrom = jspPage.getValue(buff, "Date_From");
            var dateTo = jspPage.getValue(buff, "Date_To");
            var cusCode = jspPage.getValue(buff, "cusCode");
            // An empty date means the buffer holds no range, for example when detail is opened
            // before any search, so the user is asked to search again.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage(Lang.as("缓存出错，请重新查询！"));
                return jspPage;
            }
            // Without an account code, no detail query is made.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("下游供应商不存在，请确认是否已成功对接！"));
                return jspPage;
            }

            // The buffered strings are parsed into Datetime values and turned back into text
            // before they are sent, so a malformed stored date fails here.
            String Date_To = new Datetime(dateTo).toString();
            String Date_From = new Datetime(dateFrom).toString();
            // CusCode_ limits the detail service to the one account chosen in the summary.
            ServiceSign svr = MallServices.TAppVineLink.Search_CusDACompleteDetail.callLocal(this, DataRow.of("Date_To", Date_To, "Date_From", Date_From, "CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_").setShortName("");
            var col2 = new DateField(grid, Lang.as("下单日期"), "TBDate_");
            var col3 = new DateField(grid, Lang.as("收货日期"), "ReceiveDate_");
            var col4 = new DoubleField(grid, Lang.as("订单完成率"), "Achieve_", 4);

            // On phones each order takes three lines, and the last two are shown as tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // execute and detail are dispatched by name through the inherited default.
        return super.callDefault(funcCode);
    }

}
