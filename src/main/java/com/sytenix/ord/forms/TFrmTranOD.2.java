package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    // 用料齐套查询
    public interface Plugin_TFrmTranOD_searchMaterials extends Plugin {
        void searchMaterials_search(IHandle handle, VuiForm search, boolean dev);

        void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl section,ServiceSign sign);
    }

    /**
     * Material-check page: shows, per component, stock, pending quantities and available quantity
     * against the need for a trial quantity of a product.
     */
    public IPage searchMaterials() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        jspPage.addScriptCode((html) -> html.println("page_main();"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("用料齐套查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于查询产品是否欠料"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.searchMaterials")) {
            // 所有插件
            List<Plugin_TFrmTranOD_searchMaterials> plugins = PluginFactory.getPlugins(this,
                    Plugin_TFrmTranOD_searchMaterials.class);

            // 创建slide搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.searchMaterials")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            // Phones get the customer field hidden by default, while the PC template shows it as a
            // selectable option.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 自定义模板
            search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search");
            // 电脑端自定义模板
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search_pc");
            }

            // 推荐使用 ssr 默认输入格式
            SsrFormStyleDefault formStyle = search.defaultStyle();

            String pid = getRequest().getParameter("pid");

            if (getClient().isPhone()) {
                search.dataRow().setValue("IsPhone_", true);
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getCodeName(Lang.as("商品编号"), "PartCode_", DialogConfig.showProductDialog())));

            // 初始化查询试算数量
            search.addBlock(formStyle.getString(Lang.as("试算数量"), "Num_"));
            // The trial quantity starts at 1, and readAll below can replace it with the submitted
            // value.
            search.dataRow().setValue("Num_", 1);

            // 获取可能关联客户编号
            search.addBlock(formStyle.getCodeName(Lang.as("适用客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户")))
                    .display(display);


            // 触发外部插件
            plugins.forEach(item -> item.searchMaterials_search(header, search, isPhone()));

            // 初始化条件并与数据库执行查询，最终返回数据集
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            ServiceSign svr = null;
            // The service runs only on a form submit or a page change; on first entry the grid is
            // built over an empty DataSet and svr stays null.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                svr = TradeServices.TAppTranOD.searchMaterials.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // 表格显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            OperaField col0 = new OperaField(grid);
            col0.setWidth(2);
            col0.setField("opera2");
            col0.setName("");
            col0.createUrl((record, url) -> {
                // Only rows that have IsPartCode_ get a "+" link that opens that part's own
                // material check, using the row's NeedNum_ as the trial quantity; other rows leave
                // the column blank.
                if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                    col0.setValue("+");
                    var par = String.format("TFrmTranOD.searchMaterials?PartCode_=%s&Num_=%s&submit=true",
                            record.getString("IsPartCode_"), record.getString("NeedNum_"));
                    // The row link id is the parent's pid joined by "-" to this row's record
                    // number, so nested detail views get ids like "3-2"; with no pid the id is
                    // just the record number.
                    String it = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                    // Both values are embedded inside single-quoted JavaScript string literals, so
                    // they pass through jsString first; a quote or backslash in a part code would
                    // otherwise end the literal early.
                    url.setSite(String.format("javascript:showBillDetailed('%s','%s')", jsString(it), jsString(par)))
                            .setCssStyle("font-size: 1.6rem");
                } else {
                    col0.setValue("");
                }
            });
            ItField it = new ItField(grid);
            StringField col8 = new StringField(grid, Lang.as("品牌"), "Brand_", 5);
            StringField col9 = new StringField(grid, Lang.as("类别"), "class", 6);
            col9.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    // Class is shown as Class1-Class2-Class3, down to as many levels as are
                    // filled; Class3_ is checked first so the deepest level wins.
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            StringField col = new StringField(grid, Lang.as("料号"), "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("库存"), "Stock_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("待领料量"), "PlanNum_", 3);
            DoubleField col10 = new DoubleField(grid, Lang.as("待进货量"), "PurNum_", 3);
            DoubleField col11 = new DoubleField(grid, Lang.as("待生产量"), "MakeNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("可用量"), "balanceNum", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_", 3);
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showInUP = report.getShowInUP();
            DoubleField col7 = null;
            if (showInUP != UserPriceControlEnum.upHide) {
                col7 = new DoubleField(grid, Lang.as("成本"), "CostUP_", 3);
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col, col8).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                // col7 is null when the user's price setting hides cost, so this line then carries
                // only the demand quantity.
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column layout comes from the saved settings under this page key; brand and class
                // are passed as extra columns, and the last flag is true only when the grid has
                // rows.
                gcm.loadFromMongo("TFrmTranOD.searchMaterials", items,
                        grid.dataSet().size() > 0 ? true : false);
            }

            //表格自定义按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("表格自定义")).
                    setSite("TFrmTranOD.setExecuteSearchMaterials");
            // excel导出
            UISheetExportUrl uiSheetUrl = new UISheetExportUrl(toolbar);
            // Uses the same condition as the service call above, so svr is non-null here; without
            // this guard svr.id() would throw on first entry.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                UrlRecord url = uiSheetUrl.addUrl();
                url.setName(Lang.as("导出execl")).setSite("TFrmTranOD.exportMaterials");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            //插件数据导出
            for (Plugin_TFrmTranOD_searchMaterials item : plugins) {
                // Plugins are called even when no query ran, so svr may be null here and each
                // plugin has to accept that.
                item.searchMaterials_addExportUrl(this, uiSheetUrl, svr);
            }

            // A message left in the user's form buffer is shown once and then cleared, so it does
            // not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Page for customizing the material-check grid columns; its owner page is searchMaterials, so
     * the saved layout applies to that grid.
     */
    public IPage setExecuteSearchMaterials() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranOD", Lang.as("销售订单"));
        page.addMenuPath("TFrmTranOD.searchMaterials", Lang.as("用料齐套查询"));
        page.setOwnerPage("TFrmTranOD.searchMaterials");
        page.setAction("TFrmTranOD.setExecuteSearchMaterials");
        page.call();
        return page;
    }

    public IPage exportMaterials() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranOD", "TFrmTranOD.exportMaterials");
    }

    /**
     * When the buffer under exportKey holds data, that JSON becomes the export input; when it is
     * empty, the export runs without preset input.
     */
    public IPage exportMakeInform() throws WorkingException {
        String exportKey = getRequest().getParameter("exportKey");
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            ExportExcelQueue queue = new ExportExcelQueue(this);
            if (!buff.isNull()) {
                DataSet dataIn = new DataSet();
                dataIn.setJson(buff.getString("data"));
                queue.setDataIn(dataIn);
            }
            return queue.export("TFrmTranOD", "TFrmTranOD.exportMakeInform");
        }
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranOD", "TFrmTranOD.exportList");
    }

    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranOD.getDetailData)
                .export("TFrmTranOD", "TFrmTranOD.exportDetail");
    }
    
}
