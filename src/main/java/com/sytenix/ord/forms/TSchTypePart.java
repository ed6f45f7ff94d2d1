/*
 * Builds a sales summary page for model items and their sub-items. A search form fills a DataRow
 * of filter values, which execute passes to the TAppTypePart search service. The result is shown
 * as a grid, a totals strip and an export link. The form is bound to a per-user MemoryBuffer keyed
 * by this form, and the same buffer holds a message that is shown once after the results. The
 * export link passes the service id and export key to export, which queues an Excel export.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new instance of this form on each lookup, so the injected
 * fields are not shared between uses.
 */
@Webform(module = "TOrd", name = "型号商品料号统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchTypePart extends CustomForm {

    /**
     * Used only when the FrmCurrencyRate menu is ordered, to fill the currency options and pick
     * the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Supplies the icon image shown beside rows that carry a readme link.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Runs in this order: page header and help text, search form defaults, the request values read
     * over them, the service call, then grid, totals, export link and buffered message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
        header.setPageTitle(Lang.as("型号商品料号统计"));

        // 帮助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                Lang.as("销售数量栏位中已不包含赠品数量，销售数量取整型号子项最小销售数量，销售金额取整个型号子项销售金额汇总"));

        // 条件视窗
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchTypePart")) {
            // These are only defaults: the current month's first and last day, sort by Amount and
            // 500 records. readAll later overwrites them with any submitted values.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("Sort", "Amount");
            var fdCurrency = new HashMap<String, String>();
            // loadToMap fills fdCurrency and returns the default currency. Without the menu
            // fdCurrency stays empty and no currency block is added further down.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                current.setValue("Currency_", currencyRate.loadToMap(this, fdCurrency));
            current.setValue("MaxRecord_", 500);
            current.setValue("Status_", "-2");

            var search = new VuiForm(jspPage.getContent());
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchTypePart");
            var style = search.defaultStyle();
            // Both dates must be filled in and must match yyyy-MM-dd before the form submits.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            // 商品品牌
            var brandTl = search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()));
            brandTl.option("placeholder", Lang.as("点击选择获取品牌"));
            // 商品类别
            var classTl = search.addBlock(
                    style.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog"));
            classTl.option("placeholder", Lang.as("请点击选择大类"));
            // Read-only, so the class can only be set through the dialog, which yields a path such
            // as "A->B->C" that is split further down.
            classTl.option("readonly", "true");
            // 商品搜索
            var searchTl = search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_"));
            searchTl.option("autofocus", "true");
            // 品名搜索
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
            // 规格搜索
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_"));
            // 客户简称
            var cusCodeTl = search.addBlock(
                    style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog()));
            cusCodeTl.option("placeholder", Lang.as("点击选择获取客户"));
            // 商品库别
            var whTl = search.addBlock(
                    style.getString(Lang.as("商品库别"), "WHCode_").dialog(DialogConfig.showPartStockDialog()));
            whTl.option("placeholder", Lang.as("点击选择仓别"));
            // 业务人员
            var saleTl = search.addBlock(
                    style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()));
            saleTl.option("placeholder", Lang.as("请点击获取业务人员"));
            //排序
            var sortString = style.getString(Lang.as("排序选择"), "Sort");
            // The empty key lets the user choose no ordering at all.
            sortString.toMap("", Lang.as("查询所有"));
            sortString.toMap("Amount", Lang.as("按总金额倒序"));
            sortString.toMap("Profit", Lang.as("按毛利倒序"));
            sortString.toMap("ProfitRate", Lang.as("按毛利率倒序"));
            sortString.toMap("Num", Lang.as("按销售数量倒序"));
            search.addBlock(sortString);

            //币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The options are copied into a LinkedHashMap for toMap. Because the source is a
                // HashMap, the listed order follows HashMap iteration order.
                var map = new LinkedHashMap<String, String>();
                for (var item : fdCurrency.entrySet()) {
                    map.put(item.getKey(), item.getValue());
                }
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(map));
            }
            // "地区搜索"
            var areaTl = search.addBlock(style.getString(Lang.as("地区搜索"), "searchArea").dialog("showAreaDialog"));
            areaTl.option("placeholder", Lang.as("请点击选择地区"));
            areaTl.option("readonly", "true");
            // 客户类别
            search.addBlock(style.getString(Lang.as("客户类别"), "CusType_").dialog("showCusTypeDialog"));
            search.addBlock(style.getSubmitButton());
            // readAll must come after every block is added, so that each field's submitted value
            // lands in current before the service call.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");// 数据放入datarow
            // 分出一二三类产品
            var partClass = current.getString("PartClass_").split("->");
            if (partClass.length > 0)
                current.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                current.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                current.setValue("Class3_", partClass[2]);

            ServiceSign svr = TradeServices.TAppTypePart.search.callLocal(this, current);
            // On failure the page shows the service message and returns before any grid, totals or
            // export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("");
            // Each cell holds an optional readme icon link, then a link to PartInfo for the part
            // code with a classify badge, the escaped name and the escaped spec.
            col1.createText((record, html) -> {
                String descSpec = record.getString("Desc_");
                String partCode = record.getString("PartCode_");
                String spec_ = record.getString("Spec_");
                String readmeUrl = record.getString("ReadmeUrl_");
                // The readme icon link is added only when ReadmeUrl_ is non-empty.
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }

                UISpan classify = null;
                // Classify_ 1 labels the row as a model and 2 as a sub-item. Other positive values
                // get an empty badge, and zero or less gets none.
                if (record.getInt("Classify_") > 0) {
                    classify = new UISpan();
                    classify.setRole("salesStatus");
                    if (record.getInt("Classify_") == 1)
                        classify.setText(Lang.as("型号"));
                    else if (record.getInt("Classify_") == 2)
                        classify.setText(Lang.as("子项"));
                }
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.setName(descSpec);
                url.putParam("code", partCode);
                url.setTarget("_blank");
                // Name and spec come from data and are escaped. The classify span is inserted as
                // markup, so it is not escaped.
                html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                        url.getUrl(),
                        url.getTarget(),
                        classify != null ? classify.toString() : "",
                        escapeHtml(url.getName()),
                        escapeHtml(spec_));
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
            // The stored rate is printed as-is with a percent sign appended, with no rounding
            // here. For example, 12.5 prints as "12.5%".
            col10.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

            // On phones the fields are grouped into lines, two per line as small tables. On other
            // clients no lines are added here.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 数据合计
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // Sums each listed column over all rows of dataOut. ProfitRate_ is not in the list.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section1).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section1).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section1).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
            new StrongItem(section1).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section1).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            // Sales minus returns. For example, sales of 1000 and returns of 150 give 850.
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_") - sum.getDouble("BackAmount_"));
            // Cost and profit are shown only when the user's profit-viewing option is on.
            if (AllowViewProfit.isOn(this)) {
                new StrongItem(section1).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
                // Profit is computed from the summed columns rather than from the summed Profit_.
                // For example, 1000 - 150 - 600 gives 250.
                new StrongItem(section1).setName(Lang.as("毛利")).setValue(sum.getDouble("Amount_") - sum.getDouble("BackAmount_") - sum.getDouble("CostAmount_"));
            }
            // The record count appears only on non-phone clients.
            if (!this.getClient().isPhone())
                new StrongItem(section1).setName(Lang.as("总记录数")).setValue(dataOut.size());

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出XSL"));
            // Points at the export method and carries this search's service id and export key.
            url.setSite("TSchTypePart.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 获取提示消息
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message is shown and then cleared in the buffer, so it appears only
            // once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export under this form's name, using the export site named in the link
     * built by execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchTypePart", "TSchTypePart.export");
    }

    /**
     * Escapes text for HTML and returns "" for null. The ampersand is replaced first so that
     * entities made by the later replacements are not escaped again. For example, a<b becomes
     * a&lt;b.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
