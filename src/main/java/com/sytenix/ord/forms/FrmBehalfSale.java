/*
 * Renders a search page listing sales and sales-return detail lines whose paying customer differs
 * from the receiving customer, as the page help states, and offers an Excel export of the result.
 * execute adds the toolbar help and builds a search form backed by a per-user memory buffer. It
 * then calls the searchBehalfSale service with the form's data row and shows the returned rows in
 * a grid. A failed service call ends the page before the grid and export link are added. The
 * export link carries the service id and export key, and export queues the Excel job under this
 * form's name.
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "代发销售统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmBehalfSale extends CustomForm {

    /**
     * Supplies the currency choices and the default currency, used only when the currency filter
     * is shown.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询销售单、销售退货单付/收款客户与收/退货客户不一致的单据明细，并且一次只允许查询最近一个月的数据"));
        section.addLine(Lang.as("客户搜索是指搜索付/退款客户"));
        // The buffer is keyed by the user code and this form's name, so search state and the
        // pending message are held per user. try-with-resources closes the buffer on both the
        // normal return and the early failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBehalfSale")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmBehalfSale").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getCodeName(Lang.as("客户搜索"), "CusCode_", DialogConfig.showCusDialog())
                            .placeholder(Lang.as("请点击获取客户"))));

            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Defaults the range to run from the first day of the current month to today, so on
            // any day of a month the range starts on day 1 of that month. These values are set
            // before loadConfig and readAll run.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            // The currency filter and its default are added only when CusMenus reports
            // FrmCurrencyRate as an ordered menu. Otherwise Currency_ is never set in the data row
            // sent to the service.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 开始查询
            ServiceSign svr = TradeServices.TAppTranBC.searchBehalfSale.callLocal(this, search.dataRow());
            // On failure the page shows only the service message, and neither the grid nor the
            // export URL is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 显示数据
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
            CusField col2 = new CusField(grid, Lang.as("付/退款客户"), "CusCode_", "CusName");
            CusField col3 = new CusField(grid, Lang.as("收/退货客户"), "RecCode_", "RecName");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            // On phones the columns are regrouped into five lines: index with document number, the
            // paying and receiving customers, item with unit, quantity with price, and then amount
            // alone. Other clients get no such grouping.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("FrmBehalfSale.export");
            // These two parameters tie the export link to this particular service call.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then reset to empty, so the next page
            // build does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name with the
        // FrmBehalfSale.export target, which is the same target the toolbar link in execute points
        // to.
        return new ExportExcelQueue(this).export("FrmBehalfSale", "FrmBehalfSale.export");
    }
    
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
