package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private AuiConfig auiConfig;

    /**
     * Builds the sales order list page: a search form bound to a per-user buffer, one search_od
     * call, then a card layout on phones or a grid on desktop, plus a help/toolbar section.
     */
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售订单"));
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");

        ReportOptions report = new ReportOptions(this);
        // Amount columns and totals are shown for any wholesale price setting except upHide.
        boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;

        // 底下按钮区显示
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmTranOD.appendStep1");

        List<Plugin_TFrmTranOD_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranOD_execute.class);

        // The buffer is keyed by user code and this form's name, so each user keeps their own
        // search values and pending message. try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName())) {
            {// 插入css文件调用
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
            }

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                if (Lang.isLanguageEN()) {
                    html.print("$('.tranODStatuName').css({ 'display': 'inline-block', 'min-width': '3rem'});");
                }
            });

            DataRow searchData = new DataRow();
            searchData.setValue("TBNo_", "OD*");
            // These two corps start the date range one month before today. Everyone else starts at
            // today.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                searchData.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
            } else {
                searchData.setValue("TBDate_From", new FastDate());
            }
            searchData.setValue("TBDate_To", new FastDate());
            searchData.setValue("Process_", "");
            searchData.setValue("PrepareStatus_", "");
            // "-2" is the initial Status_ filter. It is set here, before readAll, and request
            // values replace it.
            searchData.setValue("Status_", "-2");
            // At most 500 rows are asked for unless the request overrides MaxRecord_.
            searchData.setValue("MaxRecord_", 500);
            boolean showAllCus = ShowAllCus.isOn(this);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchData);
            // Non-strict mode lets the form accept rows and fields that no block is bound to.
            search.strict(false);

            // Phones start the optional filters hidden and the desktop lets the user pick them.
            // The order number filter is always shown.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("订货单号"), "TBNo_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")).display(0);
            search.addBlock(style.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog())).display(display);

            LinkedHashMap<String, String> processStringMap = new LinkedHashMap<>();
            processStringMap.put("", Lang.as("所有出货状态"));
            processStringMap.put("0", Lang.as("等待出货"));
            processStringMap.put("1", Lang.as("部分出货"));
            processStringMap.put("2", Lang.as("全部出货"));
            processStringMap.put("3", Lang.as("未出货完成"));
            search.addBlock(style.getString(Lang.as("出货进度"), "Process_").toMap(processStringMap)).display(display);

            LinkedHashMap<String, String> processStatusMap = new LinkedHashMap<>();
            processStatusMap.put("", Lang.as("所有备货状态"));
            processStatusMap.put("0", Lang.as("等待备货"));
            processStatusMap.put("1", Lang.as("部分备货"));
            processStatusMap.put("2", Lang.as("全部备货"));
            processStatusMap.put("3", Lang.as("未备货完成"));
            search.addBlock(style.getString(Lang.as("备货状态"), "PrepareStatus_").toMap(processStatusMap)).display(display);

            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            // The creator and updater filters appear only when the user may see all customers.
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showsalesmanDialog())).display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", DialogConfig.showsalesmanDialog())).display(display);
            }

            DataRow headIn = DataRow.of("tb", TBType.OD.name());
            // getHeadOutElseThrow stops the page if the workflow option cannot be read.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, headIn).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            SsrBlock statusTl = search.addBlock(StatusField.get("Status_"));
            statusTl.display(display);
            // The "signing" status choice, key "2", is offered only when workflow is enabled for
            // OD documents.
            if (workFlowEnabled) statusTl.toMap("2", Lang.as("签核状态"));

            search.addBlock(style.getString(Lang.as("发货仓别"), "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            search.addBlock(style.getString(Lang.as("客户单号"), "CusOrdNo_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("现金收款"), "CashAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("企业代收"), "FastAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("银行付款"), "BankAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("后付款"), "NoPay_")).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.loadConfig(this);
            // readAll fills searchData from the request only when the submit or search button was
            // used. Otherwise the buffered or default values stay.
            search.readAll(getRequest(), "submit", "search");

            // The service gets a copy of the search row, not searchData itself, so the
            // payment-type recoding below does not change what the search form shows.
            DataRow headIn2 = new DataRow();
            headIn2.copyValues(searchData);
            // Each payment checkbox is turned from a boolean into a distinct code: NoPay_ 0,
            // CashAmount_ 1, FastAmount_ 2, BankAmount_ 3. An unchecked box keeps its false value
            // and is passed on as is.
            if (headIn2.getBoolean("NoPay_")) headIn2.setValue("NoPay_", 0);
            if (headIn2.getBoolean("CashAmount_")) headIn2.setValue("CashAmount_", 1);
            if (headIn2.getBoolean("FastAmount_")) headIn2.setValue("FastAmount_", 2);
            if (headIn2.getBoolean("BankAmount_")) headIn2.setValue("BankAmount_", 3);
            // TB_ is forced to OD after the copy, so a value read from the request cannot change
            // the document type searched.
            headIn2.setValue("TB_", TBType.OD.name());

            ServiceSign callLocal = TradeServices.TAppTranOD.search_od.callLocal(this, headIn2);
            // On failure the page returns at once with only the message. The grid, toolbar, help
            // and export links are not built, and no stored "msg" is shown or cleared.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }

            DataSet dataOut = callLocal.dataOut();
            // Phones list the newest order numbers first. The desktop keeps the service's order.
            if (this.getClient().isPhone()) {
                dataOut.setSort(new String[]{"TBNo_ DESC"});
            }

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");

            // Only the first plugin decides whether the footer gets checkboxes. The others are
            // still called for URLs and phone footers, but their execute_attachFooter is never
            // consulted.
            boolean showFooter = pluginsList.isEmpty() ? false : pluginsList.get(0).execute_attachFooter(footer);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(aform);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                final VuiBlock2101 block1 = new VuiBlock2101(chunk);
                if (showFooter) {
                    footer.setCheckAllTargetId("items");
                    block1.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                } else {
                    block1.slot0(chunkStyle.getIt());
                }
                // The order number links to the modify page for that order.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranOD.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("订单日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("客户简称"), "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString(Lang.as("收货客户"), "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));

                final VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString(Lang.as("备货"), "PrepareStatus_", () -> {
                    // PrepareStatus_ 0, 1 and 2 map to progress1 to progress3. Any other value
                    // shows progress4 as an error. The desktop grid uses the same mapping.
                    if (dataOut.getInt("PrepareStatus_") == 0) {
                        return String.format("<div class='progress1' title='%s'><span></span></div>", Lang.as("等待备货"));
                    } else if (dataOut.getInt("PrepareStatus_") == 1) {
                        return String.format("<div class='progress2' title='%s'><span></span></div>", Lang.as("部分备货"));
                    } else if (dataOut.getInt("PrepareStatus_") == 2) {
                        return String.format("<div class='progress3' title='%s'><span></span></div>", Lang.as("备货完成"));
                    } else {
                        return String.format("<div class='progress4' title='%s'><span></span></div>", Lang.as("状态错误"));
                    }
                }));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("出货"), "Process_", () -> {
                    // Only partial (1) and full (2) shipment link to the shipment detail page,
                    // filtered from the order date to now.
                    if (dataOut.getInt("Process_") == 0) {
                        return String.format("<div class='progress1' title='%s'><span></span></div>", Lang.as("等待出货"));
                    } else if (dataOut.getInt("Process_") == 1) {
                        return String.format("<a href='%s' target='_blank'><div class='progress2' title='%s'><span></span></div></a>", UrlRecord.builder("FrmTranBCDetail").put("OrdNo_", dataOut.getString("TBNo_"))
                                .put("TBDate_From", dataOut.getString("TBDate_")).put("TBDate_To", new Datetime().toString()).build().getUrl(), Lang.as("部分出货"));
                    } else if (dataOut.getInt("Process_") == 2) {
                        return String.format("<a href='%s' target='_blank'><div class='progress3' title='%s'><span></span></div></a>", UrlRecord.builder("FrmTranBCDetail").put("OrdNo_", dataOut.getString("TBNo_"))
                                .put("TBDate_From", dataOut.getString("TBDate_")).put("TBDate_To", new Datetime().toString()).build().getUrl(), Lang.as("全部出货"));
                    } else {
                        return String.format("<div class='progress4' title='%s'><span></span></div>", Lang.as("状态错误"));
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesName", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // When the sales code is empty or ends in "0000", the name is shown without a
                    // link to the user page.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) return dataOut.getString("SalesName");

                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName"));
                }));

                final VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
                block3.slot1(chunkStyle.getString(Lang.as("订单交期"), "OutDate_"));
                block3.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                if (showWholesaleUP) {
                    final VuiBlock2201 block5 = new VuiBlock2201(chunk);
                    // The -2 argument passed to getDouble sets how the amount is rounded when
                    // shown.
                    block5.slot0(chunkStyle2.getCustomString(Lang.as("总金额"), "TOriAmount_", () -> dataOut.getDouble("TOriAmount_", -2) + ""));
                    // The original-currency amount appears only when the currency rate menu is
                    // available to this corp.
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        block5.slot1(chunkStyle2.getCustomString(Lang.as("原币金额"), "Amount_", () -> dataOut.getDouble("Amount_", -2) + ""));
                    }
                    block5.ratio(1, 2);
                }

                // Only this corp gets the product name and specification row.
                if ("214007".equals(this.getCorpNo())) {
                    final VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString(Lang.as("品名规格"), "Products"));
                }
                pluginsList.forEach(item3 -> item3.execute_phone_attachFooter(this, footer));
            } else {
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                StringField fdSelect = null;
                if (showFooter) {
                    footer.setCheckAllTargetId("items");
                    // The checkbox value is the order number. The footer "check all" targets
                    // inputs named "items".
                    fdSelect = new StringField(grid, Lang.as("选择"), "select", 2);
                    fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("TBNo_"));
                    });
                }

                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                AbstractField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });
                AbstractField col4 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");
                col4.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });
                StringField col18 = new StringField(grid, Lang.as("客户代码"), "CusCode_", 4);
                new StringField(grid, Lang.as("客户订单"), "CusOrdNo_", 6).setAlign("center");
                AbstractField col14 = new StringField(grid, Lang.as("发货仓别"), "WHCode_", 4);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");

                DoubleField col15 = null;
                if (showWholesaleUP) {
                    new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        col15 = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 3);
                    }
                }
                AbstractField col7 = new StringField(grid, Lang.as("备货"), "PrepareStatus_", 2);
                col7.createText((record, html) -> {
                    if (record.getInt("PrepareStatus_") == 0) {
                        html.println("<div class='progress1' title='%s'><span></span></div>", Lang.as("等待备货"));
                    } else if (record.getInt("PrepareStatus_") == 1) {
                        html.println("<div class='progress2' title='%s'><span></span></div>", Lang.as("部分备货"));
                    } else if (record.getInt("PrepareStatus_") == 2) {
                        html.println("<div class='progress3' title='%s'><span></span></div>", Lang.as("备货完成"));
                    } else {
                        html.println("<div class='progress4' title='%s'><span></span></div>", Lang.as("状态错误"));
                    }
                }).setAlign("center");
                AbstractField col9 = new StringField(grid, Lang.as("出货"), "Process_", 2);
                col9.createText((record, html) -> {
                    if (record.getInt("Process_") == 0) {
                        html.println("<div class='progress1' title='%s'><span></span></div>", Lang.as("等待出货"));
                    } else if (record.getInt("Process_") == 1) {
                        html.println("<a href='%s' target='_blank'>", UrlRecord.builder("FrmTranBCDetail").put("OrdNo_", record.getString("TBNo_"))
                                .put("TBDate_From", record.getString("TBDate_")).put("TBDate_To", new Datetime().toString()).build().getUrl());
                        html.println("<div class='progress2' title='%s'><span></span></div>", Lang.as("部分出货"));
                        html.println("</a>");
                    } else if (record.getInt("Process_") == 2) {
                        html.println("<a href='%s' target='_blank'>", UrlRecord.builder("FrmTranBCDetail").put("OrdNo_", record.getString("TBNo_"))
                                .put("TBDate_From", record.getString("TBDate_")).put("TBDate_To", new Datetime().toString()).build().getUrl());
                        html.println("<div class='progress3' title='%s'><span></span></div>", Lang.as("全部出货"));
                        html.println("</a>");
                    } else {
                        html.println("<div class='progress4' title='%s'><span></span></div>", Lang.as("状态错误"));
                    }
                }).setAlign("center");
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 2).setAlign("center");
                AbstractField col19 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
                StringField col20 = new StringField(grid, Lang.as("物流单号"), "FastMail_", 6);
                // The tracking number opens a search for it in a new tab.
                col20.createUrl((record, url) -> {
                    url.setSite("https://www.baidu.com/s");
                    url.putParam("wd", record.getString("FastMail_"));
                    url.setTarget("_blank");
                });
                DateTimeField col10 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                DateField col12 = new DateField(grid, Lang.as("订单交期"), "OutDate_");
                StringField col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                if ("214007".equals(this.getCorpNo())) {
                    new StringField(grid, Lang.as("品名规格"), "Products", 12);
                }
                DoubleField col16 = new DoubleField(grid, Lang.as("合计数量"), "SumNum_", 4);
                UserField col17 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                UserField col21 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

                // Lines 1 to 3 are extra rows shown under each record, and each starts with an
                // empty spacer cell.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord");

                AbstractGridLine line3 = grid.getLine(3);
                new StringField(line3, "", "blank");
                new StringField(line3, Lang.as("签核意见"), "check_remark_");

                // These are the columns the user may hide or show via GridColumnsManager. col15 is
                // null unless the original-currency column was created, so the list can hold null.
                List<AbstractField> items = new ArrayList<>();
                items.add(col10);
                items.add(col12);
                items.add(col15);
                items.add(col13);
                items.add(col4);
                items.add(col14);
                items.add(col19);
                items.add(col20);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col21);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The third argument is true only when the search returned rows, so column
                // settings are applied knowing whether there is data to show.
                gcm.loadFromMongo(TFrmTranOD.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // The remark, sign-off progress and sign-off comment lines are shown per record
                // only when the field is non-empty. An empty string hides the line. A value that
                // is not an empty string, such as a blank, keeps it shown.
                grid.setBeforeOutput((line) -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    line2.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    line3.setVisible(!"".equals(line.dataSet().getString("check_remark_")));
                });
                // The first cell of each extra line is the "blank" spacer. The second spans every
                // remaining master-line column. For example, 20 master columns give a span of 19.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // Any "msg" left in the user buffer is shown once, then cleared, so it does not appear
            // again on reload.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            {// 底部帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("销售订单可用于处理下游的采购订单，转成销售单，对于生产企业可用于转成生产订单"));
                help.addLine("<span style='font-weight: bold'>%s</span>", Lang.as("备货状态：指销售订单明细是否有转销售单草稿"));
                help.addLine("<span style='font-weight: bold'>%s</span>", Lang.as("出货进度：销售单生效回写销售订单出货数量"));
                help.addLine("<div><span class='tranODStatuName'>%s</span><span class=\"progress1\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>" + "<div><span class='tranODStatuName'>%s</span><span class=\"progress2\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>"
                        + "<div><span class='tranODStatuName'>%s</span><span class=\"progress3\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>" + "<div><span class='tranODStatuName'>%s</span><span class=\"progress4\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>",
                        Lang.as("等待"), Lang.as("部分"), Lang.as("全部"), Lang.as("错误"));

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName(Lang.as("复查订单销售价")).setSite("TFrmTranOD.checkODUP");
                // Grid customisation is offered only on desktop, because phones use the card
                // layout.
                if (!this.getClient().isPhone()) {
                    section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranOD.setExecuteCustomGrid");
                }
                section1.addUrl().setName(Lang.as("用料齐套查询")).setSite("TFrmTranOD.searchMaterials");
                section1.addUrl().setName(Lang.as("下游采购明细")).setSite("TFrmTranOD.vineODDetail");
                pluginsList.forEach(plugin -> plugin.execute_attachUrl(section1));
                section1.addUrl().setSite("FrmMenuSyncSet").setName("菜单资料同步设置").putParam("menuCode", TFrmTranOD.class.getSimpleName());
                // Export links and totals are offered only when the search returned rows.
                if (dataOut.size() > 0) {
                    // Exports also need the output right on sell.order.wholesale.
                    if (ps.isOutput()) {
                        UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName(Lang.as("导出所有的订单明细")).setSite("TFrmTranOD.exportDetail");
                            // The export links carry this call's id and export key, so an export
                            // repeats the same search conditions.
                            url.putParam("service", callLocal.id());
                            url.putParam("exportKey", callLocal.getExportKey());
                        }
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName(Lang.as("导出所有的订单清单")).setSite("TFrmTranOD.exportList");
                            url.putParam("service", callLocal.id());
                            url.putParam("exportKey", callLocal.getExportKey());
                        }
                    }

                    // Totals are hidden when wholesale prices are hidden, the same as the amount
                    // columns.
                    if (showWholesaleUP) {
                        SumRecord sr = new SumRecord(dataOut);
                        sr.addField("TOriAmount_", "FinishAmount_", "Amount_", "SumNum_").run();
                        UISheetLine section3 = new UISheetLine(toolbar);
                        section3.setCaption(Lang.as("数据合计"));
                        double oriAmount = sr.getDouble("TOriAmount_");
                        // For these two corps the shown total deducts FinishAmount_. For example,
                        // 1000 ordered with 300 finished shows 700. The same two corps also
                        // default the date range to one month back.
                        if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                            oriAmount -= sr.getDouble("FinishAmount_");
                        }
                        new StrongItem(section3).setName(Lang.as("总金额")).setValue(oriAmount);
                        new StrongItem(section3).setName(Lang.as("总数量")).setValue(sr.getDouble("SumNum_"));
                        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                            new StrongItem(section3).setName(Lang.as("总原币金额")).setValue(sr.getDouble("Amount_"));
                        }
                    }
                }
            }
            return jspPage;
        }
    }


    /**
     * These are hooks for the list page. Every method has an empty default, so a plugin overrides
     * only what it needs.
     */
    public interface Plugin_TFrmTranOD_execute extends Plugin {
        default void execute_attachUrl(UISheetUrl section) {
        }

        ;

        /**
         * Returning true tells the page to add selection checkboxes. Only the first plugin found
         * is asked.
         */
        default boolean execute_attachFooter(UIFooter footer) {
            return false;
        }

        ;

        default void execute_phone_attachFooter(IHandle handle, UIFooter footer) {
        }

        ;
    }

    /**
     * These are hooks for the materials completeness query: search fields, and export links tied
     * to the service call.
     */
    public interface Plugin_TFrmTranOD_searchMaterials extends Plugin {
        void searchMaterials_search(IHandle handle, VuiForm form, boolean showFooter);

        void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl section, ServiceSign svr);
    }

    /**
     * This hook runs when a body row is deleted, so related data elsewhere can be removed with it.
     */
    public interface Plugin_TFrmTranOD_deleteBody extends Plugin {
        void deleteBody_deleteOther(IHandle handle, String beforeBodyName, String beforeBodyField);
    }

}
