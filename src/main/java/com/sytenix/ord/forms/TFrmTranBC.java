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
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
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
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.admin.LogisticsTools;
import com.sytenix.admin.services.TAppLogistics;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.ord.custom.KdApiEOrderDemo;
import com.sytenix.ord.custom.KdElectronicReturn;
import com.sytenix.ord.custom.TranBCHasDAReport;
import com.sytenix.ord.entity.CargoAppendHeadEntity;
import com.sytenix.ord.report.PrintBCReport;
import com.sytenix.ord.report.TranBCOutReport;
import com.sytenix.ord.report.TranBCReport;
import com.sytenix.ord.report.TranBCReport_132004;
import com.sytenix.ord.services.SvrPlatformLoginsics;
import com.sytenix.ord.utils.SPParts;
import com.sytenix.stock.forms.IqcCreateTB;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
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
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableNotODToBC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.AllowUpdateBCLogistics;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.taobao.LogisticsBrowserPrint;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIImageList;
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
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.BatchGetCusLastUP;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.camera.ApiWatermarkCamera;
import site.diteng.dpl.api.enclosure.ApiEnclosure;
import site.diteng.fpl.api.cargo.ApiFplCargoAppendDraft;
import site.diteng.fpl.api.cargo.ApiFplCargoOrder;
import site.diteng.trade.api.ApiCusInfo;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private DitengOss ditengOss;
    @Autowired
    private SqlmqContainer sqlmqContainer;

    public interface Plugin_TFrmTranBC_execute extends Plugin {
        default void execute_attachSearch(VuiForm search) {
        }

        default void execute_appendPhoneSelect(VuiBlock310101 itBlock, SsrBlockStyleDefault chunkStyle, DataSet dataOut) {
            // The default checkbox value is three values joined by backticks: document number,
            // status and customer code. This is the same format as the PC grid's "items" checkbox,
            // so script reading the selection handles both layouts alike.
            itBlock.slot0(chunkStyle.getCheckboxIt("items", () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("Status_"), dataOut.getString("CusCode_"))));
        }

        default void execute_attachFooter(UIFooter footer) {
        }

        default void execute_attachSheetUrl(UISheetUrl section, boolean isPhone) {
        }

        default void execute_attachExportSheetUrl(UISheetExportUrl section, ServiceSign svr) {
        }
    }

    @Override
    public IPage execute() throws ServiceExecuteException, IOException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售单"));

        UIFooter footer = jspPage.getFooter();

        // 增加单据的按钮
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmTranBC.appendStep1");
        }
        List<Plugin_TFrmTranBC_execute> plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranBC_execute.class);
        // 合并打印
        footer.addButton(Lang.as("合并打印"), "javascript:mergePrint();");

        if (getClient().isPhone()) {
            plugins.forEach(plugin -> plugin.execute_attachFooter(footer));
        }

        ReportOptions report = new ReportOptions(this);
        boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
                html.println("initTFrmTranBCForm();");
                html.println("setFocusSelect('TBNo_,SearchText_');");
                if (getClient().isPhone()) {
                    html.println("initScrollBarHistory('main');");
                } else {
                    html.println("initScrollBarHistory('content');");
                }
            });

            jspPage.appendContent(html -> {
                //弹出的备注区域
                html.println("<div id='payRemark' style='display: none;'>");  //对话框区域
                html.println("<div>");
                html.println("<input type='hidden' id='tbNo' name='tbNo'/>"); //隐藏域（单号）
                html.println("<span style='vertical-align: top;'>%s</span>", Lang.as("内部备注："));
                html.println("<textarea id='payRemark' name='payRemark' rows='4' cols='20'></textarea>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='payRemarkMsg'></p>");  //红字提示
                html.println("<button id='save'>%s</button>", Lang.as("确认"));  //按钮
                html.println("</div>");
                html.println("</div>");
            });

            // 输出检索区
            DataRow searchData = new DataRow();
            searchData.setValue("TBNo_", "BC*");
            // These two corporations search back one month by default. All others default to
            // today's documents only.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                searchData.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
            } else {
                searchData.setValue("TBDate_From", new FastDate());
            }

            searchData.setValue("TBDate_To", new FastDate());
            // "-2" is the status preset used when nothing else is chosen. The form may replace it
            // from the buffer or request in readAll below.
            searchData.setValue("Status_", "-2");
            searchData.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchData);
            search.strict(false);
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getId() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getId() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("销售单号"), "TBNo_")).display(0);
            search.addBlock(style.getDate(Lang.as("单号起始"), "TBDate_From")).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "TBDate_To")).display(0);
            search.addBlock(style.getString(Lang.as("订单/料号"), "OrdNo_")).display(display);
            search.addBlock(style.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog())).display(display);
            // 业务人员
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()))
                    .display(display);
            // The status block is kept in a variable so that a workflow-signing option can be
            // added to it when workflow is on for BC documents.
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            fdStatus.display(display);

            // This fails with an exception, not a page message, if the options service gives no
            // head row.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BC.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", Lang.as("签核状态"));
            }

            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", DialogConfig.showUserDialog()))
                    .display(display);
            search.addBlock(style.getString(Lang.as("发货仓别"), "WHCode_").dialog(DialogConfig.showPartStockDialog()))
                    .display(display);
            Map<String, String> indexStringMap = new LinkedHashMap<>();
            indexStringMap.put("0", Lang.as("默认排序"));
            indexStringMap.put("1", Lang.as("金额升序"));
            indexStringMap.put("2", Lang.as("金额降序"));
            indexStringMap.put("3", Lang.as("收款类别升序"));
            indexStringMap.put("4", Lang.as("收款类别降序"));
            search.addBlock(style.getString(Lang.as("排序选择"), "Index_").toMap(indexStringMap)).display(display);

            Map<String, String> statusStringMap = new LinkedHashMap<>();
            statusStringMap.put("-1", Lang.as("所有备货状态"));
            statusStringMap.put("0", Lang.as("不需备货"));
            statusStringMap.put("1", Lang.as("待备货"));
            statusStringMap.put("2", Lang.as("备货中"));
            statusStringMap.put("3", Lang.as("备货完成"));
            statusStringMap.put("4", Lang.as("备货结案"));

            plugins.forEach(plugin -> plugin.execute_attachSearch(search));
            search.addBlock(style.getString(Lang.as("备货状态"), "ScanStatus_").toMap(statusStringMap)).display(display);
            search.addBlock(style.getBoolean(Lang.as("现金收款"), "CashAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("企业代收"), "FastAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("银行付款"), "BankAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("后付款"), "NoPay_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("包含赠品"), "IncludeSpare")).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.loadConfig(this);
            // readAll runs after all blocks and the saved config are in place. It fills searchData
            // from the request or the user buffer, so it must run before headIn is copied.
            search.readAll(getRequest(), "submit", "search");

            // 输出明细
            DataRow headIn = new DataRow();
            // The service input is a copy, so the remapping below never changes the values the
            // search form shows.
            headIn.copyValues(searchData);
            // Search flags are remapped before the call: NoPay_ becomes 0, CashAmount_ 1,
            // FastAmount_ 2 and BankAmount_ 3, so each checked box sends its payment-type code
            // rather than true. An unchecked box keeps its false value. searchData itself is left
            // untouched.
            if (headIn.getBoolean("NoPay_")) {
                headIn.setValue("NoPay_", 0);
            }
            if (headIn.getBoolean("CashAmount_")) {
                headIn.setValue("CashAmount_", 1);
            }
            if (headIn.getBoolean("FastAmount_")) {
                headIn.setValue("FastAmount_", 2);
            }
            if (headIn.getBoolean("BankAmount_")) {
                headIn.setValue("BankAmount_", 3);
            }
            ServiceSign svr = TradeServices.TAppTranBC.search.callLocal(this, headIn);
            // When the search fails, the page returns early with only the message. No grid, totals
            // or export links are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 若是手机数据，按单号排序
            if (getClient().isPhone()) {
                dataOut.setSort("TBNo_ DESC");
            }

            UIForm detailForm = new UIForm(jspPage.getContent());
            detailForm.setId("form2");
            detailForm.addHidden("tbNos", "");
            detailForm.setAction("TWebTranBCConfig.saveInspectionAll");

            // 创建明细
            if (getClient().isPhone()) {
                // 手机端显示
                VuiChunk chunk = new VuiChunk(detailForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 phoneBlock = new VuiBlock310101(chunk);
                // 预留多选插件
                plugins.forEach(plugin -> plugin.execute_appendPhoneSelect(phoneBlock, chunkStyle, dataOut));

                // 若无插件，则显示序号
                if (plugins.isEmpty()) {
                    phoneBlock.slot0(chunkStyle.getIt());
                }
                // 显示销售单号
                phoneBlock.slot1(commonStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBC.modify").putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // 显示操作
                phoneBlock.slot2(commonStyle.getCustomString("", "opera", () -> {
                    // PayRemark_ goes inside an HTML attribute, so it is escaped. Without this,
                    // quotes in a remark would break the link markup.
                    return String.format("<a href=\"javascript:void(0)\" onclick=\"javascript:updatePayRemark(this,'%s')\" data-value=\"%s\">%s</a>", dataOut.getString("TBNo_"), escapeHtml(dataOut.getString("PayRemark_")), Lang.as("内部备注"));
                }));
                // 显示客户名称
                VuiBlock1101 nameBlock = new VuiBlock1101(chunk);
                nameBlock.slot0(chunkStyle.getRowString(Lang.as("客户简称"), "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo").putParam("code", dataOut.getString("CusCode_")).putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                // 显示日期、业务人员、仓库
                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(chunkStyle.getString(Lang.as("出货日期"), "TBDate_"));
                dateBlock.slot1(commonStyle.getCustomString(Lang.as("业务人员"), "SalesName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo").putParam("code", dataOut.getString("SalesCode_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", Lang.as("销售单"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                }));
                dateBlock.slot2(chunkStyle.getString(Lang.as("仓别"), "WHCode_"));
                // 打印次数、建档人员、更新人员
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // -2 is the decimal-place argument for the formatted number. The same applies to
                // the other getDouble calls here.
                block3.slot0(commonStyle.getCustomString(Lang.as("印数"), "PrintTimes_", () -> "" + dataOut.getDouble("PrintTimes_", -2)));
                block3.slot1(chunkStyle.getString(Lang.as("建档人员"), "AppName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo").putParam("code", dataOut.getString("AppUser_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", Lang.as("销售单"));
                    return url.getUrl();
                }));
                block3.slot2(chunkStyle.getString(Lang.as("更新人员"), "UpdateName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo").putParam("code", dataOut.getString("UpdateUser_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", Lang.as("销售单"));
                    return url.getUrl();
                }));
                //税金、分拣单
                VuiBlock3201 taxBlock = new VuiBlock3201(chunk);
                taxBlock.slot0(commonStyle.getCustomString(Lang.as("税金"), "Tax_", () -> "" + dataOut.getDouble("Tax_", -2)));
                //是否生成分拣单
                if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting")) {
                    taxBlock.slot1(commonStyle.getCustomString(Lang.as("分拣单"), "CWSortingCount_", () -> {
                        if (dataOut.getInt("CWSortingCount_") > 0) {
                            return Lang.as("已生成");
                        } else {
                            return Lang.as("未生成");
                        }
                    }));
                }

                if (showWholesaleUP) {
                    VuiBlock1101 upBlock = new VuiBlock1101(chunk);
                    upBlock.slot0(commonStyle.getCustomRowString(Lang.as("总金额"), "TOriAmount_", () -> "" + dataOut.getDouble("TOriAmount_", -2)));
                }
                if (allowViewProfit) {
                    VuiBlock1101 profitBlock = new VuiBlock1101(chunk);
                    profitBlock.slot0(commonStyle.getCustomRowString(Lang.as("毛利"), "Profit_", () -> "" + dataOut.getDouble("Profit_", -2)));
                }

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString(Lang.as("企业内部备注"), "PayRemark_")).setCssClass("payRemark");
            } else {
                // 电脑端显示
                DataGrid grid = jspPage.createGrid(detailForm, dataOut);
                grid.setId("grid");
                AbstractField fdSelect = null;
                fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getInt("Status_"), record.getString("CusCode_"));
                });
                new ItField(grid);
                // 显示销售单号
                AbstractField fdTBNo = new TBNoField(grid, Lang.as("销售单号"), "TBNo_", "Status_").setShortName("");

                //改变tbNo的显示模式 如果tbNo正在抛转或抛转失败则显示抛转状态
                fdTBNo.createText(((dataRow, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBC.modify");
                    url.putParam("tbNo", dataRow.getString("TBNo_"));
                    html.print("<a href=\"%s\">%s</a>", url.getUrl(), dataRow.getString("TBNo_"));
                    // A document that is still transferring gets a second link carrying its
                    // ToBill_ code. A failed transfer links instead to the failed-task list,
                    // filtered by this number.
                    if (dataRow.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", "" + dataRow.getInt("ToBill_"));
                        html.print("<a href=\"%s\">(%s)</a>", url.getUrl(), Lang.as("抛转中"));
                    } else if (dataRow.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", dataRow.getString("TBNo_"));
                        html.print("<a href=\"%s\" target=\"%s\">(%s)</a>", url.getUrl(), "FrmTaskFailedList",
                                Lang.as("抛转失败"));
                    }
                }));
                // 显示日期
                new DateField(grid, Lang.as("出货日期"), "TBDate_");
                // 显示客户名称
                StringField fdCusCode = new StringField(grid, Lang.as("客户代码"), "CusCode_", 4);
                CusField fdCusName = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                fdCusName.createUrl((record, url) -> url.setSite("CusInfo").putParam("code", record.getString("CusCode_")).putParam("url", this.getClass().getSimpleName()));
                // 显示收货客户名称
                CusField fdRecCusName = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");
                fdRecCusName.createUrl((record, url) -> url.setSite("CusInfo").putParam("code", record.getString("RecCode_")).putParam("url", this.getClass().getSimpleName()));
                // 显示业务人员
                UserField fdSales = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                fdSales.createUrl((record, url) -> {
                    url.setSite("UserInfo").putParam("code", record.getString("SalesCode_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", Lang.as("销售单"));
                    url.setTarget("_blank");
                });
                // 显示仓别
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);

                // These fields stay null when wholesale prices are hidden. They are added to the
                // customisable list only under the same condition.
                DoubleField fdCashAmount = null;
                DoubleField fdBankAmount = null;
                DoubleField fdFastAmount = null;
                if (showWholesaleUP) {
                    new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                    fdCashAmount = new DoubleField(grid, Lang.as("现金"), "CashAmount_", 3);
                    fdBankAmount = new DoubleField(grid, Lang.as("刷卡"), "BankAmount_", 3);
                    fdFastAmount = new DoubleField(grid, Lang.as("代收"), "FastAmount_", 3);
                }
                if (allowViewProfit) {
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                }
                new DoubleField(grid, Lang.as("税金"), "Tax_", 4);

                new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);

                RadioField fdScanStatus = new RadioField(grid, Lang.as("备货状态"), "ScanStatus_", 4);
                fdScanStatus.add(Lang.as("不需备货"), Lang.as("待备货"), Lang.as("备货中"), Lang.as("备货完成"),
                        Lang.as("备货结案"));
                var fdUpdDate = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // 分拣单
                var fdCreated = new StringField(grid, Lang.as("分拣单"), "CWSortingCount_", 4);
                fdCreated.createText((dataRow, html) -> {
                    if (dataRow.getInt("CWSortingCount_") > 0) {
                        html.print(Lang.as("已生成"));
                    } else {
                        html.print(Lang.as("未生成"));
                    }
                });

                // 物流单号、物流公司
                var fdLogistics = new StringField(grid, Lang.as("物流单号"), "FastMail_", 6);
                fdLogistics.createUrl((dataRow, url) -> {
                    url.setSite("https://www.baidu.com/s");
                    url.putParam("wd", dataRow.getString("FastMail_"));
                    url.setTarget("_blank");
                });
                var fdCarryWay = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
                StringField fdManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                DoubleField fdSumNum = new DoubleField(grid, Lang.as("合计数量"), "SumNum_", 4);
                //建档人员
                UserField fdAppName = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                fdAppName.createUrl((record, url) -> {
                    url.setSite("UserInfo").putParam("code", record.getString("AppUser_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", Lang.as("销售单"));
                    url.setTarget("_blank");
                });
                // 更新人员
                UserField fdUpdName = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                fdUpdName.createUrl((record, url) -> {
                    url.setSite("UserInfo")
                            .putParam("code", record.getString("UpdateUser_"))
                            .putParam("bgu", this.getClass().getSimpleName())
                            .putParam("bgn", Lang.as("销售单"));
                    url.setTarget("_blank");
                });

                // 增加企业内部备注
                AbstractGridLine line1 = grid.getLine(1);
                // 第一列空白
                new StringField(line1, "", "blank");
                StringField sfPayRemark1 = new StringField(line1, Lang.as("企业内部备注"), "PayRemark_", 2);
                sfPayRemark1.setReadonly(false);

                // 单据备注
                AbstractGridLine line2 = grid.getLine(2);
                // 第一列空白
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("单据备注"), "Remark_", 2).setReadonly(true);

                // 签核状态
                AbstractGridLine line3 = grid.getLine(3);
                // 第一列空白
                new StringField(line3, "", "blank");
                new StringField(line3, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                //更新备注的按钮
                ButtonField fdSubmitPayRemark = new ButtonField(line1, "", "submit", "search");
                fdSubmitPayRemark.createText((record, html) -> {
                    html.print("<button type='button' onclick=\"updateRemark(this,'%s')\">%s</button>", record.getString("TBNo_"), Lang.as("保存"));
                });

                // 创建操作
                OperaField operaField = new OperaField(grid);
                operaField.setWidth(5);
                // 设置多行框的展开/关闭
                operaField.setField("opera2");
                operaField.setShortName("");
                operaField.createText((record, html) -> {
                    // The toggle target id is built from the record number plus "_1", which
                    // matches grid line 1 holding the internal note.
                    String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", record.dataSet().recNo(), Lang.as("企业内部备注"));
                    html.print(url);
                    // The print link appears only with print permission. The current print count
                    // is passed to the script, presumably so that reprints can be confirmed.
                    if (ps.isPrint()) {
                        html.print(" | ");
                        String printUrl = String.format(
                                "TFrmTranBC.sendPrint?type=TranBC&tbNo=%s&status=%s&class=%s&printClassName=%s&service=%s&key=%s",
                                record.getString("TBNo_"), record.getInt("Status_"), "TExportTranBC", "TRptTranBC",
                                "", "");
                        String tbNo = record.getString("TBNo_");
                        int times = record.getInt("PrintTimes_");
                        html.print("<a href=\"javascript:alertPrint(%d, '%s', '%s', true)\">", times, tbNo, printUrl);
                        html.print("<img src='%s'/>", imageConfig.PRINT());
                        html.print("</a>");
                    }
                });

                List<AbstractField> items = new ArrayList<>();
                items.add(fdRecCusName);
                items.add(fdScanStatus);
                items.add(fdCusCode);
                items.add(fdUpdDate);
                items.add(fdCreated);
                items.add(fdLogistics);
                items.add(fdCarryWay);
                items.add(fdManageNo);
                items.add(fdSumNum);
                items.add(fdAppName);
                items.add(fdUpdName);
                if (showWholesaleUP) {
                    items.add(fdCashAmount);
                    items.add(fdBankAmount);
                    items.add(fdFastAmount);
                }
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Only these columns can be hidden or reordered by the user's saved grid layout.
                // The amount fields are added only when prices are shown, because otherwise they
                // are never created and would be null. The last argument tells the manager whether
                // the result set has any rows.
                gcm.loadFromMongo("TFrmTranBC", items, grid.dataSet().size() > 0);

                // 设置本表隐藏项
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("PayRemark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("PayRemark_")));
                    } else if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // The starting value 2 reserves columns that the note cell on line1 does not span:
                // the blank first cell and the save button cell. Each hidden custom column lowers
                // the span by one more. For example, with 20 master fields and 3 hidden columns
                // the span is 20 - 5 = 15.
                int i = 2;
                for (ColumnDefine define : gcm.getDefines()) {
                    if (!define.isVisible()) {
                        i++;
                    }
                }
                // line1 also holds the save button, so its note cell is narrower than the master
                // line. line2 and line3 span the full master field count.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBC");

            // 计算合计金额、毛利、数量、税金
            double totalAmount = 0, profit = 0, totalNum = 0, totalTax = 0;
            // dataOut is rewound because the grid or chunk building above may have moved its
            // cursor.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("TOriAmount_");
                profit += dataOut.getDouble("Profit_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            if (showWholesaleUP) {
                new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            }
            if (allowViewProfit) {
                new StrongItem(section1).setName(Lang.as("总毛利")).setValue(profit);
            }
            new StrongItem(section1).setName(Lang.as("总数量")).setValue(totalNum);
            new StrongItem(section1).setName(Lang.as("总税金")).setValue(totalTax);

            UISheetUrl section2 = new UISheetUrl(toolbar);

            plugins.forEach(plugin -> plugin.execute_attachSheetUrl(section2, getClient().isPhone()));

            section2.addUrl().setName(Lang.as("复查销售价")).setSite("TFrmTranBC.checkBCUP");
            // 表格自定义
            if (!getClient().isPhone())
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBC.setExecuteCustomGrid");
            // 定制提成报表
            if ("194008".equals(this.getCorpNo()) && AllowViewProfit.isOn(this))
                section2.addUrl().setName(Lang.as("定制提成报表")).setSite("TFrmTranBC.reportForm");
            section2.addUrl().setName(Lang.as("销售数量明细变更查询")).setSite("TFrmTranBC.saleLog");

            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section3.addUrl();
                url1.setName(Lang.as("导出所有的销售单明细")).setSite("TFrmTranBC.exportDetail");
                // The export links carry this search's service id and export key, so the export
                // repeats the same query.
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());

                // 导出所有的销售单清单
                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("导出所有销售单清单")).setSite("TFrmTranBC.exportList");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());

                plugins.forEach(plugin -> plugin.execute_attachExportSheetUrl(section3, svr));
            }

            // 输出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The detail export uses the batch-export service. The list export relies on the queue's
     * default download.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranBC.getBatchExportData)
                .export("TFrmTranBC", "TFrmTranBC.exportDetail");
    }

    // 导出所有销售单
    public IPage exportList() throws WorkingException {
        ExportExcelQueue exportQueue = new ExportExcelQueue(this);
        return exportQueue.export("TFrmTranBC", "TFrmTranBC.exportList");
    }

    /**
     * The document number is read from the modify page's buffer, so this export only works after a
     * document has been opened there.
     */
    public IPage exportBC_214021() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = buff.getString("tbNo");
            return new ExportExcelQueue(this, TradeServices.TAppTranBC.GetReportData1).headIn("TBNo_", tbNo)
                    .export("TFrmTranBC.modify", "TFrmTranBC.exportBC_214021");
        }
    }

    public IPage exportBCList_214021() throws WorkingException {
        // 异步导出
        ExportExcelQueue exportQueue = new ExportExcelQueue(this);
        return exportQueue.export("TFrmTranBC", "TFrmTranBC.exportBCList_214021");
    }

    /**
     * This writes a JSON-style result straight to the response instead of returning a page.
     * Failure carries the service message.
     */
    public void updataPayRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = this.getRequest().getParameter("tbNo");
        String payRemark = this.getRequest().getParameter("payRemark");
        DataRow dataIn = DataRow.of("PayRemark_", payRemark, "TBNo_", tbNo);
        ServiceSign svr = TradeServices.TAppTranB1H.Updata_PayRemark.callLocal(this, dataIn);
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Null gives an empty string. The five characters that matter in HTML text and attributes,
     * including both quote kinds, are replaced with entities.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public interface Plugin_TFrmTranBC_modify extends Plugin {
        default void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String status) {
        }

        default void modify_attachSheetUrl(UISheetUrl btnSection) {
        }

        default void modify_attachFooter(IHandle handle, UIFooter footer) {
        }
    }


    /**
     * Builds the sales-document edit page for the tbNo held in the user's form buffer. An optional
     * status change runs before the final download, so the page always shows the state after that
     * change. Returns early with only a message when the buffer has no number or a download fails.
     */
    public IPage modify() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        String source = getRequest().getParameter("source");
        boolean salesSlip;
        UIHeader header = jspPage.getHeader();
        if ("tranSN".equals(source)) {
            header.addLeftMenu("TFrmTranSN", Lang.as("备货单"));
            header.addLeftMenu("TFrmTranSN.appendTranSN", Lang.as("登记备货单"));
            header.setPageTitle(Lang.as("销售单明细"));
        } else {
            header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
            header.setPageTitle(Lang.as("修改销售单"));
        }
        // 复制小票专用开始
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, this.getCorpNo(), "TAppTranBC.copyTicket", TBType.BC.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // 复制小票专用结束
        salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the buffer expired or the page was opened directly. Nothing
            // downloads without a number.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号缓存为空，请重新进入单据详情页面！"));
                return jspPage;
            }
            {
                String toBill = getRequest().getParameter("toBill");
                if (!Utils.isEmpty(toBill)
                        && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                    // 单据正在抛转时返回队列执行界面
                    var bs = SpringBean.<BillSource>get("billSource" + TBType.BC.name(), BillSource.class);
                    var project = bs.getProject(this, tbNo, TBType.BC);
                    var groupRecordOpt = sqlmqContainer.inProgress(project);
                    if (groupRecordOpt.isPresent()) {
                        var queueHeadPage = new UICustomPage(this);
                        var head = queueHeadPage.getHeader();
                        head.setPageTitle(Lang.as("修改销售单"));
                        head.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
                        return SpringBean.<QueueGroupPage>get(QueueGroupPage.class).execute(queueHeadPage, groupRecordOpt.get());
                    }
                }
            }
            // 搜索框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            // This first download is needed only to resolve the customer, the currency and
            // ManageNo_ before the search fields are built. The grid uses the second download
            // further down.
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            // 权限控制报价、金额显示
            var report = new ReportOptions(this);
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // The customer must exist in the batch cache. A missing code aborts the page with
            // CusNotFindException, because price visibility depends on the customer's level.
            var cusInfo = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            // This Boolean is unboxed in the readonly expressions below. A null value would throw
            // NullPointerException there.
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);
            // 单号
            StringField TB = new StringField(search, Lang.as("单别"), "TB_");
            TB.setHidden(true);
            StringField TBNo = new StringField(search, Lang.as("销售单号"), "TBNo_");
            TBNo.setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            DateField createDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            createDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            {
                var field = new StringField(search, Lang.as("发货仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog());
                field.setReadonly(true);
            }
            // 客户信息
            var fdCusCode = new CodeNameField(search, Lang.as("付款客户"), "CusCode_").setNameField("CusName_");
            fdCusCode.setReadonly(true);
            CodeNameField fdRecCode = new CodeNameField(search, Lang.as("收货客户"), "RecCode_").setNameField("RecName_");
            fdRecCode.setDialog(DialogConfig.showCusDialog());
            fdRecCode.setReadonly(true);

            var fdSalesCode = new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            fdSalesCode.setReadonly(true);
            // 权限控制
            if (upControl != UserPriceControlEnum.upHide) {
                var oriAmountField = new DoubleField(search, Lang.as("总金额"), "TOriAmount_");
                oriAmountField.setReadonly(true);
                if (salesSlip) {
                    DoubleField boxAmount = new DoubleField(search, Lang.as("包装金额"), "BoxAmount_");
                    boxAmount.setReadonly(true);
                }
                // 有打开货币汇率windows时，才显示更多货币相关栏位
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    // 货币相关栏位
                    var fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                    fdCurrency.setReadonly(true);
                    var fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    fdExRate.setReadonly(true);
                    var fdAmount = new DoubleField(search, Lang.as("原币金额"), "Amount_");
                    fdAmount.setReadonly(true);

                    // 小数点位数
                    var fdPoint1 = new DoubleField(search, Lang.as("原币小数位"), "Point1_");
                    fdPoint1.setHidden(true);
                    // A missing currency record falls back to 0 decimal places. Point1_ is for the
                    // document currency and Point2_ for the corp default currency; the page script
                    // reads these hidden values.
                    int point = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point);

                    var fdPoint2 = new DoubleField(search, Lang.as("母币小数位"), "Point2_");
                    fdPoint2.setHidden(true);
                    point = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point);
                    var fdDefaultCurrency = new StringField(search, Lang.as("默认币别"), "DefCurrency_");
                    fdDefaultCurrency.setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
                new DoubleField(search, Lang.as("税金"), "Tax_");
                DoubleField taxRate = new DoubleField(search, Lang.as("税率"), "TaxRate_");
                taxRate.setOninput("onThEdit(this)");
            }

            String manageNo = dataOut.head().getString("ManageNo_");
            // 其它信息
            StringField remark = new StringField(search, Lang.as("备注"), "Remark_");
            var manageField = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            // Documents whose ManageNo_ starts with "OC" keep their remark and management number
            // read-only. The same head Remark_ is shown as order info in the toolbar further down.
            if (manageNo.startsWith("OC")) {
                remark.setReadonly(true);
                manageField.setReadonly(true);
            }

            if (LogisticsTools.isPrintLogisticsTemplate(this) || CusMenus.isOrderMenu(this, "FrmLogisticsQuote")) {
                StringField fdLogistics = new StringField(search,
                        String.format("<a href=\"TFrmTranBC.modifyLogistics\">%s</a>", Lang.as("物流公司")), "Logistics_");
                fdLogistics.setReadonly(true);
                fdLogistics.setDialog("showLogisticsDialog");
            } else {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBC.getLogisticsNumber");
                url.putParam("cusCode", cusCode);
                url.putParam("tbNo", tbNo);
                StringField fdLogistics = new StringField(search,
                        String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("物流公司")), "Logistics_");
                fdLogistics.setReadonly(true);
                fdLogistics.setDialog("showLogisticsDialog");
            }

            new StringField(search, Lang.as("物流单号"), "FastMail_").setReadonly(true);
            new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ||
                    "231185".equals(getCorpNo())
            ) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("出库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
            }

            String orderNo = dataOut.head().getString("OrderNo_");
            UrlRecord urlOrder = new UrlRecord();
            urlOrder.setSite("FrmBusinessOrderRecord.detail");
            urlOrder.putParam("orderNo", orderNo);
            String busName = Utils.isEmpty(orderNo) ? Lang.as("业务单号")
                    : String.format("<a href=\"%s\">%s</a>", urlOrder.getUrl(), Lang.as("业务单号"));
            StringField BusinessField = new StringField(search, busName, "OrderNo_");
            BusinessField.setReadonly(true);

            new ExpendField(search, Lang.as("其他内容"), "other");
            new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName")
                    .setReadonly(true);
            new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName")
                    .setReadonly(true);

            // 保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranBC.saveData',this)");
            // 生效按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销按钮
            ButtonField bt3;
            {
                if (dataOut.head().getInt("Status_") == 2) {
                    bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
                } else {
                    bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
                }
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");
            }
            // 修改状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The posted value comes from the button's value: "save", "1", "-1", "2" or "0".
                // Integer.parseInt throws on "save", so this branch relies on the save button
                // being type "button" and calling saveTran instead of submitting.
                int updateStatus = Integer.parseInt(submit.getData());
                // Status 2 is sent to the flow service rather than update_status. The revoke
                // button carries 2 only when the document is already at status 2, that is, in
                // workflow.
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.update_status.id());
                    svr2.dataIn().head().setValue("Status_", updateStatus);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value means the change went to approval instead of taking
                        // effect. The message is parked in the buffer and the page redirects, so
                        // it is shown by the msg handling at the end of the redirected request.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "TFrmTranBC.modify")
                                    .put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                        // Precedence matters here: && binds tighter than ||. For corp 201006 the
                        // scan buffer is cleared on any successful status change; for 171005 it is
                        // cleared only when reverting to 0.
                        if (updateStatus == 0 && "171005".equals(this.getCorpNo()) || "201006".equals(this.getCorpNo())) {
                            try (var buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebTranBCConfig")) {
                                buffScan.clear();
                            }
                        }
                    }
                }
            }

            // The document is downloaded a second time on purpose. The status branch above may
            // have changed it on the server, and the grid, buttons and totals must reflect that
            // result rather than the first download.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modify.js");
            jspPage.addScriptCode(html -> {
                // The status is baked into the page script here, so the script sees the value
                // after any change made by the status button on this request.
                html.println("page_main(%s,'%s');", status, getCorpNo());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(this, TBType.BC));
                if (CorpConfig.changeRemarkInputToTextArea(this)) {
                    // 将备注显示成文本框
                    html.println("$('table.dbgrid tr td span').css('padding-right','0');");
                    html.println("$('table.dbgrid tr td[role=\"Remark_\"] input').each(function(){");
                    html.println("    var textarea = $($(\"<p/>\").append($(this).clone()).html().replace('input','textarea')");
                    html.println("    +$(this).val()+'</textarea>');");
                    html.println("    textarea.attr('rows',3);");
                    html.println("    $(this).replaceWith(textarea);");
                    html.println("});");
                }
            });

            // 流程审批弹出窗
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranBC.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            var alertPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (alertPage != null) {
                return alertPage;
            }

            // Status meanings as used here: 0 is editable draft, with no revoke button; any other
            // status is view-only, with save, confirm and void removed; -1 (voided) also loses
            // revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改销售单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看销售单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            // 表格功能开始
            UIForm acform;
            // When the document has attached files, the grid is wrapped in a "tbList" group box.
            // Otherwise it sits directly in the page content.
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getDocument().getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            } else {
                acform = new UIForm(jspPage.getContent());
            }
            // The hidden flow fields on this form are filled in by the workflow approval popup
            // before it is submitted.
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is large so the whole document shows on one page, which lets the
            // totals and client-side editing see every line.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField PartCode = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            // 显示图片
            if (CorpConfig.showPartImage(this)) {
                var fdImage = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                fdImage.createText((ds, html) -> {
                    String url = ds.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else
                        html.print("");
                });
            }
            DescSpecField Desc = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            Desc.setShortName("");
            StringField Unit_ = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            StringField fdEnDescSpec = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);

            // 英文内容单独显示一列
            fdEnDescSpec.createText((ds, html) -> {
                if (!Utils.isEmpty(ds.getString("EnSpec_"))) {
                    html.print(
                            escapeHtml(ds.getString("EnDesc_"))
                                    + "，"
                                    + escapeHtml(ds.getString("EnSpec_"))
                    );
                } else {
                    html.print(escapeHtml(ds.getString("EnDesc_")));
                }
            });

            // 点击仓别栏位可弹窗选择仓别
            StringField fdCWCode = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            fdCWCode.setOnclick("selectCWCode(this)");
            fdCWCode.getEditor().getDataField().add("PartCode_");
            fdCWCode.getEditor().setOnUpdate("onGridEdit()");
            fdCWCode.setReadonly(status != 0);

            StringField fdCWRemark = new StringField(grid, Lang.as("仓别备注"), "CWRemark", 5);

            DoubleField Stock_ = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            if (CorpConfig.showPartDefaultCW(this)) {
                new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
            }
            DoubleField Rate1 = null;
            // For these corps only, the package rate column is editable. Everywhere else it is
            // display only.
            if ("164003".equals(getCorpNo()) || "214009".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                Rate1 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                Rate1.getEditor().setOnUpdate("onGridEdit()");
                Rate1.setReadonly(status != 0);
            } else {
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            }
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField Num1_ = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            Num1_.getEditor().setOnUpdate("onGridEdit()");
            // The piece count can be edited only on a draft when package-number input is turned
            // on.
            Num1_.setReadonly(status != 0 || !showNum1);

            DoubleField SalesScale = null;
            if ("214001".equals(getCorpNo())) {
                SalesScale = new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 3);
                SalesScale.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
            }

            DoubleField Num_ = new DoubleField(grid, Lang.as("出货数量"), "Num_", 3);
            Num_.getEditor().setOnUpdate("onGridEdit()");
            Num_.setReadonly(status != 0);
            DoubleField OriUPMoney = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField fdDiscount = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            fdDiscount.getEditor().setOnUpdate("onGridEdit()");
            // Discount and unit price need full read-write price rights, and the customer must not
            // have quote control enabled.
            fdDiscount.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite || enableQuoteControl);
            fdDiscount.setFormat("0.##");
            DoubleField OriUP = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            OriUP.getEditor().setOnUpdate("onGridEdit()");
            OriUP.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite || enableQuoteControl);
            DoubleField OriAmount = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                OriAmount.getEditor().setOnUpdate("onGridEdit()");
                OriAmount.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
            }
            BooleanField IsFree = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
            IsFree.getEditor().setOnUpdate("onGridEdit()");
            IsFree.setReadonly(status != 0);

            // 权限控制
            if (upControl == UserPriceControlEnum.upHide) {
                OriUPMoney.setWidth(0);
                fdDiscount.setWidth(0);
                OriUP.setWidth(0);
                OriAmount.setWidth(0);
            }
            // 销售单位开启
            StringField Unit1_ = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
            Unit1_.setAlign("center");
            DoubleField BoxOriUP = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
            BoxOriUP.getEditor().setOnUpdate("onGridEdit()");
            BoxOriUP.setReadonly(status != 0 || enableQuoteControl);
            DoubleField BoxOriAmount = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);

            if (!salesSlip) {
                Unit1_.setWidth(0);
                BoxOriUP.setWidth(0);
                BoxOriAmount.setWidth(0);
            }

            DoubleField OutNum = new DoubleField(grid, Lang.as("已出数量"), "OutNum_", 4);
            DoubleField waitingOutNum = new DoubleField(grid, Lang.as("待出数量"), "NotFNum", 4);

            StringField ordNo = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6);
            StringField ordIt = new StringField(grid, Lang.as("订序"), "OrdIt_", 2);
            StringField managerNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField spNo = new StringField(grid, Lang.as("促销包"), "SPNo_", 6);
            DoubleField volume = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);
            DoubleField weight = new DoubleField(grid, Lang.as("重量"), "Weight_", 4);

            OperaField detail = new OperaField(grid);
            detail.setName(Lang.as("查看"));
            detail.setWidth(3);
            detail.setField("opera1");
            detail.setShortName("");
            detail.createUrl((ds, row) -> {
                row.setSite("TFrmTranBC.modifyBody");
                row.putParam("tbNo", ds.getString("TBNo_"));
                row.putParam("it", ds.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((ds, row) -> {
                    row.setSite(String.format(
                            "javascript:deleteRowAlter('TFrmTranBC.deleteBody',%s, '%s', '%s')", ds.getInt("It_"),
                            status, getCorpNo()));
                });
            }

            boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
            OperaField fdScan = null;
            if (isPartSecurity) {
                fdScan = new OperaField(grid);
                fdScan.setField("scan").setName(Lang.as("扫描")).setValue(Lang.as("扫描")).setShortName("");
                fdScan.createUrl((ds, row) -> {
                    row.setSite(
                            "javascript:scanSecurityCode('TFrmTranBC.securityCode','%s','%s','%s','','%s','%s')",
                            tbNo, ds.getString("It_"), status, ds.getString("PartCode_"), ds.getString("CWCode_"));
                });
            }
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((ds, row) -> {
                // This targets the remark row of the same record. Its id is built as "tr" plus the
                // record number plus "_1", which must match the second grid line rendered below.
                String script = String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo());
                row.setSite(script);
            });
            OperaField operaCopy = null;
            if (status == 0) {
                operaCopy = new OperaField(grid);
                operaCopy.setShortName("").setValue(Lang.as("复制")).setWidth(0);
                operaCopy.createUrl((ds, url) -> {
                    url.setSite("TFrmTranBC.copyItem");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
            }

            // 如果禁用仓别编辑的隐藏字段
            if (!cwctrl) {
                fdCWCode.setWidth(0);
            }

            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            StringField fdRemark = new StringField(line, Lang.as("备注"), "Remark_", 2);
            fdRemark.createText((ds, html) -> {
                // On drafts, the field id is set per record as "Remark_" plus the record number,
                // so each row's remark editor gets its own id. The shared field object is changed
                // on every render.
                if (status == 0) {
                    // 处理 id
                    fdRemark.setId(String.format("Remark_%s", ds.dataSet().recNo()));

                    // 处理 name
                    String stockRemark = Lang.as("备注");
                    fdRemark.setName(stockRemark);
                }
                html.print(escapeHtml(ds.getString("Remark_")));
            });
            fdRemark.setReadonly(status != 0);
            // The remark cell spans every master column except the leading blank cell.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 文件列表
            UIFilesList filesList = new UIFilesList(jspPage.getContent(),
                    "TFrmTranBC.upload",
                    new UrlRecord().setSite("TFrmTranBC.uploadFile").putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status)).getUrl());
            filesList.setFormId("TFrmTranBC");
            filesList.addHidden("tbNo", tbNo);
            filesList.addHidden("status", String.valueOf(status));
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status", String.valueOf(status));

            boolean enableNotODToBC = EnableNotODToBC.isOn(this);
            // 移动版调整为自适应栏位
            if (this.getClient().isPhone()) {
                PhoneLine tableLine;
                if (status == 0) {
                    // fdDelete and fdScan may be null here: fdDelete exists only for drafts and
                    // fdScan only when FrmPartSecurity is on.
                    grid.addLine().addItem(it, Desc, detail, fdDelete, fdScan);
                } else {
                    grid.addLine().addItem(it, Desc, detail);
                }
                tableLine = grid.addLine();
                if (cwctrl) {
                    tableLine.addItem(fdCWCode);
                }
                tableLine.addItem(Unit_, Stock_).setTable(true);
                if (upControl != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(OriUPMoney, fdDiscount).setTable(true);
                    grid.addLine().addItem(OriUP, OriAmount).setTable(true);
                }
                grid.addLine().addItem(Num_, IsFree).setTable(true);
            } else {
                // 自适应自定义栏位显示
                List<AbstractField> items = new ArrayList<>();
                items.add(fdCWCode);
                items.add(fdCWRemark);
                items.add(OutNum);
                items.add(PartCode);
                items.add(ordNo);
                items.add(ordIt);
                items.add(spNo);
                items.add(managerNo);
                items.add(waitingOutNum);
                items.add(volume);
                items.add(weight);
                items.add(fdEnDescSpec);
                // SalesScale is null unless the corp is 214001, so items can contain null.
                items.add(SalesScale);
                // The copy column gets a visible width only when entering lines without an order
                // is allowed. Otherwise it stays at width 0.
                if (enableNotODToBC && operaCopy != null) {
                    operaCopy.setWidth(3);
                    items.add(operaCopy);
                }
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column layout is loaded by the page key. The last argument carries whether the
                // document is still a draft.
                gcm.loadFromMongo("TFrmTranBC.modify", items, status == 0);

                // 非定制帐套只显示带备注的备注行
                boolean custom = "164003".equals(getCorpNo()) || "214015".equals(getCorpNo());
                if (!custom) {
                    // For non-custom corps, remark lines with an empty Remark_ are hidden.
                    grid.setBeforeOutput(line1 -> {
                        line1.setVisible(!"".equals(line1.dataSet().getString("Remark_")));
                    });
                }
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 数据合计
            if (dataOut.size() > 0) {
                UISheetLine sheetDataTotal = new UISheetLine(toolbar);
                sheetDataTotal.setCaption(Lang.as("数据合计"));
                initDataTotal(jspPage, sheetDataTotal, dataOut, upControl);
            }
            // 操作
            initLinkOpera(jspPage, dataOut, enableNotODToBC);
            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl sheetPrintDoc = new UISheetUrl(toolbar);
                sheetPrintDoc.setCaption(Lang.as("打印报表"));
                // PrintTimes_ is put into svr1's input before ExportFile is built from svr1, so
                // the export carries the current print count.
                svr1.dataIn().head().setValue("PrintTimes_", dataOut.head().getInt("PrintTimes_"));
                initPrintReport(sheetPrintDoc, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }
            // 订单信息
            if (manageNo.startsWith("OC")) {
                UISheetHelp sheetOrderInfo = new UISheetHelp(toolbar);
                sheetOrderInfo.setCaption(Lang.as("订单信息"));
                sheetOrderInfo.addLine(dataOut.head().getString("Remark_"));
            }
            // 添加商品按钮
            if (status == 0 && enableNotODToBC) {
                footer.addButton(Lang.as("增加"), "TFrmTranBC.selectProduct");
                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales) {
                    footer.addButton(Lang.as("促销"), "TFrmTranBC.selectSP?cusCode=" + cusCode);
                }
                // 移动版屏蔽快录功能
                if (!this.getClient().isPhone()) {
                    footer.addButton(Lang.as("快录"), String.format("javascript:showRapidInput('%s', 'BC')", cusCode));
                }
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }

            // 智能表单插入调用
            var plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranBC_modify.class);

            // 移动版自定义功能接入
            if (this.getClient().isPhone()) {
                plugins.forEach(plugin -> plugin.modify_attachFooter(this, footer));
            }

            String flowIt = getRequest().getParameter("flowIt");
            // 自定义弹出窗
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranBC.check");
            }

            // 手机版已生效单据可登记新单或返回查询
            if (status == 1 && this.getClient().isPhone()) {
                footer.addButton(Lang.as("登记新单"), "TFrmTranBC.appendStep1");
                footer.addButton(Lang.as("返回查询"), "TFrmTranBC");
            }

            // 更新缓存
            this.updateBuffer(buff, dataOut);

            // This shows and clears the one-shot message stored by the workflow redirect above.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, "TFrmTranBC", tbNo);
    }

    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // 调用AppTranBC服务执行复制操作
            ServiceSign svr = TradeServices.TAppTranBC.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // 提示信息处理
            if (svr.isFail()) {
                // The outcome is passed through the buffer because the redirect drops this
                // request; the modify page shows it.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("选择促销包"));

        // 伸缩组件
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询促销明细添加到销售订单"));

        // 底部组件
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // 底部添加按钮
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSP");
            MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
            TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

            // 点击全选和全不选时
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 获取销售单客户
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearcText_"));
            search.addBlock(formStyle.getString(Lang.as("促销类别"), "SPType_")
                    .toMap("0", Lang.as("0.单项打折")).toMap("1", Lang.as("1.买M送N")).toMap("2", Lang.as("2.组合优惠")));
            // Single-item discount is the default type until the request supplies another.
            search.dataRow().setValue("SPType_", "0");

            // 商品代码确保在最后面
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_").autofocus(true));

            search.loadConfig(this);
            // readAll runs after the defaults and loadConfig, so values from the request or buffer
            // override the defaults.
            search.readAll(getRequest(), "submit");

            // 构造查询条件
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            // 调用链接AppTranSP服务进行查询操作
            ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建值记录表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            {
                // 序号字段
                ItField it = new ItField(grid);
                // 列字段
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value joins order number, line number and part code with
                    // backticks; SPParts splits ticked values in that format.
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_")
                    );
                });

                TBLinkField col1 = new TBLinkField(grid, Lang.as("促销编号"), "TBNo_", "It_");
                // 品名规格字段
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_");
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("促销说明"), "Subject_");
                // 促销备注于促销说明之下生成
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, Lang.as("备注"), "Remark_");
                // The remark and description lines span every column after the blank first cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine()
                            .addItem(it, select, col2);
                    grid.addLine()
                            .addItem(col1, col3)
                            .setTable(true);
                    grid.addLine()
                            .addItem(col4, col5)
                            .setTable(true);
                    grid.addLine()
                            .addItem(col6)
                            .setTable(true);
                } else {
                    // PC端促销备注为空时不显示该行
                    grid.setBeforeOutput(line -> {
                        // Runs before each row is output, so the remark line is hidden row by row
                        // when that row's remark is empty.
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    });
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                // 库存商品添加逻辑
                // 从缓存中获取当前单号
                String tbNo_BC = jspPage.getValue(buffModify, "tbNo");
                // 打开此单号下的销售单
                DataSet dsBC = obj.open(tbNo_BC);
                //多币种转换标识
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsBC.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String[] arr = this.getRequest().getParameterValues("checkBoxName");
                // 如果一个商品都没选择则返回提示
                if (arr == null || arr.length == 0) {
                    buff.setValue("msg", Lang.as("请选择需要添加的促销商品！"));
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                }
                SPParts items = new SPParts(arr);
                StringBuilder msg = new StringBuilder();
                // 商品代码按照单号+序号组合为一个字符串，遍历促销单，获取根据字符串命中的促销商品，将其添加到销售单
                if ("0".equals(search.dataRow().getString("SPType_"))) {
                    // 单项打折促销单细项只有一个
                    items.forEach(item -> {
                        DataSet dsSP = null;
                        // Each ticked row downloads its whole promotion again, so two ticked lines
                        // of one promotion fetch it twice. elseThrow ends the request if the
                        // download fails.
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", item.getTbNo())).elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        // Prices are prepared for every part of the promotion before price.of is
                        // called for any of them.
                        dsSP.forEach(row -> {
                            price.prepare(row.getString("PartCode_"));
                        });
                        // Moves the cursor back to the first row after the forEach pass, so that
                        // locate and fetch start from a known position.
                        dsSP.first();

                        // For a single-item discount only the ticked line is copied, and the part
                        // code taken from the checkbox value is used.
                        if (dsSP.locate("It_", item.getTbIt())) {
                            try {
                                copySPtoBC(dsSP.current(), dsBC, item.getPartCode(), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e) {
                                // Errors are gathered, not thrown, so the other items are still
                                // tried; any message at all cancels the save below.
                                msg.append(e.getMessage());
                            }
                        }
                    });
                } else {
                    // 买M送N和组合打折两种促销单细项可以有多个
                    items.forEach(item -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", item.getTbNo())).elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        dsSP.forEach(row -> {
                            price.prepare(row.getString("PartCode_"));
                        });
                        dsSP.first();

                        // For buy M get N and combined offers every line of the promotion is
                        // copied, whichever line was ticked.
                        while (dsSP.fetch()) {
                            try {
                                copySPtoBC(dsSP.current(), dsBC, dsSP.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e) {
                                msg.append(e.getMessage());
                            }
                        }
                    });
                }
                // If any line failed, the order is not saved, even though successful lines were
                // already added to dsBC in memory.
                if (!"".equals(msg.toString())) {
                    buff.setValue("msg", msg.toString());
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                }

                // 完成添加动作后，进行提交
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                }

                Application.getBean(this, ShoppingImpl.class)
                        .write(TBType.BC, tbNo_BC, dsBC.size());
                return new RedirectPage(this, "TFrmTranBC.selectSP");
            }

            // The message is cleared after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 检查单号是否为空
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty order number ends the request early; the JSON result is written straight to
            // the response and null is returned, so no page is rendered.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 检查日期是否为指定格式
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 调用销售单下载服务
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 构造数据结构体
            DataSet dataOut = svr1.dataOut();


            //添加多币种转换标识
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");

            // 将界面上的头表信息赋值给数据结构头
            dataOut.head().copyValues(dataSet.head());

            // 销售单单价小数点位数
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            FieldDefs defs = new FieldDefs();
            List<String> fields = Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_",
                    "IsFree_", "Rate1_", "Remark_", "CurStock_",  "BoxOriUP_", "RDCode_");
            for (String code : fields) {
                defs.add(code);
            }

            // 遍历销售单细项信息
            dataSet.first();
            // 判断是否开启多单位销售报价
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // 判断是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                // 在返回的结构体中寻找记录
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                // 复制界面上的记录到结构体上
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 修改单价小数点位数
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero conversion rate is stored as 1, so a row that arrives without a rate
                // keeps its quantity unchanged when converted between units.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                // 设置销售比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));

                // A free item keeps its quantity as SpareNum_ and carries zero amounts;
                // collectSpare later picks out free rows by SpareNum_ being greater than zero.
                if (dataOut.getBoolean("IsFree_")) {
                    // 如果为赠品，则赠品数量等于数量，金额等于0
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        // 多币种时使用currencyRate.formatAmount计算金额
						if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
							// 启用该客户插件时不在此计算OriAmount
							dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
						}
                        // 需要处理多单位报价公式
                        if(salesSlip) dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
						if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
							// 启用该客户插件时不在此计算OriAmount
							dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
						}
                        // 需要处理多单位报价公式
                        if(salesSlip) dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            // 调用修改服务保存数据
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            // The head's WHCode_ is kept in the modify buffer under cwCode even when the save
            // fails.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 赠品合计
    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");) {
            double tfreeNum = 0;
            double tfreeAmount = 0;
            // The order number comes from the modify page's buffer, not from a request parameter.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    tfreeNum += dataOut.getDouble("Num_");
                    // The spare amount is price times the full quantity, rounded to four decimals
                    // only when shown; e.g. 2.5 × 3 gives 7.5.
                    tfreeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }

            rm.setMessage(String.format(Lang.as("赠品数量：%s，赠品金额：%s"), Utils.roundTo(tfreeNum, -4), Utils.roundTo(tfreeAmount, -4)));
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改销售单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);

        return new BuildModifyRecord() {
            String partCode = "";

            @Override
            public void initScript(UIComponent root, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Values are written into the script without quotes, so Rate1_, GoodUP_ and
                    // Status_ must hold numeric or otherwise script-valid text.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    // page_main receives the head status, and must run after the Application
                    // values above are set.
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) throws CusNotFindException {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranBC.this.getUserCode(),
                        "TFrmTranBC.modify")) {
                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The customer code comes from the "TFrmTranBC.modify" user buffer rather than
                    // from headIn; if no customer with that code exists, CusNotFindException is
                    // thrown and no fields are built.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode")).orElseThrow(
                            () -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
                    // Price visibility and editability follow the customer's price level here,
                    // while the packing-price fields further down follow the user-level setting in
                    // showInUP.
                    UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                    {
                        // partCode is stored on the anonymous builder so that initRight and the
                        // warehouse dialog can use the same part code; initRight reads it after
                        // initFields has set it.
                        partCode = headIn.getString("PartCode_");
                        if (isOrderMenu) {
                            new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                            // An unknown currency falls back to 0 decimal places. The hidden
                            // Point1_ field carries the value to the page script.
                            int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                            form.current().setValue("Point1_", point1);
                        }
                    }

                    {
                        // 品名与规格合并显示，规格为空时只显示品名
                        new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Spec_ is appended only when it is non-empty, so a missing spec
                            // leaves no trailing separator.
                            if (!"".equals(spec)) {
                                descSpec = descSpec + "，" + spec;
                            }
                            html.println(descSpec);
                        }).setReadonly(true);
                    }

                    {
                        new StringField(form, Lang.as("包装量"), "Rate1_")
                                .setReadonly(true);
                    }

                    {
                        new DoubleField(form, Lang.as("件数"), "Num1_")
                                .setOninput("Num1_oninput()")
                                .setOnclick("this.select()")
                                .setReadonly(showNum1 ? false : true);
                    }

                    {
                        new DoubleField(form, Lang.as("数量"), "Num_")
                                .setAutofocus(true)
                                .setOninput("Num_oninput()")
                                .setOnclick("this.select()");
                    }

                    {
                        // With upHide, the standard price, discount, sales price and amount fields
                        // are not created at all, not merely hidden.
                        if (upControl != UserPriceControlEnum.upHide) {
                            new DoubleField(form, Lang.as("标准价"), "GoodUP_")
                                    .setReadonly(true);
                        }
                    }

                    {
                        if (upControl != UserPriceControlEnum.upHide) {
                            new DoubleField(form, Lang.as("折数"), "Discount_")
                                    .setFormat("0.##")
                                    .setOninput("Discount_oninput()")
                                    .setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));

                            new DoubleField(form, Lang.as("销售价"), "OriUP_")
                                    .setOninput("OriUP_oninput()")
                                    .setOnclick("this.select()")
                                    .setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));

                            new DoubleField(form, Lang.as("金额"), "OriAmount_")
                                    .setReadonly(true);
                        }
                    }

                    {
                        if (salesSlip) {
                            StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                            fdUnit1.setReadonly(true);

                            AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_")
                                    .setOninput("BoxOriUP_oninput()")
                                    .setOnclick("this.select()")
                                    .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);

                            AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                                    .setReadonly(true);

                            // With showInUP set to upHide, the packing price fields are still
                            // created but hidden, so their values stay in the form.
                            if (showInUP == UserPriceControlEnum.upHide) {
                                fdBoxOriUP.setHidden(true);
                                fdBoxOriAmount.setHidden(true);
                            }
                        }
                    }

                    {
                        // The warehouse fields are always created, and are hidden unless per-line
                        // warehouse control is enabled.
                        new StringField(form, Lang.as("仓别"), "CWCode_")
                                .setReadonly(true)
                                .setDialog("showPartCodePartStockDialog", partCode)
                                .setHidden(!cwctrl);

                        new DoubleField(form, Lang.as("仓存量"), "CurStock_")
                                .setReadonly(true)
                                .setHidden(!cwctrl);
                    }

                    {
                        new StringField(form, Lang.as("备注"), "Remark_");
                        new BooleanField(form, Lang.as("赠品"), "IsFree_")
                                .setOnclick("IsFree_onclick()");
                        new DoubleField(form, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                        new DoubleField(form, Lang.as("已出数量"), "OutNum_").setReadonly(true);
                        new DoubleField(form, Lang.as("已出赠品"), "SpareOut_").setReadonly(true);
                        new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
                        new StringField(form, Lang.as("订序"), "OrdIt_").setReadonly(true);
                        new StringField(form, Lang.as("促销包"), "SPNo_").setReadonly(true);

                        // The commission ratio field exists only for this one corp number.
                        if ("214001".equals(TFrmTranBC.this.getCorpNo())) {
                            new StringField(form, Lang.as("提成比例"), "SalesScale_").setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));
                        }
                    }
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                // fetch() advances before each read, so first() rewinds the cursor and every
                // detail row is summed exactly once; an empty body yields a head Amount_ of 0.
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                // The head total is rebuilt from the posted OriAmount_ values, so the head Amount_
                // always matches the sum of the detail rows being saved, e.g. rows of 12.5 and 7.5
                // give 20.0.
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar right) {
                PageHelp.get(right, "TFrmTranBC.modifyBody");

                UISheetUrl sheet = new UISheetUrl(right);
                // 商品替用
                UrlRecord url = sheet.addUrl();
                url.setName(Lang.as("商品替用"));
                url.setSite("TFrmTranBC.productReplace");
                url.putParam("partCode", partCode);
            }
        }.build(jspPage, this, "TFrmTranBC", "TAppTranBC.download", "TAppTranBC.modify");
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            // Several "it" parameters may be sent at once. With none sent, no row is deleted, but
            // modify still runs.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate moves the cursor to the matching row, so delete removes that row.
                    // Item numbers with no match are skipped.
                    if (dsOD.locate("It_", it))
                        dsOD.delete();
                }
            }
            // The result message goes into the modify buffer so the redirected modify page can
            // show it.
            if (obj.modify())
                buff.setValue("msg", Lang.as("删除成功！"));
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    public IPage appendStep1() {
        // Defaults for the head-append step are stored before the redirect, and the append page
        // reads them back later. The local default out-warehouse is used both as the warehouse and
        // as the stock warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // A missing "shopping" parameter is stored as false.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }

        // The customer picker is set up to return to TFrmTranBC.appendHead after a customer is
        // chosen; the prior page and title in the buffer drive the picker screen.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode","0");
            buff.setValue("isEntrust", false);
            buff.setValue("selectTarget", "TFrmTranBC.appendHead");
            buff.setValue("proirPage", "TFrmTranBC");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank warehouse falls back to the company's default warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // 开始填写资料
            CusInfoEntity entity = EntityQuery
                    .findOne(this, CusInfoEntity.class, cusCode)
                    .orElse(null);

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BC.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("DeptCode_", "10050008");
            head.setValue("DeptName_", "10050008");
            // The salesperson comes from the customer record when this option is on, and from the
            // logged-in user otherwise.
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            if (salesValueByCusInfo) {
                // 根据客户档案上面的业务员设置
                head.setValue("SalesCode_", entity.getSalesCode_());
            } else {
                // 取登入用户
                head.setValue("SalesCode_", getUserCode());
            }
            head.setValue("SellsName_", this.getSession().getUserName());
            head.setValue("PayType_", 1);

            // 检查是否开启了FrmCurrencyRate菜单
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // If the currency has no record, the exchange rate falls back to 1.0.
            head.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));

            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CashAmount_", 0);
            head.setValue("CorpNo_", this.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_());
            //送货信息补充 freightWay_ fastMail_ addressCode_ Address_ contact_ tel_
            String fastMail = jspPage.getValue(buff, "fastMail");
            if (Utils.isNotEmpty(fastMail)) {
                head.setValue("FastMail_", fastMail);
            }
            String freightWay = jspPage.getValue(buff, "freightWay");
            // If no freight way was submitted, the customer's default freight way is used.
            if (Utils.isEmpty(freightWay)) {
                freightWay = entity.getFreightWay_();
            }
            head.setValue("FreightWay_", freightWay);
            String addressCode = jspPage.getValue(buff, "addressCode");
            // An address code fills in the address, contact and phone only when a matching entry
            // exists in the customer's receiving list in Mongo. If there is no match, only the
            // code is stored.
            if (Utils.isNotEmpty(addressCode)) {
                head.setValue("AddressCode_", addressCode);
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();
                DataSet dataSet = new DataSet();
                // Customers with no Mongo document or no receiving_ list leave the data set empty,
                // so the locate below finds nothing.
                if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                if (dataSet.locate("code_", addressCode)) {
                    head.setValue("Address_", dataSet.getString("address_"));
                    head.setValue("Contact_", dataSet.getString("contact_"));
                    head.setValue("Tel_", dataSet.getString("mobile_"));
                }
            }
            String logistics = jspPage.getValue(buff, "logistics");
            if (Utils.isNotEmpty(logistics)) {
                head.setValue("Logistics_", logistics);
            }
            String shopping = jspPage.getValue(buff, "shopping");
            // The shopping flag is stored in the buffer, so it persists across requests until it
            // is cleared after a successful import.
            if (Utils.isNotEmpty(shopping)) {
                buff.setValue("shopping", Boolean.valueOf(shopping));
            }

            // In shopping mode, the detail lines come from the catalog cart, and any failure
            // redirects back to the catalog detail page. Without shopping mode, only the head is
            // saved, and failures return to the order list.
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCatalog.detail")) {
                    DataSet dsBC = obj.dataSet;
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    String commonCusCode = EntityQuery
                        .findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    // If the customer has no common customer code, the customer itself acts as the
                    // common customer for price lookups.
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every part code is registered with the price lookup before the loop starts,
                    // so the loop only reads prices that are already prepared.
                    shop.forEach(row -> price.prepare(row.getString("PartCode_")));
                    while (shop.fetch()) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_"))) {
                            descSpec += "," + shop.getString("Spec_");
                        }
                        // A line is a duplicate only when both the part code and the free flag
                        // match, so the same part can be added once as a paid line and once as a
                        // free line. A shopping-cart row counts as free when its SpareNum_ is
                        // above zero.
                        if (dsBC.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                            continue;
                        }
                        ProductPrice productPrice = price.of(shop.getString("PartCode_"));

                        dsBC.append();
                        dsBC.copyRecord(shop.current(),
                                new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                                        "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_"});
                        dsBC.setValue("Remark_", shop.getString("Remark_"));
                        // Price fallback order: the customer's quantity-based price, then the
                        // common customer's quantity-based price, then the last price, then the
                        // base price. If none of these exists, the OriUP_ copied from the cart row
                        // is kept.
                        dsBC.setValue("OriUP_", productPrice.orGetCCPrice(dsBC.getDouble("Num_"))
                                .orGetCommonCCPrice(dsBC.getDouble("Num_"))
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsBC.getDouble("OriUP_")));
                        dsBC.setValue("GoodUP_", productPrice.getGoodPrice()); // 参考价格设置为商品的建议价格
                        // Discount_ is the sale price over the suggested price, for example OriUP_
                        // 80 / GoodUP_ 100 = 0.8. If either price is zero, the discount falls back
                        // to 1 so nothing is divided by zero.
                        if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0) {
                            dsBC.setValue("Discount_", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"));
                        } else {
                            dsBC.setValue("Discount_", 1);
                        }

                        // For a foreign currency, only that currency's quantity price for this
                        // customer or the common customer is used. It replaces both prices and
                        // resets the discount to 1.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = productPrice.orGetCCPrice(currency, shop.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                    .get();

                            // A zero price means there is no quote in that currency. The message
                            // is collected here, and the whole save is aborted after the loop.
                            if (oriUP == 0) {
                                msg2.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, shop.getString("PartCode_"), cusCode, currency) + "\r\n");
                                continue;
                            } else {
                                dsBC.setValue("GoodUP_", oriUP);
                                dsBC.setValue("OriUP_", oriUP);
                                dsBC.setValue("Discount_", 1);
                            }
                        }
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // Line numbers follow the record position in the detail data set.
                        dsBC.setValue("It_", dsBC.recNo());
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (shop.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            // On a free line, the whole quantity is recorded as spare quantity.
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }
                        dsBC.setValue("CurStock_", shop.getDouble("Stock"));
                        // The default delivery date is three days from now.
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // A zero conversion rate is treated as 1 so the division below cannot
                        // fail. For example, Num_ 12 with Rate1_ 6 gives Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0.0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        // Free lines carry no amount.
                        if (shop.getDouble("SpareNum_") > 0) {
                            dsBC.setValue("OriAmount_", 0);
                        } else {
                            if (isOrderMenu) {
                                // With the currency menu on, the amount is formatted for the order
                                // currency. Otherwise the raw product of price and quantity is
                                // stored.
                                dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            } else {
                                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                            }
                        }
                    }
                    // Any duplicate reported above stops the save before obj.append(), so no part
                    // of the cart is written. The messages are shown on the catalog page.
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

                    // The shopping flag is cleared once the order is appended, so a later
                    // appendHead call will not import the cart a second time.
                    buff.setValue("shopping", false);
                    LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                    if (!svr2.exec()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else {
                // Only the head is appended here, with no detail lines.
                if (!obj.append()) {
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }

            // The new order is opened for editing by its document number.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException, WorkingException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBC.selectProduct");
        // The customer and warehouse are read from the buffer of the page that owns this selector.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // An empty customer code sends the user back to the order list with a message instead of
        // opening the selector.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
                buffS.setValue("msg", Lang.as("客户代码为空，请您重新进入单据进行商品添加"));
                return new RedirectPage(this, "TFrmTranBC");
            }
        }

        BatchCache<CusInfoEntity> cuslit = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cuslit.get(cusCode)
                .orElseThrow(() -> new WorkingException(Lang.as("客户代码不允许为空")))
                .getOutUPLevel_();
        // When the customer's price level maps to hidden prices for this user, the selector shows
        // no prices.
        if (new ReportOptions(this).getUpControl(outUPLevel) == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }

        // The selector is filtered by customer, warehouse and document type BC.
        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"), "TB_", "BC");
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            for (ShopRecord item : items) {
                // 该收银员帐号须有临时优惠权限才能勾选赠品
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (allowCouponInput == false) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            String tbNo = jspPage.getValue(buff, "tbNo");
            // 找出出货仓别
            DataSet dsBC = obj.open(tbNo);
            String cusCode = dsBC.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            DataSet dsWHList = svr2.dataOut();
            // The document's warehouse must be one of the default part warehouses returned by the
            // stock service, or nothing is added.
            if (!dsWHList.locate("CWCode_", dsBC.head().getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            StringBuilder msg = new StringBuilder();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBC.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);
            boolean cusGrade = CusQuotationGrade.isOn(this);
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            // 判断当前客户是否启用报价管控
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // Without a common customer the customer's own code is used for the shared quotes.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // All parts are registered first so the price lookup can load them together before the
            // loop.
            items.forEach(item -> price.prepare(item.getPartCode()));
            // The commission ratio is read once per call and stamped on every new line; a failed
            // lookup throws.
            double salesScale = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                    DataRow.of("CusCode_", cusCode)).getHeadOutElseThrow().getDouble("SalesScale_");

            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", dsBC.head().getString("WHCode_"), "TB_",
                                "BC"));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // 換算包裝數量
                double rate1 = data.getDouble("Rate1_");
                // For box-sold items the cart quantity is in boxes, so it is scaled to base units;
                // e.g. 2 boxes with Rate1_ 12 become Num_ 24.
                if (data.getBoolean("BoxSales_"))
                    num = num * rate1;
                boolean spareStatus = item.isSpare();
                // 检索是否已经有指定的记录
                if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // 判断是否为覆盖模式
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dsBC.setValue("Num_", num);
                    } else { // 否则就是累加模式
                        dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
                    }
                    // On a gift line the gifted quantity always equals the whole line quantity; on
                    // a normal line it is reset to 0.
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                } else {
                    // 找不到合适的记录，建新记录
                    dsBC.append();
                    // A new row starts from the product's own fields; OriUP_ copied here is the
                    // fallback price when no quote or last/base price is found in the
                    // default-currency branch.
                    dsBC.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                            "UPControl_", "InNum_");
                    ProductPrice productPrice = price.of(partCode);
                    // 受报价管控
                    if (enableQuoteControl) {
                        double oriUP = productPrice
                                .orGetCCPrice(currency, num)
                                // 取全局报价单
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        // A missing quote does not stop the loop; the item is skipped and its
                        // message collected, and the whole save is refused further down once any
                        // message exists.
                        if (oriUP == 0 && !"171015".equals(getCorpNo())) {
                            msg.append(String
                                    .format(Lang
                                            .as("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                                            data.getString("Desc_") + "," + data.getString("Spec_"), partCode,
                                            currency)
                                    + "<br/>");
                            continue;
                        }
                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        // The box price falls back to unit price times Rate1_, e.g. 5.00 per piece
                        // with 12 per box gives 60.00.
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        // 交易币别不同于默认币别，则必须检索报价单
                        double oriUP = productPrice
                                .orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else {
                        // BoxOriUP_ is set before OriUP_ is overwritten, so its fallback uses the
                        // product's copied OriUP_, not the quoted one.
                        dsBC.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(num, dsBC.getString("Unit1_"))
                                // 取全局报价单
                                .orGetCommonCCPrice(num, dsBC.getString("Unit1_"))
                                .orElse(dsBC.getDouble("OriUP_") * dsBC.getDouble("Rate1_")));
                        dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                        dsBC.setValue("OriUP_", productPrice
                            .orGetCCPrice(num)
                            .orGetCommonCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(dsBC.getDouble("OriUP_")));

                        // A price typed in the cart overrides the looked-up price, except when
                        // customer quotation grades are on.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsBC.setValue("OriUP_", item.getOriup());
                        }
                    }
                    // Discount_ is the ratio of sale price to list price, e.g. 8 over 10 gives
                    // 0.8; when either price is 0 it is set to 1 to avoid dividing by zero.
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0)
                        dsBC.setValue("Discount_", 1);
                    else
                        dsBC.setValue("Discount_",
                                Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    dsBC.setValue("Num_", num); // 購買數量
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0); // 贈送數量
                    dsBC.setValue("MakeNum_", 0); // 生產數量
                    dsBC.setValue("InNum_", 0); // 進貨數量
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // It_ takes the position just appended, so it is the line's sequence number
                    // within the document.
                    dsBC.setValue("It_", dsBC.recNo()); // 交易序號
                    dsBC.setValue("TBNo_", tbNo);
                    dsBC.setValue("PartCode_", partCode); // 商品代號
                    if (cwctrl) {
                        dsBC.setValue("CWCode_", data.getString("CWCode_")); // 出貨倉別
                    } else {
                        dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
                    }
                    dsBC.setValue("Final_", false); // 尚未結單
                    // The gift flag follows the gifted quantity, so a gift line with quantity 0 is
                    // stored as not free.
                    dsBC.setValue("IsFree_", dsBC.getDouble("SpareNum_") > 0); // 是否為贈品
                    dsBC.setValue("CurStock_", data.getDouble("Stock_"));
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    dsBC.setValue("SalesScale_", salesScale);
                }
                if (!Utils.isEmpty(item.getRemark())) {
                    dsBC.setValue("Remark_", item.getRemark());
                }
                // A Rate1_ of 0 is forced to 1 so Num1_ below never divides by zero; this runs for
                // merged rows too.
                if (dsBC.getDouble("Rate1_") == 0) {
                    dsBC.setValue("Rate1_", 1);
                }
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                // Gift lines always carry a zero amount whatever their price.
                if (dsBC.getBoolean("IsFree_"))
                    dsBC.setValue("OriAmount_", 0);
                else {
                    if (isOrderMenu) {
                        // 按交易币别格式化金额
                        dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_")));
                        }
                    } else {
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_"));
                        }
                    }
                }
            }
            // 若有信息，则显示至客户端
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            } else {
                // With a single item, the resulting line quantity is sent back so the page can
                // show the running total.
                if (items.size() == 1 && dsBC.locate("PartCode_;IsFree_", items.get(0).getPartCode(),
                        items.get(0).isSpare())) {
                    jspPage.put("Num", dsBC.getInt("Num_"));
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // 总明细行数
                sh.setNum(dsBC.size());

                // 更新购物车单据
                ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                // The cart record for this document is refreshed with the new line count.
                shoppingImpl.write(TBType.BC, tbNo, dsBC.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 删除BC单据的分录
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            DataSet dsBC;
            String tbNo = jspPage.getValue(buff, "tbNo");
            dsBC = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");

            // Deleted sequence numbers are collected as ",1,3" and the leading comma is cut,
            // giving "1,3" in deleteIts.
            String deleteIts = null;
            if (its != null) {
                for (String it : its) {
                    // Sequence numbers that no longer exist are ignored.
                    if (dsBC.locate("It_", it)) {
                        dsBC.delete();
                        deleteIts = (deleteIts == null ? "" : deleteIts) + "," + it;
                    }
                }
            }
            // 处理删除
            if (deleteIts != null) {
                dsBC.head().setValue("deleteIts", deleteIts.substring(1));
            }

            // OEM_214021 定制版：明细为空时清空管理编号，并设置最大明细行数
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // Reached end after deletes means no lines remain.
                if (dsBC.eof()) {
                    dsBC.head().setValue("ManageNo_", "");
                }
                dsBC.head().setValue("MaxBodySize_", 1500);
            }

            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }

            getResponse().getWriter().print(rm);
        }
        // The response is written directly, so no page is returned.
        return null;
    }

    public IPage selectODToBC() throws CusNotFindException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName(), Lang.as("销售单"));
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("从销售订单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:addTBNo()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.getLines().add(Lang.as("从销售订单导入"));
        }

        // The buffer is keyed by user and this page, so search values entered here persist for the
        // user between visits. Try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), TFrmTranBC.class.getSimpleName() + ".selectODToBC"})) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("setFocusSelect('SearchText_');");
            });

            // The customer code must already be in the user's form buffer, placed there by the
            // page that opens this one. Without it the page stops with a message and no grid.
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码缓存为空，请重新进入此页面添加订单明细"));
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectODToBC").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            /**
             * 补充的客户查询
             */
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // This throws when the cached customer code has no matching record, which is why the
            // method declares CusNotFindException. The name lookup above falls back to the code
            // itself instead of failing.
            CusInfoEntity cusInfo = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            // The price-control level follows the customer's price level. upHide hides the price
            // and amount columns and skips the standard price and discount columns.
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName").readonly(true));
            {
                var dataRow = search.dataRow();
                dataRow.setValue("CusName", cusName);
                buff.setValue("CusName", cusName);
            }

            // 单号起始日期
            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {      // 只适用于指定帐套
                // For these corp numbers the default start date goes back four months to the first
                // of that month. Everyone else defaults to the first of the current month.
                search.dataRow().setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            } else {
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }

            // 单号结束日期
            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 收货客户
            search.addBlock(formStyle.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取收货客户"))).display(display);

            // 单据编号
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_OD"));

            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);
            search.addBlock(formStyle.getString(Lang.as("库存状态"), "StockStatus_").toMap("0", Lang.as("全部显示")).toMap("1", Lang.as("库存充足")).toMap("2", Lang.as("库存不足"))).display(display);
            search.dataRow().setValue("StockStatus_", "0");

            // 待出数量为0的订单不显示
            search.addBlock(formStyle.getBoolean(Lang.as("待出数量为0不显示"), "WaitNum"));
            search.dataRow().setValue("WaitNum", true);

            // 库存数量为0的订单不显示
            search.addBlock(formStyle.getBoolean(Lang.as("库存数量为0不显示"), "isStockEqZero"));
            search.dataRow().setValue("isStockEqZero", false);

            search.addBlock(formStyle.getString(Lang.as("是否赠品"), "isSpareNum").toMap("", "全部").toMap("0", "非赠品").toMap("1", "赠品"));

            // The defaults above are set before loadConfig and readAll, so saved configuration and
            // submitted request values override them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String recCode = search.dataRow().getString("RecCode_");
            String partClass = search.dataRow().getString("partClass");

            // This only compares string lengths. An empty start date with a filled end date, or
            // the reverse, is rejected, while two filled dates pass without any check on their
            // order.
            if (dateFrom.length() != dateTo.length()) {
                jspPage.setMessage(Lang.as("请输入起始日期或截止日期！"));
                return jspPage;
            }

            DataRow headIn = new DataRow();

            // These three values are passed even when empty. An empty isSpareNum selects the "all"
            // option.
            headIn.setValue("WaitNum", search.dataRow().getString("WaitNum"));
            headIn.setValue("isStockEqZero", search.dataRow().getString("isStockEqZero"));
            headIn.setValue("isSpareNum", search.dataRow().getString("isSpareNum"));

            // 单号起始日期与截至日期
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom);
                headIn.setValue("TBDate_To", dateTo);
            }

            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);
            }
            if (!"".equals(recCode)) {
                headIn.setValue("RecCode_", recCode);
            }
            if (!"".equals(partClass)) {
                headIn.setValue("partClass", partClass);
            }
            String searchText = search.dataRow().getString("SearchText_");
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }

            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // StockStatus_ defaults to "0", so getInt returns 0 unless the user picks another
            // option.
            int stockStatus = search.dataRow().getInt("StockStatus_");
            if (!dataOut.eof() && stockStatus > 0) {
                // Rows are deleted while fetch() walks the set, so the loop relies on DataSet
                // keeping its cursor position correct after delete(). Changing this to index-based
                // iteration could skip rows.
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        // Stock filter: status 1 keeps only rows whose ordered quantity is covered
                        // by stock (OrdNum_ <= Stock), status 2 keeps only rows where OrdNum_
                        // exceeds Stock, and 0 skips filtering. For example, OrdNum_ 10 against
                        // Stock 8 is dropped under status 1 and kept under status 2.
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    }
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 创建选择栏
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs TBNo_, It_, WaitNum, RDCode_ and AddressCode_ joined by
                // backticks, in that order. addTBNo() in the page script reads this string, so the
                // field order and separator must stay in step with that script.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("WaitNum"), record.getString("RDCode_"), record.getString("AddressCode_"));
            });

            // 创建栏位
            AbstractField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订购单号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");

            // 补充商品类别
            AbstractField col24 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col24.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });

            // 设置角色
            col2.setRole("partClass");

            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col33 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 库存连接可用库存选项
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col6;
            if (avaiStockOption)
                col6 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4);
            else
                col6 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4);

            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "OrdNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("待出数量"), "WaitNum", 4);

            // 待出数量让它可编辑-------------
            col8.setReadonly(false);
            // Editing the pending quantity calls onGridEdit() on the page. The phone branch below
            // replaces this with its own input that calls onGridEdit_phone.
            col8.getEditor().setOnUpdate("onGridEdit()");

            // 补充赠品
            AbstractField col16 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);

            AbstractField col9 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            if (upControl == UserPriceControlEnum.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            // 补充管理编号与客户订单
            StringField col11 = new StringField(grid.getLine(1), Lang.as("管理编号"), "ManageNo_", 4);
            StringField col21 = new StringField(grid.getLine(1), Lang.as("客户订单"), "CusPurNo_", 4);
            col21.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("CusPurNo_"))) {
                    html.println(record.getString("CusPurNo_") + "-" + record.getInt("CusPurIt_"));
                } else {
                    html.print("");
                }
            });

            // 补充发货类别
            StringField col23 = new StringField(grid.getLine(1), Lang.as("发货类别"), "RDName_", 4);

            // 补充备注
            AbstractField col20;
            // 指定帐套取表头备注
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                col20 = new StringField(grid.getLine(1), Lang.as("备注"), "HRemark", 10);
            } else {
                col20 = new StringField(grid.getLine(1), Lang.as("备注"), "BRemark", 10);
            }
            // The spans of 4, 2 and 2 cover the management number, customer order and shipping
            // type cells of the second line. They assume those cells are added in that order
            // above.
            grid.getLine(1).getCell(0).setColSpan(4);
            grid.getLine(1).getCell(1).setColSpan(2);
            grid.getLine(1).getCell(2).setColSpan(2);
            // The remark cell spans every master-line field except the three counted before it.
            // With 12 master fields it gets a span of 9, so this value follows any change to the
            // number of master columns.
            grid.getLine(1).getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 3);

            // 备注栏
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record, url) -> {
                // recNo() forms the id of the second line of the same record, tr<recNo>_1, which
                // this link toggles. The id depends on the grid's own row id scheme.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractField col12 = new DoubleField(grid.getExpender(), Lang.as("已出货量"), "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), Lang.as("可出数量"), "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_", 4);
            AbstractField col15_1 = new DateField(grid.getExpender(), Lang.as("订购日期"), "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "OrdSpareNum_", 4);

            AbstractField col18 = null;
            AbstractField col19 = null;
            if (upControl != UserPriceControlEnum.upHide) {
                col18 = new DoubleField(grid.getExpender(), Lang.as("标准价"), "GoodUP_", 4);
                col19 = new DoubleField(grid.getExpender(), Lang.as("折数"), "Discount_", 4);
            }

            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid.getExpender(), Lang.as("提成比例"), "SalesScale_", 3);
            }

            ExpendField expender2 = new ExpendField(grid, Lang.as("操作"), "expend", 3);
            expender2.setShortName("");

            if (this.getClient().isPhone()) {
                col8.createText((record, html) -> {
                    // The data attribute holds TBNo_ and It_ as JSON so the phone script can
                    // locate the order line being edited.
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getString(col8.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(it, select, col4, expender2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                // On phones, col18 and col19 stay null when prices are hidden, so these lines
                // receive null items. addItem is expected to tolerate them.
                grid.addLine().addItem(col19, col9).setTable(true);
                grid.addLine().addItem(col10, col33).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col15_1, col18).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col23).setTable(true).setExpender(expender2);
            } else {
                grid.setBeforeOutput(line -> {
                    String hRemark = line.dataSet().getString("HRemark");
                    String bRemark = line.dataSet().getString("BRemark");
                    // 指定帐套客制化
                    if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                        // The second line is shown only when there is a management number or a
                        // remark. The remark comes from HRemark for these two corp numbers and
                        // from BRemark otherwise, matching the remark column chosen above.
                        line.setVisible(!"".equals(hRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    } else {
                        line.setVisible(!"".equals(bRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    }
                });

                GridColumnsManager gcm = new GridColumnsManager(this, grid);

                List<AbstractField> list = new ArrayList<>();

                list.add(col12);
                list.add(col24);

                // Only the shipped quantity and product class columns are passed as extra columns
                // here. The saved layout is keyed by this page name, which the custom grid link
                // below shares.
                gcm.loadFromMongo(TFrmTranBC.class.getSimpleName() + ".selectODToBC", list, true);

                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite(TFrmTranBC.class.getSimpleName() + ".setSelectODToBCCustomGrid");
            }

        }
        return jspPage;
    }

    public IPage sendBatchPrint() {
        // The print page reads these values from the buffer keyed by user and "FrmSendPrint". The
        // buffer must be closed, which writes it, before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmSendPrint"})) {
            // tbNos goes both into the buffer and into the service input unchanged. An absent
            // parameter passes through as whatever getParameter returns.
            String tbNos = getRequest().getParameter("tbNos");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos);
            buff.setValue("printClassName", "TRptTranBC");
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", TFrmTranBC.class.getSimpleName());
            buff.setValue("type", "");

            // The shared service sign is given this request's input and session. Its id and export
            // key are then placed in the print parameters.
            ServiceSign svr = TradeServices.TAppTranBC.searchMergePrintData;
            svr.dataIn().head().setValue("tbNos", tbNos);
            svr.setSession(getSession());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", svr.id());
            params.put("exportKey", svr.getExportKey());
            params.put("TRptTranBC", "TranBC");
            params.put("type", "TranBC");
            params.put("tbno", tbNos);
            params.put("className", "TExportTranBC");
            buff.setValue("params", params.toString());

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public void ODAppendBody() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".selectODToBC");
             MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")
        ) {

            String ordNo = jspPage.getValue(buff, "tbNo_OD"); // 销售订单号
            String cusCode = jspPage.getValue(buff, "cusCode"); // 客户代码
            String dateFrom = jspPage.getValue(buff, "TBDate_From"); // 起始日期
            String dateTo = jspPage.getValue(buff, "TBDate_To"); // 终止日期
            String partCode = jspPage.getValue(buff, "partCode"); // 指定货号
            String searchText = jspPage.getValue(buff, "SearchText_"); // 模糊查询
            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg = new StringBuilder();
            StringBuilder msg2 = new StringBuilder();
            StringBuilder cusAddressMsg = new StringBuilder();
            if (products == null || products.length == 0) {
                map.put("msg", Lang.as("请选择销售订单记录，再执行加入操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 第一步，查询销售订单
            DataRow headIn = new DataRow();
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom.toString());
                headIn.setValue("TBDate_To", dateTo.toString());
            }
            if (!"".equals(ordNo))
                headIn.setValue("TBNo_", ordNo);
            if (!"".equals(cusCode))
                headIn.setValue("CusCode_", cusCode);
            if (!"".equals(partCode))
                headIn.setValue("PartCode_", partCode);
            if (!"".equals(searchText))
                headIn.setValue("SearchText_", searchText);

            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dsOD = svr.dataOut();
            // 第二步，获取当前销售单
            DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
            String bcCusCode = dsBC.head().getString("CusCode_");
            String currency = dsBC.head().getString("Currency_"); // 销售单币别
            String bcAddress = dsBC.head().getString("Address_"); // 销售单客户收货地址

            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            if (!cusCode.equals(bcCusCode)) {
                map.put("msg", Lang.as("销售订单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            //获取客户送货地址
            DataSet cusAddress = new DataSet();
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                cusAddress.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            String manageNo = dsBC.head().getString("ManageNo_");
            for (String item : products) {
                // 第三步，将商品信息填入到销售单中；
                String[] items = item.split("`");
                String tbNo = items[0];
                String it = items[1];
                double num = Utils.strToDoubleDef(items[2], 0);
                String rdCode = items.length == 4 ? items[3] : "";//出库类型
                String addressCode = items.length == 5 ? items[4] : "";//地址码
                // 匹配销售订单数据
                if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                    msg.append(String.format(Lang.as("销售订单%s单序%s不存在。"), tbNo, it) + "<br/>");
                    continue;
                }
                if (!Utils.isEmpty(tbNo) && Utils.isEmpty(manageNo)) {
                    manageNo = tbNo;
                }
                // 检查商品是否已存在于销售单中
                if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                        dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                    String descSpec = dsOD.getString("Desc_");
                    if (!"".equals(dsOD.getString("Spec_"))) {
                        descSpec = descSpec + "," + dsOD.getString("Spec_");
                    }
                    msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                    continue;
                }
                // 检查如果有币别启用，检查币别是否一致
                if (isOrdermenu && !currency.equals(dsOD.getString("Currency_"))) {
                    msg2.append(String.format(Lang.as("销售订单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！"), tbNo, it) + "<br/>");
                    continue;
                }
                //由云仓销售订单抛转的单据，不允许导入到销售单
                if (dsOD.locate("TBNo_;It_", tbNo, it) && dsOD.getString("ManageNo_").startsWith("OW")
                        && DitengCommon.checkCwCodeRepair(this, dsOD.getString("WHCode_"))) {
                    msg2.append(String.format(Lang.as("【%s-%s】由云仓销售订单抛转，不允许导入销售单！"), dsOD.getString("TBNo_"), dsOD.getString("It_")));
                    continue;
                }
                //判断地址是否一致，不一致不允许导入，错误提示
                if (!Utils.isEmpty(bcAddress) && !Utils.isEmpty(addressCode) && cusAddress.locate("code_", addressCode) && !cusAddress.getString("address_").equals(bcAddress)) {
                    cusAddressMsg.append(String.format(Lang.as("【%s-%s】销售单地址：【%s】；销售订单地址：【%s】，不允许导入销售单！"), dsOD.getString("TBNo_"), dsOD.getString("It_"), bcAddress, cusAddress.getString("address_")));
                }
                //数据复制
                dsBC.append();
                dsBC.copyRecord(dsOD.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                        "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});

                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo()))
                    dsBC.setValue("Remark_", dsOD.getString("BRemark"));

                if ("184021".equals(getCorpNo()))
                    dsBC.setValue("Remark_", dsOD.getString("HRemark"));


                dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));// 销售配比
                if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0)
                    dsBC.setValue("Discount_", 1); // 折扣
                else
                    dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"))); // 折扣


                if (num == 0 || num < dsOD.getDouble("WaitNum")) {
                    dsBC.setValue("Num_", num);
                } else {
                    dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                }
                dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                dsBC.setValue("RDCode_", rdCode);
                dsBC.setValue("MakeNum_", 0);
                dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                dsBC.setValue("It_", dsBC.recNo());
                dsBC.setValue("TBNo_", buff.getString("tbNo"));
                dsBC.setValue("Final_", false);
                if (dsOD.getBoolean("IsFree_")) {
                    dsBC.setValue("IsFree_", true);
                    dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                } else
                    dsBC.setValue("IsFree_", false);
                dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                // 换算比例为0时默认为1
                if (dsBC.getDouble("Rate1_") == 0)
                    dsBC.setValue("Rate1_", 1); // 换算比例
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                if (dsOD.getDouble("SpareNum_") > 0) {
                    dsBC.setValue("OriAmount_", 0); // 含税金额
                    dsBC.setValue("BoxOriAmount_", 0); // 箱数含税金额
                } else {
                    boolean isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                            || dsOD.getDouble("OrdNum_") != num;
                    if (isOrdermenu) {
                        if (isCorpNo)
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"))); // 含税金额
                        if (salesSlip)
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"))); // 箱数含税金额
                    } else {
                        if (isCorpNo)
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2)); // 含税金额
                        if (salesSlip)
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")); // 箱数含税金额
                    }
                }
                if ("".equals(ordNo))
                    ordNo = dsOD.getString("TBNo_"); // 赋值，只是为了下一步提交时能执行ODCopyToBC_1服务
            }
            //第四步，复制销售订单单头信息
            //先判断地址有无报错
            if (!"".equals(ordNo) && Utils.isEmpty(cusAddressMsg.toString())) {
                ServiceSign svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", ordNo));
                if (svr2.isFail()) {
                    map.put("msg", svr2.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet ds = svr2.dataOut();

                //用于保存的默认送货方式出货
                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                    dsBC.head().copyValues(ds.head(), new String[]{"Logistics_", "FastMail_"});
                    if (!ds.head().hasValue("Address_"))
                        dsBC.head().copyValues(ds.head(), new String[]{"Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_", "Contact_"});
                }

                if ("204017".equals(getCorpNo()))
                    dsBC.head().setValue("ManageNo_", ds.head().getString("ManageNo_"));


                //将销售订单号写入ManageNo_字段
                if ("174012".equals(getCorpNo())) {
                    dsBC.head().setValue("ManageNo_", ordNo);
                }
            }
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                dsBC.head().setValue("ManageNo_", manageNo);
                dsBC.head().setValue("MaxBodySize_", 1500); //单身最大行数
            }

            // 检查币别及云仓抛转错误
            if (!"".equals(msg2.toString())) {
                map.put("msg", msg2.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 检查订单记录是否存在及商品是否重复
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            //检查是否导入了有问题的收地
            if (!"".equals(cusAddressMsg.toString())) {
                map.put("msg", cusAddressMsg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 提交数据库
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                map.put("num", dsBC.size());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 更新MemoryBuffer
            String tbNo_BC = dsBC.head().getString("TBNo_");   //销售单号
            // 更新当前单号到缓存
            buffBC.setValue("tbNo", tbNo_BC);

            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            shopping.write(TBType.BC, tbNo_BC, dsBC.size());
            map.put("msg", Lang.as("添加成功!"));
            map.put("num", dsBC.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    public IPage appendODToBC() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // Header Part
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("查看销售订单"));
        header.setPageTitle(Lang.as("生成销售单"));
        // Footer Part
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // 帮助说明信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add(Lang.as("销售订单生成销售单"));
        // 建立缓存，获取用户录入信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.appendODToBC");//用户ID，唯一码
             TFrmTranODRecord objOD = new TFrmTranODRecord(this)) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            // 订单号
            String ordNo = jspPage.getValue(buff, "ordNo");
            // The order number is escaped because it is embedded in a javascript: URL inside a
            // quoted argument.
            footer.addButton(Lang.as("生成销售单"), String.format("javascript:addTBNo('%s')", escapeJsString(ordNo)));

            DataSet dsOD = objOD.open(ordNo);
            String cusCode = dsOD.head().getString("CusCode_");
            // The customer code is kept in the user buffer so later requests from this page can
            // reuse it without reopening the order.
            buff.setValue("cusCode", cusCode);

            // 定义搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) together with an empty DataRow lets the form accept fields that are
            // not predeclared, such as the read-only display fields added below.
            search.action("TFrmTranBC.appendODToBC").buffer(buff).dataRow(new DataRow()).strict(false).templateId(this.getClass().getSimpleName() + "_" + "appendODToBC_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("库存状态"), "StockStatus_").toMap("0", Lang.as("全部显示"))
                    .toMap("1", Lang.as("库存充足"))
                    .toMap("2", Lang.as("库存不足"))));

            // Defaults the stock filter to "show all". A submitted value read later by readAll
            // replaces this default.
            search.dataRow().setValue("StockStatus_", "0");

            String cusName;
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Falls back to the customer code as the display name when no short name is found.
            cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // The customer must exist in the batch cache to obtain its price level. If it is
            // missing, the method throws instead of rendering prices with an unknown visibility
            // rule.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);

            search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_OD").readonly(true));
            search.dataRow().setValue("tbNo_OD", ordNo);
            // The order number is written to both the form row and the buffer, so it survives a
            // reload that restores the search from the buffer.
            search.buffer().setValue("tbNo_OD", ordNo);

            // 加载表单配置
            search.loadConfig(this);
            // 读取搜索信息
            search.readAll(this.getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            DataRow headIn = new DataRow();
            // Empty values are left out of the request, so the service is not filtered by a blank
            // order number or customer.
            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);// 订单号
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);// 出货客户
            }
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            // A failed search still renders the page with the message. The grid is then built from
            // whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 判断是否选择了 库存充足 or 库存不足
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // Filters rows in place by comparing the ordered quantity with Stock. Status 1 keeps
            // only rows where OrdNum_ <= Stock, and status 2 keeps only rows where OrdNum_ >
            // Stock. For example, with OrdNum_ 10 and Stock 8, the row is kept only under status
            // 2. Status 0 or an empty result skips the loop entirely.
            if (!dataOut.eof() && stockStatus > 0) {
                // 库存充足 or 库存不足筛选操作
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    }
                }
            }
            // Grid 设置
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A large page size keeps all order lines on one page, so the check-all button and the
            // generate button act on every line.
            grid.getPages().setPageSize(1000);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs order number, line number and waiting quantity joined
                // by backticks. The page script that builds the sales document splits on this
                // separator, so the order of the three parts must not change. The footer check-all
                // button targets this checkbox name.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", escapeHtml(record.getString("TBNo_")),
                        escapeHtml(record.getString("It_")), escapeHtml(record.getString("WaitNum")));
            });
            AbstractField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订购单号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 库存量 or 可用库存
            AbstractField col6;
            // The column caption depends on the corporate option, but both captions read the same
            // Stock field that the stock filter above compares against.
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            if (avaiStockOption) {
                col6 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4); // 可用库存量
            } else {
                col6 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4); // 原库存量
            }
            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "OrdNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("待出数量"), "WaitNum", 4);
            // Only the waiting quantity is editable. Each change calls the page script so the
            // selection and totals stay consistent with the typed amount.
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col16 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            AbstractField col9 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // Hiding is done by setting the width to zero rather than omitting the columns, so the
            // columns stay in place for the phone row layout below.
            if (upControl == UserPriceControlEnum.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            // -----------------------管理编号字段，可手工录入 start-----------------------//
            new StringField(grid.getLine(1), "", "blank");
            StringField col11 = new StringField(grid.getLine(1), Lang.as("管理编号"), "ManageNo_", 4);
            AbstractField col20 = new StringField(grid.getLine(1), Lang.as("备注"), "BRemark", 10);
            // The spans are set after the three fields are created on line 1, because the cells
            // must already exist.
            grid.getLine(1).getCell(1).setColSpan(3);
            // The second cell spans every master-line column except the first two, so the remark
            // row lines up with the grid width. Adding or removing master-line fields changes this
            // span automatically.
            grid.getLine(1).getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 2);
            // -----------------------管理编号字段，可手工录入 end-----------------------//

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                // The link toggles the hidden remark row for this record. The id is built from the
                // record number, so it must match the row ids the grid renders for line 1.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractField col12 = new DoubleField(grid.getExpender(), Lang.as("已出货量"), "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), Lang.as("可出数量"), "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_", 4);
            AbstractField col15 = new DateField(grid.getExpender(), Lang.as("订购日期"), "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "OrdSpareNum_", 4);
            AbstractField col18 = new DoubleField(grid.getExpender(), Lang.as("标准价"), "GoodUP_", 4);
            AbstractField col19 = new DoubleField(grid.getExpender(), Lang.as("折数"), "Discount_", 4);
            if ("214001".equals(this.getCorpNo())) {
                // 提成比例仅对该帐套显示
                new DoubleField(grid.getExpender(), Lang.as("提成比例"), "SalesScale_", 3);
            }
            ExpendField expender2 = new ExpendField(grid, Lang.as("操作"), "expend", 3);
            expender2.setShortName("");
            // Phone layout: the fields are regrouped into stacked lines. Lines that are tied to
            // expender2 stay collapsed until the operation toggle is used.
            if (this.getClient().isPhone()) {
                // 手机端使用
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    // The TBNo_ and It_ pair is serialized as JSON into a data attribute. This
                    // lets the phone edit handler identify which order line the typed quantity
                    // belongs to. The JSON is HTML-escaped because it contains double quotes
                    // inside a single-quoted attribute.
                    html.println(input, escapeHtml(record.getString(col8.getField())), escapeHtml(JsonTool.toJson(map)));
                });

                // 新增行设定
                grid.addLine().addItem(new AbstractField[]{it, select, col4, expender2});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col1, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col19, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col5}).setTable(true);

                grid.addLine().addItem(new AbstractField[]{col11}).setTable(true);

                grid.addLine().addItem(new AbstractField[]{col15, col18}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col16, col17}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col14}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col20}).setTable(true).setExpender(expender2);
            } else {
                // 备注显示
                grid.setBeforeOutput(line -> {
                    // On desktop, line 1 (management number and remark) is shown only when at
                    // least one of the two fields is non-empty, which avoids a blank row under
                    // every record.
                    line.setVisible(!"".equals(line.dataSet().getString("BRemark")) || !"".equals(line.dataSet().getString("ManageNo_")));
                });
            }
        }

        return jspPage;
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    public IPage appendBodyByOD() throws IOException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        // The order number, customer code and slip number used below are read from this per-user
        // buffer, which is filled when the add dialog is opened.
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.appendODToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
                String ordNo = jspPage.getValue(buff, "ordNo");
                String cusCode = jspPage.getValue(buff, "cusCode");

                // 点击的商品个数：个数为零给提示并返回
                String[] products = this.getRequest().getParameterValues("products");
                // When nothing is selected the reply is a JSON message rather than a page, like
                // every other exit of this method.
                if (products == null || products.length == 0) {
                    map.put("msg", Lang.as("请选择销售订单记录，再执行加入操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                StringBuilder msg = new StringBuilder();
                // 取出选中商品的销售订单的明细档
                DataRow headIn = new DataRow();
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                // 查询可转入销售单的销售订单明细
                ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                // When the search fails, nothing has been added to the slip yet, so it can return
                // at once.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                // 取出销售订单数据
                DataSet dsOD = svr.dataOut();
                DataSet dsBC = obj.dataSet;
                String currency = dsOD.getString("Currency_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                double tAmount = 0;
                // 销售单是否有启用多单位报价
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                for (String item : products) {
                    String tbNo = item.split("`")[0];
                    // Each product entry is split on backticks as order number, line number and
                    // quantity; an entry with fewer than three parts throws before the length
                    // check below is reached.
                    String it = item.split("`")[1];
                    if (item.split("`").length >= 1) {
                        double num = Utils.strToDoubleDef(item.split("`")[2], 0);
                        // The line must be among the rows the search service returned for the
                        // buffered order and customer filters; otherwise it is reported and
                        // skipped, and the other selections still go through.
                        if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                            msg.append(String.format(Lang.as("销售订单%s单序%s不存在。"), tbNo, it)).append("<br/>");
                            continue;
                        }
                        // 检查RD表是不是已存在相同的商品
                        if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                                dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                            String descSpec = dsOD.getString("Desc_"); // 商品名称、规格
                            if (!"".equals(dsOD.getString("Spec_"))) {
                                descSpec += "," + dsOD.getString("Spec_");
                            }
                            msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec)).append("<br/>");
                            continue;
                        }
                        // 写入销售单明细
                        dsBC.append();
                        dsBC.copyRecord(dsOD.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_",
                                "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                                "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});
                        if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) { // 这两家公司不带入明细备注
                            dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                        }
                        dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));
                        // 得出折扣
                        if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                            dsBC.setValue("Discount_", 1);
                        } else {
                            dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                        }
                        // 如果转货数量不为0且大于等于未完数，只转未完数
                        if (num == 0 || num < dsOD.getDouble("WaitNum"))
                            dsBC.setValue("Num_", num);
                        else
                            dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                        dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                        dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                        dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                        dsBC.setValue("MakeNum_", 0);
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // The line number is the row's position in the detail set, so it is only
                        // valid while rows are appended in order.
                        dsBC.setValue("It_", dsBC.recNo());
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (dsOD.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            // For free-gift lines the gift quantity mirrors the quantity just
                            // stored in Num_, so Num_ must be set before this step.
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }
                        dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // Rate1_ is forced to at least 1 before Num1_ is derived from it, so the
                        // division can never be by zero; for example, Num_ 24 with Rate1_ 12 gives
                        // Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                        // 处理销售金额
                        if (dsOD.getDouble("SpareNum_") > 0) { // 赠品
                            dsBC.setValue("OriAmount_", 0);
                            dsBC.setValue("BoxOriAmount_", 0);
                        } else {
                            // 此客户只有部分转单时，才重新计算金额，全部转单则与原单一致
                            boolean isCorpNo_ = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || dsOD.getDouble("OrdNum_") != num;
                            // 处理商品多单别报价金额
                            if (isOrderMenu) {
                                // With the currency-rate menu on, amounts are rounded by the order
                                // currency's rules; otherwise OriAmount_ is rounded to two
                                // decimals and BoxOriAmount_ is left unrounded.
                                if (isCorpNo_) {
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                }
                            } else {
                                if (isCorpNo_) {
                                    dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                }
                            }
                        }
                        // The running total covers only lines actually added, and gift lines add
                        // zero; it is used in the coupon remark further down.
                        tAmount += dsBC.getDouble("OriAmount_");
                    }
                }
                // 转入主档销售订单号
                String tbNo_OD = dsOD.getString("TBNo_");
                // When no order row is available the header setup is skipped entirely, and only
                // the detail rows are saved.
                if (!"".equals(tbNo_OD)) {
                    svr = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    // 接收销售订单单头数据
                    DataSet ds = svr.dataOut();
                    dsBC.head().copyValues(ds.head(), new String[]{
                            "SalesCode_", "PayType_", "RecCode_", "FreightWay_", "WHCode_", "Logistics_",
                            "FastMail_", "RecName_", "FastName_", "Remark_", "ManageNo_", "SalesName_",
                            "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_", "Contact_",
                            "TaxRate_", "RDCode_", "OrderNo_"});
                    // These two companies do not copy the payment fields; instead those amounts
                    // are written into the remark below.
                    if (!"181013".equals(getCorpNo()) && !"201002".equals(getCorpNo())) {
                        dsBC.head().copyValues(ds.head(), new String[]{
                                "CashAmount_", "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"});
                    }
                    // 特殊处理，收款金额写入备注
                    if ("181013".equals(getCorpNo()) || "201002".equals(getCorpNo())) {
                        // This happens only when Process_ is 0, and each amount is appended only
                        // when it is non-zero.
                        if (ds.head().getInt("Process_") == 0) {
                            // 如果'收款状态'等于0，转换到销售单的时候，把金额写入备注
                            String remark = dsBC.head().getString("Remark_");
                            if (ds.head().getDouble("CashAmount_") != 0)
                                remark += String.format(Lang.as("，现金付款 %s 元"), ds.head().getDouble("CashAmount_"));
                            if (ds.head().getDouble("BankAmount_") != 0)
                                remark += String.format(Lang.as("，%s 支付 %s 元"), ds.head().getString("BankName_"),
                                        ds.head().getDouble("BankAmount_"));
                            if (ds.head().getDouble("FastAmount_") != 0) {
                                // The courier's short name is looked up from customer info,
                                // falling back to the raw FastCorpNo_ when no name is found.
                                var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                                remark += String.format(Lang.as("，%s 代收 %s 元"),
                                        cl.getOrDefault(CusInfoEntity::getShortName_,
                                                ds.head().getString("FastCorpNo_")),
                                        ds.head().getDouble("FastAmount_"));
                            }
                            dsBC.head().setValue("Remark_", remark);
                        }
                    }
                    // 212017 特殊处理，优惠券追踪
                    if ("212017".equals(getCorpNo())) {
                        String remark = dsBC.head().getString("Remark_");
                        StringBuilder str = new StringBuilder();
                        double endAmount = ds.head().getDouble("EndAmount_");
                        double couponAmount = ds.head().getDouble("CouponAmount_");
                        double useAmount = ds.head().getDouble("UseCoupon_");
                        str.append(Lang.as("前期余款：")).append(endAmount).append("，");
                        str.append(Lang.as("前期优惠券：")).append((couponAmount + useAmount)).append("，");
                        str.append(Lang.as("减此次发货：")).append(tAmount).append("，");
                        // The remaining balance subtracts only the amount of this shipment from
                        // the earlier balance; for example, 1000 minus 300 leaves 700.
                        str.append(Lang.as("剩余货款：")).append(endAmount - tAmount).append("，");
                        str.append(Lang.as("剩余优惠券：")).append(couponAmount);
                        dsBC.head().setValue("Remark_", remark + "；" + str.toString());
                    }
                    // 设置单头其余栏位
                    dsBC.head().setValue("ID_", Utils.newGuid());
                    dsBC.head().setValue("CusCode_", cusCode);
                    dsBC.head().setValue("TB_", TBType.BC.name());
                    dsBC.head().setValue("TBDate_", new FastDate());
                    dsBC.head().setValue("Status_", 0);
                    dsBC.head().setValue("DeptCode_", "10050008");
                    dsBC.head().setValue("DeptName_", "10050008");
                    dsBC.head().setValue("TOriAmount_", 0);
                    if (isOrderMenu) {
                        dsBC.head().setValue("Currency_", ds.head().getString("Currency_"));
                    } else {
                        dsBC.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }
                    // The exchange rate comes from the header's currency, which is why the
                    // currency must be set first; it falls back to 1.0 when the currency has no
                    // record.
                    dsBC.head().setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            dsBC.head().getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0d));
                    dsBC.head().setValue("Tax_", 0);
                    dsBC.head().setValue("CorpNo_", getCorpNo());
                    dsBC.head().setValue("Final_", false);
                    dsBC.head().setValue("ODToBC", true);
                    // This override runs after ManageNo_ was copied from the order header, so it
                    // replaces that value.
                    if ("174012".equals(getCorpNo()))  // 特殊处理，管理编号取销售订单号
                        dsBC.head().setValue("ManageNo_", tbNo_OD);
                }
                // The slip number is stored in the modify buffer even when some lines were
                // rejected, so the editing form can still open the saved slip.
                if (obj.append()) { // 保存明细档
                    String tbNo_BC = dsBC.head().getString("TBNo_");
                    buffBC.setValue("tbNo", tbNo_BC);
                    // When some selections were skipped, only those messages are returned, and the
                    // cart count and menu refresh are not sent.
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return null;
                    }
                    map.put("msg", Lang.as("添加成功!"));
                    buffBC.setValue("msg", Lang.as("销售订单成功转成销售单")); // 记录缓存信息
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    impl.write(TBType.BC, tbNo_BC, dsBC.size());
                    // This overwrites the earlier success message with one that also carries a
                    // script to open the slip editor.
                    map.put("msg", Lang.as("添加成功") + " <script>callForm('TFrmTranBC.modify');</script>");
                    map.put("num", dsBC.size());
                    IMenuBar form = Application.getBean(this, IMenuBar.class);
                    map.put("menu", form.buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                } else { // 保存失败返回错误
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Adds a one-off whole-order discount line, usually to drop small change, to the sales order
     * whose number is held in the user's form buffer.
     */
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("临时优惠"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // Without the user option the page redirects back to the edit form and leaves the
            // notice in the buffer, where the target page can show it.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as(
                        "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            var form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmTranBC.tempPreferential");
            form.setId("append");

            // The order number is read from the request or the shared "TFrmTranBC.modify" buffer,
            // so all three pages here work on the order opened in the edit form.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsBC = svr.dataOut();
            var record = svr.dataOut().head();
            form.setRecord(record);

            // The discount product "{03}" is checked through InputCoupon before anything is
            // written, and the page stops on the service's message if the check fails.
            svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 当前金额
            DoubleField fdOriAmount_ = new DoubleField(form, Lang.as("当前金额"), "TOriAmount_");
            fdOriAmount_.setReadonly(true);
            StringField fdPreferential = new StringField(form, Lang.as("优惠减扣"), "preferentialAmount");
            // 优惠原因
            StringField fdSubject = new StringField(form, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            // Fields are read from the request before the 'opera' check, so a first visit shows
            // the form and a submit is validated against what was typed.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            String subject = fdSubject.getString();
            // Input that cannot be parsed becomes 0 and is rejected below as an incorrect amount.
            // A negative entry is not rejected and turns into a positive line.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额！"));
                return jspPage;
            }
            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填写优惠原因！"));
                return jspPage;
            }

            // The coupon record is appended before the order is modified, so if the modify call
            // fails afterward the coupon entry remains.
            svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 手填仓别
            String cwCode = getRequest().getParameter("localWHStock");
            if (cwCode == null || "".equals(cwCode)) {
                cwCode = DefaultCWCode.getString(this);
            }

            // 写入优惠金额数据
            dsBC.append();
            dsBC.setValue("Desc_", Lang.as("减：优惠金额"));
            dsBC.setValue("Spec_", "");
            dsBC.setValue("GoodUP_", -amount);
            dsBC.setValue("OriUP_", -amount);
            dsBC.setValue("Discount_", 1);
            dsBC.setValue("Unit_", Lang.as("元"));
            dsBC.setValue("SpareNum_", 0);
            dsBC.setValue("Num_", 1);
            dsBC.setValue("UPControl_", -3);
            dsBC.setValue("Remark_", subject);
            dsBC.setValue("MakeNum_", 0);
            dsBC.setValue("InNum_", 0);
            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
            // It_ takes the record number of the newly appended row, so it follows the existing
            // lines in sequence.
            dsBC.setValue("It_", dsBC.recNo());
            dsBC.setValue("TBNo_", buff.getString("tbNo"));
            dsBC.setValue("PartCode_", "{03}"); // 优惠金额商品代码
            // The request warehouse is used first, then the company default, and only if both are
            // empty the header's WHCode_.
            dsBC.setValue("CWCode_", (cwCode == null || "".equals(cwCode)) ? dsBC.head().getString("WHCode_") : cwCode); // 仓别
            dsBC.setValue("Final_", false);
            dsBC.setValue("IsFree_", false);
            dsBC.setValue("CurStock_", 0);
            dsBC.setValue("OriAmount_", -amount);
            dsBC.setValue("Rate1_", 1);
            dsBC.setValue("Num1_", 1);

            // 更新主单上面的金额
            SumRecord sum = new SumRecord(dsBC);
            sum.addField("OriAmount_").run();
            dsBC.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
            // The whole order, with the header and all lines, is sent back in a single modify
            // call, and the user returns to the edit page only when the save succeeds.
            svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
        }
    }

    /**
     * Lists the lines of the cached sales order whose stock in their own warehouse is not above
     * zero, and on the 'delete' action removes the ticked lines and saves the order through the
     * modify service.
     */
    public IPage stockCheck() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("库存检查"));
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("当前页面主要用于检测销售单中可用库存为零的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBC = svr.dataOut();

            // 获取库存
            DataSet dataIn = new DataSet();
            while (dsBC.fetch()) {
                dataIn.append().setValue("It_", dsBC.getInt("It_"))
                        .setValue("PartCode_", dsBC.getString("PartCode_"))
                        .setValue("CWCode_", dsBC.getString("CWCode_"));
            }
            svr = TradeServices.TAppTranBC.GetWHCodeStock.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 去掉库存大于零的商品
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            // Deleting the current record inside fetch() must keep the loop on the next row; every
            // row with CurStock_ above zero is dropped here, so only rows at or below zero reach
            // the grid.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("CurStock_") > 0) {
                    dataOut.delete();
                } else {
                    // dataOut holds only It_, PartCode_, CWCode_ and CurStock_ from the stock
                    // service, so the order line with the same It_ supplies the descriptive and
                    // price columns shown in the grid.
                    if (dsBC.locate("It_", dataOut.getInt("It_"))) {
                        dataOut.copyRecord(dsBC.current(),
                                new String[] { "PartCode_", "Desc_", "Spec_", "CWCode_", "Rate1_", "Num1_", "GoodUP_",
                                        "Discount_", "OriUP_", "OriAmount_", "IsFree_", "OutNum_", "Num_" });
                        dsBC.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                    }
                }
            }

            // Rewinds after the filter loop so that eof() reports whether any row survived and the
            // grid starts from the first row.
            dataOut.first();
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("当前没有库存小于或等于0的商品！"));
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form1");
            acform.setAction("TFrmTranBC.stockCheck");
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", acform.getId()));
            footer.setCheckAllTargetId("checkPartCode");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((rs, html) -> html.print(
                    "<input type=\"checkbox\" name=\"checkPartCode\"value=\"%s\"/>",
                    rs.getString("It_")));
            StringField it = new StringField(grid, Lang.as("序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("仓别 "), "CWCode_", 2);
            DoubleField col3 = new DoubleField(grid, Lang.as("仓储量 "), "CurStock_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("包装量 "), "Rate1_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("件数 "), "Num1_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            DoubleField col7 = new DoubleField(grid, Lang.as("标准价 "), "GoodUP_", 2);
            DoubleField col8 = new DoubleField(grid, Lang.as("折数 "), "Discount_", 2);
            DoubleField col9 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            DoubleField col10 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            BooleanField col11 = new BooleanField(grid, Lang.as("赠品 "), "IsFree_", 1);
            DoubleField col12 = new DoubleField(grid, Lang.as("已出数量 "), "OutNum_", 2);

            String delete = getRequest().getParameter("opera");
            if (delete != null && !"".equals(delete)) {
                // 删除选中的商品行
                String[] its = getRequest().getParameterValues("checkPartCode");
                if (its != null) {
                    for (var item : its) {
                        // Checkbox values are It_ numbers, so a ticked row that no longer exists
                        // in the downloaded order is skipped rather than failing.
                        if (dsBC.locate("It_", item)) {
                            dsBC.delete();
                        }
                    }
                    // The remaining lines are copied into a fresh DataSet with the old header, so
                    // deleted rows are not sent to modify. TOriAmount_ is rebuilt from scratch;
                    // for example, lines of 120 and -5 give 115.
                    DataSet dataIn2 = new DataSet();
                    dataIn2.head().copyValues(dsBC.head());
                    double TOriAmount = 0;
                    dsBC.first();
                    while (dsBC.fetch()) {
                        dataIn2.append();
                        // An empty field list passes no names to copyRecord, and the whole current
                        // line is copied.
                        dataIn2.copyRecord(dsBC.current(), new String[0]);
                        TOriAmount = TOriAmount + dsBC.getDouble("OriAmount_");
                    }
                    dataIn2.head().setValue("TOriAmount_", TOriAmount);
                    svr = TradeServices.TAppTranBC.modify.callLocal(this, dataIn2);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        buff.setValue("msg", Lang.as("小于或等于0的商品库存删除成功！"));
                        return new RedirectPage(this, "TFrmTranBC.modify");
                    }
                } else {
                    jspPage.setMessage(Lang.as("请选择需要删除的商品！"));
                }
            }

            // The multi-line grid layout is built only for phones; other clients use the grid's
            // default column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists products that can replace the cached part on the current order and passes the chosen
     * code to productReplaceSave.
     */
    public IPage productReplace() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("商品替用"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("请选择您想要替换的商品。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));

            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBC = svr.dataOut();
            var record = svr.dataOut().head();

            // The warehouse of the first order line with this part is used to look up substitutes;
            // if the part is not on the order, an empty warehouse is sent.
            String cwCode = "";
            if (dsBC.locate("PartCode_", partCode)) {
                cwCode = dsBC.getString("CWCode_");
            }

            // 获取可替用的商品
            svr = TradeServices.TAppTranOD.getPartCodeReplace
                    .callLocal(this, DataRow.of("CWCode_", cwCode, "PartCode_", partCode, "CusCode_",
                            record.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmTranBC.productReplace");
            footer.addButton(Lang.as("替用"), String.format("javascript:submitForm('%s', 'modify')", acForm.getId()));

            DataGrid grid = jspPage.createGrid(acForm, dataSet);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((rs, html) -> html.print(
                    "<input type=\"radio\" id=\"radioCode\" name=\"radioCode\" value=\"%s\"/>",
                    rs.getString("Code_")));

            StringField col1 = new StringField(grid, Lang.as("商品品牌 "), "Brand_", 3);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col2.setShortName("");
            PartClassField col3 = new PartClassField(grid, Lang.as("商品类别 "), "Class1_", 6);
            DoubleField col4 = new DoubleField(grid, Lang.as("总库存 "), "Stock_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("标准价 "), "GoodUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("折数 "), "Discount_", 2);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            RadioField col8 = new RadioField(grid, Lang.as("单价受控 "), "UPControl_", 7);
            col8.add(Lang.as("允许代理商、专卖店修改售价"), Lang.as("不允许代理商、专卖店修改售价"));
            StringField col9 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);

            String modify = getRequest().getParameter("opera");
            if ("modify".equals(modify)) {
                String newCode = getRequest().getParameter("radioCode");
                if (newCode != null && !"".equals(newCode)) {
                    // productReplaceSave receives the downloaded order, the candidate list and
                    // that warehouse, and its page is returned in place of this one.
                    return productReplaceSave(dsBC, dataSet, cwCode, newCode);
                } else {
                    jspPage.setMessage(Lang.as("请先选择一个替用的商品！"));
                }
            }

            // 手机端布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 获取上一页的msg用来显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage productReplaceSave(DataSet dsBC, DataSet dataSet, String cwCode, String newCode) {
        // This uses the same ".modify" buffer as the modify page, which set "partCode". A failure
        // message left here is shown when the replace page is redisplayed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            String partCode = buff.getString("partCode");
            // 替换代码
            dataSet.first();
            while (dataSet.fetch()) {
                // Every fetched row relocates dsBC to the line holding the original part code.
                // Once the first match renames PartCode_ to newCode, later rows find no match
                // unless partCode equals newCode, so the first row of dataSet normally decides the
                // replacement.
                if (dsBC.locate("PartCode_", partCode)) {
                    dsBC.setValue("Desc_", dataSet.getString("Desc_"));
                    dsBC.setValue("Spec_", dataSet.getString("Spec_"));
                    dsBC.setValue("PartCode_", newCode);
                    dsBC.setValue("Unit_", dataSet.getString("Unit_"));
                    dsBC.setValue("CWCode_", cwCode);
                    dsBC.setValue("Unit1_", dataSet.getString("Unit1_"));
                    dsBC.setValue("Rate1_", dataSet.getString("Rate1_"));
                    dsBC.setValue("Discount_", dataSet.getString("Discount_"));
                    dsBC.setValue("UPControl_", dataSet.getString("UPControl_"));
                    dsBC.setValue("CurStock_", dataSet.getString("Stock_"));
                }
            }

            // The whole sales order, not just the changed line, is sent to modify. On failure the
            // user returns to the replace page rather than the order page.
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.productReplace");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage printPartBarCode() throws DataValidateException {
        ServiceSign svr;
        DataSet dataSet;
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("打印商品及外箱条码"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".print")) {
            jspPage.addScriptFile("js/TFrmTranBC_printPartBarCode.js");

            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            // 缓存过期处理
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the print buffer has expired or was never filled, so the page
            // stops instead of calling the service with a blank order number.
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));

            svr = TradeServices.TAppTranBC.PrintPartBarCode.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            dataSet = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranBC.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            DataGrid grid = jspPage.createGrid(form2, dataSet);
            // 选择
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.createText(((record, html) -> {
                // Every checkbox has the same id and name. The footer's check-all targets
                // "checkCode", and the checked values are the part codes.
                html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                        record.getString("PartCode_"));
            }));
            // 品名规格
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            // 内盒条码
            StringField fdInnerCode = new StringField(grid, Lang.as("内部条码"), "IDCode_", 4);
            fdInnerCode.setAlign("center");
            // 条码数量
            StringField fdInnerNum = new StringField(grid, Lang.as("条码数量"), "Num_", 4);
            fdInnerNum.createText(((record, html) -> {
                // The input ids are suffixed with the part code. The script reads them per
                // selected part, so part codes are assumed to be valid in an HTML id.
                html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("Num_"));
            }));
            // 外箱条码
            StringField fdBoxCode = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 4);
            fdBoxCode.setAlign("center");
            // 外箱数量
            StringField fdBoxNum = new StringField(grid, Lang.as("外箱数量"), "Num_", 4);
            fdBoxNum.createText(((record, html) -> {
                double boxNum = record.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = record.getDouble("Num_");
                }
                // Packing quantity of 0 falls back to the line quantity, so the divisor is never
                // zero unless Num_ is also 0, and the box count rounds up. Example: Num_ 25 with
                // BoxNum_ 12 gives ceil(25/12) = 3 boxes; Num_ 25 with BoxNum_ 0 gives 1 box.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / boxNum);
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            }));
            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 2);
            /* 统一售价 */
            StringField fdListUP = new StringField(grid, Lang.as("统一售价"), "ListUP_", 4);
            fdListUP.createText(((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            }));

            footer.addButton(Lang.as("打印"),
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton(Lang.as("重置"), "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // 合计数量
            double totalNum = 0;
            double totalBoxCodeNum = 0;
            // The grid lambdas run only when the page renders, so this loop walks the same data
            // set first. It needs no first() reset because the grid has not fetched any rows yet.
            while (dataSet.fetch()) {
                totalNum = totalNum + dataSet.getDouble("Num_");
                // 未设包装量时按一箱计
                double boxNum = dataSet.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = dataSet.getDouble("Num_");
                }
                // This must use the same fallback and ceiling as the per-row box column, or the
                // footer total will not match the sum of the displayed box counts.
                totalBoxCodeNum = totalBoxCodeNum + Math.ceil(dataSet.getDouble("Num_") / boxNum);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("请选择要打印的条码："));
            helpSection.addLine(String.format("<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/>" +
                            "<label for=\"idCode\">%s</label>%s%s",
                    Lang.as("内盒条码清单"), Lang.as("合计数量："), totalNum));
            helpSection.addLine(String.format("<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/>" +
                            "<label for=\"boxCode\">%s</label>%s%s",
                    Lang.as("外箱条码清单"), Lang.as("合计数量："), totalBoxCodeNum));

        }
        return jspPage;
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入销售单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataSet = svr.dataOut();

        // An order with no sign-off rows shows a message instead of an empty section.
        if (dataSet.eof()) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        while (dataSet.fetch()) {
            // 第一行
            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format(Lang.as("销售单号：%s（%s）"), escapeHtml(tbNo),
                    // 判断单据类型
                    // 物流单据判断条件只有一个，那就是Data_ 即Json串是否为空，不为空就是物流，为空为超信
                    Utils.isEmpty(dataSet.getString("Data_")) ? Lang.as("超信") : Lang.as("物流")));
            // 第二行
            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(dataSet.getString("Subject_"))));
            // 第三行
            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(dataSet.getString("Remark_"))));
            // 第四行，分割线以上为指标数据 ，下方为审核以及不同意的内容
            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
            // 取出Remark的数据库字段
            new UIText(line4).setText(escapeHtml(dataSet.getString("Remark")).replace("&lt;br&gt;", "<br>"));
            new UIText(line4).setText("<hr>");
        }

        return jspPage;
    }

    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("销售单结账"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        try (TFrmTranBCRecord tranRecord = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 缓存过期处理
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("销售单单号未找到，请确认是否存在！"), "".equals(tbNo));

            DataSet dsBC = tranRecord.open(tbNo);
            DataRow headBC = dsBC.head();
            // 默认付款方式为月结
            headBC.setValue("PayType_", Lang.as("月结"));
            // 当前单据币别如果不是默认币别，则不允许结账
            // 判断职能是否存在
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // getString is dereferenced by equals below. This relies on Currency_ yielding a
            // non-null string.
            String currency = headBC.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Checkout is blocked only when the currency-rate menu exists for this account and the
            // order currency differs from the default. Without that menu, any currency may be
            // checked out.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            // 读取历史欠款
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headBC.getString("CusCode_")));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The service's receivable amount is negated here, so a customer balance stored as
            // negative shows as a positive history debt.
            double arAmount = -svr.dataOut().head().getDouble("ARAmount_");
            // A value cached under "corpNo-cusCode-tbNo" replaces the service figure for this
            // order. It is parsed as a plain double, so a non-numeric cached string throws
            // NumberFormatException.
            String redisAmount = Redis.getValue(String.join("-", getCorpNo(), headBC.getString("CusCode_"), tbNo));
            if (!Utils.isEmpty(redisAmount)) {
                arAmount = Double.parseDouble(redisAmount);
            }
            // Cumulative receivable is history debt plus this order's amount. For example, history
            // 300 and order 120 give 420.
            double cashAmount = arAmount + headBC.getDouble("TOriAmount_");
            headBC.setValue("ARAmount_", arAmount);
            headBC.setValue("CashAmount", cashAmount);
            // 结账主界面信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.accounts");
            search.setId("accFrom");
            search.setRecord(headBC);

            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            StringField fdAmount = new StringField(search, Lang.as("本单金额"), "TOriAmount_");
            fdAmount.setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);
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
            search.readAll();

            // The form is read and shown on every request, but the order is saved only when the
            // request carries opera=modify, which the save button submits.
            String submit = getRequest().getParameter("opera");
            if (!"modify".equals(submit)) {
                return jspPage;
            }
            // Pay type text that is not an integer falls back to 1. Only pay type 0 skips copying
            // the card and collection-agent amounts.
            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headBC.setValue("PayType_", payType);
            headBC.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headBC.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            // Gift amount is always saved as 0 from this page.
            headBC.setValue("GiveAmount_", "0");

            if (payType != 0) {
                headBC.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headBC.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                // A positive card amount requires a card account. A zero or negative amount clears
                // the account, so a stale name is never saved.
                if (headBC.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                        return jspPage;
                    }
                    headBC.setValue("BankName_", bankName);
                } else {
                    headBC.setValue("BankName_", "");
                }
                // The same rule applies to the collecting company: it is required only when the
                // collected amount is positive, and otherwise both its code and name are cleared.
                if (headBC.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    if (fastCorpNo == null || "".equals(fastCorpNo)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    }
                    headBC.setValue("FastName_", getRequest().getParameter("FastName_"));
                    headBC.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headBC.setValue("FastName_", "");
                    headBC.setValue("FastCorpNo_", "");
                }
            }
            // Only a draft order with Status_ "0" can be checked out. This check runs after the
            // head fields are set but before modify(), so nothing is written for an order that has
            // taken effect.
            if (!"0".equals(headBC.getString("Status_"))) {
                jspPage.setMessage(String.format(Lang.as("当前销售单【%s】已经生效，不允许做任何修改！"), tbNo));
                return jspPage;
            }
            if (!tranRecord.modify()) {
                jspPage.setMessage(tranRecord.getMessage());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 修改物流信息说明
        UISheetHelp shHelp = new UISheetHelp(toolbar);
        shHelp.addLine(Lang.as("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址"));
        shHelp.addLine(Lang.as("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护"));

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {

            // The document number comes from the buffer written by TFrmTranBC.modify. An empty
            // value means that page was not opened first or the buffer has expired.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_logistics.js");

            DataRow head = obj.open(tbNo).head();
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.setLogistics");
            search.setId("logisticsForm");
            search.setRecord(head);

            boolean isCustomer = "171003".equals(this.getCorpNo());
            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

            int statusBC = head.getInt("Status_");
            // Status -1 returns early with every field read-only, so no save or waybill button is
            // added.
            if (statusBC == -1) { // 状态为 -1 时仅可查看
                new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                new StringField(search, Lang.as("货运方式"), "FreightWay_").setReadonly(true);
                new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                if ("212025".equals(this.getCorpNo())) {
                    new StringField(search, Lang.as("运费"), "OtherDiscount_").setReadonly(true);
                }
                return jspPage;
            }
            // 按钮：保存、获取运单号
            footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

            // 获取运单号：按名称查询物流公司
            TAppLogistics services = SpringBean.get(TAppLogistics.class);
            DataSet logisticsFound = services.searchLogisticsForCheck(this,
                    DataRow.of("Name_", head.getString("Logistics_")));
            UrlRecord btn = new UrlRecord();
            // The waybill button is only wired up when the carrier name on the head matches a
            // logistics record. Its FastCode_ becomes supCode. Otherwise the button just shows an
            // error.
            if (logisticsFound.isOk()) {
                btn.setSite("TFrmTranBC.getLogisticsNumber");
                btn.putParam("cusCode", head.getString("RecCode_"));
                btn.putParam("tbNo", tbNo);
                btn.putParam("supCode", logisticsFound.getString("FastCode_"));
            } else {
                btn.setSite(String.format("javascript:showInfo('%s')", Lang.as("没有找到物流公司，取号失败！")));
            }
            footer.addButton(Lang.as("取号"), btn.getUrl());

            // 跳转客户资料修改
            UISheetUrl shUrl = new UISheetUrl(toolbar);
            UrlRecord url = shUrl.addUrl();
            url.setName(Lang.as("客户资料修改"));
            url.setSite("TFrmCusInfo.modify");
            url.putParam("code", head.getString("RecCode_"));

            StringField col1 = new StringField(search, Lang.as("物流公司"), "Logistics_");
            col1.setDialog("showLogisticsDialog");
            col1.setPlaceholder(Lang.as("请选择合适的物流公司"));

            new StringField(search, Lang.as("运单号码"), "FastMail_");
            if ("212025".equals(this.getCorpNo()) ) {
                new StringField(search, Lang.as("运费"), "OtherDiscount_").setReadonly(true);
            }
            new StringField(search, Lang.as("货运方式"), "FreightWay_");

            StringField col2 = new StringField(search, Lang.as("收货地址"), "Address_");
            // Status 1 locks the consignee fields. Carrier, waybill and freight way remain
            // editable.
            col2.setReadonly(statusBC == 1);
            StringField col3 = new StringField(search, Lang.as("收货人员"), "Contact_");
            col3.setReadonly(statusBC == 1);
            StringField col4 = new StringField(search, Lang.as("收货电话"), "Tel_");
            col4.setReadonly(statusBC == 1);

            // Without the edit option, the consignee fields are read-only whatever the status.
            // Only for corp 171003 is the address also hidden, unless AllowExportCusInfo is on.
            if (!enableUpdateBCLogistics) {
                col2.setReadonly(true);
                col3.setReadonly(true);
                col4.setReadonly(true);
                if (isCustomer) {
                    boolean showAddress = AllowExportCusInfo.isOn(this);
                    if (!showAddress) {
                        col2.setHidden(true);
                    }
                }
            }

            // Fields must all be declared before readAll, since it fills them from the request or
            // buffer values.
            search.readAll();
            // A message left by setLogistics is shown once and then cleared from the buffer, so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The saved-address picker is only built when the user may edit logistics, because
            // without that option the address fields are already read-only.
            if (!enableUpdateBCLogistics) {
                return jspPage;
            }
            String cusCode = head.getString("RecCode_");
            // 获取客户的收货地址
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (!mongo.eof()) {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                // A placeholder row is always appended after the stored addresses, so the grid
                // shows a clear option even when the customer has no receiving_ data.
                dataSet.append()
                        .setValue("address_", Lang.as("(空)"))
                        .setValue("contact_", Lang.as("(空)"))
                        .setValue("mobile_", Lang.as("(空)"));
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                ItField it = new ItField(grid);
                StringField col5 = new StringField(grid, Lang.as("收货地址"), "address_", 12);
                col5.setShortName("");
                StringField col6 = new StringField(grid, Lang.as("收货人员"), "contact_", 6);
                StringField col7 = new StringField(grid, Lang.as("收货电话"), "mobile_", 7);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                opera.setShortName("");
                opera.createUrl((rs, uic) -> {
                            // Only rows loaded from receiving_ carry code_. The "(空)" row added
                            // above has none, so it gets a link that passes three empty strings to
                            // clear the address fields.
                            if (rs.hasValue("code_"))
                                uic.setSite(String.format("javascript:selectLogistics('%s','%s','%s')", jsString(rs.getString("address_")), jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                            else {
                                opera
                                        .createText((item, html) -> {
                                            html.println("<a href=\"javascript:selectLogistics('','','')\">%s</a>", Lang.as("清空地址"));
                                        });
                            }
                        }
                );
                // On phones each row is split into two lines: index, address and action first,
                // then contact and phone. On other clients the grid keeps its default single-line
                // layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }
        }
        return jspPage;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null)
            return "";
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == ' ')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Saves the logistics form. On failure the service message is put in the buffer and the user
     * is sent back to selectLogistics to see it. On success the user goes back to modify with a
     * reminder message.
     */
    public IPage setLogistics() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The message set here is lost because of the redirect. The user just lands on
            // selectLogistics, which repeats the same buffer check.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            // Every form field is copied as received, including ones selectLogistics does not
            // render. It is up to the service to decide which values apply.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            headIn.setValue("BehalfReason_", getRequest().getParameter("BehalfReason_"));
            headIn.setValue("FareSettle_", getRequest().getParameter("FareSettle_"));
            headIn.setValue("FareReason_", getRequest().getParameter("FareReason_"));
            headIn.setValue("BehalfIdentity_", getRequest().getParameter("BehalfIdentity_"));
            headIn.setValue("BehalfShop_", getRequest().getParameter("BehalfShop_"));

            ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * AJAX endpoint that copies lines from an SP document (the tbNo request parameter) into the BC
     * document held in the buffer. It always answers with a JSON map carrying msg, plus num and
     * menu on success.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                    MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BC = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_BC)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();

                DataSet dsBC = obj.open(tbNo_BC);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = dsBC.head().getString("Currency_");
                String cusCode = dsBC.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                //明细行选择
                String[] its = getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                // When no its values are sent, every SP line is copied. Otherwise only lines whose
                // It_ is listed are copied.
                if ((its != null) && (its.length > 0)) {
                    List<String> list = List.of(its);
                    items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                }
                // 预先加载所有产品的价格
                GetCusProductPrice getProductPrice = new GetCusProductPrice(this, cusCode);
                // Prices for all selected parts are prepared in one pass before copying, so
                // copySPtoBC can look each one up with of().
                items.forEach(item -> getProductPrice.prepare(item.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                // Per-line failures of the listed types are collected rather than stopping the
                // loop. If any occur, nothing is saved and the joined messages are returned.
                items.forEach(item -> {
                    try {
                        copySPtoBC(item, dsBC, item.getString("PartCode_"), currency, cusCode, defCurrency,
                                isOrderMenu, cwctrl, getProductPrice.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e) {
                        msg.append(e.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (obj.modify()) {
                    ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                    // The line count after a successful modify is passed on and returned as num
                    // for the client's counter.
                    shoppingImpl.write(TBType.BC, tbNo_BC, dsBC.size());
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsBC.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                } else {
                    map.put("msg", obj.getMessage());
                }
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 将商品转至销售单中，赠品单独成行
    private void copySPtoBC(DataRow record, DataSet dsBC, String product, String currency, final String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwctrl, ProductPrice price)
            throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                .callLocal(this, DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_",
                        dsBC.head().getString("WHCode_")));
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
        // Merge key is part code, free-goods flag and source order number: the same part from the
        // same order merges into one line only when its free status matches, so free goods always
        // get their own line.
        if (dsBC.locate("PartCode_;IsFree_;SPNo_",
                new Object[]{partCode, spareStatus, record.getString("TBNo_")})) {
            // Merging only adds quantity; price, discount and warehouse stay as on the existing
            // line.
            dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
            // A free line's spare quantity always tracks its full quantity; a paid line keeps
            // zero.
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
        } else {
            dsBC.append();
            dsBC.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_",
                    "Unit_",});
            dsBC.setValue("It_", dsBC.recNo());
            if (cwctrl)
                dsBC.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
            dsBC.setValue("SPNo_", record.getString("TBNo_"));
            dsBC.setValue("PartCode_", record.getString("PartCode_"));
            dsBC.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBC.setValue("Discount_", record.getDouble("Discount_"));
            dsBC.setValue("OriUP_", record.getDouble("OriUP_"));
            // Foreign currency under the order menu: the customer's quote in that currency
            // replaces the copied prices and resets the discount to 1.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = price.orGetCCPrice(currency, num).get();
                // A zero quote means no quote exists for this currency, so the add is rejected
                // instead of pricing the line at zero.
                if (oriUP == 0)
                    throw new WorkingException(String.format(
                            Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), record.getString("PartCode_"),
                            cusCode, currency)
                            + "<br/>");
                dsBC.setValue("GoodUP_", oriUP);
                dsBC.setValue("OriUP_", oriUP);
                dsBC.setValue("Discount_", 1);
            }
            dsBC.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBC.setValue("Num_", num);
            dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
            dsBC.setValue("Remark_", record.getString("Remark_"));
            // Amount_ takes the text of Unit1_ as it is stored on the source record.
            dsBC.setValue("Amount_", record.getString("Unit1_"));
            dsBC.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBC.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // With no second unit, the base unit doubles as the box unit at rate 1, which keeps the
        // box-count division below defined.
        if (!"".equals(record.getString("Unit1_"))) {
            dsBC.setValue("Unit1_", record.getString("Unit1_"));
            dsBC.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBC.setValue("Unit1_", record.getString("Unit_"));
            dsBC.setValue("Rate1_", 1);
        }
        // 重新计算待发箱数
        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
        // Free lines always carry zero amount whatever their unit price.
        if (dsBC.getBoolean("IsFree_")) {
            dsBC.setValue("OriAmount_", 0);
        } else {
            // Under the order menu the amount is rounded by the currency's own rules; otherwise
            // the raw product is stored.
            if (isOrderMenu)
                dsBC.setValue("OriAmount_",
                        currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
            else
                dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
        }
        dsBC.post();
    }

    /**
     * Maps null or empty text to "0".
     */
    private String ifNull(String field) {
        return (field == null || "".equals(field)) ? "0" : field;
    }

    public IPage exportBOM() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmBOM.batchExportBom");
    }

    /**
     * Reprices every line of the order held in the user's modify buffer from current quotes, then
     * saves it and redirects back to the modify page with a message.
     */
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            // 获取标准价格
            String cusCode = head.getString("CusCode_");
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            String commonCusCode = EntityQuery
                    .findOne(this, CusInfoEntity.class, cusCode)
                    .get()
                    .getCommonCusCode_();
            // A customer without a common customer code falls back to its own code for the
            // common-price lookups.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered first so the price lookups can be fetched together
            // before the loop reads them.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                // Price falls back in order: customer quote, common customer quote, last price,
                // base price, and finally the line's current price.
                double oriUP = productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice()
                        .orElse(ds.getDouble("OriUP_"));
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    // In a foreign currency the chain has no fallback; a zero result leaves the
                    // line's GoodUP_ and OriUP_ unchanged, yet the zero still feeds the discount
                    // and amount below.
                    oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    // Box price prefers a per-unit quote and otherwise derives from unit price
                    // times rate, e.g. 2.5 at rate 12 gives 30.
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));// 更新箱单价
                }
                // The discount is the ratio of price to standard price to two decimals, e.g. 8
                // over 10 gives 0.8; a zero on either side means 1, which also avoids dividing by
                // zero.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0)
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                else
                    ds.setValue("Discount_", 1);
                double spareNum = ds.getDouble("SpareNum_");

                double oriAmount;
                if (isOrderMenu)
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);// 更新商品金额
                else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                // Box amounts are kept only when multi-unit quoting is on, and any line with spare
                // quantity gets a box amount of zero.
                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));// 更新箱金额
                        } else {
                            ds.setValue("BoxOriAmount_",
                                    Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));// 更新箱金额
                        }
                    }
                }

            }

            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }

            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 销售单批次打折：按统一折扣重算非赠品的单价与金额
     */
    public IPage batchDiscount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("销售单批次打折"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setAction("TFrmTranBC.batchDiscount");
                search.setId("batch");

                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty order number means the buffer lost the order being edited, so nothing
                // can be loaded.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售售单单号！"));
                    return jspPage;
                }
                DataSet dsBC = obj.open(tbNo);

                // 合计数量、金额
                double totalNum = 0;
                double totalAmount = 0;
                // Totals are taken before any discount and shown read-only for the page script to
                // compute the discounted total.
                while (dsBC.fetch()) {
                    totalNum += dsBC.getDouble("Num_");
                    totalAmount += dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_");
                }

                DoubleField fdNum = new DoubleField(search, Lang.as("数量合计"), "TNum_");
                search.current().setValue(fdNum.getField(), totalNum);
                fdNum.setReadonly(true);

                DoubleField fdAmount = new DoubleField(search, Lang.as("商品金额"), "totalAmount");
                search.current().setValue(fdAmount.getField(), totalAmount);
                fdAmount.setReadonly(true);

                DoubleField fdDiscount = new DoubleField(search, Lang.as("统一折扣"), "discount");
                fdDiscount.setAutofocus(true);
                fdDiscount.setPlaceholder(Lang.as("请输入正确的折数"));

                new DoubleField(search, Lang.as("折后金额"), "afterToriAmout");

                // 客制化js函数
                jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
                jspPage.addScriptCode((html) -> {
                    html.println("page_main('%s');", dsBC.head().getInt("Status_"));
                    html.println("compute();");
                    html.println("$('#%s').select();", fdDiscount.getField());
                });

                search.readAll();

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("备注：若商品不允许打折，统一打折将对该商品无效！"));

                // Without the opera parameter this is just the first display, so the form is
                // returned unsaved.
                String submit = getRequest().getParameter("opera");
                if (submit == null || "".equals(submit)) {
                    return jspPage;
                }

                double discount = fdDiscount.getDouble();
                // A zero discount would zero every price, so it is refused.
                if (discount == 0) {
                    jspPage.setMessage(Lang.as("统一折数不允许为零！"));
                    return jspPage;
                }

                // The cursor was left at the end by the totals loop and must be reset before the
                // second pass.
                dsBC.first();
                while (dsBC.fetch()) {
                    if (!dsBC.getBoolean("IsFree_")) {// 若不为赠品
                        // 标准单价为0时不打折
                        if (dsBC.getDouble("GoodUP_") == 0) {
                            continue;
                        }
                        dsBC.setValue("Discount_", discount);
                        // New price is standard price times discount, e.g. 10 at 0.85 gives 8.5;
                        // the amount here ignores spare quantity and is not rounded.
                        dsBC.setValue("OriUP_", dsBC.getDouble("GoodUP_") * discount);
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                    }
                }

                if (obj.modify()) {
                    jspPage.setMessage(Lang.as("修改成功！"));
                    return jspPage;
                }
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        page.setOwnerPage("TFrmTranBC");
        page.setAction("TFrmTranBC.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        page.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        page.setOwnerPage("TFrmTranBC.modify");
        page.setAction("TFrmTranBC.setCustomGrid");
        page.call();
        return page;
    }

    public IPage setSelectODToBCCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        page.addMenuPath("TFrmTranBC.selectODToBC", Lang.as("从销售订单"));
        page.setOwnerPage("TFrmTranBC.selectODToBC");
        page.setAction("TFrmTranBC.setSelectODToBCCustomGrid");
        page.call();
        return page;
    }

    /**
     * Renumbers the order's lines by description and spec, keeping lines with UPControl_ below
     * zero at the end in their original order.
     */
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBC.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            // 下载数据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            svr1.dataIn().head().setValue("SetSort", true);

            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataSet dataOut = svr1.dataOut();
            DataSet ds = new DataSet();

            // 提取 UPControl_ 小于0 的数据，排在最后
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    // Extracted lines are deleted so the sort below covers only the remaining
                    // lines.
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet(); // 重新排序数据集
            // 依品名及规格重新排序
            dataOut.setSort(new String[]{"Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // Line numbers restart from 1 in the new order, and the moved lines continue the
                // sequence after them.
                dataSort.setValue("It_", dataSort.recNo());// 序号重排
            }

            // 添加提取出的数据
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());// 序号重排
            }
            // The head is copied after the lines so the saved set keeps the order's header fields.
            dataSort.head().copyValues(dataOut.head()); // 复制表头

            // 更新
            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按品名规格重排序号成功！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 调整明细单据排序，按类别描述、品名规格排序，更新It_字段
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and the ".modify" form name, so it shares state with
        // the modify page, and messages written here appear there after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 先获取当前的单据明细数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the modify page left no document in the buffer, so nothing can
            // be sorted.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"),
                        tbNo));
                return jspPage;
            }
            LocalService svr1 = new LocalService(this,
                    TradeServices.TAppTranBC.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                        + ".modify");
            }
            DataSet dataOut = svr1.dataOut();
            DataSet ds = new DataSet();
            // Rows with a negative UPControl_ are taken out so they are not sorted. They keep
            // their relative order and are put back at the end.
            while (dataOut.fetch()) {
                // 将UPControl_小于0的数据移至ds暂存
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 对当前数据按需求进行排序
            DataSet dataSort = new DataSet();
            // The sort order is Class1_, then Class2_, Class3_, Desc_ and Spec_. Rows tie only
            // when all five are equal.
            dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_",
                    "Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the position in the new list. For example, with 5 rows of
                // which 2 have a negative UPControl_, the 3 sorted rows get It_ 1 to 3.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // 将暂存数据追加至列表尾部
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                // Numbering continues from the sorted rows, so the 2 held-back rows in that
                // example get It_ 4 and 5.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The head is copied from the service output so the modify call receives the document
            // header along with the renumbered body.
            dataSort.head().copyValues(dataOut.head());

            // All rows are sent in a single modify call. Whether it fails or succeeds, the message
            // goes to the buffer and the user goes back to the modify page.
            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                    + ".modify");
        }
    }

    /**
     * 商品防伪码扫描
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmTranBC.class.getSimpleName()
                + ".securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");

            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            // 匿名函数：补充主页面JS代码
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // num is written into a JavaScript string literal, so it is escaped first.
                html.println("page_init('%s');", escapeJsString(num));
                // 清除隐藏域
                html.println("clearNearHidden();");
                // 隐藏右侧菜单
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });


            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction(TFrmTranBC.class.getSimpleName() + ".securityGoods");
            form.setCssClass("search security-code-search");
            // The id "form1" must match the selector passed to asyncSacn in the page script.
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);

            // 仅指定帐套扫描外箱码
            if ("212025".equals(this.getCorpNo())) {
                new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // 回显缓存中的防伪码
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // 状态为1时禁止输入
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            // 显示所有已录入的防伪码内容
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 隐藏的提交按钮
            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

            // 如果没有录入信息，则不显示对应内容
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                // The scanned count is the number of rows returned for this document and line
                // number.
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col9 = null;
                // 仅指定帐套扫描外箱码
                if ("212025".equals(this.getCorpNo())) {
                    col9 = new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                }
                StringField col7 = new StringField(grid, Lang.as("销售单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                OperaField opera = null;

                // 状态不为1时才能进行删除
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(TFrmTranBC.class.getSimpleName() + ".deleteSecurityBC");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                // 移动端显示方式与网页端不同
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    if ("212025".equals(this.getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                UrlRecord url1 = new UrlRecord();
                url1.setSite(TFrmTranBC.class.getSimpleName() + ".exportSecurityCode")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("it", it);
                // 导出到Excel
                footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url1.getUrl()));
            }
            // Import and select are only offered when status is exactly "0". Other values,
            // including 1, show neither button.
            if ("0".equals(status)) {
                // 手机端不提供从Excel导入
                if (!this.getClient().isPhone()) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite(TFrmTranBC.class.getSimpleName() + ".importSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("从Excel导入"), url2.getUrl());
                }

                UrlRecord url3 = new UrlRecord();
                url3.setSite(TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton(Lang.as("选择"), url3.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            // msg, warn and success are reset after being read, so each message or sound happens
            // only once, on the next display.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (buff.getBoolean("warn")) {
                // 警告时播放声音
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                // 成功时播放声音
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * 防伪码选择
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName()
                + ".securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")) {
            // 匿名函数：补充主页面JS代码
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                // 隐藏右侧菜单
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")
                    .buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            // 自定义查询栏
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("防伪码"), "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_ and the part and warehouse codes are set after the search row is copied, so
            // they override any same-named values from the search form.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction(TFrmTranBC.class.getSimpleName() + ".addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));

            // 移动端显示方式与网页端不同
            if (this.getClient().isPhone()) {
                // On phone the footer gets an explicit back button, since the layout differs from
                // the web page.
                footer.addButton(Lang.as("返回"), TFrmTranBC.class.getSimpleName() + ".securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            // The checkbox value joins the code, document number and line number with backticks.
            // addSecurityCode splits on the backtick and reads positions 0 to 2, so none of the
            // parts may contain a backtick.
            fdSelect.setShortName("").createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            escapeHtml(record.getString("SecurityCode_")), escapeHtml(tbNo), escapeHtml(it)))
                    .setAlign("center");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            // 移动端显示方式与网页端不同
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 添加防伪码
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
                MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        TFrmTranBC.class.getSimpleName() + ".securityCode")) {

            String[] codes = this.getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
            } else {
                // Codes are applied one at a time, and the loop stops at the first failure. Codes
                // before the failing one have already been applied.
                for (String code : codes) {
                    String[] arr = code.split("`");
                    ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this,
                            DataRow.of("SecurityCode_", arr[0], "BCNo_", arr[1], "BCIt_", arr[2]));
                    if (svr.isFail()) {
                        // A failure message goes to the selection page's buffer and success goes
                        // to the scan page's buffer, so each message lands in the buffer of the
                        // page the user is redirected to.
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
                    }
                }
            }
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".securityCode");
    }

    /**
     * 防伪码的导出
     */
    public IPage exportSecurityCode() throws WorkingException {
        // The export is queued under the scan page's buffer, so it uses the service and export key
        // stored for that page.
        return new ExportExcelQueue(this).export(TFrmTranBC.class.getSimpleName()
                + ".securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * 导入excel防伪码
     */
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        // 上传
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));
        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 添加脚本
        jspPage.addScriptCode(hh -> {
            hh.println("$('#file1').css('margin-left','1em');");
            hh.print("$('button[name=%s]').click(function(){", btn.getId());
            hh.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            hh.print("});");
            hh.println("$('#file1').css('margin-left','1em');");
        });

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // 设置导入模板
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            // 未点击导入时仅显示页面
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            DataSet dataSet = imp.dataSet();

            // 获取销售单号
            String tbNo = imp.dataSet().head().getString("tbNo");
            // 获取单序
            String it = imp.dataSet().head().getString("it");

            // An empty data set means no file was uploaded with the request.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {

                DataSet data = imp.readFileData(dataSet.current());

                excelAppend(data, tbNo, it);
            }
            // The completion message is written to the scan page's buffer because that is where
            // the user is redirected.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    TFrmTranBC.class.getSimpleName() + ".securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                        + ".securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), (err.getRow() + 1), (err.getCol() + 1),
                            err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Binds every security code in list to the given bill and line, starting from the first
     * record; the first failing call stops the loop with a WorkingException, and codes bound
     * before it stay bound.
     */
    private void excelAppend(DataSet list, String tbNo, String it) throws WorkingException {
        list.first();
        while (list.fetch()) {
            ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of("SecurityCode_", list.getString("SecurityCode_"), "BCNo_", tbNo, "BCIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.securityCode");
        try {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String bcNo = jspPage.getValue(buff, "tbNo");
            String bcIt = jspPage.getValue(buff, "it");
            // num must be a parseable integer; a missing or non-numeric value throws
            // NumberFormatException before any service is called.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            // A scanned code that starts with "http" is a full URL; only its "c" query parameter
            // is the security code sent to the service.
            if (securityCode.startsWith("http")) {
                securityCode = (String) TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            ServiceSign svr;
            // A positive num binds the code to this bill line, otherwise the code is unbound; when
            // an outer box code is given, the box-level service is called instead of the
            // single-code one.
            if (num > 0) {
                headIn.setValue("BCNo_", bcNo);
                headIn.setValue("BCIt_", bcIt);
                if (Utils.isEmpty(outBoxCode))
                    svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, headIn);
                else
                    svr = TradeServices.TAppTranBC.updateSecurityBCALL.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranBC.deleteSecurityBC.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            } else {
                // After a successful bind the service may assign a line, so the returned BCIt_
                // replaces the requested one before redirecting back to the scan page.
                if (num > 0)
                    bcIt = svr.dataOut().head().getString("BCIt_");
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode")
                        .put("tbNo", bcNo)
                        .put("it", bcIt);
            }
        } finally {
            // The buffer is closed in finally so the message and flags written above are saved
            // even when a service call or parseInt throws.
            buff.close();
        }
    }

    /**
     * Unbinds one security code taken from the request and redirects to the scan page with the
     * result message stored in the user's form buffer.
     */
    public IPage deleteSecurityBC() {
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.securityCode");
        try {
            String securityCode = getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.deleteSecurityBC.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        } finally {
            buff.close();
        }
        return new RedirectPage(this, "TFrmTranBC.securityCode");
    }

    /**
     * Builds the totals area of the bill: quantity, amount, spare-item value, payments, volume and
     * weight, receivables and credit limit. Throws when the receivable lookup fails, while a
     * failed credit-limit lookup only shows a message.
     */
    private void initDataTotal(UICustomPage jspPage, UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) throws WorkingException {
        DataRow head = dataOut.head();
        double totalNum = 0;
        double spareAmount = 0;
        double totalNumWeight = 0;
        double totalVolume = 0;

        // Spare amount is valued at the original unit price, e.g. 2 spare items at 15.5 add 31;
        // volume is per unit, so it is multiplied by quantity, while NumWeight is summed as it is.
        for (dataOut.first(); dataOut.fetch(); ) {
            totalNum += dataOut.getDouble("Num_");
            spareAmount += dataOut.getDouble("SpareNum_") * dataOut.getDouble("OriUP_");
            totalNumWeight += dataOut.getDouble("NumWeight");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
        }
        double tOriAmount = head.getDouble("TOriAmount_");
        String cusCode = head.getString("CusCode_");
        String tbNo = head.getString("TBNo_");

        // 如果销售单没签核，显示结账
        if (head.getInt("Status_") == 0 && !"201002".equals(getCorpNo())) {
            section.getOperaUrl().setName(Lang.as("结账"))
                    .setUrl("TFrmTranBC.accounts")
                    .setId("accounts");
        }
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");

        // 根据用户权限控制，进行屏蔽
        if (upControl != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(tOriAmount).setId("totalAmount");
        }

        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总重量")).setValue(totalNumWeight);
        }
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("赠品金额")).setValue(spareAmount).setId("spareAmount");
        new StrongItem(line2).setName(Lang.as("，现金收款")).setValue(head.getDouble("CashAmount_"));
        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));
        // The volume/weight line is shown only when either total is non-zero, so bills without
        // these data stay short.
        if (totalVolume != 0 || totalNumWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总体积")).setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName(Lang.as("，总重量")).setValue(totalNumWeight).setId("totalWeight");
        }
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        // The service returns the receivable with the opposite sign, so it is negated here; a
        // Redis entry for this corp, customer and bill (key "corp-cus-tbNo") then overrides it.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");

        // Redis中存有本单对应的应收帐款时，以其为准
        String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            arAmount = Double.parseDouble(redisAmount);
        }
        // Total receivable is the receivable excluding this bill plus this bill's amount, e.g.
        // 1200 owed plus a 300 bill gives 1500; for corp 212025 other draft bills are added below.
        double cashAmount = arAmount + tOriAmount;
        UIComponent line5 = new UIComponent(section);
        // Receivable figures are shown only to users holding the acc.ar.manage permission.
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        if (ps.isExecute()) {
            if (head.getInt("Status_") == 0 || head.getInt("Status_") == 2) { // 未签核
                // arAmount == 0 ? 0 : arAmount turns a negative zero from the negation above into
                // plain 0, so "-0" is never displayed.
                new StrongItem(line5).setName(Lang.as("不含本单应收")).setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");

                // 增加草稿单处理
                if ("212025".equals(getCorpNo())) {
                    UIComponent line9 = new UIComponent(section);
                    // 草稿单合计 = 本单合计 + 其他草稿单合计
                    new StrongItem(line9).setName(Lang.as("草稿单合计")).setValue(head.getDouble("DraftAmount") + tOriAmount);
                    cashAmount += head.getDouble("DraftAmount");
                }

                UIComponent line8 = new UIComponent(section);
                new StrongItem(line8).setName(Lang.as("合计应收")).setValue(cashAmount).setId("cashAmount");
            } else
                new StrongItem(line5).setName(Lang.as("应收帐款")).setValue(arAmount == 0 ? 0 : arAmount);
        }
        if (CusCreditLiit.isOn(this)) {
            ServiceSign callRemote = CrmServices.TAppCusInfo.getCusCreditLimit.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (callRemote.isFail())
                jspPage.setMessage(callRemote.message());
            else {
                DataSet result = callRemote.dataOut();
                double cusCredits = result.head().getDouble("CusCredits");
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName(Lang.as("可用额度")).setValue(cusCredits);
                // 增加一个本单可用额度
                if (head.getInt("Status_") == 0) {
                    UIComponent line7 = new UIComponent(section);
                    new StrongItem(line7).setName(Lang.as("可用额度(含本单)")).setValue(cusCredits - tOriAmount);
                }
            }
        }
    }

    /**
     * Builds the toolbar links for the bill according to its status: 0 unapproved, 1 approved, 2
     * in approval, -1 excluded from attachment and lot-number links.
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean enableNotODToBC) throws WorkingException {
        UIToolbar toolbar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");
        UISheetUrl section3 = new UISheetUrl(toolbar);
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        if (status == 0) {
            // 仅未签核的单据显示以下操作
            section3.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranBC.tempPreferential');");
            section3.addUrl().setName(Lang.as("库存检查")).setSite("javascript:callForm('TFrmTranBC.stockCheck');");
            section3.addUrl().setName(Lang.as("从销售订单导入")).setSite(String.format("TFrmTranBC.selectODToBC?cusCode=%s", cusCode));
            section3.addUrl().setName(Lang.as("从销售退货单导入")).setSite(String.format("TFrmTranBC.selectAGToBC?cusCode=%s", cusCode));
            section3.addUrl().setName(Lang.as("本单批次打折")).setSite("TFrmTranBC.batchDiscount");
            section3.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranBC.updateOriUP");
            section3.addUrl().setName(Lang.as("按品名规格重排序号")).setSite("TFrmTranBC.setItByDesc");
            section3.addUrl().setName(Lang.as("按类别及品名规格排序")).setSite("TFrmTranBC.setSortByClassDesc");
            section3.addUrl().setSite("TFrmTranBC.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            if (!getClient().isPhone())
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBC.setCustomGrid");
        }

        // Plugins run after the status-0 links and before the rest, so links they add appear in
        // that position.
        PluginFactory.getPlugins(this, Plugin_TFrmTranBC_modify.class).forEach(item -> {
            item.modify_attachSheetUrl(section3);
        });

        if (isPhone())
            section3.addUrl().setSite("TWebTranBCConfig.saveInspection").setName(Lang.as("出货复检"));
        if (status == 2)
            section3.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(page, Lang.as("夹带附档"), "TFrmTranBC.uploadFile", tbNo)).putParam("status", String.valueOf(status));
            section3.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranBC.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName(Lang.as("查看批号明细")).setSite("TFrmTranBC.searchLotNoDetail");
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                section3.addUrl().setName(Lang.as("指定发货批号")).setSite("TFrmTranBC.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).putParam("appointLotNo", "true");
            }
        }
        if (status == 1) {
            section3.addUrl().setName(Lang.as("备货")).setSite(String.format("TFrmTranSN.bcCreateTranSN?tbNo=%s", tbNo));
            // 佣金排除设置（自定义菜单）
            boolean isCustom = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            if (isCustom) {
                section3.addUrl().setName(Lang.as("佣金排除设置")).setSite(String.format("FrmExcludeCommission?tbNo=%s", tbNo));
            }
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            if (ps.isExecute()) {
                // With no voucher number yet, a link to the source-records page for this BC bill
                // on its own date is offered; otherwise the voucher is opened with "-1" appended
                // to the number.
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.BC.name(), tbNo, tbDate, tbDate);
                    section3.addUrl(url3);
                } else {
                    UrlRecord url3 = section3.addUrl();
                    url3.setName(Lang.as("查看会计凭证"));
                    url3.setSite("TFrmAccBook.modify");
                    url3.putParam("tbNo", String.format("%s-1", accNo));
                    url3.setTarget("TFrmAccBook.modify");
                }
            }
        }
        section3.addUrl().setName(Lang.as("单据价格检查")).setSite("TFrmTranBC.checkOriUP");
        section3.addUrl().setName(Lang.as("统计赠品数量")).setSite("javascript:collectSpare('TFrmTranBC.collectSpare')");
        section3.addUrl().setName(Lang.as("重取库存")).setSite("javascript:callForm('TFrmTranBC.updateStock')");
        section3.addUrl().setName(Lang.as("更新品名规格")).setSite("TFrmTranBC.updateDescSpec");
        // The current bill's ticket is compared with the one held in memory; copying is offered
        // only when they differ, and pasting needs a stored ticket, an unapproved bill and
        // enableNotODToBC.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(this);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("复制此单到内存"));
            url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            if (status == 0 && memoryTicket != null && enableNotODToBC) {
                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("粘贴"));
                url2.setSite(memoryTicket.getPasteUrl("TFrmTranBC.modify", tbNo));
            }
        }

        //仓别分拣为自定义菜单项
        if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting")) {
            //只有已签核且未发送过分拣单的单据才会显示
            if (status == 1 && dataOut.head().getInt("CWSortingCount_") <= 0) {
                UrlRecord col9 = section3.addUrl();
                col9.setName(Lang.as("发送仓别分拣单"));
                col9.setSite("TFrmTranBC.printCWSorting").putParam("tbNo", tbNo);
            }
        }
    }

    /**
     * Builds the print links for one sheet. Status comes from the head row as text and is passed
     * through unchanged to each link and to plugins.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("商品及外箱条码"));
            url.setSite("TFrmTranBC.printPartBarCode");
            url.putParam("tbNo", tbNo);
        }
        // 销售单
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("销售单"));

            // The sale-sheet and outbound-notice links do not go to sendPrint directly. The real
            // URL is wrapped in a javascript alertPrint call along with the print count, so the
            // page can react to earlier prints before sending.
            UrlRecord url1 = new UrlRecord();
            url1.setSite("TFrmTranBC.sendPrint");
            url1.putParam("service", export.getService()).putParam("key", export.getKey());
            url1.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
            url1.putParam("printClassName", "TRptTranBC").putParam("type", "TranBC");

            int times = head.getInt("PrintTimes_");
            url.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url1.getUrl()));
        }
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("物流(快递)单"));
            url.setSite("TFrmTranBC.sendPrint");
            url.putParam("service", export.getService()).putParam("key", export.getKey());
            url.putParam("tbNo", tbNo).putParam("status", status);
            url.putParam("class", "TExportTranBC").putParam("printClassName", "TRptCourier");
            url.putParam("type", "Courier");
        }
        {
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("出仓通知单"));

            UrlRecord url1 = new UrlRecord();
            url1.setSite("TFrmTranBC.sendPrint");
            url1.putParam("service", export.getService()).putParam("key", export.getKey());
            url1.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
            url1.putParam("printClassName", "TRptStockCWOut").putParam("type", "CWOut");
            // Only corp 204017 gets isExport on the outbound notice, which lets sendPrint skip its
            // draft checks for this link.
            if ("204017".equals(this.getCorpNo())) {
                url1.putParam("isExport", "true");
            }

            int times = head.getInt("PrintTimes_");
            url.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url1.getUrl()));
        }
        // This extra link appears only for this customer code under corp 171005.
        if (("C00897".equals(head.getString("CusCode_"))) &&
                "171005".equals(this.getCorpNo())) {

            UrlRecord url7 = section.addUrl();
            url7.setSite("TFrmTranBC.sendPrint");
            url7.setName(Lang.as("嘉达美专用"));
            url7.putParam("tbNo", tbNo);
            url7.putParam("status", status);
            url7.putParam("printClassName", "TRptTranBCMJD");
            url7.putParam("service", export.getService());
            url7.putParam("key", export.getKey());
        }

        // 外部实现页面可用
        PluginFactory.getPlugins(this, Plugin_TFrmTranBC_modify.class).forEach((item) -> {
            item.modify_attachPrint(section, tbNo, export, status);
        });
    }

    public IPage selectLotNo() {
        // The status parameter must be a valid integer, otherwise parseInt throws; a missing
        // status also fails here.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");

        LotNo_BC lotNoBC = Application.getBean(this, LotNo_BC.class);
        lotNoBC.setAppointLotNo(Boolean.parseBoolean(getRequest().getParameter("appointLotNo")));
        return lotNoBC.selectLotNo(this, tbNo, status);
    }

    /**
     * Each export method below follows the same pattern: on service success the report class
     * writes the PDF, and on failure the service message is rendered as a PDF instead, so the
     * response is always a PDF.
     */
    public void exportDAPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCHasDAReport export = new TranBCHasDAReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport export = new TranBCReport(this.getResponse());
            // A non-empty reportRptHead replaces CorpName_ in the head before rendering; the empty
            // and null cases keep the service value.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_132004() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_132004 export = new TranBCReport_132004(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportOutPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData4.id());
        // The outbound report reads from the TranB1 table through the stock service rather than
        // the trade service used by the other exports.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCOutReport export = new TranBCOutReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportBCPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintBCReport export = new PrintBCReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public IPage printCWSorting() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is shared with the modify page, and the message written here is what that
        // page shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBC.appendToCWSorting.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("发送仓别分拣单执行完成！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage checkOriUP()
            throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName(), Lang.as("销售单"));
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("单据价格检查"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 获取参数
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载单据主表与子表
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            // When the download fails, the page is returned with only the header and the message;
            // no grid is built.
            if (!svr.exec("TBNo_", tbNo)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 显示订单主表信息，便于确定是否是所需订单
            UIFormHorizontal form = jspPage.createSearch(buff);
            new StringField(form, Lang.as("销售单号"), "TBNo_").setReadonly(true);
            new CodeNameField(form, Lang.as("客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
            form.setRecord(dataOut.head());
            form.getButtons();
            form.readAll();

            // 准备价格服务
            String cusCode = dataOut.head().getString("CusCode_");
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are registered with the price service before the loop, so lookups
            // inside the loop can be answered together rather than one at a time.
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            // 查寻显示信息，通过修改带回的结果
            dataOut.first();
            while (dataOut.fetch()) {
                ProductPrice ccPrice = price.of(dataOut.getString("PartCode_"));
                // OldOriUP and NewPrice are display-only columns added to the downloaded rows;
                // NewPrice depends on the row quantity, since the CC price is chosen by Num_.
                dataOut.setValue("OldOriUP",
                        BatchGetCusLastUP.getCusLastUP(this, cusCode, dataOut.getString("PartCode_")).getOriUP());
                dataOut.setValue("NewPrice", ccPrice.orGetCCPrice(dataOut.getDouble("Num_")).get());
            }
            dataOut.first();
            // 创建Grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // 本页显示所有行数，不用分页
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            AbstractField col2 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("上次交易价"), "OldOriUP", 4);
            col3.createText((rs, ht) -> {
                String color = "#000";
                // A price above standard is shown green, below it red, and equal black. The same
                // rule is used for the unit price column.
                if (rs.getDouble("OldOriUP") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OldOriUP") < rs.getDouble("GoodUP_")) {
                    color = "red";
                } else {
                    color = "#000";
                }
                ht.print("<font style='color: %s'>%s</font>", color,
                        Utils.formatFloat("0.##", rs.getDouble("OldOriUP")));
            });
            DoubleField col7 = new DoubleField(grid, Lang.as("最新报价"), "NewPrice", 4);

            DoubleField col4 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col4.createText((rs, ht) -> {
                String color = "#000";
                if (rs.getDouble("OriUP_") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OriUP_") < rs.getDouble("GoodUP_")) {
                    color = "red";
                } else {
                    color = "#000";
                }
                ht.print("<font style='color: %s'>%s</font>", color,
                        Utils.formatFloat("0.##", rs.getDouble("OriUP_")));
            });

            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

            // On phones the fields are regrouped into four lines of paired cells. Elsewhere the
            // grid keeps its column order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("单据价格检查"));
        }
        return jspPage;
    }

    /**
     * Keeps the shopping-cart record in step with the sheet: a draft (status 0) is written with
     * its line count, and any other status removes it. It also resets ordNo and stores the
     * warehouse and customer for the modify form.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.BC, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.BC, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("ordNo", "");
    }

    public IPage sendPrint() {
        // The FrmSendPrint buffer is the hand-off to the print page: everything it needs is
        // written here before the redirect at the end. The record object is closed together with
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)
        ) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet ds = obj.open(tbNo);
            String status = ds.head().getString("Status_");
            String isExport = getRequest().getParameter("isExport");
            // Every refusal and the later lastUrl return to this sheet's modify page.
            String url = String.format("TFrmTranBC.modify?tbNo=%s", tbNo);
            boolean isCus = "204017".equals(this.getCorpNo());
            // 非出仓前以及非外销单且非出仓通知单不可打印
            if ("0".equals(status) || isCus && "2".equals(status)) {
                // 获取打印权限的配置
                if (Utils.isEmpty(isExport)) {
                    // The message is written to the modify form's user buffer, not the
                    // FrmSendPrint buffer, so that the redirected modify page can pick it up and
                    // show it.
                    try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
                        // With report security switched on, drafts are refused outright and the
                        // per-sheet-type AllowDraftPrint option is never consulted.
                        if (EnableReportSecurity.isOn(this)) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }

                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.BC.name());
                        // 获取用户授权，失败时返回并提示错误信息
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // 是否有打印未确认销售单权限
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("销售单内容"));
            // The buffer's "type" is left empty here, while the real print type travels only
            // inside params.
            buff.setValue("type", "");
            String logistics = ds.head().getString("Logistics_");
            String recCode = ds.head().getString("RecCode_");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // This adds a key named by the printClassName parameter itself, with the type as its
            // value, alongside the plain "type" key. If printClassName is missing, the put is
            // given a null field name.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("logistics", logistics);
            params.put("recCode", recCode);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");

    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            // 判断是箱子条码还是外箱条码，对应TRptInBoxBarcode与TRptOutBoxBarcode
            String type = getRequest().getParameter("type");
            // "idCode" selects the inner-box barcode report and becomes "idCode1". Any other
            // value, including a missing one, selects the outer-box report with "idCode3".
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("exportKey"));
            // This reads the report name back from the buffer just written, so it must come after
            // the branch above.
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", this.getRequest().getParameter("class"));
            // The raw code parameter is kept twice: with a "List:" prefix in params for the
            // report, and unprefixed as codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranBC.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 修改销售单的物流信息
    public IPage modifyLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改物流信息"));
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址"));
        section.addLine(Lang.as("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护"));

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                    return jspPage;
                }
                // 脚本函数
                jspPage.addScriptFunction(html -> {
                    html.println("function selectLogistics(area1, area2, area3, area4, area5, contact, tel) {");
                    html.println("    $('#Area1_').val(area1);");
                    html.println("    $('#Area2_').empty().append($('<option>').val(area2).text(area2));");
                    html.println("    $('#Area3_').empty().append($('<option>').val(area3).text(area3));");
                    html.println("    $('#Area4_').empty().append($('<option>').val(area4).text(area4));");
                    html.println("    $('#Area5_').val(area5);");
                    html.println("    $('#Contact_').val(contact);");
                    html.println("    $('#Tel_').val(tel);");
                    html.println("}");
                });
                // 一、显示物流信息内容
                {
                    DataRow dataIn = obj.open(tbNo).head();
                    UIFormHorizontal search = jspPage.createSearch(buff);
                    search.setAction("TFrmTranBC.setLogisticsTemplate");
                    search.setId("logisticsForm");
                    search.setRecord(dataIn);
                    boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
                    int status = dataIn.getInt("Status_");
                    // Status -1 shows the logistics fields read-only, with no save button and no
                    // address picker.
                    if (status == -1) {
                        new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                        new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                        new StringField(search, Lang.as("货运方式"), "FreightWay_").setReadonly(true);
                        new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                        new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                        new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                    } else {
                        // 一、物流信息显示
                        footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");
                        UISheetUrl url = new UISheetUrl(toolbar);
                        // 1、客戶資料修改
                        url.addUrl().setName(Lang.as("客户资料修改"))
                                .setSite("TFrmCusInfo.modify").putParam("code", dataIn.getString("RecCode_"));
                        // 2、快递单打印
                        if (!Utils.isEmpty(dataIn.getString("Logistics_"))) {
                            UrlRecord urlRecord = url.addUrl();
                            urlRecord.setName(Lang.as("打印快递单"))
                                    .setSite("TFrmTranBC.printLogistics")
                                    .putParam("logistics", dataIn.getString("Logistics_"))
                                    .putParam("tbNo", tbNo);
                        }
                        {
                            // 物流公司
                            StringField str = new StringField(search, Lang.as("物流公司"), "Logistics_");
                            str.setDialog("showLogisticsDialog");
                            str.setPlaceholder(Lang.as("请选择合适的物流公司"));
                            new StringField(search, Lang.as("物流单号"), "FastMail_").setHidden(true);
                            new StringField(search, Lang.as("货运方式"), "FreightWay_");

                            {
                                BaseArea base = Application.getBean(this, BaseArea.class);
                                List<String> l1 = base.getBaseArea("Area1_");
                                OptionField fdArea1 = new OptionField(search, Lang.as("省份"), "Area1_");
                                for (String area : l1) {
                                    fdArea1.put(area, area);
                                }
                                OptionField fdArea2 = new OptionField(search, Lang.as("城市"), "Area2_");
                                OptionField fdArea3 = new OptionField(search, Lang.as("县区"), "Area3_");
                                OptionField fdArea4 = new OptionField(search, Lang.as("街道"), "Area4_");
                                new StringField(search, Lang.as("详细地址"), "Area5_").setPlaceholder(Lang.as("请输入收货人地址"));
                                new StringField(search, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
                                new StringField(search, Lang.as("收货电话"), "Tel_").setPlaceholder(Lang.as("请输入收货人电话"));

                                // The first readAll loads the submitted or stored values into the
                                // fields. The city, county and street options below are chosen
                                // from those values, so this call has to come before them.
                                search.readAll();
                                jspPage.addScriptFile("js/area/BaseArea.js");
                                jspPage.addScriptCode(htl -> htl.println("page_main();"));

                                if (!"".equals(fdArea1.getString())) {
                                    List<String> l2 = base.getBaseArea(fdArea1.getString());
                                    for (String area : l2) {
                                        fdArea2.put(area, area);
                                    }
                                }
                                if (!"".equals(fdArea2.getString())) {
                                    // Lower levels are looked up by joining their ancestors with
                                    // backticks. For example, province P and city C give the key
                                    // "P`C", and the street list uses "P`C`D". A level's options
                                    // are filled only when its parent has a value.
                                    List<String> l3 = base.getBaseArea(String.format("%s`%s",
                                            fdArea1.getString(), fdArea2.getString()));
                                    for (String area : l3) {
                                        fdArea3.put(area, area);
                                    }
                                }
                                if (!"".equals(fdArea3.getString())) {
                                    List<String> l4 = base.getBaseArea(String.format("%s`%s`%s",
                                            fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                                    for (String area : l4) {
                                        fdArea4.put(area, area);
                                    }
                                }
                            }
                            // This second readAll runs after the dependent options have been
                            // filled, presumably so the saved selections can match an existing
                            // option.
                            search.readAll();

                            // 收货地址维护
                            if (enableUpdateBCLogistics) {
                                String cusCode = dataIn.getString("RecCode_");
                                // 收货地址显示
                                MongoQuery mongo = new MongoQuery(this);
                                mongo.add("select * from %s", MongoTable.getCusInfo());
                                mongo.add("where corpNo_='%s'", getCorpNo());
                                mongo.add("and cusCode_='%s'", cusCode);
                                mongo.open();

                                DataSet ds = new DataSet();
                                // If the customer has no record in the customer info store, the
                                // page returns early with only this message. Any msg waiting in
                                // the buffer is then left unread and not cleared.
                                if (mongo.eof()) {
                                    jspPage.setMessage(Lang.as("当前客户暂时没有可用的收货地址"));
                                    return jspPage;
                                }
                                // A record without receiving_ still produces an empty grid rather
                                // than the early exit above.
                                if (mongo.current().hasValue("receiving_")) {
                                    ds.appendDataSet(mongo.getChildDataSet("receiving_"));
                                }
                                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
                                ItField it = new ItField(dataGrid);
                                new StringField(dataGrid, Lang.as("省"), "Area1_", 5);
                                new StringField(dataGrid, Lang.as("市"), "Area2_", 5);
                                new StringField(dataGrid, Lang.as("县"), "Area3_", 5);
                                new StringField(dataGrid, Lang.as("镇"), "Area4_", 5);
                                new StringField(dataGrid, Lang.as("详细地址"), "Area5_", 8);
                                StringField text = new StringField(dataGrid, Lang.as("收货地址"), "address_", 12);
                                text.setShortName("");
                                StringField fd2 = new StringField(dataGrid, Lang.as("收货人员"), "contact_", 6);
                                StringField fd3 = new StringField(dataGrid, Lang.as("收货电话"), "mobile_", 7);
                                OperaField opera = new OperaField(dataGrid);
                                opera.setValue(Lang.as("选择"));
                                opera.setShortName("");
                                opera.createUrl((rs, link) -> {
                                    // Every argument passes through jsText, so an address or name
                                    // containing a quote cannot break out of the generated
                                    // selectLogistics(...) call.
                                    link.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s','%s','%s','%s')",
                                            jsText(rs.getString("Area1_")), jsText(rs.getString("Area2_")),
                                            jsText(rs.getString("Area3_")), jsText(rs.getString("Area4_")),
                                            jsText(rs.getString("Area5_")), jsText(rs.getString("contact_")),
                                            jsText(rs.getString("mobile_"))));
                                });

                                // 显示在页面上
                                if (getClient().isPhone()) {
                                    // 手机端的排版
                                    dataGrid.addLine().addItem(new AbstractField[]{it, text, opera});
                                    dataGrid.addLine().addItem(new AbstractField[]{fd2, fd3}).setTable(true);
                                }
                            }
                        }
                    }
                }
                // msg is shown once and then cleared, so a result saved by setLogisticsTemplate
                // does not reappear on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage setLogisticsTemplate() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // This uses the same per-user buffer key as modifyLogistics, which is how the order number
        // entered there reaches this handler.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                // The message is set on a dialog page that is then thrown away in favour of the
                // redirect, so the user sees only the redirect.
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
            }
            // 投递信息到service
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("Logistics_", getRequest().getParameter("Logistics_")); // 物流公司
            dataIn.setValue("FastMail_", getRequest().getParameter("FastMail_")); // 快递单号
            dataIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_")); // 货运方式
            dataIn.setValue("Area1_", getRequest().getParameter("Area1_")); // 省份
            dataIn.setValue("Area2_", getRequest().getParameter("Area2_")); // 城市
            dataIn.setValue("Area3_", getRequest().getParameter("Area3_")); // 县区
            dataIn.setValue("Area4_", getRequest().getParameter("Area4_")); // 街道
            dataIn.setValue("Area5_", getRequest().getParameter("Area5_")); // 详细地址
            dataIn.setValue("Contact_", getRequest().getParameter("Contact_")); // 收货人员
            dataIn.setValue("Tel_", getRequest().getParameter("Tel_")); // 收货电话
            dataIn.setValue("Address_", getRequest().getParameter("Address_")); // 收货地址
            dataIn.setValue("Remark_", getRequest().getParameter("Remark_")); // 备注
            // Empty or missing request parameters are passed on as received. Checking them is left
            // to the setLogistics service.
            ServiceSign callLocal = TradeServices.TAppTranBC.setLogistics.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                // On failure the service message is kept in the buffer, so the page reached by the
                // redirect can display it.
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
            // After a successful save, the user goes straight to express-label printing only when
            // the logistics print-template setting returns true. Otherwise the user returns to the
            // edit page.
            if (LogisticsTools.isPrintLogisticsTemplate(this))
                return new RedirectPage(this, "TFrmTranBC.printLogistics")
                        .put("tbNo", tbNo)
                        .put("logistics", dataIn.getString("Logistics_"));
            else
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
        }
    }

    // 电子面单
    public IPage printLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.addLeftMenu("TFrmTranBC.modifyLogistics", Lang.as("修改物流信息"));
        header.setPageTitle(Lang.as("打印快递单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("获取电子面单并打印"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // logistics is read with the same getValue call as tbNo. It is used with .contains
            // below, so the code relies on getValue returning a non-null string.
            String logistics = jspPage.getValue(buff, "logistics");

            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }
            // 打印表格脚本
            jspPage.addScriptFile("js/retail/TFrmTranBC-2.js");
            jspPage.addScriptFile("js/retail/LodopFuncs.js");
            // 页尾功能
            UIFooter footer = jspPage.getFooter();
            // The second argument is the raw boolean result of contains, written unquoted. This
            // makes printNum receive a JavaScript true or false.
            footer.addButton(Lang.as("打印新快递单"), String.format("javascript:printNum('%s', %s)", jsText(tbNo), logistics.contains(Lang.as("菜鸟"))));
            // 快递单列表
            ServiceSign callRemote = TradeServices.TAppTranBC.getFastMail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }
            DataSet ds = callRemote.dataOut();
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(dataGrid);
            new StringField(dataGrid, Lang.as("快递单号"), "FastMail_", 5);
            OperaField opera = new OperaField(dataGrid);
            opera.setValue(Lang.as("重新打印该快递单"));
            opera.setShortName("");
            // The Lang.as("菜鸟") match on the carrier name chooses which script builds the reprint
            // link. Numbers starting with "SF" under this carrier only reload the page, and their
            // printing is offered through the OSS link column added below.
            if (logistics.contains(Lang.as("菜鸟")))
                opera.createUrl((record, url) -> {
                    String fastMail = record.getString("FastMail_");
                    if (fastMail.startsWith("SF"))
                        url.setSite("javascript:location.reload();");
                    else
                        url.setSite(String.format("javascript:getTempate_caiNiao('%s', '%s')",
                                jsText(tbNo), jsText(fastMail)));
                });
            else
                opera.createUrl((rs, url) -> url.setSite(String.format("javascript:getTempate('%s', '%s')", jsText(tbNo), jsText(rs.getString("FastMail_")))));
            if (logistics.contains(Lang.as("菜鸟"))) {
                // OssUrl_ is treated as a path relative to the OSS host, which is why a "/" is
                // placed between them.
                String ossSite = ditengOss.host() + "/";
                new OperaField(dataGrid).createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    String ossUrl = record.getString("OssUrl_");
                    String fastMail = record.getString("FastMail_");
                    // A link is written only for "SF" numbers that have a stored file. Other rows
                    // leave this column empty. The UrlRecord built here does not feed the output,
                    // which is produced by html.println alone.
                    if (fastMail.startsWith("SF") && !Utils.isEmpty(ossUrl)) {
                        url.setSite(ossUrl).setTarget("_blank");
                        html.println("<a href='%s' target='_blank'>%s</a>", ossSite + ossUrl, Lang.as("打印"));
                    }
                });
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String jsText(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            // Only ASCII letters and digits count as plain. Character.isLetterOrDigit is applied
            // below 128 alone, so the ASCII punctuation that could end the literal is always
            // escaped.
            boolean plain = ch < 128 ? Character.isLetterOrDigit(ch) : (ch != '\u2028' && ch != '\u2029');
            if (plain)
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * 获取快递单信息（菜鸟）
     */
    public IPage getTranBCs_caiNiao() throws DataException {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        // Only an empty string is rejected here. A parameter that is absent arrives as null and
        // goes on to the lookup service.
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        // A missing or non-numeric num falls back to 1, so one waybill is requested by default.
        // Zero or a negative value skips the loop and returns an empty list with a count of 0.
        int num = Utils.strToIntDef(getRequest().getParameter("num"), 1);

        // 根据这个单号，收货地址，货品数据，创建快递单号
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        DataSet dataOut = svr.dataOut();

        // 获取物流公司
        int sum = 0;
        DataRow headOut = dataOut.head();
        Map<String, Object> tranBC = new HashMap<>();
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            Map<String, String> templateMap = new LinkedHashMap<>();

            // Each pass prints under its own task id, the order number plus a suffix starting at
            // templateCount. For example, with templateCount 2 and num 3 the ids are tbNo-2,
            // tbNo-3 and tbNo-4, so labels already issued for this order keep their ids.
            String taskId = tbNo + "-" + (templateCount + i);
            // The head's TBNo_ is overwritten before each send, so the carrier request carries the
            // suffixed task id rather than the bare order number. After the loop the head keeps
            // the last suffix.
            headOut.setValue("TBNo_", taskId);

            // A new request object is taken from the factory on every pass, so no waybill number
            // or message carries over from the previous one.
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class)
                    .get(this, logisticsCode, "");
            // A failure on any pass returns at once. Waybills fetched and saved on earlier passes
            // stay stored, and the reply does not list them.
            if (!express.send(dataOut))
                return jsonPage.setResultMessage(false, express.getMessage());
            String fastMail =  express.getFastMail();
            if (fastMail == null)
                return jsonPage.setResultMessage(false, Lang.as("获取物流单号失败"));
            String standard =  express.getTemplate();
            if (standard == null)
                return jsonPage.setResultMessage(false, Lang.as("获取打印数据失败"));

            String buildText = express.getBuildText();
            // 保存快递单号及打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            // The saved record uses the bare order number, not the suffixed task id, so every
            // waybill fetched in the loop is appended to the same sales order.
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", standard); // 承运公司标准模板
            // Template_ keeps the carrier's standard template. BuildText_ keeps the text produced
            // from it, which is handed to the browser unchanged.
            headIn.setValue("BuildText_", buildText); // 生成后的模板，直接传给浏览器执行
            if (!svr1.exec())
                return jsonPage.setResultMessage(false, svr1.message());

            templateMap.put("template",  standard);
            templateMap.put("fastMail",  fastMail);

            templateList.add(templateMap);
            sum++;

            // 根据打印数据组装打印内容
            String custom = "";
            String print
                    = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail,  standard, custom);
            // Each print job pairs its task id with the carrier code so the browser print client
            // can send it to the right template.
            prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        }

        tranBC.put("printName", printName);
        tranBC.put("logistics", logistics);
        tranBC.put("printTemplate", templateList);
        tranBC.put("tbNo", tbNo);
        String msg = String.format(Lang.as("成功获取%s个快递单"), sum);

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        result.put("prints", prints);
        result.put("logisticsCode", logisticsCode);

        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取快递单信息
     */
    public IPage getTranBCs() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String num = getRequest().getParameter("num");
        int n = 0;
        // An empty num leaves n at 0, and no waybill is requested. A value that is not a number
        // throws NumberFormatException rather than returning a JSON error.
        if (!("".equals(num))) {
            n = Integer.parseInt(num);
        }
        // 根据这个单号，收货地址，货品数据，创建快递单号
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        // 获取物流公司
        int sum = 0;
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        // This holds the waybill already stored on the order. It is reported unchanged when the
        // loop does not run, and otherwise it is replaced by the last waybill fetched.
        String fastMail = headOut.getString("FastMail_");
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, String> template = new LinkedHashMap<>();
            // The suffixed id is written into the head of svr.dataOut(), which is the same data
            // set passed to setData, so each request carries its own id. The suffix arithmetic is
            // the same as in the Cainiao variant.
            headOut.setValue("TBNo_", tbNo + "-" + (templateCount + i));
            tranBC.put("printName", printName);
            tranBC.put("logistics", logistics);
            // 获取物流单号
            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(getCorpNo());
            // The whole output set is sent, head and detail rows, so the carrier request includes
            // the goods lines.
            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (!kdr.getSuccess())
                return jsonPage.setResultMessage(false, kdr.getReason());
            fastMail = kdr.getOrder().getLogisticCode();

            // 保存快递单号及打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", kdr.getPrintTemplate());
            if (!svr1.exec())
                return jsonPage.setResultMessage(false, svr1.message());

            template.put("template", kdr.getPrintTemplate());
            template.put("fastMail", fastMail);

            templateList.add(template);
            sum++;
        }
        tranBC.put("printTemplate", templateList);

        List<Object> goods = new ArrayList<>();
        // The detail rows are read only after the loop, so the goods list reflects the order lines
        // once, however many waybills were fetched.
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }

        // This assumes the service always returns TBDate_. A null date would fail here.
        tranBC.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBC.put("fastMail", fastMail);
        tranBC.put("contact", headOut.getString("Contact_"));
        tranBC.put("tel", headOut.getString("Tel_"));
        tranBC.put("addressC", headOut.getString("Address_"));
        tranBC.put("manageNo", headOut.getString("ManageNo_"));
        tranBC.put("goods", goods);
        tranBC.put("remark", headOut.getString("Remark_"));
        tranBC.put("company", headOut.getString("Company_"));
        tranBC.put("mobile", headOut.getString("Mobile_"));
        // The four parts are joined without separators, giving province, city, area, then street
        // in one string.
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBC.put("addressB", address);
        tranBC.put("tbNo", tbNo);
        String msg = String.format(Lang.as("成功获取%s个快递单"), sum);

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);

        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取快递单打印内容（菜鸟）
     */
    public IPage getTemplate_caiNiao() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据编号不允许为空！"));

        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail))
            return jsonPage.setResultMessage(false, Lang.as("快递单为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        // The template is looked up by order number and waybill together, so a reprint returns the
        // stored template for that exact waybill rather than fetching a new number.
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail))
            return jsonPage.setResultMessage(false, svr.message());

        DataRow headOut = svr.dataOut().head();
        String printName = headOut.getString("PrintName_");
        String standard = headOut.getString("Template_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        // 打印任务号：单号加随机后缀
        String taskId = tbNo + "-" + Utils.random(1000);

        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        // 根据打印数据组装打印内容
        String custom = "";
        String print
                = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
        prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("prints", prints);

        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage getTemplate() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail))
            return jsonPage.setResultMessage(false, Lang.as("快递单为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail))
            return jsonPage.setResultMessage(false, svr.message());

        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        // This sends back the stored template as it is. Unlike the Cainiao variant, no print text
        // is built on the server.
        tranBC.put("printTemplate", headOut.getString("Template_"));
        tranBC.put("printName", headOut.getString("PrintName_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);

        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage searchLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("快递单搜索"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对快递单号进行查询"));

        // The buffer holds the last search conditions and any pending message for this user, so
        // the form is refilled when the page is reopened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchLogistics")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.searchLogistics").buffer(buff).dataRow(new DataRow()).strict(false);

            // On phones the customer and carrier filters start hidden. On a PC they can be shown
            // on request and use a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchLogistics_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchLogistics_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("快递单号"), "FastMail_"),
                            "MaxRecord_"));
            // Results are capped at 500 rows by default. The cap is sent along with the rest of
            // the search conditions.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_"));
            // This default matches sales order numbers beginning with BC, and both dates default
            // to today.
            search.dataRow().setValue("TBNo_", "BC*");

            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate());

            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取收货客户"))).display(display);

            search.addBlock(formStyle.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog(DialogConfig.showLogisticsDialog())
                    .placeholder(Lang.as("请选择物流公司"))).display(display);

            search.loadConfig(this);
            // The request values replace the defaults only when the form was submitted with the
            // "submit" field.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranBC.searchLogistics.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);

            // 销售单号
            AbstractField col1 = new TBNoField(grid, Lang.as("销售单号"), "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 出货日期
            DateField col2 = new DateField(grid, Lang.as("出货日期"), "TBDate_");
            // 销售客户
            CusField col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            col4.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchLogistics");
            });
            // 收货客户
            CusField col5 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");
            col5.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("RecCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchLogistics");
            });
            // 物流公司
            new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
            // 快递单号
            StringField col3 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);

            // On phones the columns are grouped into three lines. Otherwise the grid keeps the
            // default layout, with one column per field.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // A message left in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataSet dsBC = obj.open(tbNo);
            //判断是否开启了[参与可用库存分配量计算]参数
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            //批量修改销售库别单据的销售库存，重算货品在销售单剩余未被分配的库存
            DataSet ds2 = new DataSet();
            ds2.head().setValue("TBNo_", tbNo);
            // One row is added per order line, so a part listed twice is sent twice, each row
            // using its own warehouse.
            while (dsBC.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBC.getString("PartCode_"));
                // When available stock is used, the order's own quantity is added back, because
                // that quantity is already allocated to this order. For example, 10 available plus
                // 4 on the order gives 14 as the stock this order can draw on. Otherwise plain
                // book stock is used.
                if (avaiStockOption) {
                    ds2.setValue("CurStock_",
                            GetStockDetail.getAvaiNum(this, dsBC.getString("PartCode_"), dsBC.getString("CWCode_"))
                                    + dsBC.getDouble("Num_"));
                } else {
                    ds2.setValue("CurStock_",
                            GetStockDetail.getStockNum(this, dsBC.getString("PartCode_"), dsBC.getString("CWCode_")));
                }
            }
            ServiceSign svr2 = TradeServices.TAppTranBC.updateCurStock.callLocal(this, ds2);
            if (svr2.isFail()) {
                // The result is stored in the buffer rather than shown here, because the redirect
                // reloads the modify page, which reads and clears it.
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            buff.setValue("msg", Lang.as("重取账面库存已完成！"));
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    public IPage updateDescSpec() {
        var jspPage = new JspPageDialog(this);
        // The bill number is read from the modify form's per-user buffer, so this action only
        // works after the modify page has stored tbNo there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            // Only an empty string is rejected here. The result message is stored in the buffer,
            // and the modify page shows it after the redirect.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 更新品名规格
            var svr2 = TradeServices.TAppTranBC.updateDescSpec.callLocal(this, //
                    DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("更新品名规格完成！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            var remark = getRequest().getParameter("flowRemark");
            var isAgree = getRequest().getParameter("isAgree");
            var tbNo = getRequest().getParameter("flowTBNo");
            var it = getRequest().getParameter("flowIt");
            // A refusal ("0") must carry a remark. Any other isAgree value, including null, is
            // treated as agreement further down, because IsAgree_ is set to !"0".equals(isAgree).
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this,
                        String.format("%s.modify?tbNo=%s&flowIt=%s", TFrmTranBC.class.getSimpleName(), tbNo, it));
            }

            // The empty check comes after the reject-remark check, so a missing remark is reported
            // back to the modify page before a missing bill number sends the user to the list
            // page.
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("销售单号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName());
            }

            var dataIn = new DataSet();
            dataIn.append() //
                    .setValue("TBNo_", tbNo) //
                    .setValue("It_", it);

            var headIn = dataIn.head() //
                    .setValue("IsAgree_", !"0".equals(isAgree)) //
                    .setValue("CheckRemark_", remark) //
                    .setValue("TB_", tbNo.substring(0, 2));
            // The signature fields are sent only when workflow signing is enabled for the corp.
            // Otherwise the head carries just the agree flag, the remark and the document type.
            if (EnableWorkFlowSign.isOn(this)) {
                var expirationTime = getRequest().getParameter("expirationTime");
                var isReuse = getRequest().getParameter("isReuse");
                var sign = getRequest().getParameter("Signature_");
                var choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days. The raw expirationTime string is
                // passed to the service unchanged, with no numeric check here.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s",
                            TFrmTranBC.class.getSimpleName(), tbNo, it));
                }
                // The signature is required only when isAgree is exactly "1". A refusal, or an
                // agreement sent with some other value, may pass without a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s",
                            TFrmTranBC.class.getSimpleName(), tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s", //
                        TFrmTranBC.class.getSimpleName(), tbNo, it));
            }
            // This flag tells the modify page that a workflow step was just completed. It is
            // written to the buffer for the modify form, not the list form.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * This writes the PDF straight into the response and returns nothing. A failed report call
     * throws before any output is written.
     */
    public void printBarCodeBC() throws IOException, DocumentException, WorkingException {
        var tbNo = getRequest().getParameter("tbNo");

        var svr = TradeServices.TAppTranBC.GetReportData1.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var dataOut = svr.dataOut();
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("TranBCReportBarCode");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    public IPage uploadFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath("TOrd", Lang.as("销售管理"));
        annex.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        annex.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        annex.setPhotograph(false);
        return annex.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        return annex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        return annex.deleteFile();
    }

    /**
     * The same request handles three cases: downloading the template, importing a file, and a
     * plain first visit, which only renders the form. The exportTemplate and importFile head
     * values come from the two buttons below.
     */
    public IPage importExcel_212025()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("Excel导入"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：请下载模板填写正确的销售单号及物流信息后导入系统"));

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
            html.print(" $('#spanMsg').html('%s');", //
                    Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranBC.importExcel_212025");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returning null means the template file has already been written to the response,
                // so no page is rendered.
                return null;
            }

            // 导入excel
            else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each fetched row is one uploaded file. Each file is sent to the service
                    // separately, so an earlier file stays imported if a later one fails.
                    while (dataSet.fetch()) {

                        var data = imp.readFileData(dataSet.current());// 读取excel文件数据
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /*
     * 导入Excel数据
     */
    private void excelAppend(DataSet data, UIForm form)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            WorkingException {
        var dataIn = new DataSet();
        // The data is rewound first because the caller's reader may have left the cursor past the
        // first row.
        data.first();
        while (data.fetch()) {
            var head = dataIn.append();
            // Every Excel row becomes a body row of the service input. The head of dataIn stays
            // empty.
            head.copyRecord(data.current());
        }
        var svr = TradeServices.TAppTranBC.importLogisticsInfo.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("导入成功！")));
    }

    public IPage checkBCUP() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("复查销售价"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("系统最多支持最近100天的记录检查哦"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.checkBCUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.checkBCUP").buffer(buff).dataRow(new DataRow()).strict(false);
            // On a phone the customer and category filters start hidden. On a PC they can be
            // toggled, and the search uses a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search");
            if (!(this.isPhone())) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));

            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "TBDate_From").required(true)
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            // These defaults run the search from the first day of the current month to today,
            // until the request supplies other values.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());

            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "TBDate_To").required(true)
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle
                    .getCodeName(Lang.as("客户搜索"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户")))
                    .display(display);

            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别"))
                    .readonly(true))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Only the end date is checked against the 100-day limit. For example, with a To date
            // 101 days ago the search is refused, but a From date a year back with a To date of
            // today passes.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage(Lang.as("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！"));
                return jspPage;
            }
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The category picker returns a path such as "A->B->C", which fills Class1_ to
            // Class3_. If the field is empty, split returns a single empty element, so Class1_ is
            // set to "".
            var partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            var svr = TradeServices.TAppTranBC.checkBCUP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".checkBCUP");
            });
            DateField col9 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据单号"), "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售标准价"), "OutUP_", 4);

            // Only phones get an explicit line layout. On other clients the grid uses its default
            // column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col8).setTable(true);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TFrmTranBC.exportBCUP");
            // The service id and export key let exportBCUP read the same result through the export
            // queue without running the query again.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportBCUP() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC.checkBCUP", "TFrmTranBC.exportBCUP");
    }

    /**
     * 构建“定制提成报表”页面及搜索面板，
     * 查询成功时在工具栏提供导出按钮
     *
     * @return 报表页面
     */
    public IPage reportForm() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("定制提成报表"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("定制提成报表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            // 构建表单
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.reportForm");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 时间区间（格式：yyyy-MM-dd）
            var fdDateFrom = new DateField(search, Lang.as("计划交期起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today, so an untouched search covers a single day of planned
            // delivery.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            var fdDateTo = new DateField(search, Lang.as("计划交期截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 发票号码
            new StringField(search, Lang.as("发票号码"), "InvoiceNo_");
            // 管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            // 品名查询
            new StringField(search, Lang.as("品名查询"), "PartType_");
            // 搜索客户
            var fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            // 业务人员
            var fdSalesCode = new CodeNameField(search, Lang.as("业务人员"), "SalesCode_");
            fdSalesCode.setPlaceholder(Lang.as("请点击获取业务人员"));
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            // 采购人员
            var fdBuyerCode = new CodeNameField(search, Lang.as("采购人员"), "BuyersCode_");
            fdBuyerCode.setPlaceholder(Lang.as("请点击获取采购人员"));
            fdBuyerCode.setDialog(DialogConfig.showsalesmanDialog());

            // 提成率
            var rate1 = new DoubleField(search, Lang.as("提成率1"), "Rate_1");
            // Defaults apply only until readAll loads saved or submitted values; for example 0.015
            // on a total of 10000 gives a commission of 150.
            search.current().setValue(rate1.getField(), 0.015);
            var rate2 = new DoubleField(search, Lang.as("提成率2"), "Rate_2");
            search.current().setValue(rate2.getField(), 0.006);
            var exRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
            search.current().setValue(exRate.getField(), 1.0);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll must come after all fields and defaults are declared, because it fills only
            // the fields that exist at that point.
            search.readAll();

            // 判断输入格式
            if (Utils.isNotNumeric(search.current().getString("Rate_1")) || Utils.isNotNumeric(search.current().getString("Rate_2"))) {
                jspPage.setMessage(Lang.as("请输入正确的提成率格式！"));
                return jspPage;
            }
            if (Utils.isNotNumeric(search.current().getString("ExRate_"))) {
                jspPage.setMessage(Lang.as("请输入正确的汇率格式！"));
                return jspPage;
            }

            // 调用报表服务
            var svr = TradeServices.TAppTranBC.addReportForm.callLocal(this, search.current());
            // On failure the service message is shown and the grid and export link are skipped.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            // 构建数据表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col = new StringField(grid, Lang.as("销售单计划日期"), "OutDate_", 6);
            var col1 = new StringField(grid, Lang.as("发票号码"), "InvoiceNo_", 6);
            var col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            var col3 = new StringField(grid, Lang.as("单身备注"), "PoNo_", 6);
            var col4 = new StringField(grid, Lang.as("品名描述"), "PartType_", 6);
            var col5 = new StringField(grid, Lang.as("颜色"), "EnSpec_", 6);
            var col6 = new DescSpecField(grid, Lang.as("产品描述"), "Code_");
            var col7 = new StringField(grid, Lang.as("数量"), "Num_", 6).setAlign("center");
            var col8 = new StringField(grid, Lang.as("销售单价"), "OriUP_", 6).setAlign("center");
            var col9 = new DoubleField(grid, Lang.as("销售总金额"), "sum_", 6).setAlign("center");
            var col10 = new StringField(grid, Lang.as("币别"), "Currency_", 6).setAlign("center");
            var col11 = new DoubleField(grid, Lang.as("汇率"), "ExRate_", 6).setAlign("center");
            var col12 = new DoubleField(grid, Lang.as("人民币销售总金额"), "RmbGet_", 6).setAlign("center");
            var col13 = new DoubleField(grid, Lang.as("业务提成1"), "SaleGet_", 6).setAlign("center");
            var col14 = new DoubleField(grid, Lang.as("业务提成2"), "BuyGet_", 6).setAlign("center");
            var col15 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SaleName_").setAlign("center");
            var col16 = new UserField(grid, Lang.as("采购人员"), "BuyersCode_", "BuyName_").setAlign("center");

            // 手机端展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            // 导出工具栏
            var section4 = new UISheetExportUrl(toolbar);
            var url4 = section4.addUrl();
            url4.setName(Lang.as("导出到XLS")).setSite("TFrmTranBC.exportDetails");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    public IPage exportDetails() throws WorkingException {
        // The export reuses the service id and export key that reportForm put on the link.
        return new ExportExcelQueue(this)
                .export("TFrmTranBC", "TFrmTranBC.exportDetails");
    }

    public IPage searchOW() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("查看出库申请单"));
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {
                String tbNo = page.getValue(buff, "tbNo");
                String cwCode = page.getValue(buff, "cwCode");
                // Without an order number there is nothing to look up, so the message goes into
                // the modify page's buffer and the user is sent back there.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", Lang.as("销售单号不能为空！"));
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // 已经接入的云仓库
                var dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, ref -> {
                            ref.eq("wh_code_", cwCode);
                            ref.eq("status_", Integer.valueOf(2));
                        }).isEmptyThrow(() -> new WorkingException(Lang.as("未申请接入云仓，请先申请通过后再操作！")))
                        .dataSet();
                String corpNo = dataCsmAccess.getString("csm_corp_no_");
                // The order number and corp number are saved before the remote call so that
                // sendOWPrint can rebuild the return link and print target on a later request.
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);
                // 出库申请单
                DataRow dataRow = new DataRow();
                dataRow.setValue("origin_no_", tbNo);
                // The outbound request is fetched from the remote corp that owns the cloud
                // warehouse, using a token for that corp, and matched by origin_no_ equal to the
                // sales order number.
                var svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();
                // An empty result redirects back to the modify page with a message in the modify
                // buffer, which that page is expected to show.
                if (dataOW.eof()) {
                    buff.setValue("msg", Lang.as("出库申请单号未找到，请检查数据"));
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // 头档数据
                var form = page.createSearch(buff);
                form.setRecord(dataOW.head());
                new StringField(form, Lang.as("单据状态"), "status_").setHidden(true);
                new StringField(form, Lang.as("出库申请单号"), "tb_no_").setReadonly(true);
                new CodeNameField(form, Lang.as("托管企业"), "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, Lang.as("单据日期"), "tb_date_").setReadonly(true);
                new StringField(form, Lang.as("存储仓别"), "wh_code_").setReadonly(true);
                new CodeNameField(form, Lang.as("付款客户"), "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, Lang.as("计划交期"), "out_date_").setReadonly(true);
                new StringField(form, Lang.as("管理编号"), "manage_no_").setReadonly(true);
                new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
                new StringField(form, Lang.as("物流公司"), "logistics_").setReadonly(true);
                new StringField(form, Lang.as("物流单号"), "fast_mail_").setReadonly(true);
                new StringField(form, Lang.as("货运方式"), "freight_way_").setReadonly(true);
                new DoubleField(form.getExpender(), Lang.as("总数量"), "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), Lang.as("总金额"), "total_amount_").setReadonly(true);

                // 清单数据
                UIForm acForm = new UIForm(page.getContent());
                var grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                // The page size is set large so that every line of the outbound request is shown
                // on one page.
                grid.getPages().setPageSize(10000);
                var it = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center").setShortName("");
                var col1 = new StringField(grid, Lang.as("品名规格"), "part_code_", 4);
                // The displayed text joins Desc_ and Spec_ with a space; a missing field shows its
                // string value next to the other.
                col1.createText((dataSet, html) -> html.print(dataSet.getString("Desc_") + " " + dataSet.getString("Spec_")));
                col1.setReadonly(true);
                var col2 = new DoubleField(grid, Lang.as("库存量"), "stock_", 4).setReadonly(true);
                var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3).setReadonly(true);
                var col6 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4).setReadonly(true);
                var col7 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4).setReadonly(true);
                var col8 = new StringField(grid, Lang.as("出库单号"), "os_no_", 4).setReadonly(true);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);// 品名规格
                    grid.addLine().addItem(col2).setTable(true);// 库存量
                    grid.addLine().addItem(col3, col6).setTable(true);// 数量 体积
                    grid.addLine().addItem(col7, col8).setTable(true);// 重量 出库单号
                }
                // 工具栏
                var toolbar = page.getToolBar(this);
                // The export key of the download call is passed on to the print link so the print
                // page can fetch the same result without querying again.
                ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

                var section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印清单"));
                var url = section3.addUrl();
                url.setSite("TFrmTranBC.sendOWPrint");
                url.setName(Lang.as("出库申请单"));
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
        }
        return page;
    }

    public IPage sendOWPrint() {
        // Both buffers are keyed by the user code; the second must already have been filled by
        // searchOW, otherwise the return link and corp number are read from an empty buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // The return link is built from the order number searchOW stored in its own buffer,
            // not from the tbNo request parameter, so printing returns to the last order viewed
            // even if the two differ.
            String url = String.format("TFrmTranBC.searchOW?tbNo=%s", buff1.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");

            // Here "service" holds the cloud warehouse corp number saved by searchOW, not a
            // service id; the request's service id goes into the params JSON instead.
            buff.setValue("service", buff1.getString("csm_corp_no_"));
            // 动态打印参数
            var mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name sent in the request becomes a JSON key whose value is the type
            // parameter, so the printer receives both a named entry and a separate "type" entry
            // carrying the same value.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
    /**
     * Lists lot products of draft sales orders whose quantity has not yet been received. 已入库数
     * links to searchFinishDeatil.
     */
    public IPage countLotDetailNotAB() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("产品批号未入库统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("统计销售单草稿状态下的PO对应的批号产品未入库数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.countLotDetailNotAB")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the form bind to a fresh, empty DataRow. The defaults set below
            // are written into it before readAll, so request values and values saved in buff
            // replace them.
            search.action("TFrmTranBC.countLotDetailNotAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // Secondary search blocks start hidden on phones. On PC they use 选择显示, and the
            // template id gets a _pc suffix so each client keeps its own layout config.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countLotDetailNotAB_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countLotDetailNotAB_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                            "MaxRecord_"));
            // The default load limit of 500 rows is set after the block is added. Submitted or
            // buffered values still replace it during readAll.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(
                            formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default range runs from the first day of the current month to today. For
            // example, on the 17th the range covers the 1st through the 17th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().getDate());
            search.addBlock(formStyle.getBoolean(Lang.as("未入库数大于0"), "NoFinishNum_")).display(display);
            // By default only rows with quantity still waiting for receipt are listed. Unticking
            // this box shows fully received rows too.
            search.dataRow().setValue("NoFinishNum_", true);

            // The saved layout config must load before readAll so that visibility and template
            // settings apply to the blocks added above.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row goes to the service, including MaxRecord_ and NoFinishNum_.
            // elseThrow surfaces a service failure as ServiceExecuteException instead of an empty
            // grid.
            ServiceSign svr = TradeServices.TAppTranBC.countLotDetailNotAB.callLocal(this, search.dataRow());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("已入库数"), "FinishNum_", 4);
            // Each 已入库数 cell links to the receipt detail page, passing the row's 管理编号 and its part
            // code as SearchText_. That page reads those parameters in search.readAll and takes
            // its dates from the statistics page's buffer.
            col5.createUrl((line, request) -> {
                request.setSite("TFrmTranBC.searchFinishDeatil");
                request.putParam("ManageNo_", line.getString("ManageNo_"));
                request.putParam("SearchText_", line.getString("PartCode_"));
            });
            DoubleField col6 = new DoubleField(grid, Lang.as("未入库数"), "WaitNum_", 4);

            // On phones the columns are stacked into multi-line cells. On other clients the grid
            // shows the columns in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage searchSaleDeatil() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.countLotDetailNotAB", Lang.as("产品批号未入库统计"));
        header.setPageTitle(Lang.as("产品批号销售详情"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看发货PO对应的批号产品销售详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchSaleDeatil")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.searchSaleDeatil");

            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new StringField(search, Lang.as("单据编号"), "TBNo_");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first day of the month through today. The values are
            // set before readAll, so submitted or buffered values win.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().getDate());

            new StringField(search, Lang.as("商品搜索"), "SearchText_");

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");

            // The same default limit of 500 rows as the statistics page. The user can change it
            // through the 载入笔数 field.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // Unlike the statistics page, this page takes no NoFinishNum_ flag. Only the fields on
            // the form are sent.
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleDeatil.callLocal(this, search.current());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage searchFinishDeatil() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.countLotDetailNotAB", Lang.as("产品批号未入库统计"));
        header.setPageTitle(Lang.as("产品批号入库详情"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看发货PO对应的批号产品入库详情"));

        // Two buffers are opened together. buff holds this page's own search state. buff1 is
        // opened only to read the statistics page's last search, and both are closed when the
        // block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchFinishDeatil");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranBC.countLotDetailNotAB")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.searchFinishDeatil");

            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new StringField(search, Lang.as("单据编号"), "TBNo_");

            // Default to the date range last used on the statistics page, if any
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Reads the dates saved under the statistics page's buffer key, so following a 已入库数
            // link from that page keeps its date range. With an empty buffer it falls back to the
            // first day of this month through today. If the buffer holds a value but no
            // TBDate_From or TBDate_To, getDatetime decides what comes back, and this code does
            // not check it.
            search.current()
                    .setValue(fdDateFrom.getField(), buff1.isNull() ? new Datetime().toMonthBof().getDate() : buff1
                            .getDatetime("TBDate_From").getDate());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(),
                    buff1.isNull() ? new Datetime().getDate() : buff1.getDatetime("TBDate_To").getDate());

            new StringField(search, Lang.as("商品搜索"), "SearchText_").setAutofocus(true);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");

            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            ServiceSign svr = TradeServices.TAppTranBC.searchFinishDeatil.callLocal(this, search.current());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows the lots chosen on the lines of the sales order currently being edited.
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("查看批号明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看销售单明细选择的批号明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify")) {
            // The sales order number comes from the buffer saved under the TFrmTranBC.modify key,
            // so this page shows the order last opened for editing. The header's back link returns
            // there. The shown code does not guard against a missing value.
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // On failure the message is put on the page and the page is returned without a grid.
            // The other pages here throw through elseThrow instead.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col3 = new StringField(grid, Lang.as("英文品名"), "EnDesc_", 6);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 6);
            StringField col6 = new StringField(grid, Lang.as("数量"), "Num_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Searches the change history of line quantities on sales orders.
     */
    public IPage saleLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("销售数量明细变更查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("销售数量明细变更查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.saleLog")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.saleLog").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleLog_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleLog_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            // Both the search text and 销售单号 request autofocus. Which one ends up focused is
            // decided by the form renderer.
            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_").autofocus(true));
            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "DateFrom_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range covers the whole current month, from its first to its last day,
            // unlike the other pages, which stop at today. Both dates are required.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "DateTo_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());
            // The creator filter is hidden by default on phones and selectable on PC, following
            // the display value chosen above.
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())
                    .placeholder(Lang.as("请点击获取制单人员"))).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Field_ and TB_ are set after readAll so request values cannot override them. The log
            // query is always limited to quantity (Num_) changes on BC-type documents.
            search.dataRow().setValue("Field_", "Num_");
            search.dataRow().setValue("TB_", TBType.BC.name());
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            DoubleField col2 = new DoubleField(grid, Lang.as("旧数量"), "OldValue_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("新数量"), "NewValue_", 4);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col5 = new StringField(grid, Lang.as("变更说明"), "Log_", 12);
            UserField col6 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
            StringField col7 = new StringField(grid, Lang.as("建档日期"), "AppDate_", 8);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Builds the page for picking sales-return lines to import into the sales order. It needs the
     * customer code that was stored earlier in the user-form buffer under this page's key.
     */
    public IPage selectAGToBC() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从销售退货单导入"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:shop_addTBNo(getParams('AG', 'BC', 'chkPartCode'))");

        jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
        jspPage.addScriptCode((html) -> html.print("page_main();"));

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a buffered customer code, neither the search nor the customer lookup can
            // run, so the page shows only a message.
            if (Utils.isEmpty(cusCode))
                return jspPage.setMessage(Lang.as("缓存出错，找不到客户代码"));
                    
            CusInfoEntity cusInfo = EntityQuery.findOne(this,  CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException(Lang.as("找不到客户代码：%s"), cusCode));

            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum upControl = report.getUpControl(cusInfo.getOutUPLevel_());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // 手机端默认隐藏搜索条件，电脑端按选择显示搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search");
            // Phones keep the extra search fields hidden by default and use their own template.
            // PCs use the "_pc" template and show the fields on demand.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName_").readonly(true));
            search.dataRow().setValue("CusName_", cusInfo.getShortName_());
            buff.setValue("CusName_", cusInfo.getShortName_());
            // The customer code is put in the search row without a visible block, so the service
            // still filters by this customer.
            search.dataRow().setValue("CusCode_", cusCode); 
            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "StartDate_"));
            search.dataRow().setValue("StartDate_", new FastDate().toMonthBof());
            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "EndDate_"));
            search.dataRow().setValue("EndDate_", new FastDate().toMonthEof().getDate());
            search.addBlock(
                    formStyle.getCodeName(Lang.as("退货客户"), "RecCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 请求服务
            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, search.dataRow());

            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is "TBNo`It`Num". AGAppendBody splits on the backtick and
                // reads the parts by position, so this order and separator must match there.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
            });

            AbstractField it = new ItField(grid);
            
            TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
            StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col7;
            if (avaiStockOption)
                col7 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4);
            else
                col7 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // When unit prices are hidden for this customer level, the price and amount columns
            // are given zero width instead of being removed.
            if (upControl == UserPriceControlEnum.upHide) {
                // 权限：单价隐藏
                col10.setWidth(0);
                col11.setWidth(0);
            }

            // On phones, fields are stacked into multi-line cells. Other devices keep the default
            // one-column-per-field grid.
            if (this.isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6,col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

        }
        return jspPage;
    }

    /**
     * Handles the "add" request from the selection page and answers with JSON. Every exit writes a
     * map holding at least "msg". On success the map also has "num", the line count, and "menu",
     * the rebuilt menu bar.
     */
    public void AGAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranBC.selectAGToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBC.modify")) {
                // 定义BC变量，返回用
                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                // 查询条件
                String tbNoAG = jspPage.getValue(buff, "TBNo_");
                // 客户
                String cusCode = jspPage.getValue(buff, "cusCode");
                String startDate = jspPage.getValue(buff, "StartDate_");
                String endDate = jspPage.getValue(buff, "EndDate_");
                String searchText = jspPage.getValue(buff, "SearchText_");
                // 取出js传回来的数据
                String[] products = this.getRequest().getParameterValues("products");
                
                // An empty selection is answered at once, before any query or save.
                if (products == null || products.length == 0) {
                    map.put("msg", Lang.as("请选择销售退货单记录，再执行加入操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 退货单查询条件
                DataRow headIn = new DataRow();
                // The end date from the buffer is used only together with a start date. Otherwise
                // the current month is searched, matching the page's default range.
                if (!Utils.isEmpty(startDate)) {
                    headIn.setValue("StartDate_", startDate);
                    headIn.setValue("EndDate_",endDate);
                } else {
                    headIn.setValue("StartDate_", new FastDate().toMonthBof());
                    headIn.setValue("EndDate_", new FastDate().toMonthEof());
                }
                if (!Utils.isEmpty(tbNoAG)) {
                    headIn.setValue("TBNo_", tbNoAG);
                }
                if (!Utils.isEmpty(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                if (!Utils.isEmpty(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

                // 请求服务
                ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, headIn);

                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The same search service and filters as the selection page are used here, so the
                // chosen return lines can be found again by TBNo_ and It_.
                DataSet dsAG = svr.dataOut();

                // Opens the sales order whose number the modify page stored in its own buffer. The
                // customer check below compares against this order's head.
                DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
                String bcCusCode = dsBC.head().getString("CusCode_");
                String currency = dsBC.head().getString("Currency_");
                // 获取当前账套获取币别获取设置判断是否启用（根据菜单）是否允许选则币值
                boolean isOrdermenu = CusMenus.isOrderMenu(this,"FrmCurrencyRate");
                // 判断当前销售单的客户是否与 退货的客户一致
                if (!cusCode.equals(bcCusCode)) {
                    map.put("msg", Lang
                            .as("销售退货单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                for (String item : products) {
                    String[] items = item.split("`");
                    String tbNo = items[0];
                    String it = items[1];
                    double num = Utils.strToDoubleDef(items[2], 0);

                    // locate moves the dsAG cursor to the matching return line. Every dsAG read
                    // below in this loop uses that row, so nothing may move the cursor before the
                    // copy is done.
                    if (!dsAG.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format(Lang.as("销售退货单%s单序%s不存在。"), tbNo, it) + "<br/>");
                        continue;
                    }
                    
                    // A line that is already on the sales order is skipped. The match is on part,
                    // gift flag, order number and SPNo_. The gift flag is taken as SpareNum_ > 0,
                    // the same test used later to zero the amount.
                    if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsAG.getString("PartCode_"),
                            dsAG.getDouble("SpareNum_") > 0, dsAG.getString("OrdNo_"), dsAG.getString("SPNo_"))) {
                        String descSpec = dsAG.getString("Desc_");
                        if (!"".equals(dsAG.getString("Spec_")))
                            descSpec += "," + dsAG.getString("Spec_");
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        continue;
                    }

                    // 判断当前账套是否启用币别，控制导入的商品对应币别与当前销售单的币别是否对应
                    if (isOrdermenu) {
                        if (!currency.equals(dsAG.getString("Currency_"))) {
                            msg2.append(String.format(Lang.as("销售退货单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！"), tbNo, it) + "<br/>");
                            continue;
                        }
                    }

                    // append adds a new current row, so copyRecord and every setValue below fill
                    // the new detail line.
                    dsBC.append();
                    dsBC.copyRecord(dsAG.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_",
                            "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});
                    dsBC.setValue("Remark_", dsAG.getString("BRemark"));
                    dsBC.setValue("SalesScale_", dsAG.getDouble("SalesScale_"));

                    // The discount is the ratio of sale price to list price, rounded to two
                    // decimals. For example, OriUP_ 8 and GoodUP_ 10 give 0.8. If either price is
                    // zero it falls back to 1, which also avoids dividing by zero.
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else {
                        dsBC.setValue("Discount_",
                                Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    }
                    // The requested quantity is capped at the return line's quantity, and 0 means
                    // "take it all". With a return quantity of 10: a request of 4 gives 4, 0 gives
                    // 10, and 15 gives 10.
                    if (num != 0 && num >= dsAG.getDouble("Num_"))
                        dsBC.setValue("Num_", dsAG.getDouble("Num_"));
                    else
                        dsBC.setValue("Num_", num);
                    dsBC.setValue("ManageNo_", dsAG.getString("ManageNo_"));
                    dsBC.setValue("OrdNo_", dsAG.getString("OrdNo_"));
                    dsBC.setValue("OrdIt_", dsAG.getInt("OrdIt_"));
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // The line number is the new row's position after append, so lines added here
                    // follow the existing ones.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", buffBC.getString("tbNo"));
                    dsBC.setValue("Final_", false);
                    if (dsAG.getBoolean("IsFree_")) {
                        dsBC.setValue("IsFree_", true);
                        dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                    } else {
                        dsBC.setValue("IsFree_", false);
                    }
                    dsBC.setValue("CurStock_", dsAG.getDouble("Stock"));
                    // The delivery date is set to three days from now for every imported line.
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    // A zero pack rate is forced to 1 before it is used as a divisor below.
                    if (dsBC.getDouble("Rate1_") == 0) {
                        dsBC.setValue("Rate1_", 1);
                    }
                    // Pieces are quantity divided by pack rate. For example, Num_ 24 with Rate1_
                    // 12 gives Num1_ 2.
                    dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                    // 如果不是赠品，则把金额更新
                    dsBC.setValue("BoxOriUP_",dsAG.getString("BoxOriUP_"));
                    // Gift lines carry no amount. Other lines get price times quantity, formatted
                    // by currency when the currency menu is on. Otherwise the amount is rounded to
                    // two decimals.
                    if (dsAG.getDouble("SpareNum_") > 0) {
                        dsBC.setValue("OriAmount_", 0);
                        dsBC.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrdermenu) {
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this,currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            if(salesSlip){
                                dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this,currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                            if(salesSlip){
                                dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                            }
                        }
                    }
                }
                // Currency mismatches are reported alone, before any other errors. Any error in
                // either list ends the request before modify, so none of the rows appended above
                // are saved.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The save happens only when every selected line was accepted. On failure the
                // current line count is still sent back with the message.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The order number is written back to the buffer only after a successful save. The
                // cart count is also updated, so later pages see the new number of lines.
                String tbNo_BC = dsBC.head().getString("TBNo_");
                // 将销售单号写入buff缓存中
                buffBC.setValue("tbNo", tbNo_BC);
                // 写入购物车已有商品记录数
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBC.size());
                // 重载menus菜单栏
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    public IPage getLogisticsNumber() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCusLinePrice.js");
        page.addScriptFile("js/ord/bc/TFrmTranBC.js");
        // 标题
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("物流单号"));
        UIToolbar toolbar = page.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("请填写物流信息"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranBC.getLogisticsNumber")) {
            String cusCode = page.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                return page.setMessage(Lang.as("客户代码不能为空"));
            }
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage(Lang.as("销售单号不能为空"));
            }
            SvrPlatformLoginsics svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
            svrPlatformLoginsics.bcInitInfo(this, DataRow.of("tb_no_", tbNo, "CusCode_", cusCode));
            // 左边菜单
            UrlRecord leftMenu = new UrlRecord();
            leftMenu.setSite("TFrmTranBC.modify");
            header.addLeftMenu(leftMenu.getUrl(), Lang.as("销售单"));
            UIFormVertical form = page.createForm();
            DataRow row = new DataRow();
            row.setValue("CusCode_", cusCode);
            svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
            DataSet dataOut = svrPlatformLoginsics.download(this, DataRow.of("tb_no_", tbNo));
            if (dataOut.isOk() && dataOut.head().hasValue("tb_no_")) {
                row.copyValues(dataOut.head());
                if (!row.hasValue("arrange_no_") && row.hasValue("cargo_no_")) {
                    row.setValue("arrange_no_", row.getString("cargo_no_"));
                }
            } else {
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", cusCode);
                mongo.open();
                DataSet dataSet = new DataSet();
                if (mongo.size() > 0 && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    row.setValue("receive_name_", dataSet.getString("contact_"));
                    row.setValue("receive_phone_", dataSet.getString("mobile_"));
                    row.setValue("destination_", dataSet.getString("destination_"));
                    row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                    row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                }
                // 本公司联系人作为默认发货人
                OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
                Optional<OurInfoEntity> ourInfo = ourInfoList.get(getCorpNo());
                if (ourInfo.isPresent()) {
                    row.setValue("send_name_", ourInfo.get().getContact_());
                    row.setValue("send_phone_", ourInfo.get().getTel_());
                }
            }
            if (!row.hasValue("add_send_table_")) {
                row.setValue("add_send_table_", true);
            }
            if (!row.hasValue("add_receive_table_")) {
                row.setValue("add_receive_table_", true);
            }
            // 获取当前物流公司对应的云端企业编号
            DataSet supDs = new DataSet();
            if (row.hasValue("logistics_code_")) {
                supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", row.getString("logistics_code_"))).dataOut();
                if (supDs.size() > 0) {
                    row.setValue("logistics_corp_no_", supDs.getString("VineCorp_"));
                }
            }
            form.setRecord(row);

            form.setId("append");
            form.setCssClass("modify");
            // 物流公司有云端企业时可取号，已有运单号时只读
            boolean needTakeNumber = supDs.size() > 0 && row.hasValue("logistics_corp_no_");
            boolean readonly = row.hasValue("arrange_no_") && row.hasValue("logistics_corp_no_");
            page.addScriptCode((html) -> {
                // 页面加载完毕调用函数
                html.println("initGoodsListener();");
                html.println("initEnableLossEvent();");
                html.println("initLineDefaultEvent();");
                // 只能查看时隐藏组件下拉框
                if (readonly) {
                    html.println("$('span[role=suffix-icon]').remove();");
                }
            });

            // 运单信息
            form.addGroup(Lang.as("运单信息")).setId("arrange_info_");
            new StringField(form, Lang.as("物流编号"), "logistics_code_").setHidden(true);
            new StringField(form, Lang.as("客户代码"), "CusCode_").setHidden(true);
            AbstractField invalidMessage = new StringField(form, Lang.as("取消原因"), "invalid_message_").setHidden(true);
            new StringField(form, Lang.as("物流公司别"), "logistics_corp_no_").setHidden(true);
            StringField col1 = new StringField(form, Lang.as("物流公司"), "logistics_name_");
            col1.setDialog("bcLogisticsDialog");
            col1.setPlaceholder(Lang.as("请选择合适的物流公司"));
            col1.setReadonly(readonly);
            // 可取号时运单号由取号生成，不可编辑
            new StringField(form, Lang.as("运单号"), "arrange_no_").setShowStar(true).setReadonly(needTakeNumber);
            new StringField(form, Lang.as("总吨数"), "total_").setShowStar(needTakeNumber).setReadonly(readonly);
            new StringField(form, Lang.as("货物单价"), "cargo_unit_price_").setShowStar(needTakeNumber).setReadonly(readonly);

            // 发货信息
            form.addGroup(Lang.as("发货信息")).setId("send_info_");
            new StringField(form, Lang.as("发货人"), "send_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("发货人手机"), "send_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至发货表"), "add_send_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("发货地"), "depart_", "send_detail_", "send_lonlat_")
                    .setFirstDialog("showshowCorpAddressGDDialog", Lang.as("选择"), new String[]{"send_name_", "send_phone_", "send_detail_", "send_lonlat_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"send_detail_", "", "send_lonlat_", null, "true", ""}).setReadonly(readonly);

            // 收货信息
            form.addGroup(Lang.as("收货信息")).setId("receive_info_");
            new StringField(form, Lang.as("收货人"), "receive_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("收货人手机"), "receive_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至收货表"), "add_receive_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("收货地"), "destination_", "receive_detail_", "receive_lonlat_")
                    .setFirstDialog("showCusAddressGDDialog", Lang.as("选择"), new String[]{"receive_name_", "receive_phone_", "receive_detail_", "receive_lonlat_", cusCode})
                    .setDialog("showQuickSite2Dialog", new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""}).setReadonly(readonly);

            // 取号后，显示物流信息，图片显示，上传信息
            if (row.hasValue("car_num_")) {
                // 物流信息
                form.addGroup(Lang.as("物流信息")).setId("receive_info_");
                new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
                new StringField(form, Lang.as("司机名称"), "driver_name_").setReadonly(true);
                new StringField(form, Lang.as("运单状态"), "status_").setReadonly(true);
                // 获取司机最近30天的水印相机图片
                ApiWatermarkCamera api = DplServer.target(ApiWatermarkCamera.class);
                DataSet driverCamera = api.search(this, DataRow.of(
                        "driver_user_code_", row.getString("driver_user_code_"),
                        "start_time_", new Datetime().inc(Datetime.DateType.Day, -30),
                        "end_time_", new Datetime(),
                        "MaxRecord_", 15
                ).toDataSet());
                // 图片查看器
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");
                page.addScriptCode((html) -> {
                    html.println("$('ul[role=imageBox]').viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");//旋转
                    html.println("  scalable: false,");//改变尺寸
                    html.println("  fullscreen: false,");//全屏
                    html.println("  title: false,");
                    html.println("});");
                });
                // 物流信息盒子
                UIGroupBox group = new UIGroupBox(page.getContent());
                group.setCssClass("scrollArea image_block");
                // 获取运单附件
                ApiEnclosure apiEnclosure = DplServer.target(ApiEnclosure.class);
                DataSet accessorys = apiEnclosure
                        .authSearch(this, DataRow.of("obj_code_", row.getString("arrange_no_")).toDataSet());
                // 运单附件
                UIImageList contractImg = new UIImageList(group, Lang.as("运单附件"));
                // 未发货时允许删除附件
                boolean isDelete = "未发货".equals(row.getString("status_"));
                accessorys.first();
                while (accessorys.fetch()) {
                    if (accessorys.getInt("obj_type_") == 13 && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite("TFrmTranBC.logisticsDelete");
                        deleteUrl.putParam("uid", accessorys.getString("UID_"));
                        deleteUrl.putParam("objCode", accessorys.getString("obj_code_"));
                        contractImg.add(accessorys.getString("path_"), deleteUrl.getUrl(), isDelete);
                    }
                }
                // 运单图片
                accessorys.first();
                UIImageList arrangeImg = new UIImageList(group, Lang.as("运单图片"));
                while (accessorys.fetch()) {
                    if ((accessorys.getInt("type_") == 2 || accessorys.getInt("type_") == 3)
                            && accessorys.getInt("obj_type_") != 21 && accessorys.getInt("obj_type_") != 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        arrangeImg.add(accessorys.getString("path_"), "", false);
                    }
                }
                // 历史图片
                UIImageList historyImg = new UIImageList(group, Lang.as("历史图片"));
                driverCamera.first();
                while (driverCamera.fetch()) {
                    historyImg.add(driverCamera.getString("src_"), "", false);
                }
            }

            String readAll = form.readAll();
            page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
            // 存在请选择物流公司才能取号
            if (needTakeNumber) {
                // 已有运单号且未发货时可取消物流，没有运单号时可取号
                if (row.hasValue("arrange_no_") && ("未发货".equals(row.getString("status_"))
                        || "".equals(row.getString("status_")))) {
                    page.getFooter().addButton(Lang.as("取消物流"),
                            String.format("javascript:cancelArrange('%s','cancelArrange','%s')", form.getId(), invalidMessage.getId()));
                } else if (!row.hasValue("arrange_no_")) {
                    page.getFooter().addButton(Lang.as("保存并取号"), String.format("javascript:submitForm('%s','takeNumber')", form.getId()));
                }
            }
            // 获取过取号信息，且未发货时
            if (row.hasValue("car_num_") && "未发货".equals(row.getString("status_"))) {
                page.getFooter().addButton(Lang.as("上传附件"), String.format("javascript:arrangeUpLoadImg('%s')", row.getString("arrange_no_")));
            }
            DataRow dataRow = form.current();
            dataRow.setValue("tb_no_", tbNo);
            dataRow.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
            dataRow.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));
            // 操作 save takeNumber cancelArrange
            if ("save".equals(readAll)) {
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                DataSet saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                } else {
                    DataSet ds = this.updateTranBCLogisticsInfo(saveLoginsics.head());
                    if (ds.isFail()) {
                        buff.setValue("msg", ds.message());
                    } else {
                        buff.setValue("msg", Lang.as("保存成功"));
                    }
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("takeNumber".equals(readAll)) {
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                DataSet saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }

                StringBuffer sb = new StringBuffer();
                List<String> list = List.of("total_", "cargo_unit_price_", "send_name_", "send_phone_", "receive_name_", "receive_phone_");
                // 取号判断一下信息是否都填写了
                form.getComponents().forEach(item -> {
                    if (item instanceof AbstractField) {
                        AbstractField field20 = (AbstractField) item;
                        if (list.contains(field20.getField()) && !dataRow.hasValue(field20.getField())) {
                            sb.append(field20.getName()).append(Lang.as("不允许为空")).append("<br/>");
                        }
                    } else if (item instanceof UIGroupBox) {
                        UIGroupBox group1 = (UIGroupBox) item;
                        group1.getComponents().forEach(i -> {
                            if (i instanceof AbstractField) {
                                AbstractField field21 = (AbstractField) i;
                                if (list.contains(field21.getField()) && !dataRow.hasValue(field21.getField())) {
                                    sb.append(field21.getName()).append(Lang.as("不允许为空")).append("<br/>");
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
                if (sb.length() > 0) {
                    buff.setValue("msg", sb.toString());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                // 组织装货与收货地址
                DataSet addressInfo = new DataSet();
                addressInfo.append()
                        .setValue("address_no_", "")//地址id
                        .setValue("lonlat_", dataRow.getString("send_lonlat_"))//经纬度
                        .setValue("address_type_", 0)//为0装货地址，非0收货地址
                        .setValue("detail_", dataRow.getString("send_detail_"))//详细地址
                        .setValue("contact_", dataRow.getString("send_name_"))
                        .setValue("mobile_", dataRow.getString("send_phone_"))
                        .setValue("it_", 1)//运单顺序
                        .setValue("expected_arrival_time_", new Datetime().getDate())//预计到达日期
                        .setValue("expected_num_", 40) // 预计收货数量
                        .setValue("address_", dataRow.getString("depart_"));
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
                        break;
                    default:
                        break;
                }

                addressInfo.append()
                        .setValue("address_no_", "")//地址id
                        .setValue("lonlat_", dataRow.getString("receive_lonlat_"))//经纬度
                        .setValue("address_type_", 1)//为0装货地址，非0收货地址
                        .setValue("detail_", dataRow.getString("receive_detail_"))//详细地址
                        .setValue("contact_", dataRow.getString("receive_name_"))
                        .setValue("mobile_", dataRow.getString("receive_phone_"))
                        .setValue("it_", 2)//运单顺序
                        .setValue("expected_arrival_time_", new Datetime().inc(Datetime.DateType.Day, 1).getDate())//预计到达日期
                        .setValue("expected_num_", 40) // 预计收货数量
                        .setValue("address_", dataRow.getString("destination_"));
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
                        break;
                    default:
                        break;
                }
                // 取号流程
                // 先获取云端代码
                ApiLinkCard apiLinkCard = CspServer.target(ApiLinkCard.class);
                DataSet linkCard = apiLinkCard.getLinkCard(
                        this,
                        DataRow.of("CusCorpNo_", getCorpNo(),"SupCorpNo_", supDs.getString("VineCorp_")));
                if (linkCard.isFail()) return page.setMessage(linkCard.message());
                // 云端获取客户名称
                ApiCusInfo apiCusInfo = ErpServer.target(ApiCusInfo.class, supDs.getString("VineCorp_"));
                DataSet cusInfo = apiCusInfo.getCusInfo(
                        this,
                        DataRow.of("cus_code_", linkCard.getString("DownCusCode_"))
                );
                if (cusInfo.isFail()) return page.setMessage(cusInfo.message());
                // 将所有数据组织成实体类进行运单的创建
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
                dataIn.append().setValue("arrange_unit_price_", 0);
                ApiFplCargoAppendDraft dataApi = ErpServer.target(ApiFplCargoAppendDraft.class, supDs.getString("VineCorp_"));
                DataSet ds = dataApi.execute(this, dataIn);
                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取号成功"));
                }
                dataRow.setValue("cargo_no_", ds.head().getString("cargo_no_"));
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                // 回写销售单物流信息
                DataSet logisticsDs = this.updateTranBCLogisticsInfo(saveLoginsics.head());
                if (logisticsDs.isFail()) {
                    buff.setValue("msg", logisticsDs.message());
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("cancelArrange".equals(readAll)) {
                // 取消运单
                if (!dataRow.hasValue("invalid_message_")) {
                    buff.setValue("msg", Lang.as("请输入取消原因"));
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                DataRow headIn = new DataRow();
                // 取消的运单号
                headIn.setValue("cargo_no_", dataRow.getString("cargo_no_"));
                // 取消的原因
                headIn.setValue("invalid_message_", dataRow.getString("invalid_message_"));
                ApiFplCargoOrder dataApi = ErpServer.target(ApiFplCargoOrder.class, supDs.getString("VineCorp_"));
                DataSet ds = dataApi.cargoInvalid(this, headIn.toDataSet());
                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取消成功"));
                    DataRow headIn2 = new DataRow();
                    // 清空所有取号信息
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
                    svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                    DataSet dataSet = svrPlatformLoginsics.saveLoginsics(this, headIn2);
                    DataSet logisticsDs = this.updateTranBCLogisticsInfo(dataSet.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Copies the logistics fields of an arrangement row into a TranBC header keyed by its TBNo_
     * and hands them to the local setLogistics service; the service's output is returned
     * unchanged.
     */
    private DataSet updateTranBCLogisticsInfo(DataRow head) {
        DataRow tranBCHeadIn = new DataRow();

        tranBCHeadIn.setValue("TBNo_", head.getString("tb_no_"));
        tranBCHeadIn.setValue("FastMail_", head.getString("arrange_no_"));
        tranBCHeadIn.setValue("Logistics_", head.getString("logistics_name_"));
        tranBCHeadIn.setValue("FreightWay_", head.getString("carry_type_"));
        // Backslashes are stripped from the destination before the receiving detail is appended,
        // so a destination of "A\B" plus detail "C" gives "ABC".
        tranBCHeadIn.setValue("Address_", String.format("%s%s",
                head.getString("destination_").replaceAll("\\\\", ""), head.getString("receive_detail_")));
        tranBCHeadIn.setValue("Contact_", head.getString("receive_name_"));
        tranBCHeadIn.setValue("Tel_", head.getString("receive_phone_"));

        ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, tranBCHeadIn);

        return svr.dataOut();
    }

    /**
     * Stores one uploaded file for an order as an enclosure of type 2 and obj_type 13, staging it
     * in MongoOSS first and removing the staged copy after the enclosure service call.
     */
    public IPage logisticsUpload() throws IOException {
        JsonPage page = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        String path = getRequest().getServletContext().getRealPath("uploads");
        String filePath = path + "\\";
        if (!new File(filePath).isDirectory()) {
            new File(filePath).mkdirs();
        }
        DiskFileItem fileItem = null;
        int total = 0;
        // Form fields are skipped; when several files arrive, only the last one is kept, while
        // total still counts all of them.
        for (DiskFileItem item : uploadFiles) {
            if (item.isFormField()) { // 普通字段
            } else {
                total++;
                fileItem = item;
            }
        }
        if (total == 0) {
            return page.setResultMessage(false, Lang.as("请选择需要上传的文件"));
        }
        DataRow addRow = new DataRow();
        addRow.setValue("obj_code_", tbNo);
        addRow.setValue("type_", 2);
        // A selected file with zero bytes is answered with the same message as no file at all.
        if(fileItem.getSize() == 0){
            return page.setResultMessage(false, Lang.as("请选择需要上传的文件"));
        }
        // The order number becomes a path segment of the storage key, so separators, ".." and NUL
        // characters are refused.
        if (!isPathSegment(tbNo)) {
            return page.setResultMessage(false, Lang.as("单号不正确"));
        }
        String fileName = fileItem.getName().toLowerCase();
        Long size = fileItem.getSize();
        // Each call to getGuid gives its own value, so the target key and the staging key end in
        // different names.
        String ossObject = String.format("%s/%s/%s/%s/%s." + FilenameUtils.getExtension(fileName), "220701", tbNo,
                "arrangeCar", "contractEnclosure", Utils.getGuid());
        String sourcePath = String.format("%s/%s/%s/%s/%s." + FilenameUtils.getExtension(fileName), "220701", tbNo,
                "arrangeCar", "contractEnclosure", Utils.getGuid());
        addRow.setValue("path_", ossObject);
        addRow.setValue("name_", fileName);
        addRow.setValue("suffix_", "." + FilenameUtils.getExtension(fileName));
        addRow.setValue("site_", size);
        addRow.setValue("obj_type_", 13);
        // The source is the OSS host joined with the staging key, which must match the key
        // uploaded just below.
        addRow.setValue("SourcePath_", SpringBean.get(DitengOss.class).host() + "/" + sourcePath); // 上传地址
        addRow.setValue("TargetPath_", ossObject); // 资源服地址
        MongoOSS.upload(sourcePath, fileItem.getInputStream(), null);
        // 开始更新合同附件
        DataSet addSvr = DplServer.target(ApiEnclosure.class).saveBatchData(this, addRow.toDataSet());
        // 删除临时环境
        MongoOSS.delete(sourcePath);

        // The page result is always success; a failed enclosure save only shows up through its
        // message text.
        return page.setResultMessage(true, addSvr.isFail() ? addSvr.message() : Lang.as("文件上传成功"));
    }

    private static boolean isPathSegment(String value) {
        if (value == null)
            return true;
        return !value.contains("/") && !value.contains("\\") && !value.contains("..") && !value.contains("\0");
    }

    public IPage logisticsDelete() throws DataValidateException {
        // The outcome message is put in the user's form buffer under "msg" so the page reached by
        // the redirect can show it; the buffer is closed before redirecting.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.getLogisticsNumber")) {
            String uid = getRequest().getParameter("uid");
            String objCode = getRequest().getParameter("objCode");
            DataSet dataOut = DplServer.target(ApiEnclosure.class).delete(this, DataRow.of("UID_", uid, "obj_code_", objCode).toDataSet());
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("该图片已删除！"));
            }
        }
        return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
