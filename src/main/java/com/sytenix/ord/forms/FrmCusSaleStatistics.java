/*
 * Builds a customer sales statistics report page. It reads a search form (start and end
 * year-month, an optional currency and a flag for grouping by product class), keeping the values
 * in a per-user memory buffer, and passes the form row to the local sales statistics search
 * service. The returned rows are shown as a scrolling block list on phones and as a paged grid
 * elsewhere, and the grouping flag decides which columns appear. Summed quantities and amounts go
 * into the toolbar, next to an export link that carries the service id and export key and leads to
 * the export method.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "客户销售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusSaleStatistics extends CustomForm {

    /**
     * Supplies the currency choices and the default currency for the search form; it is only
     * consulted when the currency menu is available to the user.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();

        // The buffer is keyed by the user code and this form's name, so search values are kept per
        // user for this form; try-with-resources closes it once the page has been assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusSaleStatistics")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Start and end both default to the current year-month. They are written before
            // loadConfig and readAll run, so whatever those calls apply comes after the defaults.
            String ym = new FastDate().getYearMonth();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                    style.getString(Lang.as("起始年月"), "StartDate_")));
            search.dataRow().setValue("StartDate_", ym);
            search.addBlock(style.getString(Lang.as("截止年月"), "EndDate_"));
            search.dataRow().setValue("EndDate_", ym);
            // The currency field and its default are only added when the user has the
            // currency-rate menu; otherwise no Currency_ value is placed in the row sent to the
            // service.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", this.currencyRate.getDefaultCurrency(this));
            }
            search.addBlock(style.getBoolean(Lang.as("按商品大类分组"), "addClass1"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Read after readAll so it reflects the submitted choice. When true, a Class1_ column
            // is added and the debt amount column is left out, in both layouts.
            boolean addClass1 = search.dataRow().getBoolean("addClass1");
            // 查询信息
            ServiceSign svr = TradeServices.SvrCusSaleStatistics.search.callLocal(this, search.dataRow());
            // On failure the page carries only the service message, and no list, totals or export
            // link are built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone list loads 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style2.getIt());
                line1.slot1(styleCommon.getRowCusField(Lang.as("客户简称"), "Code_", "ShortName_"));

                // With grouping, product class and order quantity share a two-slot line; without
                // it, order quantity gets a one-slot block of its own.
                if (addClass1) {
                    VuiBlock2101 line2 = new VuiBlock2101(chunk);
                    line2.slot0(style2.getRowString(Lang.as("商品大类"), "Class1_"));
                    line2.slot1(style2.getRowNumber(Lang.as("接单数量"), "ODNum_"));
                } else {
                    new VuiBlock1101(chunk)//
                            .slot0(style2.getRowNumber(Lang.as("接单数量"), "ODNum_"));
                }

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style2.getRowString(Lang.as("接单数量占比"), "ODNumPrecent_"));
                line3.slot1(style2.getRowNumber(Lang.as("接单金额"), "ODAmount_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style2.getRowString(Lang.as("接单金额占比"), "ODAmountPrecent_"));
                line4.slot1(style2.getRowNumber(Lang.as("出货数量"), "BCNum_"));

                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(style2.getRowString(Lang.as("出货数量占比"), "BCNumPrecent_"));
                line5.slot1(style2.getRowNumber(Lang.as("出货金额"), "BCAmount_"));

                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(style2.getRowString(Lang.as("出货金额占比"), "BCAmountPrecent_"));
                // When grouping by class, the second slot of this last line stays empty because
                // the debt amount is not shown.
                if (!addClass1)
                    line6.slot1(style2.getRowNumber(Lang.as("欠款金额"), "QKAmount_"));
            } else {
                // The desktop grid shows the same fields as the phone list in the same order, with
                // flip-style paging.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");
                if (addClass1)
                    new StringField(grid, Lang.as("商品大类"), "Class1_", 4);
                new DoubleField(grid, Lang.as("接单数量"), "ODNum_");
                // Percentage columns are bound as string fields, so they show whatever text the
                // service returns for them.
                new StringField(grid, Lang.as("接单数量占比"), "ODNumPrecent_", 4);
                new DoubleField(grid, Lang.as("接单金额"), "ODAmount_");
                new StringField(grid, Lang.as("接单金额占比"), "ODAmountPrecent_", 4);
                new DoubleField(grid, Lang.as("出货数量"), "BCNum_");
                new StringField(grid, Lang.as("出货数量占比"), "BCNumPrecent_", 4);
                new DoubleField(grid, Lang.as("出货金额"), "BCAmount_");
                new StringField(grid, Lang.as("出货金额占比"), "BCAmountPrecent_", 4);
                // The debt amount column is only added for the ungrouped view, matching the phone
                // layout.
                if (!addClass1)
                    new DoubleField(grid, Lang.as("欠款金额"), "QKAmount_");
            }

            // 统计数量
            SumRecord sr = new SumRecord(dataOut)//
                    .addField("ODNum_", "ODAmount_", "BCNum_", "BCAmount_", "QKAmount_")//
                    .run();

            // The totals come from SumRecord over dataOut, which includes QKAmount_ even when that
            // column is hidden by grouping.
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("接单数量")).setValue(sr.getDouble("ODNum_"));
            // The 万元 unit is only a label on the item; the summed value is passed through without
            // any scaling in this code.
            new StrongItem(section).setName(Lang.as("接单金额")).setValue(sr.getDouble("ODAmount_")).setUnit(Lang.as("万元"));
            new StrongItem(section).setName(Lang.as("出货数量")).setValue(sr.getDouble("BCNum_"));
            new StrongItem(section).setName(Lang.as("出货金额")).setValue(sr.getDouble("BCAmount_")).setUnit(Lang.as("万元"));
            new StrongItem(section).setName(Lang.as("欠款金额")).setValue(sr.getDouble("QKAmount_")).setUnit(Lang.as("万元"));

            // The export link points at this form's export entry and passes the search service id
            // and its export key, so the export can refer back to the query that was run.
            UISheetExportUrl section2 = new UISheetExportUrl(toolBar);
            section2.addUrl().setSite("FrmCusSaleStatistics.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Hands the export to the Excel export queue under this form's name, with
     * FrmCusSaleStatistics.export as the second argument.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCusSaleStatistics", "FrmCusSaleStatistics.export");
    }

    /**
     * Dispatches the function id through the parent's default handling, which is how the export
     * entry named in the link above is reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
