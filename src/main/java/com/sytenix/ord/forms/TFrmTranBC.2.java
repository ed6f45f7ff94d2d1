package com.sytenix.ord.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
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
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.admin.LogisticsTools;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableNotODToBC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    @Autowired
    private SqlmqContainer sqlmqContainer;
    @Autowired
    public CurrencyRate currencyRate;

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
                var orianmount = new DoubleField(search, Lang.as("总金额"), "TOriAmount_");
                orianmount.setReadonly(true);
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

    /**
     * Escapes the five HTML-special characters for text printed directly into cells. Null is
     * printed as an empty string.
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

    /**
     * Extension points for customer plugins on this page. Every method has an empty default, so a
     * plugin overrides only what it needs. In the code here, modify_attachFooter is called only on
     * phone clients.
     */
    public interface Plugin_TFrmTranBC_modify extends Plugin {

        /**
         * 添加打印功能
         */
        default void modify_attachPrint(UISheetUrl sheetPrintDoc, String tbNo, ExportFile export, String status) {
        }

        /**
         * 添加报表链接
         */
        default void modify_attachSheetUrl(UISheetUrl sheetPrintDoc) {
        }

        /**
         * 添加页脚按钮，仅手机版调用
         */
        default void modify_attachFooter(IHandle handle, UIFooter footer) {
        }

    }
}
