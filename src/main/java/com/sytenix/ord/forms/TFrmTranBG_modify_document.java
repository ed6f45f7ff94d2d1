/*
 * Builds the edit-or-view page for one purchase-return document whose number is cached in the
 * user's form buffer, and returns the page to show. `execute` drives everything. It may first
 * divert to a queue progress page, then downloads the document through `serviceDownload`. It
 * handles a submitted status button through `serviceUpdateStatus` and downloads the document again
 * so that the grid, buttons and links match the current status. The private helpers fill the
 * header form, the link, total and print toolbar sections, and finally the shopping cart and
 * buffer. `jspPage`, `owner`, `serviceDownload` and `serviceUpdateStatus` must be set before
 * `execute`, because it uses them without checks, while `serviceDownloadExportKey` is filled
 * during `execute` and read back when the export link is built.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;

/**
 * Prototype scope makes each Spring lookup return a new instance, so the per-request page, owner
 * and service names held in the fields below are not shared between requests.
 */
@Component
@Scope("prototype")
public class TFrmTranBG_modify_document {
    /**
     * The page that `execute` fills and usually returns; it also reads and writes buffer values
     * through `getValue`.
     */
    private UICustomPage jspPage;
    /**
     * Form context that supplies the user code, the HTTP request, the client type and the key for
     * every corporate option lookup in this class.
     */
    private AbstractForm owner;
    /**
     * Service name used for both downloads in `execute`, and passed as the `service` parameter of
     * the detail export link.
     */
    private String serviceDownload; // 下载明细数据；
    private String serviceModify;
    /**
     * Service name called with `Status_` and `TBNo_` when a status button is submitted.
     */
    private String serviceUpdateStatus;
    /**
     * Export key of the second download, set in `execute` before the export link reads it through
     * its getter.
     */
    private String serviceDownloadExportKey;

    @Autowired
    private SqlmqContainer sqlmqContainer;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private QueueGroupPage groupPage;

