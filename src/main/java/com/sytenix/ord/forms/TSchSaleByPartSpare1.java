/*
 * Builds the wholesale gift statistics report page. It reads search conditions from the request
 * and a per-user memory buffer, and sends them to the TradeServices download_BySparePart service
 * with TB fixed to BC. The result set is shown as a scrolling card list on phones or a paged,
 * column-configurable grid on PC. Gift quantity and amount are then totalled into the toolbar. The
 * toolbar's export and grid-customisation links point at the exportExcel and setCustomGrid sites
 * of this same form. When the service fails, only the message is shown.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives every request its own form instance, so the fields and page objects built
 * in execute are never shared between requests.
 */
@Webform(module = "TOrd", name = "批发赠送统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchSaleByPartSpare1 extends CustomForm {

    /**
     * Supplies the currency options and the default currency for the search form, but only when
     * the FrmCurrencyRate menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置标题与工具栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("批发赠品统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("批发赠送统计"));

        // The buffer is keyed by user code and form name, so search values and a pending message
        // carry over between this user's requests. Try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSaleByPartSpare1")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchSaleByPartSpare1").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 如果是PC端，默认选择显示的搜索项
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                // PC端时，可选择是哪项条件
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()));

            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            // Defaults run from the first day of the current month to today. They are set before
            // loadConfig and readAll so that stored or submitted values can replace them.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().getDate());
            // 大类
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true));
            search.addBlock(style.getCodeName(Lang.as("批发客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户"))).display(display);
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder(Lang.as("请点击获取业务人员"))).display(display);
            search.addBlock(style.getString(Lang.as("仓别"), "CWCode_")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder(Lang.as("请点击获取仓别"))).display(display);
            // The currency block and its default are added only when the currency-rate menu is
            // ordered, so Currency_ is otherwise absent from headIn.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 全部条件出服务
            DataRow headIn = new DataRow();
            // Every search field is copied, so the service receives all conditions, including
            // SearchText_, Brand_ and the optional ones.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB", TBType.BC.name());
            // A picked class path is split into levels. For example, "A->B->C" gives Class1_=A,
            // Class2_=B and Class3_=C, while "A->B" fills only Class1_ and Class2_. Any levels
            // past the third are ignored.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySparePart.callLocal(this, headIn);
            // On failure the page returns with just the message, so no result list, totals or
            // export links are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones load results 50 rows at a time through scroll paging instead of page
                // flipping.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line = new VuiBlock2101(chunk);
                line.slot0(chunkStyle.getIt());
                line.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                line = new VuiBlock2101(chunk);
                // Only the date part of TBDate_ is shown, dropping the time.
                line.slot0(styleCommon.getCustomRowString(Lang.as("日期"), "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                line.slot1(styleCommon.getTBLinkField(Lang.as("单号"), "TBNo_").row());

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("主责业务"), "SalesName_")
                        .url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));

                line = new VuiBlock2101(chunk);
                line.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                line.slot1(chunkStyle.getRowNumber(Lang.as("赠品数量"), "SpareNum_"));
                line = new VuiBlock2101(chunk);
                line.slot0(chunkStyle.getRowNumber(Lang.as("单价"), "OriUP_"));
                line.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_"));
            } else {
                // PC shows a grid with flip paging. The fixed columns below are always present,
                // whatever the saved column settings say.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new DateField(grid, Lang.as("日期"), "TBDate_");
                new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 2);
                new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

                // 以下内容，可由用户选择是否要显示，如果要添加新内容，请加入到items中
                List<AbstractField> items = new ArrayList<>();
                items.add(new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4));
                items.add(new DoubleField(grid, Lang.as("毛利"), "Profit_", 4));
                // The rate is printed as the raw double with a percent sign appended, for example
                // 12.5 becomes "12.5%".
                items.add(new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> {
                            html.println(record.getDouble("ProfitRate_") + "%");
                        }));
                items.add(new StringField(grid, Lang.as("品牌"), "Brand_", 8));
                items.add(new StringField(grid, Lang.as("商品类别"), "PartClass", 12));
                items.add(new StringField(grid, Lang.as("商品编号"), "PartCode_", 6));
                items.add(new StringField(grid, Lang.as("备注"), "Remark_", 12));

                // Builds a second grid line under each record: a blank first cell, then the header
                // remark.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank_");
                new StringField(line, Lang.as("单头备注"), "HRemark", 2);
                // The remark cell spans the master line's column count minus one. Together with
                // the blank cell, it covers the full row width, for example 17 master columns give
                // a span of 16.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Runs before each record is output and shows the remark line only when HRemark is
                // non-empty, so records without a remark take up a single line.
                grid.setBeforeOutput(lineRecord -> {
                    if (!"".equals(line.dataSet().getString("HRemark"))) {
                        line.setVisible(true);
                    } else {
                        line.setVisible(false);
                    }
                });
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the user's saved column choices for this form to items. The same key is
                // used by the setCustomGrid page through its owner page.
                gcm.loadFromMongo("TSchSaleByPartSpare1", items, true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Sums SpareNum_ and Amount_ over all rows of dataOut, not only the page currently
            // shown.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("SpareNum_", "Amount_");
            sum.run();
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出到文件"));
            url.setSite("TSchSaleByPartSpare1.exportExcel");
            // Passing the service id and export key lets the export reproduce this same query and
            // conditions.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.addUrl().setName(Lang.as("表格自定义")).setSite("TSchSaleByPartSpare1.setCustomGrid");

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportExcel() throws WorkingException {
        // Queues the export under this form's name, with its export site as the callback action.
        return new ExportExcelQueue(this).export("TSchSaleByPartSpare1", "TSchSaleByPartSpare1.exportExcel");
    }

    public IPage setCustomGrid() {
        // Opens the grid-customisation page owned by this form. Its changes are what loadFromMongo
        // reads back in execute.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TSchSaleByPartSpare1", Lang.as("批发赠品统计"));
        page.setOwnerPage("TSchSaleByPartSpare1");
        page.setAction("TSchSaleByPartSpare1.setCustomGrid");
        page.call();
        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Named functions such as exportExcel and setCustomGrid are dispatched by the default
        // handler.
        return super.callDefault(funcCode);
    }
}
