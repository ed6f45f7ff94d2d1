/*
 * Web form for retail e-commerce sales documents of type BE, meant for handheld devices. The
 * desktop entry only shows a notice. The phone entry lists documents found by the TAppTranBE
 * search service. Creating a document takes the customer from the default VIP card and redirects
 * to the modify page, which a separate builder renders. The scan page looks products up by barcode
 * or part code and hands single hits to the shopping-cart service, which calls back into
 * appendBody to add or merge lines; barcodes starting with the SP type name import a whole
 * promotion package instead. Per-user MemoryBuffer entries named 'FrmMallBE' and
 * 'FrmMallBE.modify' carry messages, the current document number and the customer code between
 * requests.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.PartStockEntityCache;
import site.diteng.common.stock.entity.PartStockEntityCache.PartStockRecord;

/**
 * Prototype scope makes the container build a fresh instance on each lookup, which fits a form
 * that works on the current request and response.
 */
@Webform(module = "TRetail", group = MenuGroupEnum.选购菜单, name = "零售单(电商专用)")
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmMallBE extends CustomForm implements ShoppingForm {

    /**
     * Desktop entry: it builds only a header and a help line and shows a message that the page is
     * meant for handheld devices. No data is loaded.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售单(电商专用)"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("零售单（电商专用）专门为手持设备定制，不支持在电脑上使用"));

        jspPage.setMessage(Lang.as("零售单（电商专用）专门为手持设备定制，不支持在电脑上使用"));
        return jspPage;
    }

    /**
     * Phone listing: it builds a search form whose values are kept in the user's 'FrmMallBE'
     * buffer and calls the TAppTranBE search service with the resulting row. Each returned
     * document is rendered as a grid entry linking to the modify page.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售单(电商)"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMallBE.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp opera = new UISheetHelp(toolbar);
        opera.addLine(Lang.as("专用于手持设备扫码作业"));

        // The buffer is closed at the end of this block. It also holds the pending 'msg' that
        // append stores after a failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Both ends of the date range default to today and the status defaults to -2; these
            // apply when neither the buffer nor the request supplies values.
            DataRow dataIn = new DataRow();
            // 时间范围
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            dataIn.setValue("Status_", "-2");
            search.action("FrmMallBE").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the logistics number field starts hidden and the phone template is used;
            // other clients switch to the selectable display and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString(Lang.as("物流单号"), "FastMail_")).display(display);
            search.addBlock(StatusField.get("Status_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search receives search.dataRow(), which is the row after the config and the
            // request values have been read into it. A failed search shows the service message and
            // returns without a grid.
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients see the newest document numbers first because the result is sorted by
            // TBNo_ descending.
            if (getClient().isPhone())
                dataOut.setSort("TBNo_ DESC");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "", "TBNo_", "Status_");
            // Each document number links to FrmMallBE.modify and passes its value as the tbNo
            // parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmMallBE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            StringField col3 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);

            StringField col4 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 5);

            // 适用于手机显示
            if (getClient().isPhone()) {
                // Grid lines are laid out only for phones, and the empty-result placeholder is
                // added just before them.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // A message left by append is shown once and then cleared, so reloading the list does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // Each time the list is shown, the modify buffer is marked with source TranBE. The buffer
        // is opened only for this single write.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE.modify")) {
            buff.setValue("source", "TranBE");
        }
        return jspPage;
    }

    /**
     * Creates a new BE document header and redirects to its modify page. The customer comes from
     * the default VIP card. Any service failure is stored as 'msg' in the list buffer, and the
     * user is sent back to the list, where execute_phone displays it.
     */
    public IPage append() throws CusNotFindException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE")) {

            ServiceSign svrCard = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "FrmMallBE");
            }
            DataRow cardRecord = svrCard.dataOut().head();
            String cardNo = cardRecord.getString("CardNo_");
            String cusCode = cardRecord.getString("CusCode_");

            // A blank local default outbound warehouse falls back to the corporation default. For
            // example, '  ' trims to empty and DefaultCWCode is used, while 'W01' is kept as is.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            String whCode = localWHCode.trim().isEmpty() ? DefaultCWCode.getString(this) : localWHCode;

            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("TB_", TBType.BE.name());
            // 会员卡的客户编码
            headIn.setValue("CusCode_", cusCode);
            // 会员卡的客户编码
            headIn.setValue("RecCode_", cusCode);
            // 销售业务员按零售客户设定
            if (SalesValueByCusInfo.isOn(this)) {
                // With SalesValueByCusInfo on, the salesperson is the card customer's own sales
                // code, and a customer missing from CusInfoEntity throws CusNotFindException out
                // of append. Otherwise the current user is the salesperson.
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                String salesCode = cusList
                        .get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getSalesCode_();
                headIn.setValue("SalesCode_", salesCode);
            } else {
                headIn.setValue("SalesCode_", getUserCode());
            }
            headIn.setValue("WHCode_", whCode);
            // The new header starts with zero amounts and tax, exchange rate 1, CNY currency,
            // status 0 and not final. Lines are added later through the scan page.
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("OrdType_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("Tax_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("Final_", false);
            headIn.setValue("CardNo_", cardNo);

            ServiceSign svrTran = TradeServices.TAppTranBE.append.callLocal(this, headIn);
            if (svrTran.isFail()) {
                buff.setValue("msg", svrTran.message());
                return new RedirectPage(this, "FrmMallBE");
            }

            // The service assigns the document number. It is read from the reply head and passed
            // as tbNo to the modify page.
            String tbNo = svrTran.dataOut().head().getString("TBNo_");
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMallBE.modify");
            url.putParam("tbNo", tbNo);
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Saves logistics data for an AJAX call. It reads a JSON data set from the 'data' parameter
     * and takes the document number from the modify buffer. A ResultMessage is written straight to
     * the response and null is returned, so no page is rendered. An empty tbNo or tracking number
     * stops before any service call. On success the result points the client to FrmMallBE.scan.
     */
    public IPage saveData() throws IOException {
        ResultMessage result = new ResultMessage();

        String dataJson = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(dataJson);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(result);
                return null;
            }

            // Only the head row of the posted JSON is read. Logistics_ may be empty, but FastMail_
            // may not.
            DataRow record = dataSet.head();
            String logistics = record.getString("Logistics_");
            String fastMail = record.getString("FastMail_");
            if ("".equals(fastMail)) {
                result.setMessage(Lang.as("物流单号不允许为空"));
                this.getResponse().getWriter().print(result);
                return null;
            }

            ServiceSign svr = TradeServices.SvrMallBE.setLogistics.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Logistics_", logistics, "FastMail_", fastMail));
            if (svr.isFail()) {
                result.setMessage(svr.message());
            } else {
                result.setUrl("FrmMallBE.scan");
                result.setResult(true);
                result.setMessage(Lang.as("物流信息保存成功"));
            }
            this.getResponse().getWriter().print(result);
        }
        return null;
    }

    /**
     * Delegates the whole edit page to FrmMallBE_modify_document, configured with the download,
     * modify and status-update service names it should call.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMallBE", Lang.as("零售单(电商专用)"));
        header.setPageTitle(Lang.as("修改零售单"));

        UIComponent document = jspPage.getContent();
        FrmMallBE_modify_document build = new FrmMallBE_modify_document(this, jspPage, document);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        return build.execute();
    }

    /**
     * Rows are matched by their It_ value. Unknown values are skipped, and the result flag is true
     * only when saving succeeds.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE.modify");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // The document number is read from the modify buffer rather than from the request.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 打开零售单体
            DataSet dsBE = obj.open(tbNo);
            // When no 'it' parameter is sent, nothing is deleted, but modify is still called, so
            // the reply reflects a save of the unchanged lines.
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null)
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        dsBE.delete();
                    }
                }
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功"));
            }
            // As in saveData, the result is printed directly and the method returns null.
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Barcode scanning page. The barcode, partCode, num and spareStatus parameters fill a
     * ScanBarcode holder. A non-empty partCode takes priority; otherwise a submitted barcode is
     * either a promotion number to import or a product barcode to look up. The page then renders
     * the scan form, then either a single product card or a product list, depending on what the
     * lookup left in the holder, and finally a warning when one was raised.
     */
    public IPage scan() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("hidePhoneToolBar();");
            html.println("asyncSacn('.search');");
        });
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/TWebScanBarcode.js");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMallBE", Lang.as("零售单(电商专用)"));
        header.addLeftMenu("FrmMallBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售扫描"));
        this.setName(Lang.as("零售扫描"));

        ScanBarcode scanBarcode = new ScanBarcode();
        scanBarcode.setBarcode(this.getRequest().getParameter("barcode"));
        scanBarcode.setPartCode(this.getRequest().getParameter("partCode"));
        // A missing or unparsable num falls back to 1.00; for example, num=abc gives 1.0.
        scanBarcode.setNum(Utils.strToDoubleDef(this.getRequest().getParameter("num"), 1.00));
        // 赠品开关的状态
        boolean spareStatu = Boolean.parseBoolean(this.getRequest().getParameter("spareStatus"));

        // The MLBE shopping record decides whether a cart document is active. existbe controls the
        // customer code lookup, the selection checkboxes and the add-to-document controls, and tb
        // stays null without a record.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord shopRecord = shop.read(TBType.MLBE);
        String tb = shopRecord != null ? shopRecord.getTb() : null;
        boolean existbe = shopRecord != null;
        if (existbe) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMallBE.modify")) {
                // The buffered customer code is added later to the stock download requests as
                // CusCode_ when it is non-empty.
                scanBarcode.setCusCode(jspPage.getValue(buff, "cusCode"));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        String submit = this.getRequest().getParameter("submit");
        // A non-empty partCode is handled even without submit. form2 on this page posts partCode
        // back as a hidden field, so its save goes down this branch. A barcode is processed only
        // when the submit button was pressed.
        if (scanBarcode.getPartCode() != null && !"".equals(scanBarcode.getPartCode())) {
            // 按商品编号添加
            appendByPartCode(jspPage, scanBarcode);
        } //
        else if (submit != null) {
            // 条码完成录入商品，执行下列操作
            if (scanBarcode.getBarcode() != null && !"".equals(scanBarcode.getBarcode())) {
                // A barcode that starts with the SP type name is treated as a promotion document
                // number. Its lines are imported into the document whose number is in the modify
                // buffer.
                if (scanBarcode.getBarcode().startsWith(TBType.SP.name())) {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                            "FrmMallBE.modify")) {
                        String beNo = jspPage.getValue(buff, "tbNo");
                        importTranSP(jspPage, beNo, scanBarcode);
                    }
                } else {
                    appendByBarcode(jspPage, scanBarcode);
                }
            } else {
                // An empty submitted barcode raises the warning flag, which later triggers the
                // sound or the warning script.
                scanBarcode.setWarn(true);
                jspPage.setMessage(Lang.as("条码不允许为空"));
            }
        }

        /* 扫码用表单 */
        UIForm search = new UIForm(jspPage.getDocument().getHeader());
        search.setCssClass("search");
        UIUl searchList = new UIUl(search);
        StringField barcode = new StringField(null, Lang.as("条码"), "barcode");
        searchList.addComponent(barcode);

        UIDiv free = new UIDiv(null);
        free.setCssClass("free2");
        new UILabel(free).setFor("spare").setText(Lang.as("赠品："));

        UISpan switch1 = new UISpan(free);
        switch1.setCssClass("switch");
        UIInput spare = new UIInput(switch1);
        // The checkbox posts 'true' only when checked. When it is unchecked the parameter is
        // absent, and Boolean.parseBoolean(null) gives false.
        spare.setName("spareStatus").setValue("true").setChecked(spareStatu);
        spare.setInputType("checkbox");
        spare.setId("spare");
        new UILabel(switch1).setFor("spare").setText("<span></span>");

        searchList.addComponent(free);
        searchList.addComponent(new UISpan(null)
                .setText(Lang.as("若需要添加赠品，请先开启赠品开关，再执行扫描"))
                .setCssClass("notice"));

        new UIButton(search).setType("submit").setName("submit").setText(Lang.as("确定")).setCssClass("submit");

        /* 商品资料卡片 */
        if (scanBarcode.getItems() == null && scanBarcode.getItem() != null) {
            UIDiv footerForm = new UIDiv(jspPage.getContent());
            footerForm.setCssClass("footer-form");
            /*备注等信息*/
            UIForm form2 = new UIForm(footerForm);
            form2.setId("form2");
            // form2 re-posts the same part code and barcode with modifyNum=true. addPart then
            // replaces the line quantity with the entered num instead of adding to it.
            form2.setAction("FrmMallBE.scan");
            form2.addHidden("partCode", scanBarcode.getPartCode());
            form2.addHidden("barcode", scanBarcode.getBarcode());
            form2.addHidden("spareStatus", Boolean.toString(spareStatu));
            form2.addHidden("modifyNum", "true");

            UIDiv remarkDiv = new UIDiv(form2);
            new UISpan(remarkDiv).setText(Lang.as("备注："));
            new UIInput(remarkDiv).setName("remark");

            new UISpan(form2).setText(Lang.as("数量："));
            new UISpan(form2)
                    .setText("<a id='reduce' style='width: 3em'>-</a>").setCssClass("reducelabel");
            UIInput numInput = new UIInput(form2);
            numInput.setValue(String.valueOf(scanBarcode.getNum())).setName("num").setId("num")
                    .setCssProperty("required", "required");
            new UISpan(form2).setText("<a id='add' style='width: 3em'>+</a>").setCssClass("reducelabel");

            new UIButton(form2).setText(Lang.as("保存"));

            // The change link appears only when the active shopping record belongs to MLBE.
            if (TBType.MLBE.name().equals(tb)) {
                // 更新商品信息
                new UIUrl(form2).setSite(String.format("TWebShopping.updateDetail?code=%s", tb))
                        .setText(Lang.as("变更"))
                        .setCssProperty("style", "float: left;");
            }

            UIGroupBox component = new UIGroupBox(jspPage.getContent());
            component.setId("component1");
            UIDiv cardInfo = new UIDiv(component);
            cardInfo.setCssClass("cardInfo");
            new UILabel(cardInfo).setText(Lang.as("商品信息"));
            PartStockRecord partInfo = scanBarcode.getItem();
            new UIDiv(cardInfo)
                    .setText(String.format(Lang.as("品名规格：%s"), partInfo.getDescSpec()))
                    .setCssProperty("role", "line");
            new UIDiv(cardInfo)
                    .setText(String.format(Lang.as("价格：%s"), partInfo.getListUP()))
                    .setCssProperty("role", "line");
            new UIDiv(cardInfo)
                    .setText(String.format(Lang.as("单位：%s"), partInfo.getUnit()))
                    .setCssProperty("role", "line");
            new UIDiv(cardInfo)
                    .setText(String.format(Lang.as("库存：%s"), partInfo.getStock()))
                    .setCssProperty("role", "line");

            UIDiv cardInfo2 = new UIDiv(component);
            cardInfo2.setCssClass("cardInfo");
            // One line is shown per warehouse returned by TAppStockCW.Display. The row whose
            // Default_ is the string 'true' is labelled as the main warehouse.
            for (DataRow record : scanBarcode.getCWCode_list().records()) {
                if ("true".equals(record.getString("Default_"))) {
                    new UIDiv(cardInfo2).setText(String.format(Lang.as("%s(主仓)：%s"), record.getString("CWCode_"),
                            record.getString("Stock_")));
                } else {
                    new UIDiv(cardInfo2).setText(String.format("%s：%s", record.getString("CWCode_"),
                            record.getString("Stock_")));
                }
            }

        }

        /* 商品信息列表 */
        if (scanBarcode.getItems() != null && scanBarcode.getItem() == null) {
            // The list is shown when the holder has items but no single item. appendByBarcode sets
            // items only with a shopping record and a result size other than one, which includes
            // zero matches.
            DataGrid grid = new DataGrid(jspPage.getContent());
            DataSet gridDs = scanBarcode.dataSet();
            if (existbe) {
                StringField col1 = new StringField(grid, Lang.as("选择"), "chkPartCode", 2);
                col1.setShortName("");
                col1.setAlign("center");
                col1.createText((record, html) -> html
                        .println("<input type='checkbox' name='chkPartCode' value='%s'/>", record.getString("Code_")));
            }
            // 序号
            new ItField(grid);

            // 品名，规格
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "Code_", 4);
            col3.setAlign("center");
            col3.createText((record, html) -> {
                String descSpec = "";
                String spec = record.getString("Spec_");
                String desc = record.getString("Desc_");

                // For example, Desc_ 'Cup' with Spec_ '500ml' shows 'Cup，500ml', while a blank
                // spec shows just 'Cup'.
                descSpec = spec.trim().isEmpty() ? desc : desc + "，" + spec;
                html.println("<a href='PartInfo?code=%s'>%s</a>", record.getString("Code_"), descSpec);
            });

            // 价格
            StringField col4 = new StringField(grid, Lang.as("价格"), "Code_", 2);
            col4.setAlign("right");
            col4.createText((record, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", record.getDouble("ListUP_"));
            });

            // 单位
            new StringField(grid, Lang.as("商品单位"), "Unit_", 2).setAlign("center");

            // 库存
            DoubleField col6 = new DoubleField(grid, Lang.as("账面库存"), "Stock_", 2);
            col6.createText((record, html) -> html.println(
                    "<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>",
                    record.getDouble("Stock_")));

            // 操作
            if (existbe) {
                StringField col7 = new StringField(grid, Lang.as("操作"), "Code_", 2);
                col7.setAlign("center");
                col7.createText((record, html) -> {
                    html.println("<a href='javascript:selectPart(\"%s\")'>%s</a>", record.getString("Code_"),
                            Lang.as("选择"));
                });
            }

            StringField col8 = new StringField(grid, Lang.as("价格"), "Code_", 2);
            col8.setShortName("");
            col8.createText((record, html) -> {
                html.println("%s<span class='formatNum'>%s</span>/%s", Lang.as("价格："), record.getDouble("ListUP_"),
                        record.getString("Unit_"));
            });

            col3.setShortName("");
            // With a shopping record, the layout pairs a checkbox with the name, then shows price,
            // stock and a select link that calls selectMallBE. Without a record, only name, price
            // and stock are laid out.
            if (existbe) {
                StringField col1 = new StringField(grid, Lang.as("选择"), "chkPartCode", 2);
                col1.setShortName("");
                col1.setAlign("center");
                col1.createText((record, html) -> {
                    html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", record.getString("Code_"));
                });

                StringField col7 = new StringField(grid, Lang.as("操作"), "Code_", 2);
                col7.setShortName("");
                col7.createText((record, html) -> {
                    html.println("<a href='javascript:selectMallBE(\"%s\")'>%s</a>", record.getString("Code_"),
                            Lang.as("选择"));
                });
                col7.setAlign("right");
                grid.addLine().addItem(col1, col3);
                grid.addLine().addItem(col8, col6, col7).setTable(true);
            } else {
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col8, col6);
            }
            // The grid is bound to the holder's data set, which appendByBarcode sets to the raw
            // stock download result.
            grid.setDataSet(gridDs);

            if (existbe) {
                UIDiv operaBottom = new UIDiv(jspPage.getContent());
                operaBottom.setCssClass("opera-bottom");
                UIInput selectAll = new UIInput(operaBottom);
                selectAll.setValue("").setId("selectAll").setCssProperty("onclick", "selectItems(\"chkPartCode\")");
                selectAll.setInputType("checkbox");
                new UILabel(operaBottom).setFor("selectAll").setText(Lang.as("全选"));

                // The add link passes the active record's type tb to the page script addShopping.
                new UIUrl(operaBottom).setSite(String.format("javascript:addShopping('%s')", tb))
                        .setText(Lang.as("加入单据明细"));
            }
        }

        // 提示声音
        String device = getClient().getDevice();
        // Android clients show the warning through a script call. Phone, iphone and weixin clients
        // get a hidden autoplaying audio element. Other devices get neither.
        if (scanBarcode.getWarn()) {
            if ("android".equals(device)) {
                jspPage.addScriptCode(html -> html.println("showWarning(Application.message);"));
            }
            if ("phone".equals(device) || "iphone".equals(device) || "weixin".equals(device)) {
                new UIDiv(jspPage.getContent()).setText(
                        "<audio controls='controls' autoplay='autoplay' hidden='true'>" +
                                "<source src='music/warn.mp3' type='audio/mpeg'></audio>");
            }
        }
        return jspPage;
    }

    /**
     * Looks a barcode up in the part stock service, for the buffered customer when one is set.
     * Without a shopping record, the matches go to the page as 'items'. With a record, a single
     * match is added through barcodeAppendBody, and zero or several matches stay in the holder for
     * the list. A failed service call throws WorkingException out of scan.
     */
    private void appendByBarcode(UICustomPage jspPage, ScanBarcode scanBarcode) throws Exception {
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord record = shop.read(TBType.MLBE);

        DataRow headIn = DataRow.of("Barcode_", scanBarcode.getBarcode());// 商品条码
        if (scanBarcode.getCusCode() != null && !"".equals(scanBarcode.getCusCode())) { // 指定客户代码
            headIn.setValue("CusCode_", scanBarcode.getCusCode());// 客户代码
        }
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet dataOut = svr.dataOut();
        // An unknown barcode only raises a warning; the loop below then collects nothing.
        if (dataOut.eof()) { // 商品条码不存在
            scanBarcode.setWarn(true);
            jspPage.setMessage(Lang.as("商品条码不存在"));
        }

        // 提取商品的信息，放入list中返回给前端展示
        List<PartStockRecord> items = new ArrayList<>();
        // Each match becomes a PartStockRecord whose display price ListUP is taken from OriUP_.
        while (dataOut.fetch()) {
            PartStockRecord item = new PartStockEntityCache().partStockRecord();
            item.setPartCode(dataOut.getString("Code_"));
            item.setDesc(dataOut.getString("Desc_"));
            item.setSpec(dataOut.getString("Spec_"));
            item.setListUP(dataOut.getDouble("OriUP_"));
            item.setUnit(dataOut.getString("Unit_"));
            item.setStock(dataOut.getDouble("Stock_"));
            items.add(item);
        }

        if (record != null) {
            if (dataOut.size() != 1) { // 代表为列表，选择展示
                scanBarcode.setItems(items);
            } else {// 单一商品
                // When the scanned code equals the box code, the quantity becomes the box
                // quantity. For example, a box with BoxNum_ 12 adds 12 instead of the scanned num.
                if (dataOut.getString("BoxCode_").equals(scanBarcode.getBarcode()))
                    scanBarcode.setNum(dataOut.getDouble("BoxNum_"));
                barcodeAppendBody(jspPage, dataOut, scanBarcode);
            }
        } else {
            // 放在参数中，返回给前端展示商品列表
            jspPage.put("items", items);
        }
        // The holder keeps the raw result in every case, and the list view uses it as its data
        // set.
        scanBarcode.setDataSet(dataOut);
    }

    /**
     * Runs the same stock lookup as appendByBarcode, but keyed by part code. The result goes
     * straight to barcodeAppendBody. The returned IDCode_ then replaces the holder's barcode, so
     * form2's hidden barcode field carries the product's code.
     */
    private void appendByPartCode(UICustomPage jspPage, ScanBarcode scanBarcode) throws Exception {

        DataRow head = DataRow.of("Code_", scanBarcode.getPartCode());
        if (scanBarcode.getCusCode() != null && !"".equals(scanBarcode.getCusCode())) {// 指定客户代码
            head.setValue("CusCode_", scanBarcode.getCusCode());// 客户代码
        }
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet dataOut = svr.dataOut();
        barcodeAppendBody(jspPage, dataOut, scanBarcode);
        scanBarcode.setBarcode(dataOut.getString("IDCode_"));// 回填商品条码
    }

    /**
     * Adds one product to the cart. It fills the holder's item and warehouse list, puts partCode,
     * num, tb=MLBE and OutJson=false on the request as attributes, and calls
     * TWebShopping.addDetail in-process. If a 'Num' request attribute is present afterwards, it
     * replaces the holder's num, so the card shows the returned quantity. The 'message' parameter
     * is then shown.
     */
    private void barcodeAppendBody(UICustomPage jspPage, DataSet data, ScanBarcode scanBarcode) throws Exception {
        try {
            PartStockRecord item = new PartStockEntityCache().partStockRecord();
            item.setPartCode(data.getString("Code_"));
            item.setDesc(data.getString("Desc_"));
            item.setSpec(data.getString("Spec_"));
            item.setListUP(data.getDouble("OriUP_"));
            item.setUnit(data.getString("Unit_"));
            item.setStock(data.getDouble("Stock_"));
            this.getRequest().setAttribute("item", item);
            scanBarcode.setItem(item);

            scanBarcode.setPartCode(data.getString("Code_"));
            ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this,
                    DataRow.of("PartCode_", data.getString("Code_")));
            if (svr.isFail())
                throw new WorkingException(svr.message());

            DataSet cwList = svr.dataOut();
            scanBarcode.setCWCode_list(cwList);

            this.getRequest().setAttribute("partCode", scanBarcode.getPartCode());
            this.getRequest().setAttribute("num", scanBarcode.getNum());
            this.getRequest().setAttribute("tb", TBType.MLBE.name());
            this.getRequest().setAttribute("OutJson", false);

            // 调用购物车添加明细，并读取返回的数量
            FormQuery.call(this, "TWebShopping.addDetail");
            if (this.getRequest().getAttribute("Num") != null) {
                // The cast expects the 'Num' attribute to be an Integer.
                int num = (Integer) this.getRequest().getAttribute("Num");
                scanBarcode.setNum(num);
            }
            jspPage.setMessage(this.getParam("message", ""));

        } catch (IOException e) {
            jspPage.put("warn", true);
            jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * ShoppingForm callback that adds cart records to the MLBE document. It opens the document
     * lines through TFrmTranBERecord, checks that the header warehouse is among the default part
     * warehouses, merges the items through addPart and saves with modify. Results go into the
     * ShoppingHandle as messages, a success flag and the line count, and the count is also written
     * back to the shopping record. Any exception, including the stock check in addPart, becomes a
     * handle message instead of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty list returns before the document is opened and leaves the handle untouched.
        if (items.size() == 0)
            return;
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read(TBType.MLBE).getTbNo();

            // 打开零售单体
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            ServiceSign svrCW = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svrCW.isFail()) {
                sh.addMessage(svrCW.message());
                return;
            }

            // The header warehouse must appear as CWCode_ in the default warehouse list; otherwise
            // nothing is added.
            if (!svrCW.dataOut().locate("CWCode_", headBE.getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }

            addPart(dsBE, items);
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // For a single item, the merged line's quantity is exposed as 'Num'. For example,
            // scanning the same part twice with num 1 yields 2.
            if (items.size() == 1)
                if (dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare()))
                    jspPage.put("Num", dsBE.getInt("Num_"));
            // 计算明细行数
            sh.setNum(dsBE.size());
            // 写缓存中
            Application.getBean(this, ShoppingImpl.class).write(TBType.MLBE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Merges cart items into the opened line set. Each product is validated with SelectProduct for
     * the header's customer and warehouse. An existing line with the same part and gift flag gets
     * its quantity increased, or replaced when the request carries modifyNum=true. Otherwise a new
     * line is appended with product fields and the VIP price. Amount, secondary quantity and the
     * optional stock check are then recomputed for the current line.
     */
    private void addPart(DataSet dsBE, List<ShopRecord> items) throws IOException, DataValidateException,
            CusNotFindException, PartNotFindException, WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        // The two arrays are paired by position. Every name matches except Stock_, which lands in
        // the line's CurStock_.
        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_",
                "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_",
                "InNum_", "AllowDiscount_", "CurStock_"};
        GetVipProductPrice price = new GetVipProductPrice(this);
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            String remark = item.getRemark();

            // 查找商品是否有效
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", headBE.getString("WHCode_")));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataOut = svr.dataOut();

            // Lines are keyed by part code plus gift flag, so the same part can appear once as
            // paid and once as a gift.
            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // 判断是否是进行修改数量操作
                if (Boolean.parseBoolean(this.getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }

                dsBE.setValue("Remark_", remark);
                // On gift lines SpareNum_ mirrors Num_; paid lines keep 0.
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0d);
            } //
            else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);

                // The copied original price is replaced by the VIP price for the document's card,
                // formatted to at most four decimals.
                dsBE.setValue("OriUP_",
                        Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                // 计算折扣，必须计算原价
                if (dsBE.getDouble("OriUP_") == 0d || dsBE.getDouble("GoodUP_") == 0d)
                    dsBE.setValue("Discount_", 1);
                else
                    dsBE.setValue("Discount_",
                            Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                // Discount_ is set just above to OriUP_/GoodUP_ with two decimals, or to 1 when
                // either value is zero. For example, 80 over 100 gives 0.8.
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0d);
                dsBE.setValue("CostUP_", 0);

                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // The line number It_ is the new record's position, so the fourth line gets 4.
                // deleteBody matches lines on this value.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                dsBE.setValue("Final_", false);

                // On a new line, IsFree_ comes from SpareNum_, which is positive only in gift mode
                // with a positive quantity. A gift with num 0 therefore becomes a paid line.
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);// 具体明细行是否是赠品状态
            }
            // Gift lines have zero amount. Paid lines are price times quantity; for example, 12.5
            // × 4 = 50.
            if (dsBE.getBoolean("IsFree_")) {// 是否赠品
                dsBE.setValue("OriAmount_", 0);
            } //
            else {
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }

            // 计算第二数量（内销用到）
            if (dsBE.getDouble("Rate1_") == 0)
                dsBE.setValue("Rate1_", 1);
            // For example, Rate1_ 6 and Num_ 12 give Num1_ 2. Resetting a zero rate to 1 first
            // keeps this from dividing by zero.
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

            // 库存不足控制开关
            boolean enableStockLessControl = EnableStockLessControl.isOn(this);

            // 开关开启，判断 订单的数量和总库存量的关系
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_")) {
                // With the stock-shortage switch on, a line quantity above the product's total
                // stock stops processing with DataValidateException. Lines changed earlier in this
                // call stay in the unsaved set, and appendBody reports the message without saving.
                String msg = String.format(Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行"),
                        dataOut.getString("Desc_"),
                        dataOut.getString("Spec_"), dsBE.getDouble("Num_"), dataOut.getDouble("Stock_"));
                DataValidateException.stopRun(msg, true);
            }
        }
    }

    /**
     * Imports a promotion package into a BE document. It downloads the document and the promotion,
     * rejects SPType_ 0, copies each promotion line through copySPtoBE and saves through the
     * TAppTranBE modify service. Download failures and the type check only raise a warning, while
     * errors from copySPtoBE propagate as WorkingException. The cached line count is written
     * whether or not modify succeeds.
     */
    private void importTranSP(UICustomPage jspPage, String beNo, ScanBarcode scanBarcode) throws WorkingException {
        ServiceSign svrBE = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", beNo));
        if (svrBE.isFail()) {
            scanBarcode.setWarn(true);
            jspPage.setMessage(svrBE.message());
            return;
        }
        DataSet dataBE = svrBE.dataOut();

        ServiceSign svrSP = PdmServices.TAppTranSP.Download.callLocal(this,
                DataRow.of("TBNo_", scanBarcode.getBarcode()));
        if (svrSP.isFail()) {
            scanBarcode.setWarn(true);
            jspPage.setMessage(svrSP.message());
            return;
        }
        DataSet dataSP = svrSP.dataOut();

        int spType = dataSP.head().getInt("SPType_");
        if (spType == 0) {
            scanBarcode.setWarn(true);
            jspPage.setMessage(Lang.as("促销类型是单项打折，不允许批次导入"));
            return;
        }

        // fetch walks every promotion line, and each pass hands the current row and its part code
        // to copySPtoBE.
        while (dataSP.fetch()) {
            copySPtoBE(dataSP.current(), dataBE, dataSP.getString("PartCode_"));
        }
        ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataBE);
        jspPage.setMessage(svrModify.isOk() ? Lang.as("促销包导入完成") : svrModify.message());
        // 在缓存中记录行数
        Application.getBean(this, ShoppingImpl.class).write(TBType.MLBE, beNo, dataBE.size());
    }

    /**
     * Adds or merges one promotion line. The product must still be selectable for the document's
     * customer and warehouse; otherwise a WorkingException names it. Lines match on part, gift
     * flag and promotion number SPNo_, so the same part from two promotions stays on separate
     * lines.
     */
    private void copySPtoBE(DataRow record, DataSet dsBE, String product) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_",
                        dsBE.head().getString("WHCode_")));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        if (dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0d);
        } //
        else {
            dsBE.append();
            dsBE.copyRecord(record,
                    new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_",});
            // New lines take price, discount, amount and remark from the promotion row, and stock
            // and price control from the product lookup.
            dsBE.setValue("It_", dsBE.recNo());
            dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getString("Num_"));
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0d);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("Amount_", record.getDouble("Amount_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // Without a secondary unit, the base unit is used with rate 1, so Num1_ equals Num_.
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } //
        else {
            dsBE.setValue("Unit1_", record.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        // 计算金额
        if (dsBE.getBoolean("IsFree_"))
            dsBE.setValue("OriAmount_", 0);// 赠品不计金额
        else
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        // post commits the edited row to the set; importTranSP saves the whole set afterwards.
        dsBE.post();
    }

    /**
     * Function ids are dispatched through the parent's default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