    /**
     * Returns `jspPage` on every path except the queue-progress diversion, which returns the queue
     * group page; the buffer is closed by try-with-resources on every return.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // The buffer is keyed by user code plus `TFrmTranBG.modify`; `tbNo`, `msg` and
        // `CopyAGToBG_Record` are read from it, and supplier and warehouse values are written back
        // in `updateBuffer`.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(),
                "TFrmTranBG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the cached value is gone, so the page returns with a message
            // before any service is called.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的进货退回单单号！"));
                return jspPage;
            }
            // `toBill` is used as an index into `ToBillTypeEnum.values()`, so it must be a numeric
            // ordinal; `parseInt` throws on any other text.
            if (!Utils.isEmpty(owner.getRequest().getParameter("toBill"))) {
                var toBill = Integer.parseInt(owner.getRequest().getParameter("toBill"));
                if (ToBillTypeEnum.values()[toBill] == ToBillTypeEnum.抛转中) {
                    // The bean name is built from the document type, giving `billSourceBG` here.
                    BillSource bean = SpringBean.get("billSource" + TBType.BG.name(), BillSource.class);
                    String project = bean.getProject(owner, tbNo, TBType.BG);
                    // If the project for this document still has a queue group in progress, a new
                    // page showing that progress is returned instead of the editor; otherwise
                    // execution falls through to the normal page.
                    var group = sqlmqContainer.inProgress(project);
                    if (group.isPresent()) {
                        var page = new UICustomPage(owner);
                        var head = page.getHeader();
                        head.setPageTitle(Lang.as("修改进货退回单"));
                        head.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));
                        return groupPage.execute(page, group.get());
                    }
                }
            }

            // The search form is bound to the buffer and acts as the document header editor; its
            // id is registered as the waiting element for page submits.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(owner);
            // 获取报表显示方式：价格权限
            UserPriceControlEnum showInUP = report.getShowInUP();
            // 表头与用户界面关联
            LocalService svr1 = new LocalService(owner, serviceDownload);
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            String supCode = dataOut.head().getString("SupCode_");
            initHeadFields(search, showInUP, dataOut);

            // The four buttons share the field name `status`; their values are the target
            // statuses, `1` for effect, `-1` for void and `0` for revoke, and these are what
            // `readAll` returns as data when one is submitted.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranBG.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 提交处理：按所点按钮更新单据状态（生效、作废、撤销）
            ButtonField submit = search.readAll();
            if (submit != null) {
                // For example, submitting the effect button gives `updateStatus` 1, which is sent
                // as `Status_`.
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                // Both outcomes only set a message using the button's name, for example "单据生效成功！",
                // and the page keeps building either way.
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // The document is downloaded again after the possible status change, so the status,
            // lines and export key all reflect what the server now holds.
            LocalService svr3 = new LocalService(owner, serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            setServiceDownloadExportKey(svr3.getExportKey());

            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // The status decides editability below: 0 is the editable draft, 1 is the effective
            // state set by the effect button, and -1 is the void state set by the void button.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/TFrmTranBG_modify-3.js");
            // Runs when the page is written out and passes the status, the
            // supplier-quotation-grade option, the unit-price points from `TbUtils` and the
            // auto-save setting to the script files added just above.
            jspPage.addScriptCode(html -> {
                boolean supply = SupplyQuotationGrade.isOn(owner);
                html.println("Application.SupplyQuotationGrade=%s;", supply);
                html.println("Application.oriUPPoint=%s;",
                        TbUtils.getTBOriUPPoint(owner, TBType.BG));
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
            });

            UIHeader header = jspPage.getHeader();
            // Drafts keep save, effect and void and lose revoke. Any other status drops those
            // three, so status 1 keeps only revoke and -1 keeps none.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改进货退回单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看进货退回单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 作废单据不显示撤销按键
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // `multiQuote` controls both the width of the package-unit columns and the extra phone
            // layout lines for them.
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(owner);

            // 明细
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBG.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of the document on a single grid page.
            grid.getPages().setPageSize(10000);

            AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setReadonly(true);

            AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            // Uses the same `PartCode_` field as the part-number column, rendered as name and
            // specification.
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            col2.setOnclick("selectCWCode(this)");
            // Adds `PartCode_` to the warehouse editor's data fields, so the part code travels
            // with the cell that `selectCWCode` works on.
            col2.getEditor().getDataField().add("PartCode_");
            col2.setReadonly(status != 0);
            boolean cwctrl = EnableTranDetailCW.isOn(owner);
            // Width 0 hides the per-line warehouse column when the per-line warehouse option is
            // off; the column is still created and still fed into the desktop column list.
            if (!cwctrl) {
                col2.setWidth(0);
            }
            // 仓存量
            DoubleField col15 = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);

            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            // 退货件数
            boolean showNum1 = EnablePackageNumInput.isOn(owner);
            DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            // Package count is editable only on drafts that also have package-count input enabled.
            col3.setReadonly(status != 0 || !showNum1);

            // 退货数量
            DoubleField col4 = new DoubleField(grid, Lang.as("退回数量"), "Num_", 3);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);

            DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            // 单价
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            // Unit price, and discount below, are editable only on drafts whose user has
            // `upReadWrite` price rights.
            col6.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);

            // 折数
            DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
            col7.setFormat("0.##");

            // 金额
            DoubleField col8 = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
            // The total-amount column becomes editable on drafts only when the customer plugin
            // checked here is enabled; otherwise it keeps its default editor settings.
            if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)){
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(status != 0);
            }
            // 包装单位
            var col20 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
            col20.setAlign("center");
            // 包装单价
            var col21 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
            col21.getEditor().setOnUpdate("onGridEdit()");
            col21.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
            // 包装金额
            var col22 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);

            // Without multi-unit quoting, the package unit, price and amount columns are hidden by
            // width 0.
            if (!multiQuote) {
                col20.setWidth(0);
                col21.setWidth(0);
                col22.setWidth(0);
            }

            // 批号
            new StringField(grid, "LotNo_", "LotNo_");
            var col23 = new StringField(grid, Lang.as("批号"), "LotNo", 5);
            col23.createText((dataSet, output) -> {
                if (!Utils.isEmpty(dataSet.getString("LotNo_"))) {
                    output.print(dataSet.getString("LotNo_").split("`")[0]);
                }
            });

            // Hidden price rights zero the width of the standard price, unit price, discount and
            // amount columns.
            if (showInUP == UserPriceControlEnum.upHide) {
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
            }
            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);

            new StringField(grid, Lang.as("采购单号"), "PurNo_");

            StringField col10 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 4);

            // 操作
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            // The second grid line holds each record's remark; its remark cell spans the number of
            // master-line fields counted at this point plus one.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "bank_");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

            // 操作
            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看"));
            opera.setWidth(3);
            opera.setField("opera");
            opera.setShortName("");
            // The view link opens the single-line editor for this document and line number.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBG.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            // 删除按钮
            OperaField fdDelete = null;
            // Delete links exist only on drafts, and each passes the integer line number to
            // `deleteAlter`.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url
                        .setSite(String.format("javascript:deleteAlter('TFrmTranBG.deleteBody',%s)", record.getInt("It_"))));
            }

            // 商品序列号 FrmPartSecurity
            boolean isPartSecurityMenu = CusMenus.isOrderMenu(owner, "FrmPartSecurity");
            OperaField fdScan = null;
            if (isPartSecurityMenu) {
                fdScan = new OperaField(grid);
                fdScan.setValue(Lang.as("扫描"));
                fdScan.setShortName("");
                fdScan.createUrl((record, url) -> {
                    url.setSite(String.format(
                            "javascript:scanSecurityCode('TFrmTranBG.securityCode','%s','%s','%s','','%s','%s')",
                            record.getString("TBNo_"), record.getString("It_"), status,
                            record.getString("PartCode_"), record.getString("CWCode_")));
                });
            }

            // 表格布局
            if (owner.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }
                grid.addLine().addItem(col3, col4).setTable(true);
                if (showInUP != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(col8, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
                if (multiQuote) {
                    grid.addLine().addItem(col20, col21).setTable(true);
                    grid.addLine().addItem(col22).setTable(true);
                }
                grid.addLine().addItem(col23).setTable(true);
                grid.addLine().addItem(col9, col2).setTable(true);
            } else {
                // On desktop, these columns go to `GridColumnsManager`, which loads the saved
                // layout under the key `TFrmTranBG.modify`; the final flag is true only for
                // drafts.
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col14);
                items.add(col15);
                items.add(col23);
                items.add(col10);
                // On desktop, the remark line is hidden for any record whose `Remark_` is empty.
                grid.setBeforeOutput(line -> {
                    if (line == line1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });

                GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                gcm.loadFromMongo("TFrmTranBG.modify", items, status == 0);
            }

            // 表脚
            UIFooter footer = jspPage.getFooter();
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, "TFrmTranBG.modify");

            // 数字汇总
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                initDataTotal(section3, dataOut, showInUP);
            }
            // 链接操作
            initLinkOpera(toolbar, dataOut, buff);
            // 数据导出
            if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName(Lang.as("导出明细")).setSite("TFrmTranBG.exportDetail")
                        .putParam("tbNo", tbNo)
                        .putParam("service", getServiceDownload())
                        .putParam("exportKey", getServiceDownloadExportKey());
                // 打印报表
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印报表"));
                initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }
            // Add and quick-entry buttons exist only on drafts, and quick entry receives the
            // supplier code taken from the first download.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "TFrmTranBG.selectProduct");
                if (!owner.getClient().isPhone()) {
                    footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")),
                            String.format("javascript:showRapidInput('%s', 'BG')", supCode));
                }
            }

            // 记录购物明细
            updateBuffer(buff, dataOut);
            // 错误信息处理
            String msg = jspPage.getValue(buff, "msg");
            // A pending message left in the buffer is shown once and then cleared, so it does not
            // appear again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Fills the header form from the first download. Price-related fields appear only when prices
     * are not hidden. When they are hidden, currency, base currency and tax rate are still added
     * as hidden fields, so the page scripts keep those values.
     */
    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showInUP, DataSet dataOut)
            throws WorkingException, DataValidateException {
        // 退货单号 TBNo_
        new StringField(search, Lang.as("退货单号"), "TBNo_").setReadonly(true);
        // 收款供应商 SupCode_
        new CodeNameField(search, Lang.as("收款供应商"), "SupCode_").setNameField("SupName_").setReadonly(true);
        // 发货供应商 RecCode_
        new CodeNameField(search, Lang.as("发货供应商"), "RecCode_").setNameField("RecName_").setReadonly(true)
                .setDialog(DialogConfig.showSupDialog());
        // 存储仓别 WHCode_
        new StringField(search, Lang.as("存储仓别"), "WHCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        // 单据日期 TBDate_
        new DateField(search, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        // 银行账户
        new StringField(search, Lang.as("银行账户"), "BankName_").setDialog("showsaBankNameDialog");

        if (showInUP != UserPriceControlEnum.upHide) {
            // 商品总金额 TOriAmount_
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            // The package amount total appears only with multi-unit quoting, matching the grid's
            // package columns.
            if (EnableMultiUnitQuotePrice.isOn(owner)) {
                new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
            }
            // The currency fields appear only when the currency-rate menu is ordered. The two
            // hidden point fields take the decimal places of the document currency and of the base
            // currency, and each falls back to 0 when no currency record is found.
            if (CusMenus.isOrderMenu(owner, "FrmCurrencyRate")) {
                new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
                new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                int point1 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);
                new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                int point2 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(owner)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            // 税金
            new DoubleField(search, Lang.as("税金"), "Tax_");
            // 税率
            DoubleField taxRate = new DoubleField(search, Lang.as("税率"), "TaxRate_");
            // Editing the tax rate calls `onThEdit` on every input, so the page scripts can react
            // to the new rate straight away.
            taxRate.setOninput("onThEdit(this)");
        } else {
            new StringField(search, Lang.as("币别"), "Currency_").setHidden(true);
            new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setHidden(true);
            search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
        }

        // 现收 CashAmount_
        new DoubleField(search, Lang.as("现收"), "CashAmount_").setReadonly(true);
        // 备注 Remark_
        new StringField(search, Lang.as("备注"), "Remark_");
        // 对账单号 BillNo_
        new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
        // The receive/dispatch category picker appears only when the customer plugin checked here
        // is enabled, and its dialog gets the fixed argument `0`.
        if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)){
            var rdCodeField = new CodeNameField(search, Lang.as("入库类别"), "RDCode_");
            rdCodeField.setNameField("RDName_");
            rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"0"});
        }

        // 展开
        new ExpendField(search, Lang.as("其他内容"), "other");
        // 管理编号 ManageNo_
        new StringField(search.getExpender(), Lang.as("管理编号"), "ManageNo_");
        // 更新人员
        new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        // 建档人员
        new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    // 链接操作
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        DataRow head = dataOut.head();
        int status = head.getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // The links that change the document's lines, namely reading from a purchase order,
        // temporary discount, price update, paste, grid setup and lot import, are offered only on
        // drafts.
        if (status == 0) {
            // 进货单读取
            section1.addUrl().setName(Lang.as("从进货单")).setSite("TFrmTranBG.selectABToBG");
            // 临时优惠
            section1.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranBG.tempPreferential')");
            // 更新商品单价
            section1.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranBG.updateOriUP");
            // 粘贴销售退货单
            String val = jspPage.getValue(buff, "CopyAGToBG_Record");
            if (val != null && !"".equals(val)) {
                CredentialTicket cr = JsonTool.fromJson(val, CredentialTicket.class);
                if (cr != null && !"".equals(cr.getTBNo())) {
                    String url = String.format("TFrmTranBG.pasteAGDetailToBody?copyTBNo=%s", cr.getTBNo());
                    section1.addUrl().setName(Lang.as("粘贴销售退货单")).setSite(url);
                }
            }
            if (!owner.getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBG.setCustomGrid");
            }
            //增加批号商品
            section1.addUrl().setName(Lang.as("增加批号商品"))
                .setSite("TFrmTranBG.importLotNo")
                .putParam("tbNo", tbNo);
        }
        // Lot management is offered for every status except void, and the status is passed along
        // so the target page can restrict editing.
        if (status != -1) {
            //批号管理
            section1.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranBG.selectLotNo")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status));
        }
        // 查看会计凭证
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // Accounting links need an effective document and execute rights on `acc.data.input`.
        // Without a voucher number, the link goes to the source records for the document date as
        // both start and end. With one, it opens the voucher with `-1` appended, so `AC9` becomes
        // `AC9-1`.
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.BG.name(), tbNo, tbDate, tbDate);
                section1.addUrl(url3);
            } else {
                UrlRecord url3 = section1.addUrl();
                url3.setName(Lang.as("查看会计凭证"));
                url3.setSite("TFrmAccBook.modify");
                url3.putParam("tbNo", String.format("%s-1", accNo));
                url3.setTarget("TFrmAccBook.modify");
            }
        }
        // 进销存关联操作（复制、粘贴）
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(owner);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url7 = section1.addUrl();
            url7.setName(Lang.as("复制此单到内存"));
            url7.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            if (status == 0 && memoryTicket != null) {
                UrlRecord url8 = section1.addUrl();
                url8.setName(Lang.as("粘贴"));
                url8.setSite(memoryTicket.getPasteUrl("TFrmTranBG.modify", tbNo));
            }
        }
    }

    /**
     * Adds two print links to the same send-print endpoint with the same service, key, number,
     * status and export class. They differ only in report class and type, `print1` for the
     * outbound notice and `print2` for the return document.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        int status = head.getInt("Status_");
        // 出仓通知单
        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("打印出仓通知单"));
        url2.setSite("TFrmTranBG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", String.valueOf(status));
        url2.putParam("class", "TExportTranBG");
        url2.putParam("printClassName", "TRptStockCWOut");
        url2.putParam("type", "print1");
        // 进货退回单
        UrlRecord url3 = section.addUrl();
        url3.setName(Lang.as("打印进货退回单"));
        url3.setSite("TFrmTranBG.sendPrint");
        url3.putParam("service", export.getService());
        url3.putParam("key", export.getKey());
        url3.putParam("tbNo", tbNo);
        url3.putParam("status", String.valueOf(status));
        url3.putParam("class", "TExportTranBG");
        url3.putParam("printClassName", "TRptTranBG");
        url3.putParam("type", "print2");
    }

    // 数字汇总
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum showInUP) {
        double totalNum = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        new StrongItem(section).setName(Lang.as("数量汇总")).setValue(totalNum).setId("totalNum");
        if (showInUP != UserPriceControlEnum.upHide) {
            new StrongItem(section).setName(Lang.as("金额汇总")).setValue(dataOut.head().getDouble("TOriAmount_"))
                    .setId("totalAmount");
        }

    }

    /**
     * A draft is written to the shopping cart with its line count, and any other status removes
     * it. The supplier code, warehouse and supplier name are stored in the buffer under `supCode`,
     * `cwCode` and `supName`.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        // 拷贝到购物车
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.BG, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.BG, tbNo);
        }
        buff.setValue("supCode", head.getString("SupCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("supName", head.getString("SupName_"));
    }

    public UICustomPage getJspPage() {
        return jspPage;
    }

    public void setJspPage(UICustomPage jspPage) {
        this.jspPage = jspPage;
    }

    public AbstractForm getOwner() {
        return owner;
    }

    public void setOwner(AbstractForm owner) {
        this.owner = owner;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public String getServiceDownloadExportKey() {
        return serviceDownloadExportKey;
    }

    public void setServiceDownloadExportKey(String serviceDownloadExportKey) {
        this.serviceDownloadExportKey = serviceDownloadExportKey;
    }
}
