/*
 * Builds a sales report that totals quantity and amount per product class for a date range,
 * optionally filtered by customer, customer type and currency. execute reads a search form, turns
 * the chosen class path into class fields, calls the class-analysis download service and shows its
 * rows in a grid. A toolbar link carries the service id and export key to export, which queues the
 * same report as an Excel file. A per-user buffer keeps the search values and a one-time message
 * between requests.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TAcc", name = "商品类别统计", group = MenuGroupEnum.管理报表)
@Description("按年月查询每个商品类别的销售数据")
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TWebTypeBC extends CustomForm {

    /**
     * Injected by Spring; prototype scope gives each form instance its own bean wiring.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and form name and is closed by try-with-resources, also
        // on the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTypeBC")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults are the first and last day of the current month; readAll later replaces
            // them with any submitted values.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            search.action("TWebTypeBC").buffer(buff).dataRow(dataIn).strict(false);
            // Phones get the secondary filters hidden by default and the base template; other
            // clients can show them and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品类别"), "PartClass")
                            .placeholder(Lang.as("所有大类")).dialog("showProductClassDialog").readonly(true)));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("统计日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle //
                    .getString(Lang.as("客户搜索"), "CusCode_").dialog("showCusDialog").readonly(true))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("客户类别"), "CusType_").dialog("showCusTypeDialog")).display(display);

            // The currency filter exists only when the currency-rate menu is enabled. The value
            // loadToMap returns becomes the field's initial value, and the filled map supplies the
            // choices.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The class path is split on "->": "A->B" gives Class1_=A and Class2_=B, and an empty
            // value gives one empty element, so Class1_ is set to an empty string.
            String[] partClass = search.dataRow().getString("PartClass").split("->");
            DataRow head = new DataRow();
            head.copyValues(search.dataRow());
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }

            // The head sent to the service holds every search field plus the split class levels.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByBCAGClass.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);                                               //序号
            AbstractField col1 = new StringField(grid, Lang.as("类别"), "Class_", 3);             //  类别
            AbstractField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);               // 数量
            AbstractField col3 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);      //金额

            // This column has no data field and prints NumRate as a percentage. The row whose
            // Class_ equals the localized total label is left blank.
            AbstractField col4 = new StringField(grid, Lang.as("数量占销售比例"), "", 3); // 数量占销售比例
            col4.createText((record, html) -> {
                if (!Lang.as("合计：").equals(record.getString("Class_"))) {
                    html.print("%s%%", record.getDouble("NumRate"));
                }
            });
            col4.setAlign("right");

            AbstractField col5 = new StringField(grid, Lang.as("金额占销售比例"), "", 3); // 金额占销售比例
            col5.createText((record, html) -> {
                if (!Lang.as("合计：").equals(record.getString("Class_"))) {
                    html.print("%s%%", record.getDouble("AmountRate"));
                }
            });
            col5.setAlign("right");

            // Only phones get explicit line groupings and the no-data notice for an empty result.
            // Other clients keep the grid's own column layout.
            if (getClient().isPhone()) {
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("商品类别出货统计"));
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出文件"));
            // The export link points to this form's export method. The service id and export key
            // let the export rebuild the same query.
            url.setSite("TWebTypeBC.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer is shown once and then cleared so it does not reappear
            // on the next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands export to the Excel queue under this form's name and export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this) //
                .export("TWebTypeBC", "TWebTypeBC.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
