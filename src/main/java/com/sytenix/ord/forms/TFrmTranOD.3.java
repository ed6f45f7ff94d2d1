package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.custom.plugin.Plugin_TFrmTranOD_modify;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.TradeServices;

/**
 * Page controller for viewing and editing one sales order; prototype scope gives each request its
 * own instance, so per-request state set on the form is not shared between users.
 */
@Component
@Scope("prototype")
@Permission("sell.order.wholesale")
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    @Autowired
    public CurrencyRate currencyRate;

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
}
