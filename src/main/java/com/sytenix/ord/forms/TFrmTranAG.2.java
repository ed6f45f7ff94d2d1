package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.NoAllowSalesBCToAG;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Sales return form page. Prototype scope gives each request its own instance, so the injected
 * fields and request state are never shared between users.
 */
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Queued Excel export of the document details under a separate action name. Unlike
     * batchExportDetail, it does not set the download service.
     */
    public IPage batchExportDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAG", "TFrmTranAG.batchExportDetail_214021");

    }

    public Object batchExportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranAG.download)
                .export("TFrmTranAG", "TFrmTranAG.batchExportDetail");
    }

    /**
     * The isExport flag travels in the export request head, and the modify export path runs with
     * it.
     */
    public IPage exportDetail() throws WorkingException {
        boolean isExport = true;
        return new ExportExcelQueue(this)
                .headIn("isExport",isExport)
                .export("TFrmTranAG.modify", "TFrmTranAG.exportDetail");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAG", "TFrmTranAG.exportList");
    }

    public IPage modify() throws CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        // The buffer is keyed by user and form, so the document number chosen in the list page is
        // found here. It is closed in the finally block.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
        try {
            // 检查记录集
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the buffer holds no document, for example after the session
            // expired, so only an error message is shown.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }
            // 数据检测
            String toBill = getRequest().getParameter("toBill");
            if (!Utils.isEmpty(toBill)) {
                // toBill is an ordinal into ToBillTypeEnum. A non-numeric value makes parseInt
                // throw, and a number outside the enum range makes the array index throw.
                if (ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                    String beanName = "billSource" + TBType.AG.name();
                    BillSource bean = SpringBean.get(beanName, BillSource.class);
                    String project = bean.getProject(this, tbNo, TBType.AG);
                    // When a queue group for this document's project is still running, show its
                    // progress page instead of the editor, so the user cannot change the document
                    // while it is being transferred.
                    Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
                    if (groupRecordOpt.isPresent()) {
                        final UICustomPage queueCustomPage = new UICustomPage(this);
                        UIHeader head = queueCustomPage.getHeader();
                        head.setPageTitle(Lang.as("修改销售退货单"));
                        head.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
                        return SpringBean.get(QueueGroupPage.class).execute(queueCustomPage, groupRecordOpt.get());
                    }
                }
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            // 读取单据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // The lookup uses CusCode_ from the document, but the exception message uses cusCode
            // from the buffer. The two can differ, so the message may name a different code than
            // the one that failed.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(dataOut.head().getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
            // The customer's price level sets upControl. upHide hides all prices and amounts
            // below, and only upReadWrite lets discount, unit price and commission be edited.
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            // 销售内容是否需要显示包装信息
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            new StringField(search, Lang.as("退货单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");


            //仓别启用控制
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 入库仓别
            new StringField(search, Lang.as("入库仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog())
                    .setReadonly(true);

            new CodeNameField(search, Lang.as("退款客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
            new CodeNameField(search, Lang.as("退货客户"), "RecCode_").setNameField("RecName_")
                    .setDialog(DialogConfig.showCusDialog());

            new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);

            if (upControl != UserPriceControlEnum.upHide) {
                new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
                if (salesSlip) {
                    new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                }
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(e -> e.getPoint_()).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(e -> e.getPoint_()).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, Lang.as("默认币别"), "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
                new DoubleField(search, Lang.as("税金"), "Tax_");
                new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
            }
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
            // 启用该客户插件时增加出库类别
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("出库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
            }

            new ExpendField(search, Lang.as("其他内容"), "other");
            new StringField(search.getExpender(),
                    String.format("<a href=\"TFrmTranAG.selectLogistics\">%s</a>", Lang.as("物流信息")),
                    "Logistics_").setReadonly(true);

            new StringField(search.getExpender(), Lang.as("客户单号"), "CusBGNo_").setReadonly(true);
            new StringField(search.getExpender(), Lang.as("管理编号"), "ManageNo_");

            new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_",
                    "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName")
                    .setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranAG.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = null;
            // Status 2 means the document is waiting in the sign-off workflow. Revoke then sends
            // 2, which routes to updateFlowH_B below; in any other status it sends 0, a plain
            // status change back to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll binds the posted search fields and returns the button that was pressed, or
            // null on a plain page load. The button's data is the target status, so it must be
            // numeric.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.update_status.id());
                    svr2.dataIn().head().setValue("Status_", updateStatus);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the change was sent for sign-off.
                        // The message goes into the buffer and the page redirects, so a refresh
                        // does not post the status change again; the message is shown and cleared
                        // after the redirect.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            RedirectPage redirectPage = new RedirectPage(this, "TFrmTranAG.modify");
                            redirectPage.put("tbNo", tbNo);
                            return redirectPage;
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // Mirrors the new status into the first read. That copy is replaced by
                            // the reload below anyway.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 重新读取单据
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // Status drives the rest of the page: 0 is an editable draft; -1 is voided and has no
            // buttons; 2 is in sign-off and adds the workflow buttons; any other value is
            // view-only with revoke.
            int status = dataOut.head().getInt("Status_");

            // 本地代码引用
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modify-2.js");

            // 页面调用初始化
            jspPage.addScriptCode(html -> {
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(this, TBType.AG));
            });

            // 签核备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranAG.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 工作流
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            // Buttons were all created before the status was known, so the ones that do not apply
            // are removed here. A draft cannot be revoked; other statuses can only be revoked, and
            // a voided one cannot even do that.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改销售退货单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看销售退货单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            //获取文件关联
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acform;
            // Put the lines inside a grouped box only when the document has attached files, so the
            // file list shown later sits beside them.
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            } else {
                acform = new UIForm(jspPage.getContent());
            }
            // The form posts line deletes to deleteBody. The hidden flow fields are filled in by
            // the page script for sign-off actions.
            acform.setId("deleteBody");
            acform.setAction("TFrmTranAG.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            if (this.getClient().isPhone()) {
                // The lambdas below read the current row of the dataset as each line is rendered,
                // so they take an effectively final alias of dataOut.
                DataSet _dataOut = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(_dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(_dataOut, "", "descSpec", "PartCode_"));
                if (status == 0) {
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord deleteUrl = new UrlRecord();
                        // It_ is inserted unquoted into the script, so it has to stay an integer.
                        deleteUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", _dataOut.getInt("It_")));
                        UrlRecord operaUrl = new UrlRecord();
                        operaUrl.setSite("TFrmTranAG.modifyBody");
                        operaUrl.putParam("tbNo", _dataOut.getString("TBNo_"));
                        operaUrl.putParam("it", _dataOut.getString("It_"));
                        UrlRecord scanUrl = new UrlRecord();
                        scanUrl.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')"
                                , tbNo, _dataOut.getString("It_"), status, _dataOut.getString("PartCode_"));
                        return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">%s</a>"
                                        + " <a href=\"%s\" style=\"margin-right: 0.5rem;\">%s</a>"
                                        + " <a href=\"%s\">%s</a>"
                                , operaUrl.getUrl(), Lang.as("内容")
                                , deleteUrl.getUrl(), Lang.as("删除")
                                , scanUrl.getUrl(), Lang.as("扫描"));
                    }));
                } else {
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranAG.modifyBody");
                        url.putParam("tbNo", _dataOut.getString("TBNo_"));
                        url.putParam("it", _dataOut.getString("It_"));
                        return url.getUrl();
                    }));
                }
                if (cwctrl) {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                }
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                // getDouble with -2 is used for every number in the phone layout. The digits
                // argument is passed as the library defines it and is not explained here.
                block3.slot1(chunkStyle2.getCustomString(Lang.as("退货数量"), "Num_"
                        , () -> _dataOut.getDouble("Num_", -2) + ""));
                block3.slot2(chunkStyle.getBoolean(Lang.as("赠品"), "IsFree_"));
                if (upControl != UserPriceControlEnum.upHide) {
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle2.getCustomString(Lang.as("标准价"), "GoodUP_"
                            , () -> _dataOut.getDouble("GoodUP_", -2) + ""));
                    block4.slot1(chunkStyle2.getCustomString(Lang.as("折数"), "Discount_"
                            , () -> _dataOut.getDouble("Discount_", -2) + ""));
                    block4.slot2(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_"
                            , () -> _dataOut.getDouble("OriUP_", -2) + ""));
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(chunkStyle2.getCustomString(Lang.as("合计金额"), "OriAmount_"
                            , () -> _dataOut.getDouble("OriAmount_", -2) + ""));
                }
            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A very large page size keeps every line of the document on one page, so in-grid
                // edits and totals see all rows.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // 品号
                AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                // 单位
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                col13.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                    } else {
                        html.print(record.getString("EnDesc_"));
                    }
                });
                // 仓别
                StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                // 选择仓库
                col2.setOnclick("selectCWCode(this)");
                // The warehouse picker also gets PartCode_, so it can offer warehouses for that
                // part.
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(status != 0);
                // 仓别备注
                StringField col2_1 = new StringField(grid, Lang.as("仓别备注"), "CWRemark", 5);
                // 包装量
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                boolean showNum1 = EnablePackageNumInput.isOn(this);
                // 件数
                DoubleField col10 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col10.getEditor().setOnUpdate("onGridEdit()");
                // Package count can be typed only when the corp option for package input is on and
                // the document is a draft.
                col10.setReadonly(status != 0 || !showNum1);

                // 退货数量
                DoubleField col3 = new DoubleField(grid, Lang.as("退货数量"), "Num_", 3);
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0);
                // 单价
                AbstractField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
                DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);

                // 折数最多显示两位小数
                col5.setFormat("0.##");

                DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                // 合计 金额
                DoubleField col7 = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    col7.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                }
                BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0);

                // Hidden price columns get width 0 instead of being removed, so the fields still
                // exist for scripts and column settings.
                if (upControl == UserPriceControlEnum.upHide) {
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                // 包装单位
                StringField col30 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                col30.setAlign("center");

                DoubleField col31 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
                col31.getEditor().setOnUpdate("onGridEdit()");
                col31.setReadonly(status != 0);
                DoubleField col32 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);

                // Package unit, price and amount show only when multi-unit quoting is on, the same
                // flag that adds the header's package amount.
                if (!salesSlip) {
                    col30.setWidth(0);
                    col31.setWidth(0);
                    col32.setWidth(0);
                }

                // 促销包
                AbstractField col15 = new StringField(grid, Lang.as("促销包"), "SPNo_", 6);
                // 储位
                AbstractField col16 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
                // 销售单号
                AbstractField col17 = new StringField(grid, Lang.as("销售单号"), "BCNo_", 6).setReadonly(true);
                // 销售序
                AbstractField col18 = new StringField(grid, Lang.as("销售序"), "BCIt_", 3).setReadonly(true);
                // 管理编号
                AbstractField col19 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6).setReadonly(true);
                // 提成比例
                DoubleField col20 = null;
                // The commission column exists only for this one corp number. Otherwise col20
                // stays null, and that null is still added to the items list below.
                if ("214001".equals(this.getCorpNo())) {
                    col20 = new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 3);
                    col20.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                }
                // 查看
                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAG.modifyBody");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });

                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(3);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue(Lang.as("删除"));
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
                OperaField fdScan = null;
                if (isPartSecurity) {
                    fdScan = new OperaField(grid);
                    fdScan.setShortName("").setValue(Lang.as("扫描"));
                    fdScan.createUrl((record, url) -> {
                        url.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, record.getString("It_"), status, record.getString("PartCode_"));
                    });
                }

                if (!cwctrl) {
                    col2.setWidth(0);
                }

                // 备注
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The link toggles the row's second line, whose element id is built from the
                    // record number, for example "tr3_1" for record 3.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank").createText((record, html) -> {
                });
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != 0);
                // The remark cell spans every master column except the blank first cell, so the
                // remark runs across the whole row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col2_1);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col19);
                // The list may hold a null col20. GridColumnsManager receives it as it is.
                items.add(col20);

                // 没有备注的时候不显示第二行
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the user's saved column layout for this form. The last argument is true
                // only for drafts, when editing is allowed.
                gcm.loadFromMongo("TFrmTranAG.modify", items, status == 0);
            }

            // 获取文件路径
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(this.getClient().isPhone(), partFile);

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The totals, export and print sections are added only when the document has at least
            // one line.
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                initDataTotal(section, dataOut, upControl);
            }

            // When this option is on, returns must come from sales orders, so the manual add,
            // quick entry and scan buttons are left out.
            boolean isAllowBCToAG = NoAllowSalesBCToAG.isOn(this);
            initLinkOpera(toolbar, dataOut, isAllowBCToAG);

            if (dataOut.size() > 0) {
                if (!this.getClient().isPhone()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    section2.addUrl().setName(Lang.as("导出XLS"))
                            .setSite("TFrmTranAG.exportDetail")
                            .putParam("tbNo", tbNo)
                            .putParam("service", svr1.service())
                            .putParam("exportKey", svr1.getExportKey());

                }

                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("打印报表"));
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }

            if (status == 0) {
                if (!isAllowBCToAG) {
                    footer.addButton(Lang.as("增加"), "TFrmTranAG.selectProduct");
                }
                // 仅非手机端显示快录
                if (!isAllowBCToAG && !this.getClient().isPhone()) {
                    // Quick entry gets the customer code so the entries are priced for this
                    // customer.
                    footer.addButton(Lang.as("快录"), String.format("javascript:showRapidInput('%s', 'AG')", cusCode));
                }
                if (!isAllowBCToAG) {
                    footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
                }
            }

            // 加入工作流
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranAG.check");
            }

            // Stores the current document in the user's form buffer so follow-up actions on this
            // page can read it.
            updateBuffer(buff, dataOut);   //更新BUFF

            // Shows a message left by an earlier request, such as the sign-off redirect, once,
            // then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            // The buffer is closed on every path, including the early returns and exceptions.
            buff.close();
        }
    }
}
