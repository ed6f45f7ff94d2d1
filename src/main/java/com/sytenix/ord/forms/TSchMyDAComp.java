/*
 * Builds a purchase-achievement report page and a per-supplier detail page. execute reads a
 * required date range from a search form, calls the local Search_MyDAComplete service with it, and
 * lists one row per supplier. On a phone it renders scrolling card blocks; elsewhere it renders a
 * paged grid. Each row links to the supplier's info page and to MyDACompleteDetail, passing
 * SupCode_ as "code". The two pages share state through a per-user MemoryBuffer keyed
 * "TSchMyDAComp.MyDACompleteDetail". execute writes the searched dates there, and the detail page
 * needs them, so it stops with a message until a search has stored them.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.MallServices;

@Webform(module = "TPur", name = "进货达成分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class TSchMyDAComp extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进货达成分析"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进货达成分析。"));

        // Both buffers sit in one try-with-resources, so they are closed on every exit path,
        // including the early return when the service fails. formBuff holds this user's search
        // form values. detailBuff uses the same key that MyDACompleteDetail opens, which is how
        // the date range reaches that page.
        try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchMyDAComp");
             MemoryBuffer detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchMyDAComp.MyDACompleteDetail")) {

            DataRow dataRow = new DataRow();
            {
                VuiForm form = new VuiForm(jspPage.getContent());
                form.dataRow(dataRow);
                form.buffer(formBuff);
                // The date range is mandatory and must match four-digit year, two-digit month and
                // two-digit day separated by hyphens. It is wrapped in the custom search button
                // block.
                form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(form.defaultStyle().getDateRange(Lang.as("日期范围"), "Date_From", "Date_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));

                // Defaults go into dataRow before readAll, so values read from the request or form
                // buffer replace them. Otherwise the range runs from the toMonthBof value of today
                // up to today.
                dataRow.setValue("Date_From", new FastDate().toMonthBof());
                dataRow.setValue("Date_To", new FastDate());

                // After this call dataRow holds the dates actually searched. They are copied as
                // strings into detailBuff so the detail page queries exactly the same range.
                form.readAll(getRequest(), "submit");
                detailBuff.setValue("dateFrom", dataRow.getString("Date_From"));
                detailBuff.setValue("dateTo", dataRow.getString("Date_To"));

                // The whole dataRow is the service input, so its Date_From and Date_To fields are
                // the query parameters.
                ServiceSign svr = MallServices.TAppVineLink.Search_MyDAComplete.callLocal(this, dataRow);

                // On failure only the service message is shown and no list is built; the buffers
                // are still closed by the try block.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // Both layouts show the same dataOut and link to the same targets; only the
                // presentation differs by client type.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    {
                        chunk.dataSet(dataOut);
                        chunk.strict(false);
                        ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                        // The phone list loads 50 supplier rows per scroll page.
                        scrollMutiPage.setPageSize(50);
                        chunk.setPage(scrollMutiPage);
                        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                        VuiBlock310101 block1 = new VuiBlock310101(chunk);

                        block1.slot0(chunkStyle.getIt());
                        // The URL supplier reads SupCode_ from dataOut's current record when it
                        // runs, so the link follows whichever row is current at render time.
                        block1.slot1(chunkStyle.getString(Lang.as("供应商简称"), "SupName_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }).hideTitle(true));
                        // The detail action sends the supplier code as "code", the parameter
                        // MyDACompleteDetail reads back.
                        block1.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TSchMyDAComp.MyDACompleteDetail");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }).text(Lang.as("明细")));

                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        block3.slot0(chunkStyle.getNumber(Lang.as("总采购额 "), "Amount_"));
                        block3.slot1(chunkStyle.getNumber(Lang.as("总单数 "), "Num_"));
                        block3.slot2(chunkStyle.getNumber(Lang.as("总项数 "), "AllNum_"));

                        VuiBlock2201 block2 = new VuiBlock2201(chunk);
                        block2.slot0(chunkStyle.getNumber(Lang.as("平均完成天数 "), "Aiveriage_"));
                        block2.slot1(chunkStyle.getNumber(Lang.as("订单完成率 "), "Achieve_"));
                        // The two numbers share the row in a 1:2 ratio.
                        block2.ratio(1, 2);
                    }
                } else {
                    // 数据表格
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    {
                        grid.setDataSet(dataOut);
                        grid.setPage(new FlipMutiPage());
                        new ItField(grid);
                        StringField col1 = new StringField(grid, Lang.as("供应商简称"), "SupName_", 4);
                        // An empty short name is set for the supplier column.
                        col1.setShortName("");
                        // The callback runs per record: it sets the cell text to SupName_ and
                        // points the link at SupInfo with that record's SupCode_.
                        col1.createUrl((record, url) -> {
                            col1.setValue(record.getString("SupName_"));
                            url.setSite("SupInfo");
                            url.putParam("code", record.getString("SupCode_"));
                        });
                        new DoubleField(grid, Lang.as("总采购额 "), "Amount_");
                        new DoubleField(grid, Lang.as("订单完成率 "), "Achieve_");
                        new DoubleField(grid, Lang.as("平均完成天数 "), "Aiveriage_");
                        new DoubleField(grid, Lang.as("总单数 "), "Num_");
                        new DoubleField(grid, Lang.as("总项数 "), "AllNum_");

                        // The grid's detail column builds the same site and "code" parameter as
                        // the phone action, so both layouts open the same detail view.
                        OperaField opera = new OperaField(grid);
                        opera.setValue(Lang.as("明细"));
                        opera.createUrl((record, url) -> {
                            url.setSite("TSchMyDAComp.MyDACompleteDetail");
                            url.putParam("code", record.getString("SupCode_"));
                        });
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Shows the orders behind one supplier's figures for the range last searched in execute.
     */
    public IPage MyDACompleteDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchMyDAComp", Lang.as("进货达成分析"));
        header.setPageTitle(Lang.as("订单完成明细"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单完成明细。"));

        // Opens the buffer that execute filled, giving access to the stored dateFrom and dateTo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchMyDAComp.MyDACompleteDetail")) {
            String code = jspPage.getValue(buff, "code");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");

            // An empty supplier code stops the page with a message before any service call.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("供应商代码不存在，请确认！"));
                return jspPage;
            }

            // Empty dates mean no search range is stored for this user, so the page asks for a new
            // search instead of querying without dates.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage(Lang.as("缓存出错，请重新查询！"));
                return jspPage;
            }

            // The service takes the supplier code and the same Date_From/Date_To field names the
            // summary service was given.
            ServiceSign svr = MallServices.TAppVineLink.Search_MyDACompleteDetail.callLocal(this,
                    DataRow.of(
                            "SupCode_", code,
                            "Date_From", dateFrom,
                            "Date_To", dateTo));

            // A failed call shows its message and skips building the list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                {
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The order-number cell is built from dataOut's current record by
                    // SsrTemplateUtils, so each card links its own TBNo_.
                    block.slot1(commonStyle.getCustomRowString(Lang.as("订单单号"), "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getNumber(Lang.as("采购金额"), "Amount_"));
                    block1.slot1(chunkStyle.getString(Lang.as("下单日期"), "TBDate_"));
                    block1.slot2(chunkStyle.getString(Lang.as("收货日期"), "ReceiveDate_"));

                    // Completion rate and item count are laid out 1:2, matching the summary cards.
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("订单完成率"), "Achieve_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("总项数"), "AllNum_"));
                    block2.ratio(1, 2);
                }
            } else {
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    new ItField(grid);
                    // TBLinkField turns TBNo_ into an order link, centred like the two date
                    // columns.
                    TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
                    col1.setAlign("center");
                    DateField col2 = new DateField(grid, Lang.as("下单日期"), "TBDate_");
                    col2.setAlign("center");
                    DateField col3 = new DateField(grid, Lang.as("收货日期"), "ReceiveDate_");
                    col3.setAlign("center");
                    new DoubleField(grid, Lang.as("订单完成率"), "Achieve_");
                    new DoubleField(grid, Lang.as("采购金额"), "Amount_");
                    new DoubleField(grid, Lang.as("总项数"), "AllNum_");
                }
            }
        }
        return jspPage;
    }

    /**
     * Passes every funcId straight to CustomForm's default dispatch with no extra handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
