package com.sytenix.ord.forms;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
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
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.entity.CargoAppendHeadEntity;
import com.sytenix.ord.report.LackODReport;
import com.sytenix.ord.report.NoticeODReport;
import com.sytenix.ord.report.TranODReport;
import com.sytenix.ord.services.SvrPlatformLoginsics;
import com.sytenix.ord.utils.SPParts;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.AddPartBySelectSort;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowUpdateBCLogistics;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.custom.plugin.Plugin_TFrmTranOD_modify;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.camera.ApiWatermarkCamera;
import site.diteng.dpl.api.enclosure.ApiEnclosure;
import site.diteng.fpl.api.cargo.ApiFplCargoAppendDraft;
import site.diteng.fpl.api.cargo.ApiFplCargoOrder;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiPartInfo;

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
            plugins.forEach(item -> item.searchMaterials_search(this, search, isPhone()));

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

    /**
     * Builds the order edit page for the order number held in the user's form buffer. A status
     * button submitted from the page is applied first and the order is downloaded again
     * afterwards, so the grid and header always show post-update values. Status codes: 0 draft, 1
     * effective, 2 under sign-off, -1 voided.
     */
    public IPage modify() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改销售订单"));

        // 加载插件
        List<Plugin_TFrmTranOD_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranOD_modify.class);

        // 复制单据
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranOD.copyTicket", TBType.OD.name(),
                        getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number nothing can be loaded, so the page shows only the error.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            // 读取单据
            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 取得客户资料
            DataSet dataSet = svr.dataOut();
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataSet.head().getString("CusCode_");
            // A customer code not found in the cache aborts the page with CusNotFindException.
            CusInfoEntity cusInfo = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));

            // 取得使用管控配置
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            CusInfoEntity.OutUPLevelEnum outUpLevel = cusInfo.getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUpLevel);

            // 构建表单数据
            new StringField(search,  Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("订单编号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            new StringField(isPhone() ? search.getExpender() : search, Lang.as("发货仓别"), "WHCode_")
                .setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new CodeNameField(search, Lang.as("付款客户"), "CusCode_").setNameField("CusName_")
                .setDialog(DialogConfig.showCusDialog());
            new CodeNameField(search, Lang.as("收货客户"), "RecCode_").setNameField("RecName_")
                    .setDialog(DialogConfig.showCusDialog());

            new CodeNameField(isPhone() ? search.getExpender() : search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                .setDialog(DialogConfig.showsalesmanDialog());

            if (upControl != UserPriceControlEnum.upHide) {
                new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true).setId("TOriAmount_");

                if (salesSlip) {
                    new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                }

                // 如果开启了多币值，则显示对应的数据栏位
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(isPhone() ? search.getExpender() : search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(isPhone() ? search.getExpender() : search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(isPhone() ? search.getExpender() : search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    // Decimal places for the order currency and the default currency fall back to
                    // 0 when no currency record exists.
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataSet.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, Lang.as("默认币别"), "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
            }

            new DateField(search, Lang.as("计划交期"), "OutDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, Lang.as("备注"), "Remark_");

            UrlRecord urlLogistics = new UrlRecord();
            urlLogistics.setSite("TFrmTranOD.getLogisticsNumber");
            urlLogistics.putParam("cusCode", cusCode);
            urlLogistics.putParam("tbNo", tbNo);
            new StringField(isPhone() ? search.getExpender() : search, String.format("<a href=\"%s\">%s</a>", urlLogistics.getUrl(), Lang.as("物流公司")), "Logistics_").setReadonly(true);

            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            if ("214001".equals(getCorpNo())) {
                new DoubleField(search, Lang.as("提成比例"), "SalesScale_").setReadonly(upControl != UserPriceControlEnum.upReadWrite);
            }

            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || "231185".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("出库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
            }


            Boolean isZheTai = CustomerList.isCustomerZheTai(getCorpNo());
            new StringField(search, Lang.as("报价合同"), "CCNo_").setReadonly(true).setDialog(DialogConfig.showCCDialog(),
                            isZheTai.toString(), cusCode);

            String orderNo = dataSet.head().getString("OrderNo_");
            UrlRecord urlOrder = new UrlRecord();
            urlOrder.setSite("FrmBusinessOrderRecord.detail");
            urlOrder.putParam("orderNo", orderNo);
            // The business number label becomes a link only when an order number exists and the
            // order is effective.
            String busName = Utils.isNotEmpty(orderNo) && dataSet.head().getInt("Status_") == 1 ? String.format("<a href=\"%s\">%s</a>", urlOrder.getUrl(), Lang.as("业务单号")) : Lang.as("业务单号");
            new StringField(search, busName, "OrderNo_").setReadonly(true);

            // 添加业务模板名称选择列
            if (EnableBusinessTemplate.isOn(this)) {
                new CodeNameField(search, Lang.as("模板名称"), "TemplateNo_")
                .setReadonly(true)
                .setDialog(DialogConfig.showBusinessTemplateDialog());
                // Clears any template name left in the buffer from another order, so a stale name
                // is not shown when this order has none.
                if (!dataSet.head().hasValue("TemplateNo_")) {
                    buff.setValue("TemplateNo__name", "");
                }
            }

            new ExpendField(search, Lang.as("其他内容"), "other");
            new DoubleField(search.getExpender(), Lang.as("税金"), "Tax_");
            new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (getClient().isPhone()){
                bt0.setType("button")
                        .setOnclick("saveTran_phone('TFrmTranOD.saveData',this)");
            } else {
                bt0.setType("button")
                        .setOnclick("saveTran('TFrmTranOD.saveData',this)");
            }
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            if (dataSet.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 读取用户是否提交状态过来更新
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button value is the target status code; a non-numeric value throws
                // NumberFormatException here. Value 2 only comes from the revoke button shown on
                // orders already under sign-off, and it goes to the flow-revoke service instead of
                // the plain status update.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.updateFlowH_B.id());
                    svr1.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr1.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr1.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.update_status.id());
                    // On success the page redirects back to itself and the message travels through
                    // the buffer "msg" key. This avoids re-submitting the status on browser
                    // refresh; the message is read and cleared near the end of this method.
                    if (svr1.exec(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo)).isOk()) {
                        // A returned WorkFlow_ value means the change started a sign-off flow
                        // rather than applying directly, so a different message is shown.
                        if (svr1.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "TFrmTranOD.modify").put("tbNo", tbNo);
                        }

                        buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                        return new RedirectPage(this, "TFrmTranOD.modify").put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr1.message()));
                    }
                }
            }

            // 重新读取单据
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            DataSet dataOut = svr3.dataOut();

            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
            jspPage.addScriptCode(html ->{
                html.println("clearNearHidden();");
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this)); // 销售订单保存的秒数
                // 是否启用客户等级报价
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(this, TBType.OD));
                if (CorpConfig.changeRemarkInputToTextArea(this)){
                    html.println("$('table.dbgrid tr td span').css('padding-right','0');");
                    html.println("$('table.dbgrid tr td[role=\"Remark_\"] input').each(function(){");
                    html.println("    var textarea = $($(\"<p/>\").append($(this).clone()).html().replace('input','textarea')");
                    html.println("    +$(this).val()+'</textarea>');");
                    html.println("    textarea.attr('rows',3);");
                    html.println("    $(this).replaceWith(textarea);");
                    html.println("});");
                }
            });

            // 添加存放签核备注的框
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                        html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                        html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                    html.println("</div>");

                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranOD.check\")'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                html.println("</div>");
            });

            // 显示工作流信息
            UICustomPage workflowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workflowPage != null) {
                return workflowPage;
            }

            // 单据状态（0未生效，1正式单，2表示签核中，-1表示作废单）
            if (status == 0) {
                header.setPageTitle(Lang.as("修改销售订单"));
                search.getButtons().remove(bt3); // 去除撤销
            } else {
                header.setPageTitle(Lang.as("查看销售订单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3); // 去除撤销
                }
            }

            // 附件列表
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            // 明细表单
            UIForm acForm;
            // With attachments present, the detail form is wrapped in a group box so the grid sits
            // beside the file list styling.
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else {
                acForm = new UIForm(jspPage.getContent());
            }
            acForm.setId("deleteBody");
            acForm.setAction("TFrmTranOD.deleteBody");
            // Hidden fields filled by the workflow script before submitting to the check action.
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // 数据表格
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A large page size keeps all order lines on one page, because the client scripts
            // total and edit the full set of rows.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            //控制商品图片显示
            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            AbstractField col1;
            // 匹配 jsp 页面的筛选框
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                col1 = new StringField(grid, Lang.as("品名"), "DescSpec", 10);
                col1.setShortName("").createText((ir, html) -> {
                    String partCode = ir.getString("PartCode_");
                    String desc = escapeHtml(ir.getString("Desc_"));
                    String spec = escapeHtml(ir.getString("Spec_"));
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", partCode);
                    url.setTarget("_blank");
                    // Codes containing "#" omit the spec text after the link.
                    if (!partCode.contains("#"))
                        html.print("<a href=\"%s\">%s </a>%s", url.getUrl(), desc, spec);
                    else
                        html.print("<a href=\"%s\">%s </a>", url.getUrl(), desc);
                });
            } else {
                col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
            }
            StringField  col33= new StringField(grid, Lang.as("单位"), "Unit_", 3);

            StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
            col13.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_")))
                    html.print(escapeHtml(record.getString("EnDesc_")) + "，" + escapeHtml(record.getString("EnSpec_")));
                else
                    html.print(escapeHtml(record.getString("EnDesc_")));
            });

            // Plugins append extra body fields here; the list is handed to GridColumnsManager on
            // desktop as follow-up info for the name column.
            List<AbstractField> bodyFiled = new ArrayList<>();
            pluginsList.forEach((item) -> {
                item.modify_addBodyField(grid, dataOut, bodyFiled);
            });

            // 客户定制的型号与料号栏位
            StringField col19 = null;
            StringField col19_1 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // 客户型号
                col19 = new StringField(grid, Lang.as("客户型号"), "cusModel_", 6);
                col19.setReadonly(true);

                // 客户料号
                col19_1 = new StringField(grid, Lang.as("客户料号"), "CusPartCode_", 6);
                col19_1.setReadonly(true);
            }

            StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            col2.setOnclick("selectCWCode(this)"); // 点击仓别
            col2.getEditor().getDataField().add("PartCode_");
            // Editable grid columns are locked once the order leaves draft status 0.
            col2.setReadonly(status != 0); // 已提交后的订单，所有属性栏位均无效
            AbstractField col10 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            // 是否显示件数栏位
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col11 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            col11.getEditor().setOnUpdate("onGridEdit()");
            col11.setReadonly(status != 0 || !showNum1);
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0); // 已提交后的订单，所有属性栏位均无效
            AbstractField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // Discount and unit price are also locked unless the user's price control is
            // read-write and the customer has no quote control. enableQuoteControl is a Boolean
            // and is auto-unboxed here, so a null value throws.
            col5.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite || enableQuoteControl); // 已提交后的订单，所有属性栏位均无效
            col5.setFormat("0.##");
            DoubleField  col6= new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite || enableQuoteControl); // 已提交后的订单，所有属性栏位均无效
            DoubleField col7 = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
            // 是否开启客户定制功能
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite); // 已提交后的订单，所有属性栏位均无效
            }

            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0); // 已提交后的订单，所有属性栏位均无效

            // 如果隐藏价格
            if (upControl == UserPriceControlEnum.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }

            // 是否开启包装单位
            StringField col31 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
            col31.setAlign("center");
            DoubleField col32 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
            col32.getEditor().setOnUpdate("onGridEdit()");
            col32.setReadonly(status != 0 || enableQuoteControl); // 已提交后的订单，所有属性栏位均无效
            DoubleField col33_1 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);
            // Package columns are always created, so the phone JSON and scripts see the same
            // fields; they are only visible when multi-unit quoting is on.
            if (!salesSlip) {
                col31.setWidth(0);
                col32.setWidth(0);
                col33_1.setWidth(0);
            }

            StringField col17 = new StringField(grid, Lang.as("客户订单"), "CusPurNo_", 5);
            StringField col18 = new StringField(grid, Lang.as("订序"), "CusPurIt_", 3);
            DoubleField col15 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);
            DoubleField col16 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4);

            // 添加表格字段
            pluginsList.forEach((item) -> {
                item.modify_addGridColumn(grid, upControl);
            });

            // 追加表格字段
            StringField col20 = null;
            // 是否开启客户定制功能
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col20 = new StringField(grid, Lang.as("标签备注"), "remark_", 5);
                col20.setReadonly(true);
            }

            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看")).setField("opera");
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("TFrmTranOD.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                // 删除
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteRowAlter('TFrmTranOD.deleteBody',%s, '%s', '%s')", record.getInt("It_"), status, getCorpNo()));
                });
            }

            // 添加备注可展开内容
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record, url) -> {
                // Toggles the expandable remark row whose id is built from the record number,
                // matching the second grid line below.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            pluginsList.forEach((item) -> {
                item.modify_addOperaField(grid);
            });

            if (!cwCtrl) {
                col2.setWidth(0);
            }

            // 追加备注不可显示内容
            AbstractGridLine line1= grid.getLine(1); //展开行
            new StringField(line1, "", "_blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_",2);

            //为了让"164003" "214015"输入单身列表内容的 单保存备注 一直可在生效单上编辑保存
            if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                // 一直可以编辑
                col12.setReadonly(false);
            } else {
                // 已提交后的订单，所有属性栏位均无效
                col12.setReadonly(status != 0);
            }
            // The span is computed after all master columns, including plugin ones, are added, so
            // this must stay after the last master field is created.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size()-1);

            // 附件文件上传
            UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmTranOD.upload",
                new UrlRecord().setSite("TFrmTranOD.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).getUrl());
            filesList.setFormId("TFrmTranOD");
            filesList.addHidden("tbNo", tbNo);
            filesList.addHidden("status", String.valueOf(status));
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status",String.valueOf(status));
            if (getClient().isPhone()) {
                // On phones the quantity cell becomes an input that also carries the row's fields
                // as HTML-escaped JSON in data-num_. The phone edit script can then recalculate a
                // row without the hidden desktop columns.
                col3.createText((rs, html) -> {
                    /*--- 数量改成input（添加方法和值data-num_）---*/
                    String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  "
                            + "style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    // 原 grid 赛选框 1内容如下
                    Map<String ,Object> map = new HashMap<>();
                    map.put("It_",rs.getString("It_"));
                    map.put("PartCode_",rs.getString("PartCode_"));
                    map.put("ImgUrl_",rs.getString("ImgUrl_"));
                    map.put("EnDescSpec",rs.getString("EnDescSpec"));
                    map.put("CWCode_",rs.getString("CWCode_"));
                    map.put("CurStock_",rs.getString("CurStock_"));
                    map.put("Num1_",rs.getString("Num1_"));
                    map.put("Num_",rs.getString("Num_"));
                    map.put("GoodUP_",rs.getString("GoodUP_"));
                    map.put("Discount_",rs.getString("Discount_"));
                    map.put("OriUP_",rs.getString("OriUP_"));
                    map.put("OriAmount_",rs.getString("OriAmount_"));
                    map.put("IsFree_",rs.getBoolean("IsFree_"));
                    map.put("Volume_",rs.getString("Volume_"));
                    map.put("Weight_",rs.getString("Weight_"));
                    map.put("Rate1_",rs.getString("Rate1_"));
                    map.put("cusModel_",rs.getString("cusModel_"));
                    map.put("CusPartCode_",rs.getString("CusPartCode_"));
                    map.put("remark_",rs.getString("remark_"));
                    // Both values are escaped because they are placed in single-quoted attributes.
                    html.println(input, escapeHtml(rs.getString("Num_")), escapeHtml(JsonTool.toJson(map)));
                });
                col6.createText((ir, html) -> { //单价 下标：6
                    // Only read-write price control gets an editable unit price; other users see
                    // plain text in a span with the same role.
                    if (upControl == UserPriceControlEnum.upReadWrite) {
                        String input = "<input type='text' role='OriUP_' value='%s' style='width: 5em' onclick='this.select()' " +
                                "oninput='onGridEdit_phone(this)'/>";
                        html.println(input, escapeHtml(ir.getString("OriUP_")));
                    } else html.println("<span role='OriUP_'>%s</span>", escapeHtml(ir.getString("OriUP_")));
                });
                // The remark input is only rendered when the column is editable. This is decided
                // after the corporation exceptions above have set the readonly flag.
                if (!col12.readonly()) {
                    col12.createText((ir, html) -> { //备注 下标：12
                        String input = "<input type='text' role='Remark_' value='%s' style='width: 10em' " +
                                "onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, escapeHtml(ir.getString("Remark_")));
                    });
                }
                col9.createText((ir, html) -> { //赠品 下标：9
                    String input = "<input type='checkbox' role='IsFree_' value='true' %s style='width: 10em' " +
                            "onchange='onGridEdit_phone(this)'/>";
                    html.println(input, ir.getBoolean("IsFree_") ? "checked" : "");
                });

                if (status == 0) {
                    // fdDelete is non-null only for drafts, which is why only the draft branch
                    // adds it.
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }
                PhoneLine line = grid.addLine();
                if (cwCtrl) {
                    line.addItem(col2); //仓别 下标: 2
                }
                col7.createText((ir, html) -> html.println("<span role='OriAmount_'>%s</span>", escapeHtml(ir.getString("OriAmount_"))));//合计金额 7
                col5.createText((ir, html) -> html.println("<span role='Discount_'>%s</span>", escapeHtml(ir.getString("Discount_")))); // 下标: 5
                // 单位
                line.addItem(col33, col10).setTable(true);  // 3// 仓存量  10
                if (upControl != UserPriceControlEnum.upHide) {
                    // 标准价  3     // 折数 5
                    grid.addLine().addItem(col4, col5).setTable(true);
                    // 单价 3 // 合计金额 7
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col3, col9).setTable(true);

                // 插件主页面（modify_phone_attachColumn）显示字段内容
                for (Plugin_TFrmTranOD_modify item : pluginsList) {

                    List<StringField> list4 = new ArrayList<>();

                    if (col19 != null){
                        if (status == 0) {
                            col19.createText((ir, html) -> {
                                String input = "<input type='text' role='cusModel_' value='%s' style='width: 10em' onclick='this.select()' " +
                                        "oninput='onGridEdit_phone(this)'/>";
                                html.println(input, escapeHtml(ir.getString("cusModel_")));
                            });
                        }
                        list4.add(col19);
                    }
                    if (col19_1 != null){
                        if (status == 0) {
                            col19_1.createText((ir, html) -> {
                                String input = "<input type='text' role='CusPartCode_' value='%s' style='width: 10em' onclick='this.select()' " +
                                        "oninput='onGridEdit_phone(this)'/>";
                                html.println(input, escapeHtml(ir.getString("CusPartCode_")));
                            });
                        }
                        list4.add(col19_1);
                    }

                    if (col20 != null){
                        if (status == 0) {
                            col20.createText((ir, html) -> {
                                String input = "<input type='text' role='remark_' value='%s' style='width: 10em' onclick='this.select()' " +
                                        "oninput='onGridEdit_phone(this)'/>";
                                html.println(input, escapeHtml(ir.getString("remark_")));
                            });
                        }
                        list4.add(col20);
                    }
                    item.modify_phone_attachColumn(grid,list4);

                }

                grid.addLine().addItem(col12); //备注 下标：12

            }else{
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);//仓别
                items.add(col14);//商品编号
                    items.add(col15);
                    items.add(col16);
                    items.add(col13);
                items.add(col17);
                items.add(col18);

                // Desktop hides a record's expandable remark line when its remark is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));


                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.setFollowInfo(col1, bodyFiled);// 将此数组直接传入实现的UI中
                // The saved column layout is loaded under this page key; the last argument enables
                // editing only for drafts.
                gcm.loadFromMongo("TFrmTranOD.modify", items, status == 0);
            }


            UIToolbar toolbar = jspPage.getToolBar(this);

            // data total
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                initDataTotal(section3, dataOut, upControl);
            }

            // search exist
            boolean exist = false;
            // Only effective orders are checked for existing sales slips; the result switches the
            // create-slip button behaviour. A failed check aborts the page with an exception.
            if (status == 1) {
                ServiceSign svr2 = TradeServices.TAppTranOD.search_ExistBC.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.message());
                }
                exist = svr2.dataOut().head().getBoolean("Exist");
            }

            UIFooter footer = jspPage.getFooter();
            initLinkOpera(jspPage, dataOut, exist, footer, pluginsList);

            // 打印列表放在工具栏
            if (dataOut.size() > 0) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印报表"));
                // The print export reuses the first download service and its export key, which
                // point at the same order.
                initPrintReport(section2, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }

            if (status != 0) {
            } else {
                header.setPageTitle(Lang.as("修改销售订单"));
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    footer.addButton(Lang.as("增加"), "TFrmTranOD.appendByAui?tbNo=" + tbNo);
                    footer.addButton(Lang.as("增加料品"), "TFrmTranOD.selectProduct");
                } else {
                    footer.addButton(Lang.as("增加"), "TFrmTranOD.selectProduct");
                }
                if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
                    footer.addButton(Lang.as("根据规格"), "FrmPrincipleCreatePart.createPart");
                }
                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales)
                    footer.addButton(Lang.as("促销"), "TFrmTranOD.selectSP?cusCode=" + cusCode);
                if (!getClient().isPhone()) footer.addButton(Lang.as("快录"), String.format("javascript:showRapidInput('%s', 'OD')", cusCode));
                footer.addButton(Lang.as("复购"), String.format("TFrmTranOD.selectHistoryOD?cusCode=%s", cusCode));
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "TFrmTranOD.check");
            }

            // 是否开启单身备注快速修改
            // 添加更新单身备注按钮
            if (status == 1 && ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) && !getClient().isPhone()) {
                footer.addButton(Lang.as("保存单身备注"), "javascript:saveTran('TFrmTranOD.saveRemarkB',this)");
            }

            if (status == 1) {
                footer.addButton(Lang.as("登记新单"), "TFrmTranOD.appendStep1");
                String manageNo = dataOut.head().getString("ManageNo_");
                // Orders whose manage number starts with "OW" do not get the create-sales-slip
                // button.
                if (!manageNo.startsWith("OW")) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("javascript:createBC(%s,'%s')", exist, tbNo);
                    footer.addButton(Lang.as("生成销售单"), url.getUrl());
                }
            }

            // 添加自定义底栏按钮
            if (isPhone()) {
                pluginsList.forEach((item) -> {
                    item.modify_attachFooter(this, footer);
                });
            }

            DataRow head = dataOut.head();

            // 缓存购物车控制
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Draft orders are registered in the shopping cache with their line count so product
            // selection pages add to this order. Any other status removes the entry, but only when
            // a cached entry exists.
            if (status == 0) {
                shop.write(TBType.OD, tbNo, dataOut.size());
            } else {
                if (shop.read(TBType.OD) != null)
                    shop.delete(TBType.OD, tbNo);
            }
            // Warehouse and customer are left in the buffer for the add-item and selection pages
            // reached from this one.
            buff.setValue("cwCode", head.getString("WHCode_"));
            buff.setValue("cusCode", head.getString("CusCode_"));

            // Shows and then clears the message carried over from the redirect, so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-significant characters so record text can be placed inside element
     * bodies and single- or double-quoted attributes. Null input returns null rather than an empty
     * string. Example: a'b<c becomes a&#39;b&lt;c.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public IPage changePart() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("查看销售订单"));
        header.setPageTitle(Lang.as("选择变更商品"));

        // 客户端帮助文档
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择需要变更的商品，生成销售订单变更单"));

        // 驱动 UIGrid 中 tr 行事件处理
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        // The buffer key "TFrmTranOD.changePart" is shared with appendChangePart, which reads tbNo
        // and it back from it. Both methods must keep using the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.changePart")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            // 读取订单明细
            DataSet dataOut2 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo))
                    .dataOut();

            // 搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // When the order line is not found, num stays unset and the read-only field shows
            // nothing, but tbNo and it are still carried into the form.
            if (dataOut2.locate("It_", it)) {
                // The changeable quantity is the ordered quantity less what has already been
                // shipped, e.g. Num_ 10 and OutNum_ 4 give 6. It is also stored in the buffer so
                // later requests in this session can read it.
                row.setValue("num", dataOut2.getDouble("Num_") - dataOut2.getDouble("OutNum_"));
                buff.setValue("num", row.getDouble("num"));
                section.addLine(Lang.as("品名规格：%s"), dataOut2.getString("Desc_") + " " + dataOut2.getString("Spec_"));
            }
            row.setValue("tbNo", tbNo);
            row.setValue("it", it);
            search.action("TFrmTranOD.changePart").buffer(buff).dataRow(row).strict(false);

            // On phones brand and stock filters start hidden. On other clients they can be
            // toggled, and a PC-specific template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getString(Lang.as("订单单号"), "tbNo").readonly(true));
            search.addBlock(formStyle.getString(Lang.as("订序"), "it").readonly(true));
            search.addBlock(formStyle.getNumber(Lang.as("可变数量"), "num").readonly(true));

            // This sets the default page size before loadConfig and readAll, so a submitted value
            // replaces it.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(!isPhone()), "MaxRecord_"));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌")))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_"))
                    .display(display);
            search.loadConfig(this);

            DataSet dataOut = new DataSet();
            boolean button = search.readAll(getRequest(), "submit");
            // The search runs only when the form was submitted or a grid page number is present;
            // on the first load dataOut stays empty, so the grid renders with no rows.
            if (button || getRequest().getParameter("pageno") != null) {
                // 将检索表单中的参数写入要发送的参数中
                var headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // 客方代码
                headIn.setValue("CusCode_", dataOut2.head().getString("CusCode_"));
                // Classify_ is always sent as -1 here, whatever the search form holds.
                headIn.setValue("Classify_", -1);
                // 类别解析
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
                // MaxRecord_ defaults to 500 above. A user-entered value must be numeric and no
                // more than 50000, otherwise the page returns with a message before calling the
                // service.
                if (headIn.hasValue("MaxRecord_")) {
                    String maxRecord = headIn.getString("MaxRecord_");
                    if (!Utils.isNumeric(maxRecord)) {
                        return jspPage.setMessage(Lang.as("载入笔数，请输入数字"));
                    }
                    if (headIn.getInt("MaxRecord_") > 50000) {
                        return jspPage.setMessage(String.format(Lang.as("本次请求的记录数超出了系统最大笔数为 %d 的限制！"), 50000));
                    }
                }
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("gridForm");
            form2.setAction("TFrmTranOD.changePart");
            form2.addHidden("tbNo", tbNo);
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox value is the product code. The footer's check-all button targets these
            // inputs by the name chkPartCode.
            select.setField("select").createText((ds, html) ->
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                        ds.getString("Code_")));
            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            // 图片
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((ds, html) -> {
                    String url = ds.getString("ImgUrl_");
                    // An empty image URL renders an empty cell instead of an image tag.
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            // 料号
            StringField col10 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            // 品名规格
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col2.setShortName("");
            col2.createText((ds, html) -> {
                var url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", ds.getString("Code_"));
                url.setTarget("_blank");
                String desc = ds.getString("Desc_");
                String spec = ds.getString("Spec_");
                // The spec is wrapped in grey markup only when non-empty, so an empty spec prints
                // nothing after the link.
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                boolean lowerShelf = ds.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("下架"), desc);
                }
                // SalesStatus_ values 1 to 4 map to new, hot, special and classic tags. Any other
                // positive value still emits an empty red tag.
                if (ds.getInt("SalesStatus_") > 0) {
                    StringBuilder salesStatus = new StringBuilder();
                    salesStatus.append("<span style='border: 1px solid red; color: red; ");
                    salesStatus.append("padding: 0px 0.125em; margin-right: 0.25em;'>");
                    if (ds.getInt("SalesStatus_") == 1) {
                        salesStatus.append(Lang.as("新品"));
                    } else if (ds.getInt("SalesStatus_") == 2) {
                        salesStatus.append(Lang.as("热销"));
                    } else if (ds.getInt("SalesStatus_") == 3) {
                        salesStatus.append(Lang.as("特价"));
                    } else if (ds.getInt("SalesStatus_") == 4) {
                        salesStatus.append(Lang.as("经典"));
                    }
                    salesStatus.append("</span>");
                    // Each tag is prepended in turn, so the final order reads manufactured, sales
                    // status, delisted, then the name.
                    desc = salesStatus.toString() + desc;
                }
                if (ds.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("制"), desc);
                }

                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });

            StringField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            StringField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            StringField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            }
            // The change quantity always renders as 0 and is editable. Its real value is read by
            // the page script when the change is submitted.
            new DoubleField(grid, Lang.as("变更数量"), "UpdateNum_").createText((ds, html) -> {
                html.print("0");
            }).setReadonly(false);
            new DoubleField(grid, Lang.as("变更单价"), "OriUP_").setReadonly(false);

            // 针对移动版进行处理
            if (getClient().isPhone()) {
                var items = grid.addLine();
                items.addItem(select, itField, col2);
                items = grid.addLine();
                items.addItem(col1, col8).setTable(true);
                items = grid.addLine();
                items.addItem(col3, col7).setTable(true);
                items = grid.addLine();
                items.addItem(col4, col5).setTable(true);
                items = grid.addLine();
                items.addItem(col10).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("变更"), "javascript:verifyChangePartForm('TFrmTranOD.appendChangePart')");
            // A one-shot message left in the buffer is shown once and then cleared, so it does not
            // reappear on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns JSON for the page script. The order number and line come from the shared buffer, not
     * from the request, so changePart must have run first in the same session.
     */
    public IPage appendChangePart() {
        var page = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.changePart")) {
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            ResultMessage rm = new ResultMessage();
            String data = getRequest().getParameter("data");
            DataSet dataIn = new DataSet();
            // The request parameter "data" holds the selected rows as DataSet JSON. No rows means
            // nothing was checked, and the service is not called.
            dataIn.setJson(data);
            // 校验
            if (dataIn.eof()) {
                rm.setMessage(Lang.as("请勾选变更明细"));
                page.setData(rm);
                return page;
            }
            // The source order and line are put into the head so the service can link the new
            // change document to them.
            dataIn.head().setValue("OrdNo_", tbNo);
            dataIn.head().setValue("OrdIt_", it);
            var svr = TradeServices.SvrTranUO.createUO_changePart.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                page.setData(rm);
                return page;
            }

            String uoNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            // On success the client is sent to edit the newly created change document.
            rm.setUrl("FrmTranUO.modify?tbNo=" + uoNo);
            page.setData(rm);
        }

        return page;
    }

    /**
     * Parameters for the complaint-selection page are passed through the user buffer keyed
     * "SelectTranKS". Only replenishment-plan complaints for the OD document type are offered.
     */
    public IPage importKS() {
        String cusCode = getRequest().getParameter("cusCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectTranKS"))) {
            // 选择客诉单页面参数
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.补货);
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("selectTitle", Lang.as("导入客诉单"));

            // 选择完后返回页面地址
            buff.setValue("proirPage", "TFrmTranOD.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    public IPage appendByAui() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择商品"));

        UIGroupBox page = new UIGroupBox(jspPage.getContent());
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 客户端帮助文档
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增：将选择的规格自动生成商品，并且添加到订单"));
        section.addLine(Lang.as("选择：根据所选的品名规格已存在商品资料，直接选择该商品"));
        section.addLine(String.format(Lang.as("生成配置时：带有%s*%s的配置必须有一个不为空"), "<span style='color: red;'>", "</span>"));

        page.setId("OEMAppendPage");
        UIVersionReact react = new UIVersionReact(page, "OEMAppendPage");
        String tbNo = getRequest().getParameter("tbNo");

        // 是否显示商品图片
        boolean showPartImage = CorpConfig.showPartImage(this);
        // 是否开启可用库存选项
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        // 是否显示商品默认储位
        boolean showPartDefaultCW = CorpConfig.showPartDefaultCW(this);
        // The feature switches are evaluated on the server and handed to the React component as
        // props.
        react.addReact(auiConfig.FrmOEMAppend, DataRow.of("showPartImage", showPartImage,
                "avaiStockOption", avaiStockOption,
                "showPartDefaultCW", showPartDefaultCW,
                "tbNo", tbNo
        ));
        return jspPage;
    }

    public IPage changeByAui() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改"));

        UIGroupBox page = new UIGroupBox(jspPage.getContent());
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 客户端帮助文档
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("如果当前配置不属于该订单，不允许修改。"));
        section.addLine(String.format(Lang.as("修改配置时：带有%s*%s的配置必须有一个不为空"), "<span style='color: red;'>", "</span>"));

        page.setId("OEMChangePage");
        UIVersionReact react = new UIVersionReact(page, "OEMChangePage");
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String code = getRequest().getParameter("code");
        String oldNo = getRequest().getParameter("oldNo");
        react.addReact(auiConfig.FrmOEMChange, DataRow.of(
                "tbNo", tbNo,
                "it", it,
                "code", code,
                // 判断订单是否一致
                "readonly", !tbNo.equals(oldNo)
        ));
        return jspPage;
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择促销包"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询促销明细添加到销售订单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendOD')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectSP");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            jspPage.addScriptCode((html) -> html.print("trCheck();"));
            String cusCode = jspPage.getValue(buff, "cusCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
            SsrFormStyleDefault formStyle = (SsrFormStyleDefault) search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_").autofocus(true));
            search.addBlock(formStyle
                    .getString(Lang.as("促销类别"), "SPType_")
                    .toMap("0", Lang.as("0.单项打折"))
                    .toMap("1", Lang.as("1.买M送N"))
                    .toMap("2", Lang.as("2.组合优惠")));
            // Sets single-item discount as the default type before readAll, so a submitted SPType_
            // replaces it.
            search.dataRow().setValue("SPType_", "0");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //搜索
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value joins promotion number, line number and part code with
                // backticks; SPParts splits the submitted values back into these three parts.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
            });
            TBLinkField col1 = new TBLinkField(grid, Lang.as("促销编号"), "TBNo_", "It_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, Lang.as("促销说明"), "Subject_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "_blank");
            new StringField(line2, Lang.as("备注"), "Remark_");
            // The note rows reserve one cell for the blank first column and span the remaining
            // master-line columns; with 9 master fields the span is 8.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // On desktop, the remark line is shown only when Remark_ is non-empty, so rows
                // without a remark take no extra line.
                grid.setBeforeOutput((output) -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
            }

            //获取决定方法
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // The target order number comes from the buffer of the order modify page, so this
                // page relies on that order already being open there.
                String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
                DataSet dsOD = obj.open(tbNo_OD);
                //权限
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                //货币
                String currency = dsOD.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 获取所有选中的成员
                String[] arr = getRequest().getParameterValues("checkBoxName");
                // When nothing is checked, the message is stored in the buffer and the page
                // redirects to itself; the msg block at the end of this method then shows it once
                // and clears it.
                if (arr == null || arr.length == 0) {
                    buff.setValue("msg", Lang.as("请选择需要添加的促销商品！"));
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }
                SPParts items = new SPParts(arr);
                //错误记录
                StringBuilder msg = new StringBuilder();
                //按单项打折取套数
                if ("0".equals(search.dataRow().getString("SPType_"))) {
                    items.forEach((item) -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                        DataRow.of("TBNo_", item.getTbNo()))
                                .elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        price.setCcNo(dsOD.head().getString("CCNo_"));
                        // Every part of the promotion is passed to prepare before any price.of
                        // lookup, so the prices are loaded together instead of one part at a time.
                        dsSP.forEach(row2 -> {
                            price.prepare(row2.getString("PartCode_"));
                        });
                        // Moves back to the first record after the forEach pass, so the following
                        // locate or fetch loop starts from the beginning of the dataset.
                        dsSP.first();
                        // Only the detail row whose It_ matches the checked item is copied; if the
                        // promotion no longer has that row, the item is skipped with no message.
                        if (dsSP.locate("It_", new Object[]{item.getTbIt()})) {
                            try {
                                copySPtoOD(dsSP.current(),dsOD,item.getPartCode(),currency,cusCode,defCurrency,isOrderMenu,cwCtrl,price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e1) {
                                // The multi-catch lists several types; the cast to DataException
                                // assumes each caught type extends it, and the message is both
                                // logged and collected so the page shows it after redirect.
                                log.error(((DataException) e1).getMessage(), e1);
                                msg.append(((DataException) e1).getMessage());
                            }
                        }
                    });
                } else {
                    //按买M送N 与 组合优惠 取每套各商品数量
                    items.forEach((item) -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                        DataRow.of("TBNo_", item.getTbNo()))
                                .elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        price.setCcNo(dsOD.head().getString("CCNo_"));
                        dsSP.forEach(row2 -> {
                            price.prepare(row2.getString("PartCode_"));
                        });
                        dsSP.first();
                        // Every detail row of the promotion is copied, because buy-M-get-N and
                        // combination offers are added as a whole set rather than as the single
                        // checked line.
                        while (dsSP.fetch()) {
                            try {
                                copySPtoOD(dsSP.current(),dsOD,dsSP.getString("PartCode_"),currency,cusCode,defCurrency,isOrderMenu,cwCtrl,price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e1) {
                                // Unlike the single-discount branch, failures here are only logged
                                // and not added to msg, so a failed line is skipped silently and
                                // the remaining lines are still saved.
                                log.error(((DataException) e1).getMessage(), e1);
                            }
                        }
                    });
                }

                // Any collected error aborts before obj.modify(), so none of the selected
                // promotion lines are saved, even the ones that copied without error.
                if (!"".equals(msg.toString())) {
                    buff.setValue("msg", msg);
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }

                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                }
                Application.getBean(this, ShoppingImpl.class)
                        .write(TBType.OD, tbNo_OD, dsOD.size());
                return new RedirectPage(this, "TFrmTranOD.selectSP");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Clearing the message after showing it means it appears only once, on the first
                // load after the redirect.
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }


    /**
     * Builds the totals section of an order page. Volume and weight are per-unit values multiplied
     * by Num_; for example, 3 units of 0.5 give 1.5.
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) throws WorkingException {
        DataRow head = dataOut.head();

        double totalNum = 0, totalVolume = 0, totalWeight = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
            totalWeight += dataOut.getDouble("Weight_") * dataOut.getDouble("Num_");
        }

        // The checkout link is added only while the order head has Status_ 0.
        if (head.getInt("Status_") == 0)
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranOD.accounts").setId("accounts");

        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        if (upControl != UserPriceControlEnum.upHide)
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_"))
                    .setId("totalAmount");

        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("现金")).setValue(head.getDouble("CashAmount_"));

        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));

        // The volume and weight line is shown only when at least one of the two totals is
        // non-zero.
        if (totalVolume != 0 || totalWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总体积"))
                    .setValue(totalVolume)
                    .setId("totalVolume");
            new StrongItem(line7).setName(Lang.as("，总重量"))
                    .setValue(totalWeight)
                    .setId("totalWeight");
        }
        // 客户应收
        String cusCode = head.getString("CusCode_");
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
        // The sign of ARAmount_ is flipped before it is shown as receivable; cashAmount then adds
        // this order's total TOriAmount_, so 100 owed plus a 30 order gives 130.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_"); // 应收帐款
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
        // 显示
        UIComponent line5 = new UIComponent(section);
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        //获取当前客户的欠单金额及返点余额
        double oweAmount = 0;
        double couponAmount = 0;
        // Only these corporation numbers call getCusOweAmount; for every other corporation the
        // owed and coupon amounts stay 0.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {
            ServiceSign svr3 = TradeServices.TAppTranOD.getCusOweAmount.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            oweAmount = svr3.dataOut().head().getDouble("OweAmount");
            couponAmount = svr3.dataOut().head().getDouble("CouponAmount_");
        }
        // Receivable figures are shown only to users who have execute rights on acc.ar.manage.
        if (ps.isExecute()) {
            if (dataOut.head().getInt("Status_") == 0) {
                // 合计本单需收
                new StrongItem(line5).setName(Lang.as("不含本单应收"))
                        .setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
                if ("201002".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                    UIComponent line7 = new UIComponent(section);
                    if ("201002".equals(this.getCorpNo())) {
                        new StrongItem(line7).setName(Lang.as("欠单金额"))
                                .setValue(oweAmount)
                                .setId("cashAmount");
                    }
                    // For these two corporations the owed amount is added to the total receivable,
                    // but only 201002 shows it on its own line here.
                    cashAmount += oweAmount;
                }
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName(Lang.as("合计应收")).setValue(cashAmount)
                        .setId("cashAmount");
            } else {
                UIComponent line7 = new UIComponent(section);
                if ("201002".equals(this.getCorpNo())) {
                    new StrongItem(line7).setName(Lang.as("欠单金额"))
                            .setValue(oweAmount)
                            .setId("cashAmount");
                    // For finished orders of 201002, the owed amount is added to the displayed
                    // receivable instead of to a separate total.
                    arAmount += oweAmount;
                }
                new StrongItem(line5).setName(Lang.as("应收帐款"))
                        .setValue(arAmount == 0 ? 0 : arAmount);
            }
        }
        // This line is added regardless of the acc.ar.manage permission check above.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("欠单金额"))
                    .setValue(oweAmount);
            // The remaining coupon balance is shown only when the FrmCoupon menu is in the
            // customer's order menus.
            if (CusMenus.isOrderMenu(this, "FrmCoupon"))
                new StrongItem(line7).setName(Lang.as("，剩余返点")).setValue(couponAmount);
        }

    }

    /**
     * Builds the toolbar links and footer buttons for one order. The order head Status_ decides
     * which links appear: 0 gets the import and edit links, any other value gets the repair and
     * progress links, -1 hides the attachment link, 1 adds production planning and 2 adds the
     * sign-off record.
     */
    private void initLinkOpera(UIPage module, DataSet dataOut, boolean modifiable, UIFooter footer,
                               List<Plugin_TFrmTranOD_modify> pluginsList) throws WorkingException {
        UIToolbar right = module.getToolBar();

        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");

        UISheetUrl section3 = new UISheetUrl(right);
        // Only a status 0 order can still have its lines changed, so every link that imports,
        // reprices, sorts or deletes lines is offered only in this branch.
        if (status == 0) {
            section3.addUrl().setName(Lang.as("从历史销售订单导入"))
                    .setSite("TFrmTranOD.selectHistoryOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("从进货单导入"))
                    .setSite("TFrmTranOD.abToOdStep1");
            section3.addUrl().setName(Lang.as("从采购订单导入"))
                    .setSite("TFrmTranOD.selectDAToOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("从在线订货单导入"))
                    .setSite("TFrmTranOD.selectOEToOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("临时优惠"))
                    .setSite("javascript:callForm('TFrmTranOD.tempPreferential');");
            section3.addUrl().setName(Lang.as("更新单价"))
                    .setSite("TFrmTranOD.updateOriUP");
            section3.addUrl().setName(Lang.as("批次删除"))
                    .setSite("TFrmTranOD.batchDeleteDetail")
                    .putParam("tbNo", tbNo);
            section3.addUrl().setName(Lang.as("按品名规格排序"))
                    .setSite("TFrmTranOD.setItByDesc");
            section3.addUrl().setName(Lang.as("按类别及品名规格排序"))
                    .setSite("TFrmTranOD.setSortByClassDesc");
            // This check is always true here because the outer branch already requires status 0.
            if (status == 0) {
                section3.addUrl().setName(Lang.as("从Excel导入"))
                        .setSite("TFrmTranOD.importExcel")
                        .putParam("tbNo", tbNo);
            }
            if (!this.getClient().isPhone()) {
                section3.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("TFrmTranOD.setCustomGrid");
            }
            if (CusMenus.isOrderMenu(this, "FrmCoupon"))
                section3.addUrl().setName(Lang.as("优惠券")).setSite("FrmCoupon.selectCoupon")
                        .putParam("cusCode", dataOut.head().getString("CusCode_"))
                        .putParam("tbNo", tbNo);
            // This lookup only decides which page the link opens. If the customer has no part
            // record (dataOut is at eof) the link opens append, otherwise it opens modify.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                ServiceSign svr = CustomServices.TApp164003CusPart.download
                        .callLocal(this,
                                DataRow.of("CusCode_", dataOut.head().getString("CusCode_"),
                                        "PartCode_", dataOut.head().getString("PartCode_")));
                String site =
                        svr.dataOut().eof() ? "TFrm164003CusPart.append" : "TFrm164003CusPart.modify";
                section3.addUrl().setName(Lang.as("包装规格维护")).setSite(site)
                        .setTarget("_blank")
                        .putParam("cusCode", dataOut.head().getString("CusCode_"))
                        .putParam("cusName", dataOut.head().getString("CusName_"))
                        .putParam("spec", dataOut.head().getString("Spec_"))
                        .putParam("desc", dataOut.head().getString("Desc_"))
                        .putParam("partCode", dataOut.head().getString("PartCode_"));
            }
            section3.addUrl().setName(Lang.as("从客诉单导入"))
                    .setSite("TFrmTranOD.importKS")
                    .putParam("cusCode", dataOut.head().getString("CusCode_"));
            // Plugins run after the built-in links, so any link they attach appears after them.
            pluginsList
                    .forEach(plugin -> plugin.modify_attachUrl(section3, dataOut));
        } else {
            // For an order that is no longer status 0, the footer edit button appears only when
            // checkCwCodeRepair allows it for the order's warehouse WHCode_.
            if (DitengCommon.checkCwCodeRepair(this, dataOut.head().getString("WHCode_"))) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranOD.modifyFromOW");
                url.putParam("tbNo", tbNo);
                footer.addButton(Lang.as("修改单据"), url.getUrl());
            }
            section3.addUrl().setName(Lang.as("更新出货进度")).setSite("javascript:callForm('TFrmTranOD.updateODProcess');");
        }

        // A status -1 order gets no attachment link. The status value is passed on so the upload
        // page knows the order's state.
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(module, Lang.as("夹带附档"),
                            "TFrmTranOD.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
        }

        if (status == 2) {
            section3.addUrl().setName(Lang.as("查看签核记录"))
                    .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }
        // 统计赠品数量
        section3.addUrl().setName(Lang.as("统计赠品数量"))
                .setSite("javascript:collectSpare('TFrmTranOD.collectSpare')");
        section3.addUrl().setName(Lang.as("重取库存")).setSite("javascript:callForm('TFrmTranOD.updateStock');");
        section3.addUrl().setName(Lang.as("更新商品资料品名规格"))
                .setSite("TFrmTranOD.updateDescSpec");
        section3.addUrl().setName(Lang.as("开下一张单")).setSite("TFrmTranOD.appendHead?code=%s", cusCode);

        if (status == 1) {
            section3.addUrl().setName(Lang.as("安排生产计划")).setSite("TFrmMakePlan");
        }

        // setTBNo must run before the equals check so the comparison covers the order number as
        // well as the ticket type from TB_.
        CredentialTicket sourceTicket = TicketFactory.create(dataOut.head().getString("TB_")); // 此页面关联的票据
        CredentialTicket currentTicket = TicketFactory.load(this); // 当前票据
        sourceTicket.setTBNo(tbNo);
        // Copy and paste are offered only when the clipboard ticket is not this same order.
        // Pasting also needs status 0 and a ticket that exists, because getPasteUrl is called on
        // currentTicket.
        if (!sourceTicket.equals(currentTicket)) {
            {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("复制此单到内存"));
                url.setSite(String.format("javascript:saveTicket('%s','%s')", sourceTicket.getTB(), tbNo));
            }
            if (status == 0 && currentTicket != null) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("粘贴"));
                url.setSite(currentTicket.getPasteUrl("TFrmTranOD.modify", tbNo));
            }
        }
    }

    // 打印报表
    private void initPrintReport(UISheetUrl section, DataRow headIn, String tbNo,
                                 ExportFile export) {
        String status = headIn.getString("Status_");

        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("出货通知单"));
        url1.setSite("TFrmTranOD.sendPrint");
        url1.putParam("service", export.getService());
        url1.putParam("key", export.getKey());
        url1.putParam("tbNo", tbNo);
        url1.putParam("status", status);
        url1.putParam("class", "TExportTranOD");
        url1.putParam("printClassName", "TRptStockCWOD");
        url1.putParam("type", "CWOD");

        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("欠货单"));
        url2.setSite("TFrmTranOD.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranOD");
        url2.putParam("printClassName", "TRptTranBackOD");
        url2.putParam("type", "BackOD");

        UrlRecord url3 = section.addUrl();
        url3.setName(Lang.as("销售订单"));
        url3.setSite("TFrmTranOD.sendPrint");
        url3.putParam("service", export.getService());
        url3.putParam("key", export.getKey());
        url3.putParam("tbNo", tbNo);
        url3.putParam("status", status);
        url3.putParam("class", "TExportTranOD");
        url3.putParam("printClassName", "TRptTranOD");
        url3.putParam("type", "TranOD");

        List<Plugin_TFrmTranOD_modify> plugins =
                PluginFactory.getPlugins(this, Plugin_TFrmTranOD_modify.class);
        plugins.forEach(item -> {
            item.modify_attachPrintReport(section, headIn, export);
        });
    }

    /**
     * Shows the lines of the order stored in the modify page's buffer, each with a checkbox named
     * "it" that carries its It_ value. Submitting form2 posts the checked values to batchDelete.
     */
    public IPage batchDeleteDetail() throws CusNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("批次删除明细"));

        UIToolbar right = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("批次删除订单明细"));
        // 底部定义
        UIFooter footer = page.getFooter();
        // The check-all target "it" must match the checkbox name produced by the select column
        // below.
        footer.setCheckAllTargetId("it");
        // 添加删除按钮
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2');");

        // This opens the same buffer key that the modify page and batchDelete use. That is how
        // tbNo arrives here and how the result message comes back after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            page.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = page.getValue(buff, "tbNo");
            // Without an order number in the buffer there is nothing to download, so the page
            // returns with only a message.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("销售订单单号为空，请重新进入此页面！"));
                return page;
            }

            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions options = new ReportOptions(this);
            BatchCache<CusInfoEntity> customers = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusCode = dataOut.head().getString("CusCode_");
            Optional<CusInfoEntity> customerOpt = customers.get(cusCode);
            // A missing customer throws CusNotFindException instead of showing a message, because
            // the price-control level needs the customer record.
            var customer = customerOpt.orElseThrow(() -> new CusNotFindException(cusCode));
            UserPriceControlEnum upControl =
                    options.getUpControl(customer.getOutUPLevel_());

            UIForm form = new UIForm(page.getContent());
            form.setAction("TFrmTranOD.batchDelete");
            form.addHidden("tbNo", tbNo);
            form.setId("form2");
            DataGrid grid = page.createGrid(form, dataOut);

            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setShortName("").setAlign("center").createText((record, html) -> {
                html.print(String.format("<input type=\"checkbox\" name=\"it\" value=\"%s\" />",
                        record.getInt("It_")));
            });

            StringField col0_ = new StringField(grid, Lang.as("序"), "It_", 3);
            col0_.setShortName("");

            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((ds, output) -> {
                    String url1 = ds.getString("ImgUrl_");
                    if (!"".equals(url1)) {
                        UIImage img = new UIImage();
                        img.setSrc(url1).setWidth("100").setHeight("100");
                        img.output(output);
                    } else {
                        output.print("");
                    }
                });
            }

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            StringField cwCode = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            // Setting the width to 0 hides the warehouse column when per-line warehouses are off.
            // The phone layout checks the same flag.
            if (!cwCtrl)
                cwCode.setWidth(0);
            DoubleField curStock = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col2 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            // The package count is shown read-only unless package-number input is enabled.
            col2.setReadonly(!showNum1);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col12 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col13 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col15 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            BooleanField col11 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);

            // When the user's price level for this customer's OutUPLevel_ is upHide, the four
            // price and amount columns are hidden. The phone layout below also leaves out their
            // lines.
            if (upControl == UserPriceControlEnum.upHide) {
                col12.setWidth(0);
                col13.setWidth(0);
                col7.setWidth(0);
                col15.setWidth(0);
            }

            // The phone layout shows only the columns added here. The package rate and count are
            // never shown on phones.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, col0_, col1);
                PhoneLine line1 = grid.addLine();
                if (cwCtrl) {
                    line1.addItem(cwCode);
                }
                line1.addItem(curStock).setTable(true);
                if (upControl != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(col12, col13).setTable(true);

                    grid.addLine().addItem(col7, col15).setTable(true);
                }
                grid.addLine().addItem(col4, col11).setTable(true);

            }

            // A message left by a failed batchDelete is shown once and then cleared, so it does
            // not appear again on the next visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Deletes each posted It_ that is found in the order. Values with no match are skipped, and an
     * empty selection still calls modify with no changes. On success it returns to the modify
     * page; on failure it goes back to the selection page with the error.
     */
    public IPage batchDelete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            String tbNo = this.getRequest().getParameter("tbNo");
            DataSet dsOD = obj.open(tbNo);

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            if (!obj.modify()) {
                // The message is stored in the shared buffer because the redirect loses request
                // state. batchDeleteDetail reads and clears it.
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.batchDeleteDetail");
            }
            buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 下载销售订单
    public void exportTranOD() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranODReport export = new TranODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 下载欠货单
    public void exportLackOD() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData_BackOD.id());
        if (svr.exec("TBNo_", tbNo)) {
            LackODReport export = new LackODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 下载出货通知单
    public void exportNoticeOD() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            NoticeODReport export = new NoticeODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify");) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataSet.head().getString("TBDate_")
                    .matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取原单据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // The edited head overwrites the downloaded head, so any head field the client sends
            // wins over the stored value; fields it omits keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            dataOut.head()
                    .setValue("MakeDate_", dataOut.head().getFastDate("OutDate_"));
            String Currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 设置货部
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 订单表体上传的字段
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            // Only these body fields are taken from the client row; every other body column keeps
            // the value from the downloaded order.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_",
                    "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_",
                    "IsFree_", "BoxOriUP_")) {
                defs.add(code);
            }
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // Rows are matched by It_ against the stored order; one unknown It_ aborts the
                // whole save, so rows cannot be added through this method.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"),
                            dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Num_, OriUP_ and Num1_ are checked before copyRecord so a non-numeric value is
                // reported instead of being written into the order.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num1_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("Num1_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl) {
                    // 加入货部控制
                    if (dataSet.fields().exists("CWCode_"))
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // Unit price is rounded to the configured decimal places for orders; with
                // oriUPPoint = 3, 12.34567 becomes 12.346.
                dataOut.setValue("OriUP_",
                        Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero unit rate is stored as 1, so a missing rate counts as one base unit per
                // order unit.
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }
                double num = dataOut.getDouble("Num_");
                // A free item moves its whole quantity into SpareNum_ and carries no amount;
                // collectSpare counts these rows by SpareNum_ > 0.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // SpareNum_ is cleared on paid rows so a row switched from free back to paid
                    // no longer counts as a gift.
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        // 订单菜单：按所选币种格式化金额
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, Currency,
                                    (dataOut.getDouble("OriUP_") * num)));
                        // BoxOriAmount_ is only recalculated when multi-unit pricing is on;
                        // otherwise it keeps its stored value.
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this, Currency,
                                            dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // 非订单菜单：金额保留2位小数
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
                if (dataSet.fields().exists("cusModel_"))
                    dataOut.setValue("cusModel_",
                            dataSet.getString("cusModel_"));
                if (dataSet.fields().exists("CusPartCode_")) {
                    dataOut.setValue("CusPartCode_",
                            dataSet.getString("CusPartCode_"));
                }
                // 备注
                if(dataSet.fields().exists("remark_")){
                    dataOut.setValue("remark_",
                            dataSet.getString("remark_"));
                }
            }
            // The head total is checked after the body loop, so body amounts are already
            // recalculated when a bad total stops the save.
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format(Lang.as("总金额%s传入错误,请校验并传入数字"),
                        dataOut.head().getString("TOriAmount_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 更新表身
            ServiceSign svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // 为新增仓库切换缓存
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 保存B表备注信息
    public String saveRemarkB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify");) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataOut.append();
                // Only It_ and Remark_ are sent; the service receives no other body field.
                dataOut.copyRecord(dataSet.current(), "It_", "Remark_");
            }

            // 更新备注
            dataOut.head().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranOD.saveRemarkB.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 统计当前单据的赠品数量、金额
    public IPage collectSpare() throws IOException {
        final UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify")) {
            // An empty buffer value means the order page was not opened in this session or the
            // buffer expired.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("缓存出错，找不到要修改的销售订单单号！"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr.dataOut();
            double freeNum = 0;
            double freeAmount = 0;
            // dataOut is read from its first row without a first() call, relying on the freshly
            // returned dataset.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    freeNum += dataOut.getDouble("Num_");
                    // The gift amount uses the unit price even though stored OriAmount_ is 0 for
                    // free rows.
                    freeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }

            // Both totals are shown rounded to four decimal places.
            rm.setMessage(String.format(Lang.as("赠品数量：%s，赠品金额：%s"), Utils.roundTo(freeNum, -4),
                    Utils.roundTo(freeAmount, -4)));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Deletes the body rows whose It_ values are given in the repeated "it" request parameter,
     * then saves the order once.
     */
    public IPage deleteBody() throws IOException {
        Optional<Plugin_TFrmTranOD_deleteBody> plugins
                = PluginFactory.getPlugin(this, Plugin_TFrmTranOD_deleteBody.class);
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify")) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                ResultMessage rm = new ResultMessage();

                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    rm.setMessage(Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                DataSet dsOD = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                if (its != null) {
                    for (String it : its) {
                        // Numbers not found in the order are skipped silently, and duplicate
                        // numbers only delete once.
                        if (dsOD.locate("It_", it)) {
                            dsOD.delete();
                            // The plugin hook runs per deleted row, before the order is saved, so
                            // related data is removed even if obj.modify() later fails.
                            plugins.ifPresent(item -> item.deleteBody_deleteOther(this, tbNo, it));
                        }
                    }
                }

                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setResult(true);
                    rm.setMessage(Lang.as("删除成功！"));
                }
                getResponse().getWriter().print(rm);
                return null;
            }
        }
    }

    // 修改销售订单单身
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改销售订单单身"));

        // 读取可视化参数
        ReportOptions report = new ReportOptions(this);
        var showInUP = report.getShowInUP();
        // 开启多包装销售计价
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 开启输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 是否订购汇率菜单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 原币单价小数位数
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
        // 是否开启出货仓别控制
        boolean cwCtrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            @SuppressWarnings("deprecation")
            @Override
            public void initScript(UIComponent parent, UIFormVertical action) {
                DataRow headIn = action.current();
                jspPage.addScriptFile("js/ord/od/TFrmTranOD_modifyBody-3.js");
                jspPage.addScriptCode((html) -> {
                    // These header values are written straight into the script as literals.
                    // page_main gets the order Status_ to decide how the page behaves.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record)
                    throws CusNotFindException, WorkingException {
                ReportOptions report = new ReportOptions(jspPage.getForm());

                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                String cusCode = record.dataSet().head().getString("CusCode_");
                // A customer code missing from the cache aborts rendering with
                // CusNotFindException. The customer's price level decides which price fields
                // appear below.
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();

                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                // 币别小数位
                if (isOrderMenu) {
                    new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                                    record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    form.current().setValue("Point1_", point);
                }
                new StringField(form, Lang.as("品名规格"), "descSpec") //
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Spec_ is appended only when it is not the empty string.
                            if (!"".equals(spec))
                                descSpec += "，" + spec;
                            html.println(descSpec);
                        }) //
                        .setReadonly(true);
                new DoubleField(form, Lang.as("数量"), "Num_") //
                        .setAutofocus(true) //
                        .setOninput("Num_oninput()") //
                        .setOnclick("this.select()");
                new StringField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(form, Lang.as("件数"), "Num1_") //
                        .setOninput("Num1_oninput()") //
                        .setOnclick("this.select()") //
                        .setReadonly(!showNum1);
                // 标准价
                if (upControl != UserPriceControlEnum.upHide)
                    new DoubleField(form, Lang.as("标准价"), "GoodUP_").setReadonly(true);

                var partInfo = new GetPartInfo(jspPage.getForm());
                try {
                    // AllowDiscount_ is refreshed from the current part data, not from the stored
                    // line, so the discount field follows the part's present setting. A missing
                    // part or a validation failure becomes WorkingException.
                    record.setValue("AllowDiscount_",
                            partInfo.lookup(record.getString("PartCode_")).getAllowDiscount_());
                } catch (PartNotFindException | DataValidateException e) {
                    throw new WorkingException(e.getMessage());
                }
                int allowDiscount = record.getInt("AllowDiscount_");

                // 折数
                if (upControl != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(form, Lang.as("折数"), "Discount_") //
                            .setFormat("0.##") //
                            .setOninput("Discount_oninput()") //
                            .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                    // Only parts flagged 1 keep an editable discount. Any other value makes it
                    // read-only and adds a warning mark, even for users with read-write price
                    // rights.
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText(Lang.as("当前商品不允许打折！")));
                    }
                }

                // 打折信息
                StringField col1 = new StringField(form, Lang.as("打折信息"), "DiscountInfo", 5);
                col1.createText((re, html) -> {
                    // Only 0 is shown as "not allowed". Any other value, including ones other than
                    // 1, is shown as allowed.
                    if (re.getInt("AllowDiscount_") == 0) {
                        html.print(Lang.as("不允许打折"));
                    } else {
                        html.print(Lang.as("允许打折"));
                    }
                }).setReadonly(true);

                // 原币单价
                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(form, Lang.as("销售价"), "OriUP_") //
                            .setOninput("OriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                    // 原币金额
                    new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                // 货品多包装
                if (salesSlip) {
                    StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_") //
                            .setOninput("BoxOriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                            .setReadonly(true);
                    if (showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }
                // 仓别
                new StringField(form, Lang.as("仓别"), "CWCode_") //
                        .setReadonly(true) //
                        .setDialog("showPartCodePartStockDialog", record.getString("PartCode_")) //
                        .setHidden(!cwCtrl);
                // 备注
                new StringField(form, Lang.as("备注"), "Remark_");
                // 赠品
                new BooleanField(form, Lang.as("赠品"), "IsFree_") //
                        .setOnclick("IsFree_onclick()");
                // 赠品数量
                new DoubleField(form, Lang.as("赠品数量"), "SpareNum_") //
                        .setReadonly(true);
                // 计划交期
                new StringField(form, Lang.as("计划交期"), "OutDate_") //
                        .setReadonly(true) //
                        .createText((data, html) -> html.print(record.getFastDate("OutDate_").getDate()));
                // 已出数量
                new DoubleField(form, Lang.as("已出数量"), "OutNum_") //
                        .setReadonly(true);
                // 已出赠品
                new DoubleField(form, Lang.as("已出赠品"), "SpareOut_") //
                        .setReadonly(true);
                // 结案否
                StringField finish = new StringField(form, Lang.as("结案否"), "IsFinish");
                finish.setReadonly(true);
                finish.createText((rs, html) -> {
                    // Finish_ values outside 0..2 are printed as the raw number.
                    int f = record.getInt("Finish_");
                    switch (f) {
                        case 0 -> html.print(Lang.as("未完成"));
                        case 1 -> html.print(Lang.as("已完成"));
                        case 2 -> html.print(Lang.as("已结案"));
                        default -> html.print(f + "");
                    }
                });
                // 客户订单号
                new StringField(form, Lang.as("客户订单号"), "CusPurNo_") //
                        .setReadonly(true);
                // 订序
                new StringField(form, Lang.as("订序"), "CusPurIt_") //
                        .setReadonly(true);

                new StringField(form, Lang.as("促销包"), "SPNo_") //
                        .setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The header Amount_ is rebuilt as the plain sum of every body OriAmount_ before
                // posting. Example: lines of 10.5 and 4.5 store 15.0. An empty body stores 0.
                double tOriAmount = 0;
                for (dataIn.first(); dataIn.fetch(); ) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar right) {
                PageHelp.get(right, "TFrmTranOD.modifyBody");
            }

        }.build(jspPage, this, "TFrmTranOD", "TAppTranOD.download", "TAppTranOD_modify");
    }

    /**
     * Renumbers the body lines of the order held in the user's "TFrmTranOD.modify" buffer by
     * description and spec, then saves through TAppTranOD_modify. Success or failure is reported
     * via the buffer's msg and a redirect back to the modify page.
     */
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the modify buffer holds no order, so the message is shown on
            // this page instead of redirecting. The %s in the message is then empty.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                // The message is stored in the shared buffer so the modify page can display it
                // after the redirect.
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            DataSet dataOut = svr1.dataOut();

            DataSet ds = new DataSet();
            // First pass: rows whose UPControl_ is below zero move out of dataOut into ds. They
            // keep their relative order but are numbered after every normal row.
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    // Deleting while iterating with fetch() relies on fetch() resuming at the
                    // record that moved into the deleted slot. Rows with a negative UPControl_ are
                    // set aside in ds so they can be appended after all other rows.
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet();
            // Only the remaining normal rows are sorted, by Desc_ and then Spec_. The set-aside
            // rows are never sorted and always follow them.
            dataOut.setSort("Desc_", "Spec_");
            for (dataOut.first(); dataOut.fetch(); ) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the position in dataSort, so line numbers run 1..n
                // without gaps. Example: 3 normal rows and 2 set-aside rows give It_ 1,2,3 to the
                // sorted rows and 4,5 to the set-aside ones.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // ds must be rewound before the loop, because its cursor sits on the last appended
            // record after the first pass.
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The head is copied from dataOut after the body loops, so the modify service gets the
            // original order header with the renumbered body.
            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按品名规格重排序号成功！"));
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * Like setItByDesc, but the row order comes from the getSortData service instead of a local
     * sort.
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // Same split as setItByDesc: rows with a negative UPControl_ go to the end of the
            // list. The service's own order is kept here because setSort is never called.
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet();
            // No setSort is applied, so the order returned by getSortData decides the final
            // numbering of the normal rows.
            for (dataOut.first(); dataOut.fetch(); ) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 更新品名规格
    public IPage updateDescSpec() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOD.updateDescSpec.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("品名规格更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranOD", Lang.as("销售订单"));
        page.setOwnerPage("TFrmTranOD");
        page.setAction("TFrmTranOD.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranOD", Lang.as("销售订单"));
        page.addMenuPath("TFrmTranOD.modify", Lang.as("修改销售订单"));
        page.setOwnerPage("TFrmTranOD.modify");
        page.setAction("TFrmTranOD.setCustomGrid");
        page.call();
        return page;
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"}); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            // The "it" parameters hold line numbers to delete. Numbers with no matching line are
            // skipped, and no parameters at all still saves the order unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            if (obj.modify())
                buff.setValue("msg", Lang.as("删除成功！"));
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * Prepares the buffers for starting a new order: the default outgoing warehouse and the
     * shopping flag for appendHead. Customer selection is then set up to continue to
     * TFrmTranOD.appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.appendHead"})) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // A missing or non-"true" shopping parameter is stored as false.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectCusInfo"})) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOD.appendHead");// 当确认后弹出的页面
            buff.setValue("proirPage", "TFrmTranOD");// 返回的上一页
            buff.setValue("selectTitle", Lang.as("选择客户"));// 选取客户的窗口
        }
        return new RedirectPage(this,
                "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), TFrmTranOD.class.getSimpleName());
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            String cusCode = jspPage.getValue(buff, "code");

            String localWH = jspPage.getValue(buff, "localWH");
            // A blank warehouse from the buffer falls back to the company default warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 是否销售人员取自于客户资料
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // A missing customer gives null here, and the next line then throws a
            // NullPointerException.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);

            String cusName = entity.getShortName_();
            String salesCode = entity.getSalesCode_();

            // 获取部门代码
            ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.OD.name(), "TBName_", Lang.as("销售订单")));
            // Each failing service call stores its message in the search buffer and goes back to
            // the order list, before anything is saved.
            if (svr3.isFail()) {
                buffSearch.setValue("msg", svr3.message());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }
            String deptCode = svr3.dataOut().head().getString("DeptCode_");

            DataRow head = obj.dataSet.head();
            // 基础信息
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.OD.name());
            head.setValue("WHCode_", whCode);
            // 客户信息
            head.setValue("CusCode_", cusCode);
            head.setValue("CusName_", cusName);
            head.setValue("RecCode_", cusCode);
            head.setValue("RecName_", cusName);
            // 若从快速添加页面进入前端，则快递公司信息不为空，反之直接取电脑单上的
            String fastMail = jspPage.getValue(buff, "fastMail");
            if (Utils.isNotEmpty(fastMail)) {
                head.setValue("FastMail_", fastMail);
            }
            // freightWay为空时取客户资料中的运送方式
            String freightWay = jspPage.getValue(buff, "freightWay");
            if (Utils.isEmpty(freightWay)) {
                freightWay = entity.getFreightWay_();
            }
            head.setValue("FreightWay_", freightWay);
            String addressCode = jspPage.getValue(buff, "addressCode");
            if (Utils.isNotEmpty(addressCode)) {
                head.setValue("AddressCode_", addressCode);
            }
            String logistics = jspPage.getValue(buff, "logistics");
            if (Utils.isNotEmpty(logistics)) {
                head.setValue("Logistics_", logistics);
            }
            // 是否为购物车内单据
            String shopping = jspPage.getValue(buff, "shopping");
            if (Utils.isNotEmpty(shopping)) {
                buff.setValue("shopping", Boolean.valueOf(shopping));
            }
            // 佣金比例
            if ("214001".equals(this.getCorpNo())) {
                ServiceSign svr4 = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this, DataRow.of(
                        "CusCode_", cusCode));
                if (svr4.isFail()) {
                    buffSearch.setValue("msg", svr4.message());
                    return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
                }
                DataSet dataOut = svr4.dataOut();
                head.setValue("SalesScale_", dataOut.head().getDouble("SalesScale_"));
            }
            // 设定当前使用者为负责人
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", salesCode);
            } else {
                head.setValue("SalesCode_", this.getUserCode());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UserCode", head.getString("SalesCode_"));
            dataIn.append();
            dataIn.setValue("Code_", SpringBean.get(LatelyODCusInfo.class).getKey());
            dataIn.setValue("Value_", cusCode);
            // The customer is stored as this salesperson's most recent order customer before the
            // order is created, so a later failure still leaves the option saved.
            DataSet optionSvr = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
            if (optionSvr.isFail()) {
                buffSearch.setValue("msg", optionSvr.message());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }

            // 不含税
            head.setValue("PayType_", 1);
            head.setValue("Tax_", 0);

            // 单据状态
            head.setValue("Status_", 0);

            // 单据生成时间
            head.setValue("TBDate_", new FastDate());
            // 部门代码
            head.setValue("DeptCode_", deptCode);
            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The exchange rate is the currency's newest rate, or 1.0 when the currency has no
            // record.
            head.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));
            // 生产MO
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);

            // 181018 韵达快递-菜鸟
            if ("181018".equals(this.getCorpNo())) {
                head.setValue("Logistics_", Lang.as("韵达快递-菜鸟"));
            }

            // 如果是购物车的清单，则装载商品列表
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmPartCatalog.detail")) {

                    var dsOD = obj.dataSet;

                    // 取得购物车清单
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }

                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();

                    // 获取订单币别与默认币别
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();

                    // Prices are looked up under the shared customer code when the customer has
                    // one, and under its own code otherwise.
                    String searchCusCode = Utils.isEmpty(commonCusCode) ? cusCode : commonCusCode;
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, searchCusCode);
                    // 设定CCNo为空，则按当前日期抓取符合条件的只会出最新的一条
                    price.setCcNo("");
                    // All part codes are passed to prepare before the loop below calls price.of
                    // for each part, so every price lookup has been registered first.
                    shop.forEach(row -> {
                        price.prepare(shop.getString("PartCode_"));
                    });
                    // Every shop row is checked before any redirect, so all duplicate and
                    // missing-quote messages are collected and shown together rather than stopping
                    // at the first one.
                    for (shop.first(); shop.fetch(); ) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_"))) {
                            descSpec = descSpec + "," + shop.getString("Spec_");
                        }
                        // A shop row counts as a duplicate only when an order line has the same
                        // part code and the same free flag, where the flag is taken as true when
                        // SpareNum_ is above zero; so a part may appear once as a paid line and
                        // once as a spare line.
                        if (dsOD.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        } else {
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsOD.append();
                            dsOD.copyRecord(shop.current(), "GoodUP_,Desc_,Spec_,OriUP_,Unit_,Unit1_,Rate1_,UPControl_,Num_,SpareNum_,CWCode_,PartCode_".split(","));
                            dsOD.setValue("Remark_", shop.getString("Remark_"));
                            // The price falls back in order: customer quote for this quantity, the
                            // shared customer's quote, the last price, the base price, and finally
                            // the unit price copied from the cart row.
                            dsOD.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsOD.getDouble("OriUP_")));
                            dsOD.setValue("GoodUP_", productPrice.getGoodPrice());
                            // A zero on either side would make the ratio zero or divide by zero,
                            // so the discount is set to 1 instead. Example: OriUP_ 8 and GoodUP_
                            // 10 give a discount of 0.8.
                            if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0) {
                                dsOD.setValue("Discount_", 1);
                            } else {
                                dsOD.setValue("Discount_", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_"));
                            }
                            // In a non-default currency the price chain above is replaced by the
                            // quote in that currency alone, with no last-price or base-price
                            // fallback; with no such quote the line is reported and skipped.
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                // 非默认币别时取该币别下的报价单单价
                                double oriUP = productPrice
                                        .orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                if (oriUP == 0) {
                                    msg2.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, shop.getString("PartCode_"), cusCode, currency) + "\r\n");
                                    // The line has already been appended to dsOD, so a skipped row
                                    // remains in the data set; the msg2 check after the loop
                                    // redirects before obj.append saves it.
                                    continue;
                                }
                                dsOD.setValue("GoodUP_", oriUP);
                                dsOD.setValue("OriUP_", oriUP);
                                dsOD.setValue("Discount_", 1);
                            }
                            dsOD.setValue("CCNo_", productPrice.getCCNo());
                            dsOD.setValue("CCIt_", productPrice.getCCIt());
                            dsOD.setValue("MakeNum_", 0);
                            dsOD.setValue("InNum_", 0);
                            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));
                            dsOD.setValue("It_", dsOD.recNo());
                            dsOD.setValue("TBNo_", buff.getString("tbNo"));
                            dsOD.setValue("Final_", false);
                            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            if (shop.getBoolean("IsFree_")) {
                                dsOD.setValue("IsFree_", true);
                                dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            } else {
                                dsOD.setValue("IsFree_", false);
                            }
                            dsOD.setValue("CurStock_", shop.getDouble("Stock_"));
                            //此为默认三天后交货
                            dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A zero Rate1_ is forced to 1 so the Num1_ division below cannot
                            // divide by zero. Example: Num_ 12 with Rate1_ 6 gives Num1_ 2.
                            if (dsOD.getDouble("Rate1_") == 0) {
                                dsOD.setValue("Rate1_", 1);
                            }
                            dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));

                            // 如果是备品，售价直接为0
                            if (shop.getDouble("SpareNum_") > 0) {
                                dsOD.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // With the currency menu on, the amount is formatted for the
                                    // order currency; otherwise the raw product is stored.
                                    dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                } else {
                                    dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
                                }
                            }
                        }
                    }

                    // Duplicate messages take priority; currency messages are shown only when
                    // there are no duplicates.
                    if (!"".equals(msg.toString())) {
                        shopBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!"".equals(msg2.toString())) {
                        shopBuff.setValue("msg", msg2.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!obj.append()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }

                    // The shopping flag is cleared only after the order has been saved, so a
                    // failed save keeps the cart mode for the next attempt.
                    buff.setValue("shopping", false);
                    var svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                    if (!svr2.exec()) {
                        // A failed cart update shows the order object's message, not the
                        // service's, and the order has already been saved by then.
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else if (!obj.append()) {
                buffSearch.setValue("msg", obj.getMessage());
                return new RedirectPage(this, TFrmTranOD.class.getSimpleName());
            }
            // TBNo_ is read after append, which is where the saved order receives its number for
            // the edit page.
            var tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOD.selectProduct");
        // The customer and warehouse are read from the buffer keyed by the select page's owner
        // page, which other pages are expected to fill.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"),
                "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify"); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            for (ShopRecord item : items) {
                // Gift items are refused for this account unless the coupon-input option is on;
                // the whole batch is rejected before the order is opened.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
                    if (!allowBCCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }
            // 根据单号打开单据
            String tbNo = buff.getString("tbNo");
            DataSet dataOD = obj.open(tbNo);
            String cusCode = dataOD.head().getString("CusCode_");
            // 先获取仓库资料
            var svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The order's warehouse must be in the default warehouse list, or nothing is added.
            if (!svr2.dataOut().locate("CWCode_", dataOD.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            boolean custom = "184009".equals(getCorpNo()) || "184006".equals(getCorpNo()) || "131033".equals(getCorpNo()) || "204015".equals(getCorpNo());
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOD.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            boolean cusGrade = CusQuotationGrade.isOn(this);

            var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // Without a shared customer code, the customer's own code is used for shared-price
            // lookups.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            // 获取基础报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            price.setCcNo(dataOD.head().getString("CCNo_"));
            items.forEach(item -> {
                String partCode = item.getPartCode();
                // Only the part before the first backtick is a product code, so prices are
                // prepared under the bare code that price.of(partCode) looks up later.
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                }
                price.prepare(partCode);
            });
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                boolean isSelect = false;
                if (partCode.contains("`")) {
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    double assNum = Double.parseDouble(str[1]);
                    // A code of the form "part`factor" or "part`factor`flag" carries a multiplier:
                    // quantity 3 with factor 2.5 gives 7.5, rounded to two decimals; the third
                    // segment, when present, sets the ship-with-order flag.
                    num = Utils.roundTo(num * assNum, -2);
                    isSelect = str.length == 3 ? Boolean.parseBoolean(str[2]) : false;
                }
                // 获取商品资料
                var svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                if (data.getBoolean("BoxSales_")) {
                    // For box-sold products the incoming quantity counts boxes, so it is turned
                    // into units: 2 boxes at Rate1_ 12 gives 24.
                    num = num * rate1;
                }
                // An existing line only merges when code, gift status and an empty SPNo_ all
                // match, so a gift and a paid line of the same product stay separate rows.
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // With modifyNum true the incoming quantity replaces the line's quantity;
                    // otherwise it is added, so repeated adds accumulate.
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dataOD.setValue("Num_", num);
                    } else {
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    }
                    // Gift lines keep SpareNum_ equal to the whole quantity, and paid lines keep
                    // it at zero.
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                } else {
                    dataOD.append();
                    dataOD.copyRecord(data.current(), new String[]{
                            "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_"
                    });
                    ProductPrice productPrice = price.of(partCode);
                    if (enableQuoteControl) {
                        double oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                        // Under quote control a zero price means no quote in the order currency;
                        // the item is skipped and reported, except for the corporations listed in
                        // custom, which accept a zero price.
                        if (oriUP == 0 && !custom) {
                            msg.append(String.format(Lang.as("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"), data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency) + "<br/>");
                            // The row appended above is left in place; the collected message stops
                            // the save below, so it is never written.
                            continue;
                        }
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        //----取得解析后的价格----
                        double oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_")).orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_")).orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else {
                        //----取得解析后的价格----
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dataOD.getString("Unit1_")).orGetCommonCCPrice(num, dataOD.getString("Unit1_")).orElse(dataOD.getDouble("OriUP_") * dataOD.getDouble("Rate1_")));
                        dataOD.setValue("GoodUP_", productPrice.getGoodPrice());
                        // Price falls back in order: quote price, shared quote price, last price,
                        // base price, then the product's own OriUP_ copied above.
                        dataOD.setValue("OriUP_", productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(dataOD.getDouble("OriUP_")));

                        // A price supplied with the item only wins when customer grading is off
                        // and the order has no quotation number.
                        if (item.getOriup() > 0 && !cusGrade && Utils.isEmpty(dataOD.head().getString("CCNo_"))) {
                            dataOD.setValue("OriUP_", item.getOriup());
                        }
                    }
                    dataOD.setValue("CCNo_", productPrice.getCCNo());
                    dataOD.setValue("CCIt_", productPrice.getCCIt());
                    // 计算折扣
                    if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                        dataOD.setValue("Discount_", Utils.formatFloat("0.##", dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                    } else {
                        dataOD.setValue("Discount_", 1);
                    }
                    dataOD.setValue("Num_", num);
                    dataOD.setValue("SpareNum_", spareStatus ? num : 0);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // The line number follows the row's position in the dataset.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl) {
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    }
                    dataOD.setValue("Final_", false);
                    // IsFree_ follows SpareNum_, so a gift line with zero quantity is not marked
                    // free.
                    dataOD.setValue("IsFree_", dataOD.getDouble("SpareNum_") > 0 ? true : false);
                    // The default ship date is three days after the order date.
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                }
                if (!Utils.isEmpty(item.getRemark())) {
                    dataOD.setValue("Remark_", item.getRemark());
                }
                if (isSelect) {
                    String remark = dataOD.current().hasValue("Remark_") ? String.join(",", dataOD.getString("Remark_"), Lang.as("随单发货")) : Lang.as("随单发货");
                    dataOD.setValue("Remark_", remark);
                }
                // A zero conversion rate is forced to 1 so the box count below never divides by
                // zero.
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                // 更新箱数
                dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                // Free lines carry no amount and skip the amount calculation.
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                    continue;
                }
                // With the currency menu on, amounts are formatted for the order currency;
                // otherwise the unit amount is kept unformatted, while box amounts are always
                // formatted.
                if(isOrderMenu){
                    dataOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_")));
                    if(salesSlip){
                        dataOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }else{
                    dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    if(salesSlip){
                        dataOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }
            }
            // Any quote-control failure aborts the whole batch before saving, so the order is
            // never partly updated.
            if(!"".equals(msg.toString())){
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // 单笔商品有需要处理的数据
            if (items.size() == 1 && dataOD.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.put("Num", dataOD.getInt("Num_"));
            }
            sh.addMessage(String.format(Lang.as("已成功添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dataOD.size());

            // 記錄購物車
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            // The cart records the number of lines on the order, not the number of items added.
            shopping.write(TBType.OD, tbNo, dataOD.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
    
    /**
     * First step of building an order from supplier data: the supplier picker is told to return to
     * abToOdStep2, and the customer and warehouse are kept for later steps.
     */
    public IPage abToOdStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.ABDetailAppendBody")) {
            buff1.setValue("selectTarget", "TFrmTranOD.abToOdStep2");
            buff1.setValue("proirPage", "TFrmTranOD.modify");
            buff1.setValue("selectTitle", Lang.as("选择供应商"));
            
            buff2.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff2.setValue("cwCode", getRequest().getParameter("cwCode"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }
    
    /**
     * Stores the chosen supplier's code, and its short name when found, for the selection page; a
     * failed lookup throws so nothing is stored.
     */
    public IPage abToOdStep2() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            // 选择到要配货的供应商
            String supCode = getRequest().getParameter("code");
            // 查找供应商资料
            var svr = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", supCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            var ds = svr.dataOut();
            if (!ds.eof()) {
                buff.setValue("supName", ds.getString("ShortName_"));
            }
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranOD.selectABToOD");
    }

    // 导入进货单
    public IPage selectABToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择进货单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击内容链接可以修改制程信息及停用制程"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // 取出主表单号
            String tbNo_OD = jspPage.getValue(buff2, "tbNo");
            // With no order number cached under TFrmTranOD.modify there is no order to import
            // into, so the user goes back to the modify page with a message.
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", Lang.as("缓存为空，找不到要修改的销售订单"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            // The supplier code is read from this page's own buffer. If it is empty, the message
            // is still written to the modify buffer, because that is the page the user is sent
            // back to.
            String supCode = jspPage.getValue(buff1, "supCode");
            if ("".equals(supCode)) {
                buff2.setValue("msg", Lang.as("缓存为空，请重新选择上游供应商"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) is set on the form, and it is given the modify buffer, not the
            // selectABToOD buffer read above.
            search.action("TFrmTranOD.selectABToOD").buffer(buff2).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectABToOD_search");

            // 默认样式
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getCodeName(Lang.as("出货供应商"), "SupCode_", DialogConfig.showSupDialog()));
            search.addBlock(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)
            );
            // These defaults give a range from the first day of the current month to today. For
            // example, on the 17th the range covers the 1st through the 17th. They are set before
            // loadConfig and readAll, so request values submitted with "submit" can replace them.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBG.callLocal(this, search.dataRow());
            // When the service fails, the page shows only its message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // An empty short name makes this column show without a short label.
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setShortName("");
            col1.setAlign("center");

            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col2.setAlign("center");

            StringField col3 = new StringField(grid, Lang.as("制单人员"), "AppName", 3);
            col3.createUrl((record, url) -> {
                url.setSite("UserInfo");
                url.putParam("code", record.getString("AppUser_"));
            });
            StringField col4 = new StringField(grid, Lang.as("制单时间"), "AppDate_", 4);
            col4.setAlign("center");

            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 3);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("明细"));
            opera.setAlign("center");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranOD.selectABDetail");
                url.putParam("tbNo_AB", record.getString("TBNo_"));
            });

            // The multi-line layout is only built for phones. Other clients get the default row of
            // columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // 接收错误提示讯息
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 显示某一进货单
    public IPage selectABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectABToOD", Lang.as("选择进货单"));
        header.setPageTitle(Lang.as("进货单明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击展开链接可以查看具体的进货信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // The order number is only checked here, not used. Once the check passes, this buffer
            // is closed before the import buffer is opened.
            String tbNo_OD = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff.setValue("msg", Lang.as("缓存为空，找不到要修改的销售订单"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = jspPage.getValue(buff, "supCode");
            // Unlike selectABToOD, a missing supplier or purchase number sends the user back to
            // selectABToOD rather than to modify.
            if ("".equals(supCode)) {
                buff.setValue("msg", Lang.as("缓存为空，请重新选择上游供应商"));
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            // The purchase number read here must already be in the buffer under tbNo_AB. The grid
            // link only passes it as a URL parameter.
            String tbNo = jspPage.getValue(buff, "tbNo_AB");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存为空，找不到要添加的进货单"));
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            {
                UIFooter footer = jspPage.getFooter();
                Map<String, String> params = new HashMap<>();
                // The button adds the whole purchase bill, type AB, to the sales order, type OD,
                // by its number. It does not add single lines.
                params.put("fromTB", TBType.AB.name());
                params.put("toTB", TBType.OD.name());
                params.put("tbNo", tbNo);
                String json = JsonTool.toJson(params);
                // JSON keys and values are double-quoted, so they become single quotes to sit
                // inside the href's javascript: call without closing the attribute early. This
                // assumes none of the values holds a quote character.
                json = json.replaceAll("\"", "'");
                footer.addButton(Lang.as("加入单据明细"),
                        String.format("javascript:shop_addTBNo(%s)", json));
            }
            // 调用服务
            ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setAlign("center");

            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");

            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            OperaField opera = new OperaField(grid);
            opera.setAlign("center");
            opera.setShortName("");
            opera.createText(((record, html) -> {
                // The link toggles the expander row of the current record, whose id is built as
                // "tr" + recNo + "_1". It relies on the grid naming expander rows that way. For
                // example, the third record targets 'tr3_1'.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", record.dataSet().recNo(), Lang.as("展开"));
                html.print(url);
            }));
            TBLinkField col8 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            // The columns from here to col14 belong to the expander. On phones they only show
            // inside the rows tied to the expand field.
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("单序"), "It_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_");
            StringField col11 = new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
            BooleanField col12 = new BooleanField(grid.getExpender(), Lang.as("赠品否"), "IsFree_");
            DoubleField col13 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");
            StringField col14 = new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");

            ReportOptions report = new ReportOptions(this);
            // When the user's price setting is upHide, the standard price, unit price and amount
            // columns always print 0 whatever the data holds. Quantity and discount stay visible.
            if (report.getShowInUP() == UserPriceControlEnum.upHide) {
                col4.createText((dataSet, html) -> {
                    html.println("0");
                });
                col6.createText((dataSet, html) -> {
                    html.println("0");
                });
                col7.createText((dataSet, html) -> {
                    html.println("0");
                });
            }
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                expend.setShortName("");
                grid.addLine().addItem(it, col2, expend);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);

                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10, col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expend);
                grid.addLine().addItem(col14).setTable(true).setExpender(expend);
            }
        }
        return jspPage;
    }

    /* 以下为其他单据加入订单方法 */
    public void ABDetailAppendBody() throws IOException, PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            // The supplier code is read from the buffer filled by the AB selection page; if that
            // buffer is empty the service receives an empty SupCode_.
            try (MemoryBuffer supBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.selectABToOD")) {
                Map<String, Object> map = new HashMap<>();
                String tbNo_AB = this.getRequest().getParameter("tbNo");
                // The target order number comes from the user's modify buffer, not the request, so
                // this only works after the order edit page has been opened.
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsOD = obj.open(tbNo_OD);
                // 检查当前币种是否开启单价币种
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 判断是否启用单身仓别
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                // 获取订单当前币种
                String currency = dsOD.head().getString("Currency_");
                // 获取订单客户编号
                String cusCode = dsOD.head().getString("CusCode_");
                // 获取默认币种
                String defCurrency = currencyRate.getDefaultCurrency(this);

                ServiceSign svr = TradeServices.TAppTranOD.ImportFromAB.callLocal(this,
                        DataRow.of(
                                "ABNo_", tbNo_AB,
                                "CusCode_", dsOD.head().getString("CusCode_"),
                                "CWCode_", dsOD.head().getString("WHCode_"),
                                "SupCode_", supBuff.getString("supCode")
                        ));
                // On failure the service message is written as JSON and nothing on the order
                // changes.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsAB = svr.dataOut();

                // 获取客户通用客户编号
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class,
                                cusCode)
                        .get()
                        .getCommonCusCode_();
                // A customer with no common customer code uses its own code, so the common-quote
                // fallback still has a key.
                if (Utils.isEmpty(commonCusCode)) commonCusCode = cusCode;

                // 预取客户商品报价
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                price.setCcNo(dsOD.head().getString("CCNo_"));
                // All part codes are registered before the loop so the price lookups can be
                // fetched together instead of once per line.
                dsAB.forEach(row -> price.prepare(row.getString("Code_")));

                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();

                dsAB.first();
                // 判断是否启用双单位报价模式
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                while (dsAB.fetch()) {
                    String descSpec = dsAB.getString("Desc_");
                    if (!"".equals(dsAB.getString("Spec_")))
                        descSpec = descSpec + "," + dsAB.getString("Spec_");
                    // A part already on the order is skipped and only reported, so each PartCode_
                    // appears at most once per order and importing the same document twice adds
                    // nothing new.
                    if (dsOD.locate("PartCode_", dsAB.getString("Code_"))) {
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        continue;
                    }
                    // 获取商品报价
                    ProductPrice productPrice = price.of(dsAB.getString("Code_"));
                    dsOD.append();
                    dsOD.copyRecord(dsAB.current());
                    dsOD.setValue("PartCode_", dsAB.getString("Code_"));
                    // 判断是否当前订单币别不為默认币别并且是启用外币金额的情况下
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // Num_ here comes from the copied source row, so quantity-break prices
                        // match the imported quantity.
                        double oriUP = productPrice.orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                .get();
                        if (oriUP == 0) {
                            msg2.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, dsAB.getString("Code_"), cusCode, currency) + "<br/>");
                            // The row was already appended above, so a skipped line stays in dsOD;
                            // this is harmless only because any msg2 text returns before
                            // obj.modify() saves.
                            continue;
                        }
                        dsOD.setValue("GoodUP_", oriUP);
                        dsOD.setValue("OriUP_", oriUP);
                        dsOD.setValue("Discount_", 1);
                        // The box price falls back to the unit price times Rate1_, e.g. 2.5 per
                        // unit with 12 units per box gives 30.
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(oriUP * dsOD.getDouble("Rate1_"))
                        );
                    } else {
                        dsOD.setValue("OriUP_", productPrice.orGetCCPrice(dsOD.getDouble("Num_"))
                                .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAB.getDouble("GoodUP_"))
                        ); // 写入原售价，依次取：报价单价、通用报价单价、最后销售价、基准价、来源单价
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_"))
                        );
                        // Discount_ is OriUP_/GoodUP_ rounded to two places, e.g. 8.5 / 10 gives
                        // 0.85; a zero on either side forces 1 so the division never yields zero,
                        // infinity or NaN.
                        if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0)
                            dsOD.setValue("Discount_", 1);
                        else
                            dsOD.setValue("Discount_", Utils.formatFloat("0.##", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_")));
                    }

                    dsOD.setValue("CCNo_", productPrice.getCCNo());
                    dsOD.setValue("CCIt_", productPrice.getCCIt());
                    dsOD.setValue("MakeNum_", 0);
                    dsOD.setValue("InNum_", 0);
                    // It_ follows the record position, so the new lines are numbered after the
                    // existing body lines.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    if (cwCtrl) {
                        dsOD.setValue("CWCode_", dsAB.getString("CWCode_"));
                    } else {
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    }
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    // The second write wins: the due date is three days after the order's TBDate_,
                    // not after today, so the line above has no lasting effect.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Lines with a spare quantity are priced at zero amount while keeping their
                    // unit price.
                    if (dsAB.getDouble("SpareNum_") == 0) {
                        if (isOrderMenu) {
                            // 根据不同币种四舍五入计算原金额
                            dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip)
                                dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                        } else {
                            // Without the currency menu the amount is not rounded per currency and
                            // uses the source Num_ directly.
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                            if (salesSlip)
                                dsOD.setValue("BoxOriAmount_", dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }
                // Currency errors are reported ahead of duplicate warnings, and either one stops
                // the save, so a partial import is never written.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //保存单据
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The shopping record is updated only after a successful save, with the new line
                // count.
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                shopping.write(TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Lists the customer's purchase orders (DA) so one can be picked and its lines brought into
     * the order being edited.
     */
    public IPage selectDAToOD() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从采购订单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmTranOD")) {
                jspPage.addScriptCode((html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                }));
                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code is cached by the order page; if it has expired the user is
                // sent back with a message instead of searching every customer.
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", Lang.as("缓存失效，请重新进入进入此单据页面"));
                    return new RedirectPage(this, "TFrmTranOD");
                }

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectDAToOD").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDAToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true))
                );
                search.addBlock(
                        formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                                .placeholder("yyyy-MM-dd")
                                .pattern("\\d{4}-\\d{2}-\\d{2}")
                );

                // The default range is the current month; loadConfig and readAll run afterwards so
                // saved settings and submitted values override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                        .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 加载默认配置
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The customer filter is added after the form values are copied, so a request
                // field cannot replace it.
                headIn.setValue("CusCode", cusCode);
                ServiceSign svr = TradeServices.TAppCusDAToOD.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("客户单号"), "TBNo_");
                col1.setShortName("");

                DateField col2 = new DateField(grid, Lang.as("采购日期"), "TBDate_");
                DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.getDADetail");
                    url.putParam("tbNo_DA", record.getString("TBNo_"));
                    url.putParam("cusCode", cusCode);
                });

                // Only phones get the grouped line layout; other clients show the grid columns as
                // declared.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("查询客户采购订单"));

                // A pending message is shown once and then cleared from the buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 客户采购单明细
    public IPage getDADetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectDAToOD", Lang.as("从采购订单"));
        header.setPageTitle(Lang.as("采购订单明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("加入"), "TFrmTranOD.appendDA");

        // Both buffers are keyed by user code and a page name, so messages set here are shown by
        // the page of that name for the same user.
        try (MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectDAToOD"})) {
            try (MemoryBuffer detailBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranOD.getDADetail"})) {
                String tbNo_DA = jspPage.getValue(selectBuff, "tbNo_DA");
                String cusCode = jspPage.getValue(selectBuff, "cusCode");
                // An empty customer purchase number sends the user back to the selection page with
                // a message instead of calling the service.
                if ("".equals(tbNo_DA)) {
                    selectBuff.setValue("msg", Lang.as("客户采购单号不允许为空！"));
                    return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                }

                ServiceSign svr = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_DA, "CusCode", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIToolbar toolbar = jspPage.getToolBar(this);
                // The help text shown here explains the 增加 link in the operation column: a row
                // needs it only when its customer part or own part code is still blank.
                UISheetHelp helpSection = new UISheetHelp(toolbar);
                helpSection.addLine(Lang.as("客户采购订单明细"));
                helpSection.addLine(Lang.as("1.点击增加按钮将下游商品添加到本账套，并建立对照关系"));

                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[]{"Num_", "OriAmount_"});
                sum.run();
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                new StrongItem(sumSection).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(sumSection).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField itCol = new StringField(grid, Lang.as("序"), "It_", 2);
                itCol.setAlign("center");
                itCol.setReadonly(true);
                itCol.setShortName("");

                DescSpecField descCol = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descCol.setShortName("");

                StringField matchCol = new StringField(grid, Lang.as("对照关系"), "", 5);
                matchCol.setAlign("center");
                // A row counts as matched only when both the customer part and the own part code
                // are non-empty.
                matchCol.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    String name;
                    if (!"".equals(cusPart) && !"".equals(partCode))
                        name = Lang.as("已对照");
                    else
                        name = Lang.as("未对照");
                    UrlRecord url = new UrlRecord();
                    url.setName(name);
                    url.setSite("TFrmCollateCus");
                    url.putParam("cusCode", cusCode);
                    url.putParam("cusPart", cusPart);
                    html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                });

                DoubleField numCol = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                DoubleField spareNumCol = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
                DoubleField upCol = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                DoubleField amountCol = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                DateField dateCol = new DateField(grid, Lang.as("交期"), "ReceiveDate_");
                StringField remarkCol = new StringField(grid, Lang.as("备注"), "Remark_", 8);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setWidth(5);
                opera.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    // The add link appears only for unmatched rows, the reverse of the match
                    // column test.
                    if ("".equals(cusPart) || "".equals(partCode)) {
                        UrlRecord url = new UrlRecord();
                        url.setName(Lang.as("增加"));
                        url.setSite("TFrmTranOD.appendPartInfo");
                        url.putParam("cusCorpNo", record.getString("cusCorpNo"));
                        url.putParam("cusPart", cusPart);
                        url.putParam("tbNo_DA", tbNo_DA);
                        url.putParam("cusCode", cusCode);
                        html.print("<a href='%s'>%s</a>", url.getUrl(), url.getName());
                    }
                });

                ReportOptions report = new ReportOptions(this);
                // When the user may not see prices, unit price and amount show 0 instead of the
                // real values.
                if (report.getShowInUP() == UserPriceControlEnum.upHide) {
                    upCol.createText((record, html) -> html.println("0"));
                    amountCol.createText((record, html) -> html.println("0"));
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itCol, descCol);
                    grid.addLine().addItem(matchCol, numCol).setTable(true);
                    grid.addLine().addItem(spareNumCol, upCol).setTable(true);
                    grid.addLine().addItem(amountCol, dateCol).setTable(true);
                    grid.addLine().addItem(remarkCol).setTable(true);
                }
                // The message is cleared after display so it appears only once.
                String msg = jspPage.getValue(detailBuff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    detailBuff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 将客户采购单明细添加到销售单明细中
    public IPage appendDA() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectDAToOD"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranOD.modify"})) {
                try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                    // 客户采购单单号
                    String tbNo_DA = jspPage.getValue(selectBuff, "tbNo_DA");
                    if ("".equals(tbNo_DA)) {
                        selectBuff.setValue("msg", Lang.as("客户采购单单号不允许为空！"));
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // The sales order number is taken from the modify page's buffer, so that page
                    // must have been opened first.
                    String tbNo_OD = jspPage.getValue(modifyBuff, "tbNo");
                    if ("".equals(tbNo_OD)) {
                        selectBuff.setValue("msg", Lang.as("销售订单单号不允许为空！"));
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // The order is loaded before the import so its currency, customer and
                    // warehouse drive the pricing and import.
                    DataSet dsOD = obj.open(tbNo_OD);

                    // 取出当前界面上的订单币别
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    String currency = dsOD.head().getString("Currency_");
                    String cusCode = dsOD.head().getString("CusCode_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // 提取客户采购单数据
                    ServiceSign daSvr = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                            DataRow.of("TBNo_", tbNo_DA, "CusCode", dsOD.head().getString("CusCode_")));
                    if (daSvr.isFail()) {
                        selectBuff.setValue("msg", daSvr.message());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    DataSet daDataOut = daSvr.dataOut();
                    // 记录客户采购单其他信息
                    String manageNo_DA = daDataOut.getString("ManageNo_");
                    String remark_DA = daDataOut.getString("RemarkH");
                    StringBuilder msg = new StringBuilder();
                    daDataOut.fetch();
                    // The first fetch above only positions on the first row, so this loop starts
                    // from the second row and the first row is never checked for a blank part
                    // code.
                    while (daDataOut.fetch()) {
                        if ("".equals(daDataOut.getString("PartCode_"))) {
                            //产品代码为空，代表没有登记
                            msg.append(String.format(Lang.as("客户料号%s没有登记，需要您手工确认此客户料号对应哪一个库存商品，请登记后再继续。"),
                                    daDataOut.getString("CusPart_")) + "<br/>");
                        }
                    }
                    if (!"".equals(msg.toString())) {
                        selectBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    ServiceSign importSvr = TradeServices.TAppTranOD.ImportFromCusDA.callLocal(this,
                            DataRow.of("CusCode_", dsOD.head().getString("CusCode_"),
                                    "CWCode_", dsOD.head().getString("WHCode_"),
                                    "CusPurNo_", tbNo_DA));
                    if (importSvr.isFail()) {
                        selectBuff.setValue("msg",
                                importSvr.message());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }

                    DataSet dsDA = importSvr.dataOut();
                    // get() is called without a check, so a missing customer record throws here.
                    // When the customer has no common customer code, its own code is used so both
                    // price lookups use the same customer.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                            .get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    price.setCcNo(dsOD.head().getString("CCNo_"));
                    // All part codes are registered before the loop so price.of can answer each
                    // row from the prepared set.
                    dsDA.forEach(row -> price.prepare(row.getString("Code_")));

                    // 是否启用多单位报价
                    boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                    StringBuilder priceMsg = new StringBuilder();
                    // Duplicates are skipped but the loop continues, so all conflicting and
                    // unpriced items are reported together before anything is saved.
                    while (dsDA.fetch()) {
                        String descSpec = dsDA.getString("Desc_");
                        if (!"".equals(dsDA.getString("Spec_")))
                            descSpec = descSpec + "," + dsDA.getString("Spec_");
                        // 比对订单明细是否已存在该料
                        if (dsOD.locate("PartCode_", dsDA.getString("Code_"))) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"),
                                    descSpec) + "<br/>");
                            continue;
                        }
                        dsOD.append();
                        dsOD.copyRecord(dsDA.current());
                        // 写入产品代码，用以取出产品价格
                        dsOD.setValue("PartCode_", dsDA.getString("Code_"));
                        ProductPrice productPrice = price.of(dsOD.getString("PartCode_"));
                        // 如果订单币别不等于默认币别，则对报价重新取值
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 读取商品已设定好的外币报价价格
                            double oriUP = productPrice
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                    .get();
                            // 如果无原币价格，则不允许加入订单
                            if (oriUP == 0) {
                                priceMsg.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                        descSpec, dsDA.getString("Code_"), cusCode, currency) + "<br/>");
                                continue;
                            }
                            // 折扣率默认为 1
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            dsOD.setValue("Discount_", 1);
                            // 写入箱外币单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        } else {
                            // 写入箱单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                        }
                        dsOD.setValue("CCNo_", productPrice.getCCNo());
                        dsOD.setValue("CCIt_", productPrice.getCCIt());
                        dsOD.setValue("MakeNum_", 0);
                        dsOD.setValue("InNum_", 0);
                        // Line numbers follow the record position after append, so rows skipped by
                        // continue leave no gaps in It_.
                        dsOD.setValue("It_", dsOD.recNo());
                        dsOD.setValue("TBNo_", tbNo_OD);
                        // With per-line warehouse control the warehouse comes from the imported
                        // row; otherwise every line uses the head's main warehouse.
                        if (cwCtrl) {
                            //由客户采购单提供仓库
                            dsOD.setValue("CWCode_", dsDA.getString("CWCode_"));
                        }
                        else {
                            //总仓
                            dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                        }
                        dsOD.setValue("Final_", false);
                        dsOD.setValue("IsFree_", false);
                        // The delivery date defaults to three days after the order date; an empty
                        // order date falls to whatever getFastDate returns for it.
                        dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                        // Rows with a gift quantity get zero amounts, so gift lines are never
                        // charged.
                        if (dsDA.getDouble("SpareNum_") == 0) {
                            // 测试是否启用币别管理
                            if (isOrderMenu) {
                                // 计算格式化后的原币金额
                                dsOD.setValue("OriAmount_",
                                        currencyRate.formatAmount(this, currency,
                                                dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                if (salesSlip) {
                                    // 计算格式化后的原币箱金额
                                    dsOD.setValue("BoxOriAmount_",
                                            currencyRate.formatAmount(this, currency,
                                                    dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                                }
                            } else {
                                // 计算原币金额
                                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsDA.getDouble("Num_"));
                                if (salesSlip) {
                                    // 计算原币箱金额
                                    dsOD.setValue("BoxOriAmount_", dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                                }
                            }

                        } else {
                            dsOD.setValue("OriAmount_", 0);
                            dsOD.setValue("BoxOriAmount_", 0);
                        }

                    }
                    // The head is stamped with the customer purchase number even when the run is
                    // about to redirect on an error; only modify() below writes anything.
                    dsOD.head().setValue("CusOrdNo_", tbNo_DA);
                    dsOD.head().setValue("ManageNo_", manageNo_DA);
                    dsOD.head().setValue("Remark_", remark_DA);
                    // Price errors are reported before duplicate errors, so when both occur the
                    // user sees only the missing-price list first.
                    if (!"".equals(priceMsg.toString())) {
                        //报价不存在
                        selectBuff.setValue("msg", priceMsg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    if (!"".equals(msg.toString())) {
                        //重复添加
                        selectBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                    // Success is reported to the modify page's buffer, failures to the selection
                    // page's buffer, matching where each redirect goes.
                    if (obj.modify()) {
                        modifyBuff.setValue("msg",
                                Lang.as("添加成功！"));
                        return new RedirectPage(this, "TFrmTranOD.modify");
                    } else {
                        selectBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                    }
                }
            }
        }
    }

    /*
     * 选择在线订货单
     */
    public IPage selectOEToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从在线订货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD")) {

                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });

                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code must already be in this page's buffer. Without it the online
                // order list cannot be filtered, so the user is sent back to the main order page.
                if (Utils.isEmpty(cusCode)) {
                    // The message goes into the main page's buffer because that page shows it
                    // after the redirect.
                    buffS.setValue("msg", Lang.as("缓存失效，请重新进入进入此单据页面"));
                    return new RedirectPage(this, "TFrmTranOD");
                }

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectOEToOD").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_selectOEToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
                search.addBlock(formStyle.getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The default range is the current month. It is set before readAll so request or
                // buffered values can override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The customer code is set after copying the search fields, so the list is always
                // limited to the sales order's customer.
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = TradeServices.TAppTranOE.searchToOD.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("订货单号"), "TBNo_", 6);
                col1.setShortName("");
                col1.createUrl((record, url) -> url
                        .setSite("TFrmTranOE.modify").putParam("tbNo", record.getString("TBNo_"))
                );
                DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", getClass().getSimpleName() + ".selectOEToOD");
                });
                DoubleField col4 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((record, url) -> {
                    // The chosen online order number is passed as tbNo. getOEDetail stores it in
                    // the shared select buffer, and appendOE reads it from there.
                    url.setSite("TFrmTranOD.getOEDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // The multi-line layout is built only for phone clients.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("查询在线订货单"));

                String msg = jspPage.getValue(buff, "msg");
                // A pending message is shown once and then cleared, so it does not reappear on the
                // next visit.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /*
     * 获取在线订货单明细
     */
    public IPage getOEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectOEToOD", Lang.as("从在线订货单"));
        header.setPageTitle(Lang.as("订货单明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("加入"), "TFrmTranOD.appendOE");
        // This page shares the select page's buffer, so tbNo from the link stays available to
        // appendOE.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number sends the user back to the list, where the message is
            // displayed.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranOD.selectOEToOD");
            }

            ServiceSign svr = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在线订货单明细"));

            // 添加数据合计
            SumRecord sum = new SumRecord(dataOut);
            // The totals cover all lines of the online order, including gift lines.
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
            // 数据表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            BooleanField col7 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            // Only gift lines show text. Other lines leave the cell blank.
            col7.createText((record, html) -> {
                if (record.getBoolean("IsFree_")) {
                    html.print(Lang.as("是"));
                }
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            // A message left by a failed appendOE is shown here once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /*
     * 添加此在线订单至当前销售单
     */
    public IPage appendOE() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            // 获取缓存中的销售订单单号
            String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
            // The sales order number comes from the modify page's buffer. If the user never opened
            // an order there, the import is refused.
            if ("".equals(tbNo_OD)) {
                buffSelect.setValue("msg", Lang.as("销售订单单号不允许为空！"));
                // Errors are written to the select buffer, which getOEDetail reads and then
                // clears.
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 获取缓存中的在线订货单单号
            String tbNo_OE = jspPage.getValue(buffSelect, "tbNo");
            if ("".equals(tbNo_OE)) {
                buffSelect.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 从在线订货单中带出数据
            ServiceSign svrImport = TradeServices.TAppTranOD.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
            if (svrImport.isFail()) {
                buffSelect.setValue("msg", svrImport.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataSet dataSet = svrImport.dataOut();
            // 下载销售订单
            ServiceSign svrDownload = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
            if (svrDownload.isFail()) {
                buffSelect.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataSet dataOut = svrDownload.dataOut();
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Currency and customer come from the sales order header, not from the online order.
            String currency = dataOut.head().getString("Currency_");
            String cusCode = dataOut.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();
            // 提前预载客户产品报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            price.setCcNo(dataOut.head().getString("CCNo_"));
            // All part codes are registered before the loop so the quotes can be loaded in one
            // step. price.of() in the loop depends on this preload.
            dataSet.forEach(row -> price.prepare(row.getString("PartCode_")));
            // 填充表体数据
            dataSet.first();
            // 判断是否开启多单位报价CC
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                double spareNum = dataSet.getDouble("SpareNum_");
                // 判断销售订单中 是否存在此条数据
                if (dataOut.locate("PartCode_;SpareNum_", partCode, spareNum)) {
                    dataOut.edit();
                    // Quantities are added, not replaced. Importing the same online order twice
                    // doubles the line. For example, 10 already on the order plus 5 from the
                    // online order gives 15.
                    dataOut.setValue("Num_", dataOut.getDouble("Num_") + dataSet.getDouble("Num_"));
                    // 单位换算
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // 价格变更
                    if (spareNum == 0) {
                        // When the currency-rate menu is enabled, amounts are rounded by the
                        // order's currency. Otherwise the raw product is stored.
                        if (isOrderMenu) { // 按币别格式化金额
                            // The amount uses the online order's unit price times the merged
                            // quantity. For example, OriUP_ 3 × Num_ 15 gives 45, which replaces
                            // the previous amount.
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                            if (salesSlip) {
                                // The box amount uses the online order's Num1_ alone, not the
                                // merged box count.
                                dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dataOut.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_"));
                            if (salesSlip) {
                                dataOut.setValue("BoxOriAmount_", dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dataOut.setValue("OriAmount_", 0); // 赠品价格为0
                        dataOut.setValue("BoxOriAmount_", 0); // 赠品箱金额为0
                    }
                } else {
                    // 新增数据
                    dataOut.append();
                    // 处理 UK 值
                    dataOut.setValue("CorpNo_", getCorpNo());
                    dataOut.setValue("TBNo_", tbNo_OD);
                    // The new line's number is its record position after append(), so it follows
                    // the lines already on the order.
                    dataOut.setValue("It_", dataOut.recNo());
                    // 数据赋值
                    if (cwCtrl) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    } else {
                        dataOut.setValue("CWCode_", dataOut.head().getString("WHCode_"));
                    }
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                    dataOut.setValue("SpareNum_", spareNum);
                    dataOut.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataOut.setValue("Discount_", dataSet.getDouble("Discount_"));
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                    dataOut.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
                    // 外币订单重新取价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        ProductPrice productPrice = price.of(partCode);
                        double oriUP = productPrice.orGetCCPrice(currency, 0.0).get();
                        // A missing quote skips this line and records a message. Because of the
                        // check after the loop, any such message stops the whole import before
                        // anything is saved.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), partCode, cusCode, currency) + "<br/>");
                            continue;
                        }
                        // 赋值价格
                        dataOut.setValue("GoodUP_", oriUP);
                        dataOut.setValue("OriUP_", oriUP);
                        // Standard price and unit price are both set to the quoted price, so the
                        // discount is reset to 1.
                        dataOut.setValue("Discount_", 1);
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, oriUP * dataOut.getDouble("Num_")));
                        dataOut.setValue("CCNo_", productPrice.getCCNo());
                        dataOut.setValue("CCIt_", productPrice.getCCIt());
                    }
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // 其他数据
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Unit1_", dataSet.getString("BoxUnit_"));
                    // The box unit and box quantity of the online order line become Unit1_ and
                    // Rate1_, which drive the Num1_ conversion below.
                    dataOut.setValue("Rate1_", dataSet.getDouble("BoxNum_"));
                    // 单位换算
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("UPControl_", dataSet.getInt("UPControl_"));
                    // 默认数值
                    dataOut.setValue("OutDate_", dataOut.head().getFastDate("OutDate_"));
                    dataOut.setValue("OutNum_", 0);
                    dataOut.setValue("SpareOut_", 0);
                    dataOut.setValue("RetNum_", 0);
                    dataOut.setValue("CostUP_", 0);
                    dataOut.setValue("Finish_", 0);
                    dataOut.setValue("MakeNum_", 0);
                    dataOut.setValue("InNum_", 0);
                    dataOut.setValue("MKFinish_", 0);
                    dataOut.setValue("Final_", false);
                    dataOut.setValue("Status_", 0);
                    // Each new line gets a fresh GUID for UpdateKey_.
                    dataOut.setValue("UpdateKey_", Utils.newGuid());
                }
                dataOut.post();
            }
            // 有商品缺少报价时返回提示
            if (!"".equals(msg.toString())) {
                buffSelect.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            // 赋表头值
            DataRow headOut = dataOut.head();
            // The header takes its customer order number, delivery date and remark from the online
            // order. A received date on the online order therefore overwrites the sales order's
            // delivery date.
            headOut.setValue("CusOrdNo_", tbNo_OE);
            headOut.setValue("OutDate_", dataSet.head().getString("ReceiveDate_"));
            headOut.setValue("Remark_", dataSet.head().getString("Remark_"));
            // The header total is summed only after all lines are merged, so it covers both
            // existing and new lines.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            headOut.setValue("TOriAmount_", sum.getValue("OriAmount_"));
            // 保存销售订单
            ServiceSign svrModify = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buffSelect.setValue("msg", svrModify.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            // The success message goes into the modify page's buffer, because that page reads it
            // after the redirect.
            buffModify.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    public IPage selectHistoryOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从历史销售订单"));

        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        // The extra script runs only when the user option for adding parts by selection order is
        // on.
        if (AddPartBySelectSort.isOn(this)) {
            jspPage.addScriptCode((html) -> {
                html.println("initCheckBoxSort();");
            });
        }
        // 构建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("从历史销售订单导入"));

        // Both pages open the same per-user buffer key (user code plus
        // "TFrmTranOD.selectHistoryOD"), so the customer and order number chosen on one page are
        // read back by the other. Changing this key on only one side breaks that hand-off.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectHistoryOD"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 加入js函数
            jspPage.addScriptCode((html) -> {
                // These two scripts are added only while the buffer is open, after the header
                // scripts.
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.selectHistoryOD").buffer(buff).dataRow(new DataRow()).strict(false);
            // The filter fields take this display mode. On a phone they are hidden by default to
            // save space, and the phone layout also uses its own template id.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search_pc");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search");
            }
            search.dataRow().setValue("CusCode_", cusCode);
            // The short name is only looked up to show next to the code. If the code is empty or
            // unknown, the search returns no rows and CusName_ stays unset.
            DataSet cusData = CrmServices.TAppCusInfo.search.callLocal(this, DataRow.of("Code_", cusCode)).dataOut();
            if (!cusData.eof()) {
                search.dataRow().setValue("CusName_", cusData.getString("ShortName_"));
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog()).field("CusCode_,CusName_")).display(display);

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            // The page config is loaded after every block is added, so it can act on all of the
            // fields defined above.
            search.loadConfig(this);
            // readAll runs after the defaults above have been set. A submitted form can therefore
            // override the date range and MaxRecord_, while a first visit keeps the defaults: from
            // the start of the current month to today, and 500 rows.
            search.readAll(getRequest(), "submit");

            // 查询记录
            ServiceSign svr = TradeServices.TAppTranOD.Search_ODDetail.callLocal(this, search.dataRow());
            // On failure only the message is shown. The footer buttons and the result list are
            // never built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 构建底部工具条
            UIFooter footer = jspPage.getFooter();
            // The footer's "check all" box targets checkboxes named chkPartCode. The phone
            // checkbox and the grid's custom checkbox column must both keep that name.
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
            // This quantity box defaults to 1, and postPartCode sends it with the checked codes.
            // The first flag marks the lines as gifts for the "赠品" button, and 'OD' names the
            // target document type.
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            footer.addButton(Lang.as("添加"), "javascript:postPartCode(false, false, 'OD')");
            footer.addButton(Lang.as("赠品"), "javascript:postPartCode(true, false, 'OD')");
            if (isPhone()) {
                // 手机版使用 chunk 显示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // On a phone, results load 50 rows at a time as the user scrolls, out of at most
                // MaxRecord_ rows returned.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 第一行：
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getCheckboxIt("chkPartCode", "Code_"));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "Code_").hideTitle());
                // 第二行：
                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(style.getString(Lang.as("单位"), "Unit_"));
                line2.slot1(style.getString(Lang.as("库存量"), "Stock_"));
                line2.slot2(style.getNumber(Lang.as("标准价"), "GoodUP_"));
                // 第三行：
                VuiBlock2201 line3 = new VuiBlock2201(chunk);
                line3.slot0(style.getNumber(Lang.as("上次单价"), "OriUP_"));
                line3.slot1(style.getString(Lang.as("下单时间"), "TBDate_"));

                // The two slots of the third line share the width in a 1:2 ratio.
                line3.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // This column has an empty short name, so compact layouts show no title above the
                // checkboxes.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                        .setAlign("center")
                        .setShortName("");
                select.setField("select");
                select.createText((record, html) -> {
                    // The checkbox value is the part code, the same value the phone layout binds
                    // through getCheckboxIt.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("Code_"));
                });

                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
                new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
                new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                new DoubleField(grid, Lang.as("上次单价"), "OriUP_", 3);
                new StringField(grid, Lang.as("下单时间"), "TBDate_", 3);

            }
        }
        return jspPage;
    }

    @Deprecated
    public IPage selectODDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectHistoryOD", Lang.as("从历史销售订单"));

        // 构建工具栏
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 取出要显示明细的单据号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectHistoryOD"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // getValue yields an empty string when no order number was buffered or sent. The page
            // stops here instead of asking the service for an empty TBNo_.
            DataValidateException.stopRun(Lang.as("订单号未找到，请确认是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("销售订单【%s】明细"), tbNo));

            // 单据说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("销售订单【%s】明细。"), tbNo));

            Map<String, String> params = new HashMap<>();
            // Source and target are both OD, so the shop_addTBNo button copies this order's lines
            // into a sales order.
            params.put("fromTB", TBType.OD.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);

            String json = JsonTool.toJson(params);
            // The JSON is written straight into a javascript: link inside a double-quoted HTML
            // attribute, so its double quotes are turned into single quotes to keep the attribute
            // from ending early. For example, {"tbNo":"X"} becomes {'tbNo':'X'}.
            json = json.replaceAll("\"", "'");

            // 构建底部工具条
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 打开单据与明细
            ServiceSign smart = TradeServices.TAppTranOD.Download_ODDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (smart.isFail()) {
                jspPage.setMessage(smart.message());
                return jspPage;
            }

            DataSet dataOut = smart.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Row numbers come from the It_ field of the downloaded detail, not from the grid's
            // own counter.
            it.setField("It_");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_");
            col4.setShortName(Lang.as("赠品数量"));
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            DateField col7 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            col7.setWidth(4);
            StringField col8 = new StringField(grid, Lang.as("客户料号"), "CusPart_", 4);
            StringField col9 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            OperaField opera = new OperaField(grid);
            opera.createText((record, html) -> {
                // The link passes the row's record number to displaySwitch, which toggles that
                // row's expander area where the remark sits.
                html.print(String.format("<a href=\"javascript:displaySwitch('%s')\">%s</a>",
                        record.dataSet().recNo(), Lang.as("详情")));
            });
            StringField col10 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");
            // The row layout below is only defined for phones. On other clients the grid shows its
            // columns in the order they were created.
            if (getClient().isPhone()) {
                BooleanField col11 = new BooleanField(grid, Lang.as("是否赠品 "), "IsFree_");
                ExpendField expend = new ExpendField(grid);
                // Each addLine call makes one row block per record. Rows tied to the expend field
                // are folded until it is opened.
                grid.addLine().addItem(it, col1, expend);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col11, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setExpender(expend);
            }
        }

        return jspPage;
    }

    public void ODDetailAppendBody() throws IOException, WorkingException, PartNotFindException, CusNotFindException,
            DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            //调用buff的临时数据
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranOD.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                StringBuilder str = new StringBuilder();
                String tbNo_CusOD = this.getRequest().getParameter("tbNo"); //获取客户订单号
                String tbNo_OD = buff.getString("tbNo"); //获取本订单号
                DataSet dsOD = obj.open(tbNo_OD); //打开本订单详细
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate"); //判断是否订购了汇率菜单
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String cusCode = dsOD.head().getString("CusCode_"); //客户编号
                String defCurrency = currencyRate.getDefaultCurrency(this); //默认币别
                //调用客户订单服务
                ServiceSign svr = TradeServices.TAppTranOD.CopyFromCusOD.callLocal(this, DataRow.of(
                        "TBNo_", tbNo_CusOD,
                        "CusCode_", dsOD.head().getString("CusCode_"),
                        "CWCode_", dsOD.head().getString("WHCode_")));
                // Every outcome of this method is a JSON object written straight to the response
                // with a msg key. Only success adds num and menu.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusOD = svr.dataOut();
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode); //获取客户产品报价
                price.setCcNo(dsOD.head().getString("CCNo_"));
                // All part codes are handed to the price lookup before the loop so the per-row
                // calls to price.of can answer without a separate query for each row.
                dsCusOD.forEach(row -> price.prepare(row.getString("Code_"))); //对客户订单内的所有商品进行提前询价处理

                // Rewinds the customer order after forEach so the fetch loop starts from the first
                // row.
                dsCusOD.first();

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsCusOD.fetch()) { //循环取客户的每一行
                    String descSpec = dsCusOD.getString("Desc_");
                    if (!"".equals(dsCusOD.getString("Spec_")))
                        descSpec = descSpec + "," + dsCusOD.getString("Spec_");
                    // A part code already on this order is never appended twice. Its description
                    // is collected in str and the whole batch is rejected after the loop.
                    if (dsOD.locate("PartCode_", dsCusOD.getString("Code_"))) {
                        str.append("【").append(descSpec).append("】");
                        continue;
                    }
                    dsOD.append();
                    dsOD.copyRecord(dsCusOD.current(), "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_",
                            "GoodUP_", "OriUP_", "Discount_", "Num_", "Num1_", "SpareNum_", "IsFree_",
                            "UPControl_", "CurStock_");
                    dsOD.setValue("PartCode_", dsCusOD.getString("Code_"));
                    ProductPrice productPrice = price.of(dsOD.getString("PartCode_"));

                    // 外币订单：依该币别的报价重置单价，且折扣为 1
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        //读取该商品在该客户位置的报价清单，若无则提示用户维护
                        double oriUP = productPrice.orGetCCPrice(currency, dsCusOD.getDouble("Num_")).get();
                        // A returned price of exactly zero is treated as "no quote for this
                        // currency" rather than as a free item.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                    descSpec, dsCusOD.getString("Code_"), cusCode, currency) + "<br/>");
                            // A part with no quote in the order currency is skipped and its reason
                            // is gathered in msg. Any entry in msg aborts the save after the loop,
                            // so one missing quote blocks the whole batch.
                            continue;
                        } else {
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            dsOD.setValue("Discount_", 1);
                            // The big-unit price prefers a quote made for Unit1_, e.g. a box quote
                            // of 118. Without one it is the single-unit quote times Rate1_, e.g.
                            // 10 × 12 = 120.
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        }
                    }
                    else {
                        /*
                            若是对大单位存在定制的报价则直接依该定制报价取得大单位单价，
                            若不存在则依原币单价乘以单位比率计算取得大单位单价
                         */
                        dsOD.setValue("BoxOriUP_",
                                price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                        .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                    }

                    dsOD.setValue("CCNo_", productPrice.getCCNo());
                    dsOD.setValue("CCIt_", productPrice.getCCIt());

                    dsOD.setValue("MakeNum_", 0);
                    dsOD.setValue("InNum_", 0);
                    // The line number equals the record position after append, so new rows
                    // continue the existing numbering.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    if (cwCtrl)
                        dsOD.setValue("CWCode_", dsCusOD.getString("CWCode_"));
                    else
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("Status_", 0);
                    // This overwrites the sale price copied from the customer order with GoodUP_
                    // times the customer-order row's Discount_. In the foreign-currency branch
                    // GoodUP_ was reset to the quote, so with a quote of 12.5 and a customer
                    // discount of 0.8 the line ends at 10. The Discount_ field on this row is
                    // still the 1 set above, not the factor used here.
                    dsOD.setValue("OriUP_", dsOD.getDouble("GoodUP_") * dsCusOD.getDouble("Discount_"));
                    // Delivery date defaults to the order's document date plus three days, e.g. a
                    // document dated on the 10th gets an out date of the 13th.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Only lines without spare quantity carry an amount. Rows with SpareNum_ set
                    // get zero amounts in both units.
                    if (dsCusOD.getDouble("SpareNum_") == 0) {
                        // With the exchange-rate menu ordered, amounts are rounded by currency.
                        // Otherwise the raw product is stored unrounded.
                        if (isOrderMenu) {
                            dsOD.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_",
                                        currencyRate.formatAmount(this, currency,
                                                dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                            }
                        } else {
                            // Quantity here is read from the customer-order row, while the rounded
                            // branch reads Num_ from this order's row. Both hold the copied value.
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsCusOD.getDouble("Num_"));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_",
                                        dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }

                // Validation errors are checked before anything is saved. Nothing reaches
                // obj.modify unless every customer-order row was either appended or had no
                // currency problem.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!"".equals(str.toString())) {
                    map.put("msg", String.format(Lang.as("品名规格%s已经存在，请选择其他商品！"), str.toString()));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Shopping-cart count is only updated after a successful save. It is written as
                // the total row count of the order, not the number of rows just added.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    // 复查销售价
    public IPage checkODUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("复查订单销售价"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("系统最多支持最近100天的记录检查哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.checkODUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.checkODUP").buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_checkODUP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)));
            // Defaults run from the first day of the current month to today. readAll below
            // replaces them with the submitted values.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The limit is measured from the end date to now. A range whose end date falls within
            // the last 100 days passes even if its start date is older.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage(Lang.as("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！"));
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOD.CheckODUP.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".checkODUP");
            });
            DateField col9 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位 "), "Unit_", 2); // 记录单位
            DoubleField col6 = new DoubleField(grid, Lang.as("数量 "), "Num_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("订单单价 "), "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售标准价 "), "OutUP_", 4);

            // Only the phone layout groups columns into lines. Other clients use the grid's
            // default layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage updateODProcess() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            ServiceSign svr = TradeServices.TAppTranOD.UpdateODProcess
                    .callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buff, "tbNo"), "CorpNo_", getCorpNo()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("进度更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('append','append')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("说明：   此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify"); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            // Without this user option the page stores a message and sends the user back to the
            // order page before anything is opened.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            // 从缓存中取得订单单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stops with an exception, not a page message, when no order number is buffered.
            DataValidateException.stopRun(Lang.as("订单单号未找到，请确认是否存在！"), "".equals(tbNo));
            // 约定使用{03}代表优惠品号
            ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon
                    .callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.tempPreferential");
            search.setId("append");

            DataSet dsOD = obj.open(tbNo);
            search.setRecord(dsOD.head());
            new StringField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, Lang.as("优惠扣减"), "preferentialAmount");
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();

            String cwCode = this.getRequest().getParameter("localWHStock");
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String subject = fdSubject.getString();
            String submit = this.getRequest().getParameter("opera");

            // The first visit only renders the form. The coupon append and the row insert happen
            // only when opera equals append, which the footer's save button submits.
            if (!"append".equals(submit)) {
                return jspPage;
            }

            // Any non-numeric input parses to 0 and is rejected here along with a real zero.
            // Negative input is accepted and becomes a surcharge line.
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额"));
                return jspPage;
            }

            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填选优惠原因"));
                return jspPage;
            }

            // The coupon record is created before the order row is saved. A later failure in
            // obj.modify does not undo it.
            ServiceSign svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // When no warehouse is posted, the company default is used. If that is also empty, the
            // fallback on the CWCode_ line below uses the order head's WHCode_.
            if (cwCode == null || "".equals(cwCode)) {
                cwCode = DefaultCWCode.getString(this);
            }

            // The discount is stored as one order line with quantity 1 and a negative price and
            // amount, e.g. entering 5 gives OriUP_ −5 and OriAmount_ −5. This lowers the order
            // total by that amount.
            dsOD.append();
            dsOD.setValue("Desc_", Lang.as("减：优惠金额"));
            dsOD.setValue("Spec_", "");//规格
            dsOD.setValue("GoodUP_", -amount);//商品单价
            dsOD.setValue("OriUP_", -amount);//销售单价
            dsOD.setValue("Discount_", 1);//折扣
            dsOD.setValue("Unit_", Lang.as("元"));//单位
            dsOD.setValue("SpareNum_", 0);
            dsOD.setValue("Num_", 1);//数量
            dsOD.setValue("UPControl_", -3);//单价控制模式
            dsOD.setValue("Remark_", subject);
            dsOD.setValue("MakeNum_", 0);
            dsOD.setValue("InNum_", 0);//入库数量
            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));//帐套号
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("TBNo_", buff.getString("tbNo"));
            dsOD.setValue("PartCode_", "{03}");
            dsOD.setValue("CWCode_", cwCode != null && !"".equals(cwCode) ? cwCode : dsOD.head().getString("WHCode_")); //仓别
            dsOD.setValue("Final_", false);
            dsOD.setValue("IsFree_", false);//是否免费
            dsOD.setValue("CurStock_", 0);//可用库存
            dsOD.setValue("OriAmount_", -amount);//原币未税
            dsOD.setValue("Rate1_", 1);//大单位换算率
            dsOD.setValue("Num1_", 1);//大单位量
            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));//交货日期
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面标头设定
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("销售订单结账"));

        // 增加脚本方法
        jspPage.addScriptCode(html -> {
            html.println("setFocusSelect('CashAmount_,BankAmount_,FastAmount_');");
        });

        // 按钮设定
        UIFooter footer = jspPage.getFooter();

        // This one company saves through a different client-side function. Everyone else submits
        // the form with opera=modify.
        if ("168001".equals(getCorpNo())) {
            footer.addButton(Lang.as("保存"), "javascript:accountAlter('accFrom');");
        } else {
            footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify');");
        }

        // 主容器
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this); MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number in the buffer or the request there is nothing to open, so
            // the page stops here.
            DataValidateException.stopRun(Lang.as("销售订单单号未找到，请确认是否存在！"), "".equals(tbNo));
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            headOD.setValue("PayType_", Lang.as("月结"));

            // 开启币别功能时，单据币别与默认币别不同则不允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = headOD.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Settling is blocked only when the currency menu is enabled and the order currency
            // differs from the default. If Currency_ is null, this comparison throws.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headOD.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取客户的应收帐款
            double arAmount = Utils.roundTo(-svr.dataOut().head().getDouble("ARAmount_"), -2);

            // 应收累计 = 历史欠款 + 本单金额
            double cashAmount = arAmount + headOD.getDouble("TOriAmount_");
            headOD.setValue("ARAmount_", arAmount);
            headOD.setValue("CashAmount", Utils.roundTo(cashAmount, -2));

            // 1.表单录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.accounts");
            search.setId("accFrom");
            search.setRecord(headOD);
            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            new DoubleField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);

            new DoubleField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);

            DoubleField fdCashAmount = new DoubleField(search, Lang.as("现金收款"), "CashAmount_");

            StringField fdBankName = new StringField(search, Lang.as("刷卡账户"), "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, Lang.as("刷卡金额"), "BankAmount_");

            CodeNameField fdFastCorpNo = new CodeNameField(search, Lang.as("代收企业"), "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");

            DoubleField fdFastAmount = new DoubleField(search, Lang.as("代收金额"), "FastAmount_");
            // This must run after every field is declared, so that submitted values are read into
            // the fields.
            search.readAll();

            // 2.表单审核与保存
            String submit = this.getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // PayType_ was set to a display label before the form was read. If the submitted
                // value does not parse as an integer it falls back to 1, which is the
                // non-receivable branch below.
                int payType = Utils.strToIntDef(fdPayType.getString(), 1);
                headOD.setValue("PayType_", payType);
                headOD.setValue("CashAmount_", ifNull(fdCashAmount.getString())); // 本收款现金收款
                headOD.setValue("PayAmount_", ifNull(fdCashAmount.getString())); // 本收款合计
                headOD.setValue("HistAmount_", ifNull(fdHistAmount.getString())); // 欠款总额
                headOD.setValue("GiveAmount_", "0");

                // 刷卡
                switch (payType) {
                case 0:
                    // 本单全为应收账款
                    break;
                default:
                    headOD.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                    headOD.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                    // Only a non-empty value is checked. An empty card amount passes here, and the
                    // > 0 test below then treats it as no card payment.
                    if (headOD.hasValue("BankAmount_") && Utils.isNotNumeric(headOD.getString("BankAmount_"))) {
                        throw new DataValidateException(Lang.as("刷卡金额必须是数字"));
                    }

                    // A card payment needs a card account. With no card amount the account is
                    // cleared, so a stale name is not saved with the order.
                    if (headOD.getDouble("BankAmount_") > 0) {
                        String bankName = fdBankName.getString();
                        if (bankName == null || "".equals(bankName)) {
                            jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                            return jspPage;
                        }
                        headOD.setValue("BankName_", bankName);
                    } else {
                        headOD.setValue("BankName_", "");
                    }

                    // An agency amount needs an agency company. Otherwise both its code and name
                    // are cleared together.
                    if (headOD.getDouble("FastAmount_") > 0) {
                        String fastCorpNo = fdFastCorpNo.getString();
                        if (fastCorpNo == null || "".equals(fastCorpNo)) {
                            jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                            return jspPage;
                        }
                        // The name comes straight from the request, because the code field only
                        // carries the code.
                        headOD.setValue("FastName_", this.getRequest().getParameter("FastName_"));
                        headOD.setValue("FastCorpNo_", fastCorpNo);
                    } else {
                        headOD.setValue("FastName_", "");
                        headOD.setValue("FastCorpNo_", "");
                    }
                    break;
                }
                // The draft check runs only after the submitted values are copied into the head. A
                // non-draft order therefore shows the message with the edited values still in the
                // form, and nothing is saved.
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format(Lang.as("当前销售单【%s】已经生效，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                // 成功跳转到修改订单页
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面标头设定
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改物流信息"));
        jspPage.addScriptFunction(html -> {
            html.println("function selectLogistics(code,address,contact,mobile){");
            html.println("    $('#AddressCode_').val(code);");
            html.println("    $('#AddressName_').val(address);");
            html.println("    $('#contact_').val(contact);");
            html.println("    $('#mobile_').val(mobile);");
            html.println("}");
        });

        // 按钮设定
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

        // 主容器
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("销售订单单号未找到，请确认是否存在！"), "".equals(tbNo));

            // 1.表单录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.selectLogistics");
            search.setId("logisticsForm");

            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            String cusCode = headOD.getString("RecCode_");

            // 取收货地址
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();

            DataSet dataSet = new DataSet();
            // The address list stays empty when the customer has no document or no receiving_
            // list. Then the stored address code cannot be resolved.
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            // The displayed address, contact and phone are refreshed from the customer's current
            // address entry that matches the saved code. If the code is not found, the stored
            // values are kept.
            if (headOD.hasValue("AddressCode_")) {
                if (dataSet.locate("code_", headOD.getString("AddressCode_"))) {
                    headOD.setValue("AddressName_", dataSet.getString("address_"));
                    headOD.setValue("contact_", dataSet.getString("contact_"));
                    headOD.setValue("mobile_", dataSet.getString("mobile_"));
                }
            }

            search.setRecord(headOD);

            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

            StringField fdLogistics = new StringField(search, Lang.as("物流公司"), "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder(Lang.as("请填选合适的物流公司"));
            new StringField(search, Lang.as("运单号码"), "FastMail_").setAutofocus(true);
            new StringField(search, Lang.as("货运方式"), "FreightWay_");

            new StringField(search, Lang.as("地址代码"), "AddressCode_").setHidden(true);
            new StringField(search, Lang.as("收货地址"), "AddressName_").setReadonly(true);
            new StringField(search, Lang.as("收货人员"), "contact_").setReadonly(true);
            new StringField(search, Lang.as("收货电话"), "mobile_").setReadonly(true);
            search.readAll();

            // 2.表单审核与保存
            headOD.copyValues(search.current());

            // The address picker and the customer link are shown only when this option is on.
            // Without it, the address fields stay read-only and cannot be changed on this page.
            if (enableUpdateBCLogistics) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url1 = section2.addUrl();
                url1.setName(Lang.as("客户资料修改"));
                url1.setSite("TFrmCusInfo.modify");
                url1.putParam("code", headOD.getString("RecCode_"));

                // 追加一行空地址，用于清空所选地址
                dataSet.append().setValue("address_", Lang.as("(空)")).setValue("contact_", Lang.as("(空)"))
                        .setValue("mobile_", Lang.as("(空)"));
                // 分页资料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

                ItField it = new ItField(grid);

                StringField col5 = new StringField(grid, Lang.as("收货地址"), "address_", 12);
                col5.setShortName("");

                StringField col6 = new StringField(grid, Lang.as("收货人员"), "contact_", 6);
                StringField col7 = new StringField(grid, Lang.as("收货电话"), "mobile_", 7);

                // 转义后放入脚本的单引号字符串中
                UnaryOperator<String> jsText = text -> text == null ? null
                        : text.replace("\\", "\\\\").replace("'", "\\'");

                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                opera.setShortName("");
                // For rows without a code, this replaces the column's text rendering instead of
                // setting a URL.
                opera.createUrl((rs, url) -> {
                    if (rs.hasValue("code_")) {
                        url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s')",
                                jsText.apply(rs.getString("code_")), jsText.apply(rs.getString("address_")),
                                jsText.apply(rs.getString("contact_")), jsText.apply(rs.getString("mobile_"))));
                    } else {
                        opera.createText((record, html) -> html.println(
                                "<a href=\"javascript:selectLogistics('','','','')\">%s</a>", Lang.as("清空地址")));
                    }
                });

                // Only phone clients get the two-line layout. Other clients use the grid's default
                // columns.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // Logistics may be edited only while the order is still a draft, that is, while
                // Status_ is 0.
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format(Lang.as("当前销售订单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                // 成功跳转到修改订单页
                buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }

    public IPage getLogisticsNumber() {
        //将取号和上传附件整合一起
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCusLinePrice.js");
        page.addScriptFile("js/ord/bc/TFrmTranBC.js");
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("物流单号"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请填写物流信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getLogisticsNumber")) {
            String cusCode = page.getValue(buff,"cusCode");
            if (Utils.isEmpty(cusCode)) {
                return page.setMessage(Lang.as("客户代码不能为空"));
            }
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage(Lang.as("销售订单号不能为空"));
            }

            // The logistics record for this order and customer is initialised before the download
            // below reads it.
            SpringBean.get(SvrPlatformLoginsics.class).odInitInfo(this, DataRow.of("tb_no_", tbNo, "CusCode_", cusCode));

            UrlRecord leftMenu = new UrlRecord();
            leftMenu.setSite("TFrmTranOD.modify");
            header.addLeftMenu(leftMenu.getUrl(), Lang.as("销售订单"));

            UIFormVertical form = page.createForm();

            DataRow row = new DataRow();
            row.setValue("CusCode_", cusCode);

            //首次需要到平台下载信息
            DataSet dataOut = SpringBean.get(SvrPlatformLoginsics.class)
                    .download(this, DataRow.of("tb_no_", tbNo));

            // The platform copy wins when it exists. Only when nothing has been downloaded for
            // this order are the receiver defaults taken from the customer archive and the sender
            // defaults from our company info.
            if (dataOut.isOk() && dataOut.head().hasValue("tb_no_")) {
                row.copyValues(dataOut.head());

                // An older record may hold only cargo_no_. It is shown as the waybill number, so
                // the form counts as already numbered.
                if (!row.hasValue("arrange_no_") && row.hasValue("cargo_no_")) {
                    row.setValue("arrange_no_", row.getString("cargo_no_"));
                }
            } else {
                // 获取客户档案地址信息
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();

                DataSet dataSet = new DataSet();
                // The archive's receiving_ child set is appended, and its current (first) record
                // supplies the default receiver fields.
                if (mongo.size() > 0 && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    row.setValue("receive_name_", dataSet.getString("contact_"));
                    row.setValue("receive_phone_", dataSet.getString("mobile_"));
                    row.setValue("destination_", dataSet.getString("destination_"));
                    row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                    row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                    row.setValue("receive_address_code_", dataSet.getString("code_"));
                }

                // 发货人
                OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
                Optional<OurInfoEntity> ourInfo = ourInfoList.get(getCorpNo());
                if (ourInfo.isPresent()) {
                    row.setValue("send_name_", ourInfo.get().getContact_());
                    row.setValue("send_phone_", ourInfo.get().getTel_());
                }
            }

            // Both "add to table" flags default to true unless a stored value says otherwise.
            if (!row.hasValue("add_send_table_")) {
                row.setValue("add_send_table_", true);
            }
            if (!row.hasValue("add_receive_table_")) {
                row.setValue("add_receive_table_", true);
            }

            DataSet supDs = new DataSet();
            // supDs stays empty when there is no logistics code. The takeNumber and cancel
            // branches then pass an empty VineCorp_ to the platform calls.
            if (row.hasValue("logistics_code_")) {
                supDs = ScmServices.TAppSupInfo.Download
                        .callLocal(this, DataRow.of("Code_", row.getString("logistics_code_"))).dataOut();
                if (supDs.size() > 0) {
                    row.setValue("logistics_corp_no_", supDs.getString("VineCorp_"));
                }
            }

            form.setRecord(row);
            form.setId("append");
            form.setCssClass("modify");

            // Taking a number needs a supplier record found for logistics_code_ with a linked
            // corporation. Without both, the waybill number stays editable for manual entry, and
            // neither the take-number button nor the cancel button is offered.
            boolean needTakeNumber = supDs.size() > 0 && row.hasValue("logistics_corp_no_");
            // 已经取号无法修改，除非取消物流
            boolean readonly = row.hasValue("arrange_no_") && row.hasValue("logistics_corp_no_");

            page.addScriptCode(html -> {
                html.println("initGoodsListener();");
                html.println("initEnableLossEvent();");
                html.println("initLineDefaultEvent();");
                if (readonly) {
                    html.println("$('span[role=suffix-icon]').remove();");
                }
            });

            // 运单信息
            form.addGroup(Lang.as("运单信息")).setId("arrange_info_");
            new StringField(form, Lang.as("物流编号"), "logistics_code_").setHidden(true);
            new StringField(form, Lang.as("客户代码"), "CusCode_").setHidden(true);
            new StringField(form, Lang.as("收货地址代码"), "receive_address_code_").setHidden(true);
            new StringField(form, Lang.as("抛单模版编号"), "template_no_").setHidden(true);
            StringField invalidMessage = new StringField(form, Lang.as("取消原因"), "invalid_message_");
            invalidMessage.setHidden(true);
            new StringField(form, Lang.as("物流公司别"), "logistics_corp_no_").setHidden(true);
            StringField col12 = new StringField(form, Lang.as("物流公司"), "logistics_name_");
            col12.setDialog("bcLogisticsDialog");
            col12.setPlaceholder(Lang.as("请选择合适的物流公司"));
            col12.setReadonly(readonly);
            new StringField(form, Lang.as("运单号"), "arrange_no_").setShowStar(true)
                    .setReadonly(needTakeNumber);
            new StringField(form, Lang.as("总吨数"), "total_").setShowStar(needTakeNumber)
                    .setReadonly(readonly);
            new StringField(form, Lang.as("货物单价"), "cargo_unit_price_").setShowStar(needTakeNumber)
                    .setReadonly(readonly);

            // 发货信息
            form.addGroup(Lang.as("发货信息")).setId("send_info_");
            new StringField(form, Lang.as("发货人"), "send_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("发货人手机"), "send_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至发货表"), "add_send_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("发货地"), "depart_", "send_detail_", "send_lonlat_")
                    .setFirstDialog("showshowCorpAddressGDDialog", Lang.as("选择"), new String[]{"send_name_", "send_phone_", "send_detail_", "send_lonlat_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"send_detail_", "", "send_lonlat_", null, "true", ""})
                    .setReadonly(readonly);

            // 收货信息
            form.addGroup(Lang.as("收货信息")).setId("receive_info_");
            new StringField(form, Lang.as("收货人"), "receive_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("收货人手机"), "receive_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至收货表"), "add_receive_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("收货地"), "destination_", "receive_detail_", "receive_lonlat_")
                    .setFirstDialog("showCusAddressGDDialog", Lang.as("选择"), new String[]{"receive_name_", "receive_phone_", "receive_detail_", "receive_lonlat_", cusCode, "receive_address_code_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""})
                    .setReadonly(readonly);

            if (row.hasValue("car_num_")) {
                // 物流信息
                form.addGroup(Lang.as("物流信息")).setId("receive_info_");
                new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
                new StringField(form, Lang.as("司机名称"), "driver_name_").setReadonly(true);
                new StringField(form, Lang.as("运单状态"), "status_").setReadonly(true);

                // The driver's watermark-camera photos cover the last 30 days up to now, capped at
                // 15 records. They are listed as history images.
                DataSet driverCamera = DplServer.target(ApiWatermarkCamera.class).search(this,
                        DataRow.of("driver_user_code_", row.getString("driver_user_code_"), "start_time_", new Datetime().inc(Datetime.DateType.Day, -30), "end_time_", new Datetime(), "MaxRecord_", 15).toDataSet());

                // 显示附件图片
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");

                page.addScriptCode(html -> {
                    html.println("$('ul[role=imageBox]').viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");
                    html.println("  scalable: false,");
                    html.println("  fullscreen: false,");
                    html.println("  title: false,");
                    html.println("});");
                });

                UIGroupBox group = new UIGroupBox(page.getContent());
                group.setCssClass("scrollArea image_block");

                DataSet accessorys = DplServer.target(ApiEnclosure.class)
                        .authSearch(this, DataRow.of("obj_code_", row.getString("arrange_no_")).toDataSet());
                UIImageList contractImg = new UIImageList(group, Lang.as("运单附件"));
                boolean isDelete = "未发货".equals(row.getString("status_"));
                accessorys.first();
                while (accessorys.fetch()) {
                    // Waybill attachments are obj_type_ 13 png/jpg files, and these can be
                    // deleted. The next loop shows type_ 2 or 3 images that are neither 13 nor 21
                    // as read-only.
                    if (accessorys.getInt("obj_type_") == 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite("TFrmTranOD.logisticsDelete");
                        deleteUrl.putParam("uid", accessorys.getString("UID_"));
                        deleteUrl.putParam("objCode", accessorys.getString("obj_code_"));
                        contractImg.add(accessorys.getString("path_"), deleteUrl.getUrl(), isDelete);
                    }
                }

                // The same dataset is scanned twice, so the cursor is rewound before each pass.
                accessorys.first();
                UIImageList arrangeImg = new UIImageList(group, Lang.as("运单图片"));
                while (accessorys.fetch()) {
                    if ((accessorys.getInt("type_") == 2 || accessorys.getInt("type_") == 3) && accessorys.getInt("obj_type_") != 21 && accessorys.getInt("obj_type_") != 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        arrangeImg.add(accessorys.getString("path_"), "", false);
                    }
                }

                UIImageList historyImg = new UIImageList(group, Lang.as("历史图片"));
                driverCamera.first();
                while (driverCamera.fetch()) {
                    historyImg.add(driverCamera.getString("src_"), "", false);
                }
            }

            // readAll binds the posted values into row and returns the submitted action name. The
            // buttons added below post "save", "takeNumber" or "cancelArrange".
            String readAll = form.readAll();
            page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
            if (needTakeNumber) {
                // Cancelling is offered only while the waybill is unshipped or has no status yet.
                // A number that has not been taken yet offers "save and take number" instead.
                if (row.hasValue("arrange_no_") && ("未发货".equals(row.getString("status_")) || "".equals(row.getString("status_")))) {
                    page.getFooter().addButton(Lang.as("取消物流"), String.format("javascript:cancelArrange('%s','cancelArrange','%s')", form.getId(), invalidMessage.getId()));
                } else if (!row.hasValue("arrange_no_")) {
                    page.getFooter().addButton(Lang.as("保存并取号"), String.format("javascript:submitForm('%s','takeNumber')", form.getId()));
                }
            }
            // Attachments can be uploaded only after a vehicle is assigned and before shipping.
            // The same "未发货" status decides whether existing attachments show a delete link.
            if (row.hasValue("car_num_") && "未发货".equals(row.getString("status_"))) {
                page.getFooter().addButton(Lang.as("上传附件"), String.format("javascript:arrangeUpLoadImg('%s')", row.getString("arrange_no_")));
            }

            DataRow dataRow = form.current();
            dataRow.setValue("tb_no_", tbNo);
            // Both flags are rewritten through getBoolean so that an unchecked or missing checkbox
            // is stored as an explicit false.
            dataRow.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
            dataRow.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));

            if ("save".equals(readAll)) { // 保存
                DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                } else {
                    DataSet logisticsDs = updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    } else {
                        buff.setValue("msg", Lang.as("保存成功"));
                    }
                }
                // Every action ends with a redirect back to this same page. The outcome travels
                // through buff's "msg" and is shown once by the final else branch, which then
                // clears it.
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("takeNumber".equals(readAll)) { // 取号
                // 先保存入库
                DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                // Each required field is checked both at the form's top level and inside group
                // boxes, because fields added after addGroup may sit in a group component.
                StringBuffer sb = new StringBuffer();
                List<String> list = List.of("total_", "cargo_unit_price_", "send_name_", "send_phone_", "receive_name_", "receive_phone_");
                form.getComponents().forEach(item -> {
                    if (item instanceof AbstractField) {
                        AbstractField field = (AbstractField) item;
                        if (list.contains(field.getField()) && !dataRow.hasValue(field.getField())) {
                            sb.append(field.getName()).append(Lang.as("不允许为空")).append("<br/>");
                        }
                    } else if (item instanceof UIGroupBox) {
                        UIGroupBox group = (UIGroupBox) item;
                        group.getComponents().forEach(i -> {
                            if (i instanceof AbstractField) {
                                AbstractField field = (AbstractField) i;
                                if (list.contains(field.getField()) && !dataRow.hasValue(field.getField())) {
                                    sb.append(field.getName()).append(Lang.as("不允许为空")).append("<br/>");
                                }
                            }
                        });
                    }
                });

                if (!dataRow.hasValue("depart_")) {
                    sb.append(Lang.as("请选择发货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("send_lonlat_")) {
                    sb.append(Lang.as("发货地址没有经纬度，请使用地图重新选择发货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("destination_")) {
                    sb.append(Lang.as("请选择收货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("receive_lonlat_")) {
                    sb.append(Lang.as("收货地址没有经纬度，请使用地图重新选择收货地址")).append("<br/>");
                }

                // All missing-field messages are collected and returned together in one redirect.
                // Nothing is sent to the logistics platform while any field is missing.
                if (sb.length() > 0) {
                    buff.setValue("msg", sb.toString());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                DataSet addressInfo = new DataSet();
                // Row order matters. The sender row is appended first (it_ 1, arrival today) and
                // the receiver row second (it_ 2, arrival tomorrow). Each region switch below
                // writes into whichever row was appended last.
                addressInfo.append().setValue("address_no_", "")
                        .setValue("lonlat_", dataRow.getString("send_lonlat_"))
                        .setValue("address_type_", 0) // 0：发货地址  1：收货地址
                        .setValue("detail_", dataRow.getString("send_detail_"))
                        .setValue("contact_", dataRow.getString("send_name_"))
                        .setValue("mobile_", dataRow.getString("send_phone_"))
                        .setValue("it_", 1)
                        .setValue("expected_arrival_time_", new Datetime().getDate())
                        .setValue("expected_num_", 40)
                        .setValue("address_", dataRow.getString("depart_"));

                // Fall-through is deliberate: with n parts (max 4, split on a backslash), each
                // case sets its own level and then drops to the coarser ones. For example, "A\B\C"
                // sets county_, city_ and province_ but no township_. More than 4 parts matches no
                // case and sets none of them.
                String[] depart = dataRow.getString("depart_").split("\\\\");
                switch (depart.length) {
                    case 4:
                        addressInfo.setValue("township_", depart[3]);
                    case 3:
                        addressInfo.setValue("county_", depart[2]);
                    case 2:
                        addressInfo.setValue("city_", depart[1]);
                    case 1:
                        addressInfo.setValue("province_", depart[0]);
                }

                addressInfo.append().setValue("address_no_", "")
                        .setValue("lonlat_", dataRow.getString("receive_lonlat_"))
                        .setValue("address_type_", 1) // 0：发货地址  1：收货地址
                        .setValue("detail_", dataRow.getString("receive_detail_"))
                        .setValue("contact_", dataRow.getString("receive_name_"))
                        .setValue("mobile_", dataRow.getString("receive_phone_"))
                        .setValue("it_", 2)
                        .setValue("expected_arrival_time_", new Datetime().inc(Datetime.DateType.Day, 1).getDate())
                        .setValue("expected_num_", 40)
                        .setValue("address_", dataRow.getString("destination_"));

                // Same deliberate fall-through as the sender address. Here the values go onto the
                // second appended row, because setValue writes to the current record of
                // addressInfo.
                String[] destination = dataRow.getString("destination_").split("\\\\");
                switch (destination.length) {
                    case 4:
                        addressInfo.setValue("township_", destination[3]);
                    case 3:
                        addressInfo.setValue("county_", destination[2]);
                    case 2:
                        addressInfo.setValue("city_", destination[1]);
                    case 1:
                        addressInfo.setValue("province_", destination[0]);
                }

                // 获取对方客户代码
                DataSet linkCard = CspServer.target(ApiLinkCard.class).getLinkCard(this,
                        DataRow.of("CusCorpNo_", getCorpNo(), "SupCorpNo_", supDs.getString("VineCorp_")));
                // These failures render the message on the page directly instead of redirecting,
                // even though the form was already saved.
                if (linkCard.isFail()) {
                    return page.setMessage(linkCard.message());
                }

                // 获取客户名称
                DataSet cusInfo = ErpServer.target(ApiCusInfo.class, supDs.getString("VineCorp_"))
                        .getCusInfo(this, DataRow.of("cus_code_", linkCard.getString("DownCusCode_")));
                if (cusInfo.isFail()) {
                    return page.setMessage(cusInfo.message());
                }

                CargoAppendHeadEntity head = new CargoAppendHeadEntity();
                head.send_name_ = dataRow.getString("send_name_");
                head.send_phone_ = dataRow.getString("send_phone_");
                head.receive_name_ = dataRow.getString("receive_name_");
                head.receive_phone_ = dataRow.getString("receive_phone_");
                head.address_info_ = addressInfo.json();
                head.cus_code_ = linkCard.getString("DownCusCode_");
                head.cus_name_ = cusInfo.getString("ShortName_");
                head.total_ = dataRow.getDouble("total_");
                head.line_name_ = String.format("%s->%s", dataRow.getString("send_detail_"), dataRow.getString("receive_detail_"));
                head.type_goods_add_ = "其他";
                head.code_add_ = "其他";
                head.cargo_unit_price_ = dataRow.getDouble("cargo_unit_price_");

                DataSet dataIn = new DataSet();
                dataIn.head().loadFromEntity(head);
                // The draft is sent with one body row whose arrange_unit_price_ is 0.
                dataIn.append().setValue("arrange_unit_price_", 0);

                DataSet ds = ErpServer.target(ApiFplCargoAppendDraft.class, supDs.getString("VineCorp_"))
                        .execute(this, dataIn);

                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取号成功"));
                }
                // This runs even when the draft call failed, so cargo_no_ may be saved as whatever
                // the failed result's head holds. Only the message differs between the two
                // outcomes.
                dataRow.setValue("cargo_no_", ds.head().getString("cargo_no_"));

                // This is the second save. The first one stored the form before any platform call,
                // and this one records the cargo_no_ that was just obtained.
                saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                } else {
                    //更新物流信息
                    DataSet logisticsDs = this.updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("cancelArrange".equals(readAll)) { // 取消物流
                if (!dataRow.hasValue("invalid_message_")) {
                    buff.setValue("msg", Lang.as("请输入取消原因"));
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                DataRow headIn = new DataRow();
                // cargo_no_ comes from the posted form, so it depends on the field values bound by
                // readAll.
                headIn.setValue("cargo_no_", dataRow.getString("cargo_no_"));
                headIn.setValue("invalid_message_", dataRow.getString("invalid_message_"));

                DataSet ds = ErpServer.target(ApiFplCargoOrder.class, supDs.getString("VineCorp_"))
                        .cargoInvalid(this, headIn.toDataSet());

                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取消成功"));
                    //发货表和收货表取消关联运单号
                    // 刷新物流信息内容
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("tb_no_", tbNo);
                    headIn2.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
                    headIn2.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));
                    headIn2.setValue("arrange_no_", "");
                    headIn2.setValue("status_", "");
                    headIn2.setValue("driver_user_code_", "");
                    headIn2.setValue("driver_name_", "");
                    headIn2.setValue("car_num_", "");
                    headIn2.setValue("cargo_no_", "");
                    headIn2.setValue("carry_type_", "");

                    // This save's result is not checked for failure before its head is used.
                    DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, headIn2);

                    DataSet logisticsDs = this.updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else {
                // This is the display pass, reached when no action was submitted. A message left
                // by the previous redirect is shown and reset to empty, so a reload does not show
                // it again.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    public IPage logisticsDelete() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".getLogisticsNumber")) {
            String uid = this.getRequest().getParameter("uid");
            String objCode = this.getRequest().getParameter("objCode");
            // 获取物流面单管理工具
            ApiEnclosure service = DplServer.target(ApiEnclosure.class);
            // 进行物流面单删除工作
            DataSet dataOut = service.delete(this, DataRow.of("UID_", uid, "obj_code_", objCode).toDataSet());
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("该图片已删除！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber");
    }

    /** 把物流信息回写到销售订单中，仅草稿状态的订单允许修改 */
    private DataSet updateTranODLogisticsInfo(DataRow head) {
        String tbNo = head.getString("tb_no_");
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            headOD.setValue("Logistics_", head.getString("logistics_name_"));
            headOD.setValue("FastMail_", head.getString("arrange_no_"));
            headOD.setValue("FreightWay_", head.getString("carry_type_"));
            headOD.setValue("AddressCode_", head.getString("receive_address_code_"));
            headOD.setValue("AddressName_", head.getString("address_"));
            headOD.setValue("contact_", head.getString("receive_name_"));
            headOD.setValue("mobile_", head.getString("receive_phone_"));
            if ("0".equals(headOD.getString("Status_"))) {
                if (!obj.modify()) {
                    return new DataSet().setMessage(obj.getMessage());
                } else {
                    return new DataSet().setOk();
                }
            } else {
                return new DataSet()
                        .setMessage(String.format(Lang.as("当前销售订单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
            }
        }
    }

    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的销售订单！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                ServiceSign svr2 = TradeServices.TAppTranOD.updateOrdBCurStock.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOD.modify");
                } else {
                    buff.setValue("msg", Lang.as("重取账面库存已完成！"));
                    return new RedirectPage(this, "TFrmTranOD.modify");
                }
            }
        }
    }

    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            ServiceSign svr1 = TradeServices.TAppTranOD.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                DataRow head = svr1.dataOut().head();
                DataSet dataOut = svr1.dataOut();
                String cusCode = head.getString("CusCode_");
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                price.setCcNo(head.getString("CCNo_"));
                dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String currency = head.getString("Currency_");
                // 获取本位币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 取得产品原价与最终价格
                for (DataRow ds : dataOut) {
                    String partCode = ds.getString("PartCode_");
                    ProductPrice productPrice = price.of(partCode);

                    final double oriUP; // 原单价
                    double num = ds.getDouble("Num_");
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        oriUP = productPrice.orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(ds.getDouble("OriUP_"));

                        ds.setValue("GoodUP_", productPrice.getGoodPrice());
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }

                    // 公式： 售价 / 公版价 = 折扣率
                    if ((oriUP != 0) && (ds.getDouble("GoodUP_") != 0)) {
                        ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                    } else {
                        ds.setValue("Discount_", 1);
                    }

                    // 设置最终使用的客户报价策略与明细
                    ds.setValue("CCNo_", productPrice.getCCNo());
                    ds.setValue("CCIt_", productPrice.getCCIt());

                    double spareNum = ds.getDouble("SpareNum_");
                    // 算折后总金额
                    final double oriAmount;
                    if (isOrderMenu) {
                        oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                    } else {
                        oriAmount = Utils.roundTo(((num - spareNum) * oriUP), -2);
                    }
                    ds.setValue("OriAmount_", oriAmount);

                    if (salesSlip) {
                        if (ds.getDouble("SpareNum_") != 0) {
                            ds.setValue("BoxOriAmount_", 0);
                        } else {
                            if (isOrderMenu) {
                                ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                            } else {
                                ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                            }
                        }
                    }
                }

                // 调修改API更新单身
                ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", Lang.as("单价更新成功！"));
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
    }

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    TFrmTranOD.class.getSimpleName() + ".modify")) {
                String tbNo_SP = this.getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_OD)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                DataSet dsOD = obj.open(tbNo_OD);

                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                // 获取本位币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String cusCode = dsOD.head().getString("CusCode_");
                String[] its = this.getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                if (its != null && its.length > 0) {
                    // 如有指定行，从新筛选
                    List<String> list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                    double num = Utils.strToIntDef(this.getRequest().getParameter("num"), 0);
                    if (num > 0) {
                        items.forEach(item -> item.setValue("Num_", num));
                    }
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                price.setCcNo(dsOD.head().getString("CCNo_"));
                items.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                items.forEach(item -> {
                    try {
                        String partCode = item.getString("PartCode_");
                        copySPtoOD(item, dsOD, partCode, currency, cusCode, defCurrency, isOrderMenu, cwCtrl, price.of(partCode));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e) {
                        msg.append(e.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 更新购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            this.getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranOD.modify?tbNo=%s", tbNo);
            // 判断是否允许草稿打印
            if ("0".equals(status) || "2".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        TFrmTranOD.class.getSimpleName() + ".modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.OD.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("销售订单内容"));
            // 需要打印的功能
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 显示单据流程记录
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(r -> r.print("$('header').hide();"));

        // 获取订单单号
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption(Lang.as("签核信息"));

            UIComponent line1 = new UIComponent(section);
            new UIText(line1)
                    .setText(String.format(Lang.as("订单单号：%s"), escapeHtml(tbNo)));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2)
                    .setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3)
                    .setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4)
                    .setText("<hr>" + Lang.as("签核记录："));
            new UIText(line4)
                    .setText(escapeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
            new UIText(line4)
                    .setText("<hr>");
            return jspPage;
        } else {
            jspPage.setMessage(Lang.as("调用错误，必须传入订单单号！"));
            return jspPage;
        }
    }
    
    // 点击审核操作
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            
            //审核-不同意时，必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Any isAgree value other than "0", missing included, counts as agreement. TB_ is the
            // first two characters of the order number, so tbNo must be at least two characters
            // long.
            DataRow headIn = dataIn.head().setValue("IsAgree_",
                    !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest()
                        .getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // With workflow signing on, choosing to reuse a signature needs a number of days
                // to use it, and an agreement needs a signature. A rejection may have no
                // signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                    tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                    tbNo, it));
                } else {
                    headIn.setValue("expiration_time_", expirationTime);
                    headIn.setValue("isReuse", isReuse);
                    headIn.setValue("sign_", sign);
                    headIn.setValue("choose", choose);
                }
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check
                    .callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s",
                                tbNo, it));
            }
            // work_flow_ marks in the modify page's buffer that a check went through; flowIt is
            // left off the redirect on success.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranOD.modify?tbNo=" + tbNo);
        }
    }
    
    // 从Excel导入商品到已打开的销售订单中
    public IPage importExcel() throws InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("导入资料"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(
                Lang.as("注：导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填yes！"));
        
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        
        new UIText(form).setText(String.format(
                "<p style=\"margin:1em 0 0 1em;\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        
        jspPage.addScriptCode((html) -> {
            // javaScript action
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('%s');", Lang.as("系统正在导入..."));
            html.println("});");
        });
        
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // Corps 181029 and 222012 use their own template and their own append routine; every
            // other corp uses the shared ones. The same test is repeated below and must stay in
            // step with this one.
            if (!"181029".equals(this.getCorpNo())
                    && !"222012".equals(this.getCorpNo())) {
                // 通用模版
                imp.setTemplateId("TFrmTranOD.import");
            } else {
                // 专用模版
                imp.setTemplateId("TFrmTranOD.import_181029");
            }
            imp.init(this);
            // The same form posts both buttons; the exportTemplate flag sends the template file
            // straight to the response, so no page is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            else if ("true"
                    .equals(imp.dataSet().head().getString("importFile"))) {
                /*
                 * 执行文件导入的代码
                 */
                if (!"181029".equals(this.getCorpNo())
                        && !"222012".equals(this.getCorpNo())) {
                    // 通用模版
                    imp.setTemplateId("TFrmTranOD.import");
                } else {
                    // 专用模版
                    imp.setTemplateId("TFrmTranOD.import_181029");
                }
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");
                // An empty data set means no file was uploaded.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }

                // Reads the uploaded sheet using the row that holds the form fields.
                DataSet data = imp.readFileData(dataSet.current());
                DataSet partData = PdmServices.TAppPartInfo.searchByOldBarCodeOrCodes
                        .callLocal(this, data).elseThrow();
                // Each Excel code is matched first as an old barcode, then as a current code, and
                // is always replaced by the current Code_; a code matching neither stops the whole
                // import.
                for (DataRow dataRow : data) {
                    if (!partData.locate("OldBarcode_",
                            dataRow.getString("PartCode_"))) {
                        // 如果原旧条形码找不到商品
                        if (!partData.locate("Code_",
                                dataRow.getString("PartCode_"))) {
                            throw new DataValidateException(String.format(
                                    Lang.as("商品编号 %s 没有找到，请确认"),
                                    dataRow.getString("PartCode_")));
                        }
                    }
                    dataRow.setValue("PartCode_", partData.getString("Code_"));
                }
                if (!"181029".equals(this.getCorpNo())
                        && !"222012".equals(this.getCorpNo())) {
                    excelAppend(data, tbNo);
                } else {
                    excelAppend_181029(data, tbNo);
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            
        } catch (ColumnValidateException err) {
            // Row and column come zero-based from the exception and are shown one-based, so row 0
            // column 2 appears as "第1行第3列".
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1,
                            err.getCol() + 1, escapeHtml(err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form)
                    .setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
        return jspPage;
    }
    
    // 获取客户原始单价
    public IPage getCusOriUP() throws PartNotFindException,
            SupNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        String cusCode = getRequest().getParameter("cusCode"),
                partCode = getRequest().getParameter("partCode");
        double oriUP = Utils
                .strToDoubleDef(getRequest().getParameter("oriUP"), 0),
                num = Utils.strToDoubleDef(getRequest().getParameter("num"),
                        0);
        String currency = getRequest().getParameter("currency"),
                defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String commonCusCode = EntityQuery
                .findOne(this, CusInfoEntity.class, cusCode).get()
                .getCommonCusCode_();
        // A customer with no common customer code uses its own code as the common code in the
        // price lookup.
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        
        double value = 0.0;
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode,
                commonCusCode);
        price.prepare(partCode);
        
        ProductPrice productPrice = price.of(partCode);
        // A foreign-currency price is looked up only if the currency menu is enabled and both
        // currencies are given and different; that path has no fallback to the posted price.
        if (isOrderMenu && currency != null && !"".equals(currency)
                && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            // 定制的销售价格
            value = productPrice.orGetCCPrice(currency, num)
                    .orGetCommonCCPrice(currency, num).get();
        } else {
            // 原始销售合约单价
            value = productPrice.orGetCCPrice(num)
                    .orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice()
                    .orElse(oriUP);
        }
        
        return new JsonPage(this).setData(value);
    }
    /*
     * 通过导入的数据，填入销售单中，动态生成商品列表
     */
    private void excelAppend(DataSet dataSet, String tbNo)
            throws WorkingException, DataValidateException {
        String key1 = getUserCode(), key2 = "TFrmTranOD.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key1,
                key2)) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                /*
                 * 打开原有的单据，把导入的数据逐行章到产品列表中
                 */
                DataSet dataOD = obj.open(tbNo);
                // Import only works on an order with no detail lines yet; any existing line aborts
                // before anything is changed.
                if (!dataOD.eof()) {
                    throw new WorkingException(
                            String.format(
                                    Lang.as("单据 %s 已存在商品，不允许导入！"),
                                    tbNo));
                }
                String cusCode = dataOD.head().getString("CusCode_");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                // Every row is checked (non-empty code, product found, quantity and price above 0)
                // before it is added; one bad row throws, and since modify() is never reached,
                // nothing from this file is saved.
                for (dataSet.first(); dataSet.fetch(); ) {
                    String partCode = dataSet.getString("PartCode_");
                    if (Utils.isEmpty(partCode)) {
                        throw new DataValidateException(
                                Lang.as("商品编号不允许为空，不允许导入，请检查Excel！"));
                    }
                    /*
                     * 检查商品编码是否存在，返回的数据有商品属性、库存量及价格
                     */
                    ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                            .callLocal(this,
                                    DataRow.of(
                                            "Code_", partCode,
                                            "CusCode_", cusCode));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                    double num = dataSet.getDouble("Num_"),
                            oriUP = dataSet.getDouble("OriUP_");
                    if (num <= 0) {
                        throw new DataValidateException(
                                Lang.as("excel中存在数量小于或等于0的商品，不允许导入！"));
                    }
                    if (oriUP <= 0) {
                        throw new DataValidateException(
                                Lang.as("excel中存在单价小于或等于0得商品，不允许导入！"));
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format(
                                Lang.as("未找到商品编号 %s 的对应信息，请检查是否已停用！"),
                                partCode));
                    }
                    /*
                     * 如果已存在相同的产品编号则相加数量，否则，增加一行商品
                     */
                    if (dataOD.locate("PartCode_;IsFree_;SPNo_",
                            partCode, spareStatus, "")) {
                        // 相同编号
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    } else {
                        // 不同编号
                        dataOD.append();
                        dataOD.copyRecord(data.current(),
                                "GoodUP_;Desc_;Spec_;OriUP_;Unit_;Rate1_;UPControl_".split(";"));
                        // The Excel unit price overrides the OriUP_ copied from the product lookup
                        // just above, and must be set before Discount_ is worked out from it.
                        dataOD.setValue("OriUP_", oriUP);
                        // Discount_ is the entered price over the standard price, rounded to two
                        // decimals, e.g. OriUP_ 8 and GoodUP_ 10 give 0.8; when either price is 0
                        // it falls back to 1 so the division never runs on a zero GoodUP_.
                        if (dataOD.getDouble("OriUP_") != 0.0 && dataOD.getDouble("GoodUP_") != 0.0){
                            dataOD.setValue("Discount_",
                                    Utils.formatFloat("0.##", dataOD.getDouble("OriUP_")  / dataOD.getDouble("GoodUP_")));
                        } else {
                            dataOD.setValue("Discount_", 1);
                        }
                        dataOD.setValue("Num_", num);
                        dataOD.setValue("MakeNum_", 0);
                        dataOD.setValue("InNum_", 0);
                        dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                        // It_ takes the record number right after append, so imported lines are
                        // numbered in the order they are added.
                        dataOD.setValue("It_", dataOD.recNo());
                        dataOD.setValue("TBNo_", tbNo);
                        dataOD.setValue("PartCode_", partCode);
                        // With per-line warehouse control on, the product lookup's warehouse is
                        // used; otherwise each line inherits the order head's warehouse.
                        if (cwCtrl) {
                            dataOD.setValue("CWCode_",
                                    data.getString("CWCode_"));
                        } else {
                            dataOD.setValue("CWCode_",
                                    dataOD.head().getString("WHCode_"));
                        }
                        dataOD.setValue("Final_", false);
                        dataOD.setValue("IsFree_", spareStatus);
                        // The delivery date defaults to the order date plus 3 days.
                        dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day,3));
                        dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                        /*
                         * 商品的备注
                         */
                        dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                    }
                    /*
                     * 计算数量及金额
                     */
                    if (dataOD.getDouble("Rate1_") == 0)
                        dataOD.setValue("Rate1_", 1);
                    // Num1_ is the quantity in the secondary unit; Rate1_ was just forced to at
                    // least 1 so this never divides by zero. Example: Num_ 24 with Rate1_ 12 gives
                    // Num1_ 2.
                    dataOD.setValue("Num1_", dataOD.getDouble("Num_")/dataOD.getDouble("Rate1_"));
                    // SpareNum_ follows the current import row's gift flag; because merging only
                    // matches rows with the same IsFree_, that flag always agrees with the located
                    // order line.
                    dataOD.setValue("SpareNum_", (spareStatus ? dataOD.getDouble("Num_") : 0));
                    if (dataOD.getBoolean("IsFree_")) {
                        // Free (gift) lines keep their unit price and quantity but carry no
                        // amount: OriAmount_ is forced to 0, so 10 free units at 5.00 give 0,
                        // while paid lines give 10 × 5.00 = 50.00.
                        dataOD.setValue("OriAmount_", 0);
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    }
                }
                // Saving happens once after all rows are built; a failed save reports the record's
                // message and skips the success message and the shopping-cart write.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                
                buff.setValue("msg", Lang.as("添加成功！"));
                Application.getBean(this, ShoppingImpl.class)
                        .write(TBType.OD, tbNo, dataOD.size());
            }
        }
    }

    /**
     * Imports Excel rows into an order that has no lines yet; any bad row throws before modify(),
     * so nothing is saved unless every row passes.
     */
    private void excelAppend_181029(DataSet dataSet, String tbNo) throws PartNotFindException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                "TFrmTranOD.modify"}); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            DataSet dataOD = obj.open(tbNo);
            // The order must be empty; the line numbering below relies on starting from zero
            // lines.
            if (!dataOD.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已存在商品，不允许导入！"), tbNo));
            }
            // 获取客户代码
            String cusCode = dataOD.head().getString("CusCode_");
            // 是否按商品取仓别
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 报价单抓取
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            price.setCcNo(dataOD.head().getString("CCNo_"));
            // All part codes are registered with the price lookup before the loop so price.of()
            // can answer each one.
            dataSet.forEach((item) -> price.prepare(item.getString("PartCode_")));

            dataSet.first();
            while (dataSet.fetch()) {
                // 商品编号
                String partCode = dataSet.getString("PartCode_");
                if (Utils.isEmpty(partCode)) {
                    throw new DataValidateException(Lang.as("商品编号不允许为空，不允许导入，请检查Excel！"));
                }
                //是否为赠品
                boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                //件数
                double num1 = dataSet.getDouble("Num1_");
                // Zero or negative piece counts are refused, which also keeps the amount
                // calculation non-negative.
                if (num1 <= 0) {
                    throw new DataValidateException(Lang.as("excel中存在件数小于或等于0的商品，不允许导入！"));
                }
                //查询商品信息
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet data = svr.dataOut();
                if (data.eof()) {
                    throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
                }
                // Classify_ 1 parts are refused here.
                if (data.getInt("Classify_") == 1) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 为型号商品，不允许导入！"), partCode));
                }
                //判断商品在单据中是否已经存在
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dataOD.setValue("Num1_", dataOD.getDouble("Num1_") + num1);
                } else {
                    //得到基础价格
                    dataOD.append();
                    dataOD.copyRecord(data.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_",
                            "UPControl_");
                    // 报价单有最高优先级
                    ProductPrice productPrice = price.of(partCode);
                    // Price order is quotation price, then last sale price, then base price; if
                    // none applies the product's own OriUP_ copied above is kept.
                    dataOD.setValue("OriUP_",
                            productPrice
                                    .orGetCCPrice(0.00)      // 第一优先
                                    .orGetLastPrice()        // 第二优先
                                    .orGetBasePrice()        // 第三优先
                                    .orElse(dataOD.getDouble("OriUP_")) // 保持原值
                    );

                    //重新计算折扣
                    if (dataOD.getDouble("OriUP_") == 0 || dataOD.getDouble("GoodUP_") == 0) {
                        dataOD.setValue("Discount_", 1);
                    } else {
                        dataOD.setValue("Discount_",
                                Utils.formatFloat("0.##", (dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_"))));
                    }
                    dataOD.setValue("CCNo_", productPrice.getCCNo());
                    dataOD.setValue("CCIt_", productPrice.getCCIt());
                    dataOD.setValue("Num1_", num1);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // Line number equals the record position, so it is only unique because the
                    // order had no lines when the import began.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl)
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    else
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    dataOD.setValue("Final_", false);
                    dataOD.setValue("IsFree_", spareStatus);
                    //默认出库日期
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    //当前库存
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                    //备注
                    dataOD.setValue("Remark_", dataSet.getString("Remark_"));

                }
                // Runs for both merged and new lines, so the unit rate is never left at 0; without
                // this Num_ would be 0 and the amount would vanish.
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                // Num_ is in base units, e.g. 3 pieces with Rate1_ 12 gives Num_ 36, and SpareNum_
                // below is 36 for a free line, 0 otherwise.
                dataOD.setValue("Num_", dataOD.getDouble("Num1_") * dataOD.getDouble("Rate1_"));
                dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                // Free lines keep their unit price but always carry a zero amount.
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                } else {
                    dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                }
            }
            // One save for the whole order; the success message and the shopping count are written
            // only after it succeeds.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            buff.setValue("msg", Lang.as("添加成功！"));
            Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
        }
    }

    /**
     * Turns null or an empty string into "0"; any other value is returned unchanged.
     */
    private String ifNull(String field) {
        return field == null || "".equals(field) ? "0" : field;
    }

    /**
     * 将来源记录复制到订单单身
     *
     * @param record       来源数据
     * @param dsOD         订单单身数据
     * @param product      商品编号
     * @param currency     订单币别
     * @param cusCode      客户
     * @param defCurrency  默认币别
     * @param isOrderMenu  是否按订单币别取价并格式化金额
     * @param cwCtrl       是否按商品取仓别
     * @param productPrice 商品报价
     */
    private void copySPtoOD(DataRow record, DataSet dsOD, String product, String currency, final String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwCtrl, ProductPrice productPrice) throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsOD.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        // Lines from the same source document, part and free flag are merged; the merged line
        // keeps its first price.
        if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
            // Recomputed from the new total so a free line stays fully free.
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
        } else {
            dsOD.append();
            dsOD.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            if (cwCtrl)
                dsOD.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("SPNo_", record.getString("TBNo_"));
            dsOD.setValue("PartCode_", record.getString("PartCode_"));
            dsOD.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsOD.setValue("Discount_", record.getDouble("Discount_"));
            dsOD.setValue("OriUP_", record.getDouble("OriUP_"));

            // For an order in a currency other than the default, only a quotation in that currency
            // is accepted; the source price is replaced and the discount reset to 1.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice
                        .orGetCCPrice(currency, 0.00).get();

                // A zero quotation price means none exists for this currency, so the whole add is
                // stopped instead of pricing the line at 0.
                if (oriUP == 0) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                            record.getString("PartCode_"), cusCode, currency) + "<br/>");
                }
                dsOD.setValue("GoodUP_", oriUP);
                dsOD.setValue("OriUP_", oriUP);
                dsOD.setValue("Discount_", 1);
                dsOD.setValue("CCNo_", productPrice.getCCNo());
                dsOD.setValue("CCIt_", productPrice.getCCIt());
            }
            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
            dsOD.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsOD.setValue("Num_", num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
            dsOD.setValue("Remark_", record.getString("Remark_"));
            dsOD.setValue("CurStock_", ds.getDouble("Stock_"));
            dsOD.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // Without a secondary unit the base unit is used with rate 1, so Num1_ below equals Num_;
        // e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
        if (!"".equals(record.getString("Unit1_"))) {
            dsOD.setValue("Unit1_", record.getString("Unit1_"));
            dsOD.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsOD.setValue("Unit1_", record.getString("Unit_"));
            dsOD.setValue("Rate1_", 1);
        }
        // Rate1_ comes from the source record; a value of 0 there would make this divide by zero.
        dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));

        if (dsOD.getBoolean("IsFree_")) {
            dsOD.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount to the currency's decimal places; other
            // callers keep the raw product.
            if (isOrderMenu) {
                // 根据币别处理小数位数
                dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                        dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
            } else {
                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
            }
        }
        // Each call posts one line; callers save the order themselves.
        dsOD.post();
    }

    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TFrmTranOD.modify", Lang.as("修改销售订单"));
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        build.setPhotograph(false);
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    // 从Excel导入销售订单
    public IPage importOD222019() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.setPageTitle(Lang.as("Excel导入"));

        this.setName(Lang.as("销售订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as(
                "注：从excel导入销售订单，请以管理编号做为同一张单的标识,导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填Y！") + Lang.as("同商品编号不会合并！如果存在相同管理编号的草稿单，相同管理编号的Excel数据也会导入到相同管理编号的草稿单"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p style=\"margin:1em 0 0 1em;\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranOD.importOD222019");
            imp.init(this);
            // The same request either downloads the template or imports, decided by which button's
            // hidden value is "true".
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Rows are only read here; the import runs later in a background queue, so the
                    // page reports that it was queued, not that it succeeded.
                    DataSet data = imp.readFileData(dataSet.current());
                    AsyncServiceData svr = new AsyncServiceData(this, TradeServices.TAppTranOD.importExcel222019);
                    svr.dataIn().appendDataSet(data);
                    svr.setSubject(Lang.as("批次导入销售订单"));
                    SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
                    new UIText(form).setText(String.format("<p>%s</p>",
                            Lang.as("数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！")));
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown one-based for the user; the row is shown as reported.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    public IPage batchStatus1() {
        String[] chk = getRequest().getParameterValues("items");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                "TFrmTranOD"})) {
            // No selection means nothing was ticked; the message is carried across the redirect in
            // the user buffer.
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需生效的销售订单，请选中后再生效！"));
                return new RedirectPage(this, "TFrmTranOD");
            }
            String msg = "";
            // Orders are set to status 1 one by one; the first failure stops the batch, so orders
            // before it stay done and later ones are untouched.
            for (String tbNo : chk) {
                LocalService svr = new LocalService(TradeServices.TAppTranOD.update_status.id());
                if (!svr.exec(this, DataRow.of("TBNo_", tbNo, "Status_", 1)).isOk()) {
                    msg = tbNo + Lang.as("生效失败，原因：") + svr.message();
                    break;
                }
            }
            buff.setValue("msg", !"".equals(msg) ? msg : Lang.as("批次生效完成！"));
            return new RedirectPage(this, "TFrmTranOD");
        }
    }

    /*
     * 修改订单
     */
    public IPage modifyFromOW() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改单据"));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        jspPage.addScriptCode((html) -> {
            html.println("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            {
                LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());

                DataSet dataOut = svr.dataOut();
                dataOut.first();
                DataRow head = dataOut.head();
                search.setRecord(head);
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String cusCode = dataOut.head().getString("CusCode_");
                CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUpLevel);

                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("订单编号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
                new StringField(search, Lang.as("发货仓别"), "WHCode_").setReadonly(true);
                new CodeNameField(search, Lang.as("付款客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new CodeNameField(search, Lang.as("收货客户"), "RecCode_").setNameField("RecName_").setReadonly(true);
                new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_").setReadonly(true);
                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                    if (salesSlip) {
                        new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                    }
                    // 外币
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                        new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                        new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                        // 外币小数位
                        new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                        int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                        search.current().setValue("Point1_", point1);
                        // 公司本位币小数位
                        new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                        int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                        search.current().setValue("Point2_", point2);
                        // 本币币别
                        new StringField(search, Lang.as("默认币别"), "DefCurrency_").setHidden(true);
                        search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                    }
                }
                new StringField(search, Lang.as("计划交期"), "OutDate_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
                new StringField(search, Lang.as("物流信息"), "Logistics_").setReadonly(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new ExpendField(search, Lang.as("其他内容"), "other");
                new DoubleField(search.getExpender(), Lang.as("税金"), "Tax_").setReadonly(true);
                new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveNumToOW',this)");

                LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
                svr1.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                search.setRecord(svr1.dataOut().head());

                //明细表单
                UIForm acform = new UIForm(jspPage.getContent());
                DataGrid grid = new DataGrid(acform);

                grid.setDataSet(dataOut);
                grid.setId("grid");

                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col11 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col11.setAlign("center");

                DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(false);

                // 标准价
                DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);

                // 折数
                DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);

                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    /*
     * 保存订单
     */
    public String saveNumToOW() throws IOException, WorkingException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // 判断是否有单号
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 判断是否为日期
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();

            // 表头资料更新
            dataOut.head().copyValues(dataSet.head());

            // 表身更新
            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            // 只处理订单所需要的字段
            FieldDefs defs = new FieldDefs();
            for (var code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_"))
                defs.add(code);

            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            while (dataSet.fetch()) {
                // 判断数量是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 更新单价（的小数位）
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));

                // 比率为0时默认为1
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }

                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    // 赠品：SpareNum_ 记为数量，金额清零
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0
                    );
                } else {
                    // 重新处理原币金额
                    dataOut.setValue("SpareNum_", 0);

                    if (isOrderMenu) {
                        // 若启用订单外币菜单时，计算订单外币金额
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num));
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                        }
                    } else {
                        // 未启用外币菜单时，按两位小数位处理
                        dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }

            //判断总金额是否为数字
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format(Lang.as("总金额%s传入错误,请校验并传入数字"), dataOut.head().getString("TOriAmount_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 获取与csm的对接信息
            CsmAccessEntity csmAccessEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", dataOut.head().getString("WHCode_"));
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new WorkingException(Lang.as("未申请接入云仓，请先申请通过后再操作！"))).get();
            RemoteToken config = new RemoteToken(this, csmAccessEntity.getCsm_corp_no_());
            //修改云仓订单接口中该订单的信息
            ServiceSign svr2 = CsmServices.SvrTranOW.modifyNum.callRemote(config, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 已经处理数据完成，可以写入数据库
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isOk()) {
                // 订单保存成功
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                // 订单保存失败
                rm.setMessage(svr3.message());
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * 下游采购明细
     *
     * @return page
     */
    public IPage vineODDetail() throws DataValidateException, CusNotFindException {
        var jspPage = new UICustomPage(this);
        // 左侧选单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.setPageTitle(Lang.as("下游采购明细"));
        // 下方 超链接连接 帮助
        var toolbar = jspPage.getToolBar(this);
        // 帮助
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询时间范围内的下游采购明细报表"));

        // 创建 footer组件
        UIFooter footer = jspPage.getFooter();
        // 全选
        footer.setCheckAllTargetId("checkBoxName");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // 查询条件
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail");
        try {
            var search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.vineODDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(TFrmTranOD.this.getClass().getSimpleName() + "_vineODDetail_search");
            var formStyle = search.defaultStyle();
            // 查询文本框，模糊查询
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // 选择客户
            search.addBlock(formStyle.getCodeName(
                            Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog(), "", "true")
                    .placeholder(Lang.as("请点击获取客户")));
            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // 初始化日期
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To",
                    new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 打印表单
            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranOD.sendDetailPrint");
            form2.addHidden("class", "TExportODVineDetail");

            // 数据展示
            DataSet dataOut = new DataSet();
            var cusCorp = "";
            if (search.dataRow().hasValue("CusCode_")) {
                try {
                    // 获取当前客户的下游帐套
                    cusCorp = TAppCusShareBrand.GetCusVineCorp(this, search.dataRow().getString("CusCode_"));
                } catch (Exception e) {
                    // Clearing the cached customer code and name stops the failing customer from
                    // being read back into the search form on the next request, so the page does
                    // not keep hitting the same error.
                    buff.setValue("CusCode_", "");
                    buff.setValue("CusCode__name", "");
                    return jspPage.setMessage(e.getMessage());
                }
                var config = new RemoteToken(this, cusCorp);
                // 条件
                search.dataRow().setValue("SupCorpNo_", getCorpNo());
                // The query runs against the customer's downstream account, not the current one;
                // SupCorpNo_ tells that account which supplier's rows to return.
                ServiceSign svr = TradeServices.TAppTranOE.searchCusDADetail.callRemote(config, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr.dataOut();
                // The export key from this query goes into form2 so that sendDetailPrint can pass
                // it to the print tool along with the ticked rows.
                form2.addHidden("key", svr.getExportKey());
            } else {
                jspPage.setMessage(Lang.as("请选择客户进行查询！"));
            }

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The value joins order number and line number with a backtick, for example
                // "OD001`3"; sendDetailPrint passes these strings on unchanged as the UIDS list
                // and as the tbNos checked by the remote service.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"));
            });
            // 序号
            new ItField(grid);
            // 单号
            new StringField(grid, Lang.as("订单单号"), "TBNo_", 6).createText((record, html) -> {
                html.println("%s-%s", record.getString("TBNo_"), record.getString("It_"));
            });
            // 订单日期
            new DateField(grid, Lang.as("订单日期"), "TBDate_");
            // 品名规格
            new StringField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            // 管理编号
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 3);

            // Only this downstream account gets the extra product configuration columns; for every
            // other account the grid stops at the management number.
            if ("214021".equals(cusCorp)) {
                // 客户名称
                new StringField(grid, Lang.as("客户名称"), "CusName_", 3);
                // 客户型号
                new StringField(grid, Lang.as("客户型号"), "ConfigKHXH_", 3);
                // 面料
                new StringField(grid, Lang.as("面料"), "ConfigML_", 3);
                // 规格
                new StringField(grid, Lang.as("规格"), "ConfigGG_", 3);
                // 唛头
                new StringField(grid, Lang.as("唛头"), "Maitou_", 3);
                // 标准工艺
                new StringField(grid, Lang.as("标准工艺"), "ConfigBZGY_", 3);
                // 特定要求
                new StringField(grid, Lang.as("特定要求"), "ConfigTDYQ_", 3);
                // 生产要求
                new StringField(grid, Lang.as("生产要求"), "ConfigSCYQ_", 3);
            }

            // 列: 备注按钮
            AbstractField opera = new OperaField(grid, Lang.as("备注"), 3);
            opera.setValue(Lang.as("备注")).setShortName("");
            opera.createUrl((row2, url) -> {
                // The script toggles the second grid line, whose row id is built from the same
                // record number, so the link and the remark line must keep the same "tr<recNo>_1"
                // form.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row2.dataSet().recNo()));
            });
            // 第二行
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            // The remark cell spans as many columns as the master line has fields, so the remark
            // stretches across the full row width.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // 只在PC上可扩展
            if (!getClient().isPhone()) {
                // 根据备注判断展现 隐藏
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 增加url
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 创建按钮
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("打印报表"));
            url2.setSite("javascript:submitForm('form2')");
            // 显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by sendDetailPrint is shown once and then cleared, so
            // it does not appear again on reload.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The buffer is closed on every path, including the early returns after a failed
            // customer lookup or a failed remote query.
            buff.close();
        }
        return jspPage;
    }

    /**
     * 发送打印消息到打印工具
     *
     * @return p
     */
    public IPage sendDetailPrint() throws CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            // 初始化
            buff.setValue("command", "printFile");
            // 设置打印类
            buff.setValue("printClassName", "TRptODVineDetail");
            buff.setValue("lastUrl", "TFrmTranOD.vineODDetail");
            buff.setValue("exportKey", getRequest().getParameter("key"));

            String[] checkBox = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, the user is sent back to the query page with a message, and the
            // print buffer is left without UIDS.
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }
            // 判断客户代码
            if (Utils.isEmpty(buff1.getString("CusCode_"))) {
                buff1.setValue("msg", Lang.as("缓存出错，客户代码不存在，请重新查询！"));
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            // 获取当前客户的下游帐套
            var cusCorp = TAppCusShareBrand.GetCusVineCorp(this, buff1.getString("CusCode_"));

            // 校验信息
            ServiceSign svr = TradeServices.TAppTranOE.verifyCusDADetail
                    .callRemote(new RemoteToken(this, cusCorp),
                            DataRow.of("tbNos", JsonTool.toJson(checkBox)));
            // When the remote check fails, its message is stored for the query page and no print
            // parameters are written.
            if (svr.isFail(msg -> buff1.setValue("msg", msg))) {
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            // UIDS
            StringBuilder uids = new StringBuilder();
            for (String uid : checkBox) {
                uids.append(uid).append(",");
            }
            // Every entry was followed by a comma, so the last character is cut off; checkBox is
            // known non-empty here, so at least one uid and one comma exist. Example: "A01`1" and
            // "A01`2" give "A01`1,A01`2".
            buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));

            // 其他参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("TRptODVineDetail", "");
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        // This redirect is reached only when every check passed and UIDS and params are in the
        // FrmSendPrint buffer.
        return new RedirectPage(this, "FrmSendPrint");
    }

    public void ksAppendBody() throws IOException {
        var map = new HashMap<String, Object>();
        try (var recordForm = new TFrmTranODRecord(this);
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            var tbNo_KS = getRequest().getParameter("tbNo");
            // The order number comes from the user's modify buffer, so the line is added to
            // whichever order the user last opened for editing, not to one named in the request.
            var tbNo_OD = buff.getString("tbNo");
            DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).elseThrow();
            DataSet dsOD = recordForm.open(tbNo_OD);

            var partCode = dsKS.head().getString("part_code_");
            // The complaint's source number is used to load the record that supplies the quantity
            // and product data for the new line.
            var doNo = dsKS.head().getString("src_no_");

            StringBuilder msg = new StringBuilder();
            // 获取bc信息
            DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).elseThrow();

            // 录入数量
            double num = dataOut.getDouble("Num_");
            // 将商品添加到订单明细
            if (dataOut.locate("PartCode_", partCode)) {
                // A line counts as the same line only if part code, free flag and SPNo_ all match;
                // it then has its quantity raised rather than a second line added, and the spare
                // quantity is reset to the new total.
                if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, true, dataOut.getString("SPNo_"))) {
                    dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
                    dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                } else {
                    dsOD.append();
                    String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_",
                            "BoxOriAmount_"};
                    dsOD.copyRecord(dataOut.current(), fields);
                    dsOD.setValue("CorpNo_", getCorpNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    // The line number is set from the record position right after append, so new
                    // lines are numbered by their position in the order.
                    dsOD.setValue("It_", dsOD.recNo());
                    // The ship date is copied from the order header, so the new line matches the
                    // rest of the order.
                    dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
                    dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                    dsOD.setValue("OriAmount_", 0);
                }
            }

            if (!"".equals(msg.toString())) {
                map.put("msg", msg);
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // The complaint is marked as handled only after the order has been saved, and it is
            // linked to that order number.
            if (recordForm.modify()) {
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this,
                        DataRow.of("tb_no_", tbNo_KS, "handle_status_",
                                CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_OD));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                // The shopping record is written with the new line count of the order, which is
                // also sent back to the page.
                shopping.write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            } else {
                map.put("msg", recordForm.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        } catch (Exception e) {
            // Any error along the way, including a failed download, is logged and returned to the
            // page as a JSON message instead of being thrown.
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    public IPage selectMaterial() {
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择材料"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptCode((html) -> {
            html.print("trCheck();");
            html.print("page_main(0);");
        });

        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");

        // 工作栏
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("用于添加销售订单中的成品材料到单据中"));

        // 取出缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectMaterial")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError(Lang.as("缓存出错，找不到单据编号"));
            }

            // 字段区域
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMaterial_search");
            search.dataRow().setValue("TBNo_", tbNo);
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
            new UIInputText().setValue("1")
                    .setStyle("width:3em;")
                    .setOwner(footer.getOperation());
            footer.addButton(Lang.as("添加"), "javascript:postPartCode(false, false, 'OD')");
            footer.addButton(Lang.as("添加并返回"), "javascript:postPartCodeBack('TFrmTranOD.modify','OD')");
            footer.addButton(Lang.as("赠品"), "javascript:postPartCode(true, false, 'OD')");

            ServiceSign svr = TradeServices.TAppTranOD.selectMaterial.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print(
                        "<input type='checkbox' id='chkPartCode' name='chkPartCode' value='%s`%s`%s'/>",
                        escapeHtml(record.getString("PartCode_")), record.getDouble("AssNum_"),
                        record.getBoolean("Select_"));
            });
            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 2);
            StringField col8 = new StringField(grid, Lang.as("料号"), "PartCode_", 5);
            col8.createText((ds, html) -> {
                if (ds.hasValue("OldPartCode_")) {
                    String oldPartCode = String.format(
                            "<div><font style='color:#999;'>%s</font></div>",
                            escapeHtml(ds.getString("OldPartCode_")));
                    html.print(String.format(
                            "<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>%s</div>%s",
                            escapeHtml(ds.getString("PartCode_")), oldPartCode));
                } else {
                    html.print(escapeHtml(ds.getString("PartCode_")));
                }
            });
            AbstractField col2 = null;
            col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 18);
            col2.createText((ds, html) -> {
                if (ds.hasValue("OldPartCode_")) {
                    String desc = String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>"
                            + "<a href='PartInfo?code=%s'><span style='display: inline-block;line-height: 1;padding: 2px;color: #008738;border: 1px solid #008738;margin-right: 6px;'>%s</span>%s</a> "
                            + "<font style='color: #203346;'>%s</font>"
                            + "</div>",
                            escapeHtml(ds.getString("PartCode_")), Lang.as("替"), escapeHtml(ds.getString("Desc_")),
                            escapeHtml(ds.getString("Spec_")));
                    String oldDesc = String.format("<div><a href='PartInfo?code=%s' style='color: #999;'>"
                            + "<span style='display: inline-block;line-height: 1;padding: 2px;border: 1px solid #999;margin-right: 6px;'>%s</span>%s</a> "
                            + "<font style='color: #999;'>%s</font>"
                            + "</div>",
                            escapeHtml(ds.getString("OldPartCode_")), Lang.as("原"), escapeHtml(ds.getString("OldDesc_")),
                            escapeHtml(ds.getString("OldSpec_")));
                    html.print(desc);
                    html.print(oldDesc);
                } else {
                    html.print("<a href='PartInfo?code=%s'>%s</a> <font style='color: #203346;'>%s</font>",
                            escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")),
                            escapeHtml(ds.getString("Spec_")));
                }
            });
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField col9 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            AbstractField col5 = new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
            AbstractField col6 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
            AbstractField col7 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            StringField col11 = new StringField(grid, Lang.as("随单发货"), "Select_", 3);
            col11.setAlign("center").createText((ds, html) -> {
                Boolean select = ds.getBoolean("Select_");
                if (ds.hasValue("Select_")) {
                    html.print(select ? Lang.as("是") : Lang.as("否"));
                }
            });
            AbstractField col10 = new StringField(grid, Lang.as("备注"), "Remark_", 5);

            ServiceSign svr2 = TradeServices.TAppTranOD.searchECN.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                return jspPage.setMessage(svr2.message());
            }
            DataSet dataOut2 = svr2.dataOut();
            if (!dataOut2.eof()) {
                UISheetHelp section2 = new UISheetHelp(toolBar);
                section2.addLine("<font style='color: #FF9900;font-size: 15px'>%s%s</font>",
                        Lang.as("存在草稿或签核状态下的ECN变更单："),
                        dataOut2.records().stream()
                                .map(item -> item.getString("tb_no_"))
                                .collect(Collectors.joining(",")));
            }

            // 显示缓存中的提示消息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 手机版的布局与PC版明显不同，因此要单独指定列位置
            if (isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage appendPartInfo() {
        String cusCorpNo = this.getRequest().getParameter("cusCorpNo");
        String cusPart = this.getRequest().getParameter("cusPart");
        String cusCode = this.getRequest().getParameter("cusCode");
        String tbNo_DA = getRequest().getParameter("tbNo_DA");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {

            // 从下游商户下载商品
            DataSet partSet = ErpServer.target(ApiPartInfo.class, cusCorpNo).download_PartInfo(this, DataRow.of("Code_", cusPart));
            if (partSet.isFail()) {
                buff.setValue("msg", partSet.message());
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            if (partSet.eof()) {
                buff.setValue("msg", String.format(Lang.as("%s 未找到商品编号为 %s 的商品"), cusCorpNo, cusPart));
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }

            // 加入商品档案资料
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode).setValue("CusCorpNo_", cusCorpNo);
            dataIn.append().setValue("cusPart", cusPart);
            ServiceSign svr2 = CrmServices.TAppSyncCus.appendFromCusByCode.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }

            buff.setValue("msg", Lang.as("新增商品成功，并建立对照关系"));
        }
        return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
    }

    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();
        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            new UISpan(cusList.addItem()).setOnclick(String.format("postForm(`TFrmTranOD`, {CusCode_: `%s`, CusCode__name: `%s`})", dataSet.getString("CusCode_"), dataSet.getString("CusName_")))
                    .setText(dataSet.getString("CusName_"));
        }
        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmTranOD");
            form.dataRow(DataRow.of("SearchText_", ""));
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton().submitValue("search_"))
                    .option("_searchTextTitle", "");
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
