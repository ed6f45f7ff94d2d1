package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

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
                fdLogistics.createUrl((dataRow, urlprt) -> {
                    urlprt.setSite("https://www.baidu.com/s");
                    urlprt.putParam("wd", dataRow.getString("FastMail_"));
                    urlprt.setTarget("_blank");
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

}
