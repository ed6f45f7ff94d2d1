/*
 * Serves web pages for freight fee records of sales orders: a searchable list with per-row
 * checkboxes, bulk actions that change who pays or which carrier is set, and summary and detail
 * reports of amounts payable to carriers and receivable from customers. Each page builds a search
 * form, passes the form's row to an operation of TradeServices.SvrLogisticsFeeDetail, lays a grid
 * over the returned DataSet and adds toolbar totals summed from that DataSet. Pages share state
 * through per-user MemoryBuffer entries: logistics and updateType store a "msg" entry and redirect
 * to execute, which shows it and clears it. The detail pages take their default dates from the
 * buffer of the matching summary page.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.ord.entity.LogisticsFeeEntity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under module TOrd in the management report menu group, and requires the
 * base.product.manage permission; prototype scope gives each injection its own instance, so no
 * state carried between requests lives in fields.
 */
@Webform(module = "TOrd", name = "运费明细查询", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmLogisticsFeeDetail extends CustomForm {

    /**
     * Builds the main freight list: search form, service call, checkbox grid, totals, links to the
     * receivable and payable reports, and footer buttons that post the checked rows to updateType
     * or open the carrier change dialog.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("运费明细查询"));
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName())) {
            // Loads the dialog script that the footer's modifyType and modifyLogistics links and
            // the carrier picker rely on.
            page.addScriptFile("js/base/logistics/LogisticsModifyDialog.js");
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            VuiForm search = new VuiForm(page.getContent());
            // Default search values: order numbers matching "BC*" and a date range of today to
            // today; strict(false) lets the form work with this row as given rather than only
            // declared fields.
            var dataIn = new DataRow();
            dataIn.setValue("TBNo_", "BC*")
                    .setValue("dateFrom", new FastDate())
                    .setValue("dateTo", new FastDate());
            // The form posts back to this same page and keeps its values in the per-user buffer,
            // so a later visit starts from the last search.
            search.action("FrmLogisticsFeeDetail")
                    .buffer(buff)
                    .dataRow(dataIn).strict(false);

            // On phones the optional search blocks (customer, carrier, fee type) start hidden;
            // elsewhere they use the selectable display mode and a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The order number field carries the search button, so this first block is both the
            // primary filter and the submit control.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("销售单号"), "TBNo_")));

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户")))
                    .display(display);
            //搜索物流公司
            search.addBlock(formStyle.getString(Lang.as("物流公司"), "Logistics_").dialog("showLogisticsDialog"))
                    .display(display);
            //付费类型
            search.addBlock(formStyle.getString(Lang.as("付费类型"), "Type_").toMap("", Lang.as("所有类型")).toMap("0", Lang.as("客付")).toMap("1", Lang.as("自付")).toMap("2", Lang.as("其他")))
                    .display(display);

            // Configuration is loaded before readAll so that the request values read next are
            // applied on top of the form setup.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用服务
            DataSet dataOut = TradeServices.SvrLogisticsFeeDetail.search.callLocal(this, search.dataRow()).elseThrow();

            // The grid sits inside form "form2" so the checked boxes are posted as checkBoxName
            // values together with the hidden newType field that updateType reads; "0" is that
            // field's starting value.
            UIForm acform = new UIForm(page.getContent());
            acform.setId("form2");
            acform.addHidden("newType", "0");
            DataGrid grid = page.createGrid(acform, dataOut);

            var select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            select.setAlign("center");
            select.setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is "orderNo=type", e.g. "BC001=0"; updateType splits on "="
                // to drop rows that already have the target type.
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s=%s'/>", record.getString("TBNo_"), record.getString("Type_"));
            });

            var it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 4);

            TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            col2.setShortName("");

            var col3 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);

            var col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");

            var col5 = new StringField(grid, Lang.as("省份"), "Area1_", 5);

            var col6 = new StringField(grid, Lang.as("城市"), "Area2_", 5);

            var col11 = new StringField(grid, Lang.as("县/区"), "Area3_", 5);

            var col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

            var col8 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);

            var col9 = new DoubleField(grid, Lang.as("运费"), "OriAmount_", 4);

            // Shows the stored Type_ code as a radio choice labelled from
            // LogisticsFeeEntity.TypeEnum.
            var col10 = new RadioField(grid, Lang.as("类型"), "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");

            // Only phones get the grouped multi-line row layout and the explicit empty-result
            // notice; other clients keep the grid's default layout.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }
                
                grid.addLine().addItem(it, col2, select);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("物流运费明细查询列表"));

            var dsSource = dataOut;
            double totalOriAmount = 0;
            double totalVolume = 0;

            // Rewinds the cursor before the fetch loop so every row is added once; an empty result
            // leaves both totals at 0.
            dsSource.first();
            while (dsSource.fetch()) {
                totalOriAmount += dsSource.getDouble("OriAmount_");
                totalVolume += dsSource.getDouble("Volume_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption(Lang.as("数据合计"));
            new StrongItem(totalSheet).setName(Lang.as("总运费")).setValue(totalOriAmount);
            new StrongItem(totalSheet).setName(Lang.as("总体积")).setValue(totalVolume);

            // Links to the receivable summary (searchAR) and the payable summary (searchAP) of
            // this form.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("物流应收"));
            url1.setSite("FrmLogisticsFeeDetail.searchAR");

            UrlRecord url2 = section1.addUrl();
            url2.setName(Lang.as("物流应付"));
            url2.setSite("FrmLogisticsFeeDetail.searchAP");

            UIFooter footer = page.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // Both buttons call modifyType with the target type: "0" for customer-paid and "1" for
            // self-paid.
            footer.addButton(Lang.as("客付"), "javascript:modifyType('0')");
            footer.addButton(Lang.as("自付"), "javascript:modifyType('1')");
            // The carrier change link is not offered on phones.
            if (!getClient().isPhone()) {
                footer.addButton(Lang.as("修改物流公司"), "javascript:modifyLogistics()");
            }
            // Shows a message left by an earlier action once, then clears it so a refresh does not
            // show it again.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Two-step page for setting one carrier on a list of orders: without an "opera" parameter it
     * renders the input form; with it, it validates the carrier, updates each order through the
     * service and redirects to execute with a result message.
     */
    @Description("修改物流公司")
    public IPage logistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细"));
        header.setPageTitle(Lang.as("修改物流信息"));

        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请正确的填写运费明细的物流信息"));

        // Uses the same buffer key as execute, both to read the order list and to leave the
        // message that execute will display.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName())) {
            // The orders to change are a comma-separated list stored under strTBNos; an empty
            // value cannot be processed, so the user is sent back with a cache error message.
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的运费明细单"));
                return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
            }
            var form = jspPage.createForm();
            form.setId("form3");
            // The form posts back to this method, and the presence of "opera" in the request is
            // what switches it from display to save.
            form.setAction(FrmLogisticsFeeDetail.class.getSimpleName() + ".logistics");

            new StringField(form, Lang.as("物流公司"), "logistics")
                    .setPlaceholder(Lang.as("物流公司不允许为空"))
                    .setDialog("showLogisticsDialog")
                    .setAutofocus(true);

            form.readAll();

            var footer = jspPage.getFooter();
            // The save button submits form3 through the submitForm script with "logistics" as its
            // argument and this method as the target.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','logistics','%s')", form.getId(), FrmLogisticsFeeDetail.class.getSimpleName() + ".logistics"));

            var submit = getRequest().getParameter("opera");
            // No "opera" parameter means a first visit: the method falls through and returns the
            // form page.
            if (submit != null) {
                String logistics = getRequest().getParameter("logistics");
                // A null or empty carrier name is rejected before any order is touched.
                if (logistics == null || "".equals(logistics)) {
                    buff.setValue("msg", Lang.as("物流公司不允许为空！"));
                    return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
                }
                // One service call per order number, e.g. "BC001,BC002" gives two calls, each with
                // the carrier and Status_ 1.
                String[] tbNos = str.split(",");
                for (String tbNo : tbNos) {
                    var headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo);
                    headIn.setValue("Logistics_", logistics);
                    headIn.setValue("Status_", 1);
                    var svr = TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee.callLocal(this, headIn);
                    // The loop stops at the first failed call and reports its message; orders
                    // updated by earlier calls in the loop are not rolled back here.
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
                    }
                }
                buff.setValue("msg", Lang.as("修改物流公司成功！"));
                return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
            }
        }
        return jspPage;
    }

    /**
     * Handles the footer's customer-paid and self-paid buttons: takes the checked rows, keeps
     * those whose type differs from newType, sends them in one service call and redirects to
     * execute with a message.
     */
    @Description("批量修改客付或自付")
    public IPage updateType() {
        String[] tbNos = getRequest().getParameterValues("checkBoxName");
        String newType = getRequest().getParameter("newType");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName())) {
            // With no box checked getParameterValues gives null, so null and empty are both
            // treated as "nothing selected".
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("您未选中任何一个单据，请您先选择单据再执行！"));
                return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
            }
            // 复选框的值为 单号=类型，只保留类型与目标类型不同的单号
            var tbNoStr = Arrays.stream(tbNos)
                    .filter(tbNo -> !tbNo.substring(tbNo.lastIndexOf("=") + 1).equals(newType))
                    .map(tbNo -> "'" + quoteValue(tbNo.split("=")[0]) + "'")
                    .collect(Collectors.joining(","));
            // All selected rows already had the target type, so there is nothing to send; the
            // message names the type as customer-paid for "0" and self-paid otherwise.
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", String.format(Lang.as("您所选中的单据均已是 %s 类型"), "0".equals(newType) ? Lang.as("客付") : Lang.as("自付")));
                return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
            }
            // The service receives the prepared quoted list and the new type code in one row.
            ServiceSign svr = TradeServices.SvrLogisticsFeeDetail.updateType.callLocal(this, DataRow.of("tbNoStr", tbNoStr, "newType", newType));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
            }
            // Success message uses the same "0" means customer-paid, else self-paid wording as
            // above.
            buff.setValue("msg", String.format(Lang.as("执行 %s 操作成功！"), "0".equals(newType) ? Lang.as("客付") : Lang.as("自付")));
        }
        return new RedirectPage(this, FrmLogisticsFeeDetail.class.getSimpleName());
    }

    /**
     * Payable summary: one row per carrier with total volume and freight for the searched dates,
     * each row linking to searchAPDetail.
     */
    @Description("物流应付查询")
    public IPage searchAP() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细查询"));
        header.setPageTitle(Lang.as("物流应付"));
        
        // This buffer key ends in ".searchAP"; searchAPDetail reads its dateFrom and dateTo as
        // defaults.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAP")) {
            VuiForm search = new VuiForm(page.getContent());
            var dataIn = new DataRow();
            dataIn.setValue("dateFrom", new FastDate())
                    .setValue("dateTo", new FastDate());
            // Defaults to today for both dates; the carrier field with its picker dialog carries
            // the search button.
            search.action("FrmLogisticsFeeDetail.searchAP")
                    .buffer(buff)
                    .dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_searchAP_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog("showLogisticsDialog")));

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用服务
            ServiceSign smSvr = TradeServices.SvrLogisticsFeeDetail.searchAP.callLocal(this, search.dataRow());
            // On a failed call the page shows the service message and returns without a grid or
            // totals.
            if (smSvr.isFail()) {
                page.setMessage(smSvr.dataOut().message());
                return page;
            }
            DataSet dataOut = smSvr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            var it = new ItField(grid);

            var col1 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
            col1.setShortName("");

            var col2 = new DoubleField(grid, Lang.as("总体积"), "SumVolume_", 3);

            var col3 = new DoubleField(grid, Lang.as("总运费"), "SumOriAmount_", 3);

            var opera1 = new OperaField(grid);
            opera1.setShortName("");
            // The detail link passes the row's carrier as the "logistics" request parameter that
            // searchAPDetail pre-fills.
            opera1.setValue(Lang.as("明细")).createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchAPDetail");
                url.putParam("logistics", record.getString("Logistics_"));
            });

            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }
                
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            var helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("查询某一时间内应付给物流公司的运费"));

            var dsSource = dataOut;
            double totalVolume = 0;
            double totalOriAmount = 0;

            // Sums the per-carrier aggregates SumVolume_ and SumOriAmount_ into page-wide totals.
            dsSource.first();
            while (dsSource.fetch()) {
                totalVolume += dsSource.getDouble("SumVolume_");
                totalOriAmount += dsSource.getDouble("SumOriAmount_");
            }
            var totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption(Lang.as("数据合计"));
            new StrongItem(totalSheet).setName(Lang.as("体积合计")).setValue(totalVolume);
            new StrongItem(totalSheet).setName(Lang.as("运费合计")).setValue(totalOriAmount);
        }
        return page;
    }

    @Description("物流应收明细查询")
    public IPage searchAPDetail() throws ServiceExecuteException {
        String logistics = getRequest().getParameter("logistics");
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细查询"));
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAP", Lang.as("物流应付"));
        header.setPageTitle(Lang.as("物流应付明细"));
        
        // The first buffer belongs to this page; the second is the payable summary's buffer and is
        // only read for its date range.
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAPDetail");
                MemoryBuffer buffAp = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAP")) {
            UIFormHorizontal search = page.createSearch();
            search.setAction("FrmLogisticsFeeDetail.searchAPDetail");

            DateField fdDateFrom = new DateField(search, Lang.as("起始时间"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), buffAp.hasValue("dateFrom") ? buffAp.getFastDate("dateFrom") : new FastDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止时间"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), buffAp.hasValue("dateTo") ? buffAp.getFastDate("dateTo") : new FastDate());

            new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");
            // Pre-fills the carrier from the link parameter; it may be null when the page is
            // opened without one.
            search.current().setValue("Logistics_", logistics);

            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            // 增加付费类型条件
            new OptionField(search, Lang.as("付费类型"), "Type_")
                    .put("", Lang.as("所有类型")).put("0", Lang.as("客付")).put("1", Lang.as("自付")).put("2", Lang.as("其他"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // Called after the defaults are placed in the current row, which is then sent as the
            // service's input.
            search.readAll();

            // Reuses the main list's search operation, so the columns match execute's grid;
            // failure throws via elseThrow.
            DataSet dataOut = TradeServices.SvrLogisticsFeeDetail.search.callLocal(this, search.current()).elseThrow();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            var it = new ItField(grid);

            var col1 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 4);

            var col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_").setShortName("");

            var col3 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);

            var col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");

            var col5 = new StringField(grid, Lang.as("省份"), "Area1_", 5);

            var col6 = new StringField(grid, Lang.as("城市"), "Area2_", 5);

            var col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

            var col8 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);

            var col9 = new DoubleField(grid, Lang.as("运费"), "OriAmount_", 4);

            var col10 = new RadioField(grid, Lang.as("类型"), "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");

            // Unlike the summary pages, no empty-result notice is added here; the phone layout
            // only groups columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            var helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("查询某一时间内应付给物流公司的运费明细"));

            var dsSource = dataOut;
            double totalOriAmount = 0;
            double totalVolume = 0;

            // Totals are summed from the order rows, e.g. two rows with freight 30 and 45 show 75.
            dsSource.first();
            while (dsSource.fetch()) {
                totalOriAmount += dsSource.getDouble("OriAmount_");
                totalVolume += dsSource.getDouble("Volume_");
            }
            var totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption(Lang.as("数据合计"));
            new StrongItem(totalSheet).setName(Lang.as("总运费")).setValue(totalOriAmount);
            new StrongItem(totalSheet).setName(Lang.as("总体积")).setValue(totalVolume);
        }
        return page;
    }

    @Description("物流应收查询")
    public IPage searchAR() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细查询"));
        header.setPageTitle(Lang.as("物流应收"));
        
        // This buffer key ends in ".searchAR"; searchARDetail and searchARPartDetail read its
        // dates as defaults.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAR")) {
            VuiForm search = new VuiForm(page.getContent());
            var dataIn = new DataRow();
            dataIn.setValue("dateFrom", new FastDate())
                    .setValue("dateTo", new FastDate());
            search.action("FrmLogisticsFeeDetail.searchAR")
                    .buffer(buff)
                    .dataRow(dataIn).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_searchAR_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The customer code field with its picker dialog carries the search button; the dates
            // default to today.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户"))));

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用服务
            ServiceSign smSvr = TradeServices.SvrLogisticsFeeDetail.searchAR.callLocal(this, search.dataRow());
            // A failed call shows the service message and returns without a grid.
            if (smSvr.isFail()) {
                page.setMessage(smSvr.dataOut().message());
                return page;
            }
            DataSet dataOut = smSvr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            var it = new ItField(grid);

            var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            col1.setShortName("");

            var col2 = new DoubleField(grid, Lang.as("总体积"), "SumVolume_", 6);
            var col3 = new DoubleField(grid, Lang.as("总运费"), "SumOriAmount_", 6);
            var col4 = new DoubleField(grid, Lang.as("客付金额"), "Type0OriAmount_", 6);
            var col5 = new DoubleField(grid, Lang.as("自付金额"), "Type1OriAmount_", 6);

            var opera1 = new OperaField(grid);
            opera1.setShortName("");
            // Both links pass the row's customer code as CusCode_: "明细" opens order-level rows,
            // "商品明细" opens item-level rows.
            opera1.setValue(Lang.as("明细")).createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchARDetail");
                url.putParam("CusCode_", record.getString("CusCode_"));
            });
            var opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue(Lang.as("商品明细")).createUrl((record, url) -> {
                url.setSite("FrmLogisticsFeeDetail.searchARPartDetail");
                url.putParam("CusCode_", record.getString("CusCode_"));
            });

            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(page.getContent());
                }
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            var helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("查询某一时间内应收取客户的运费"));

            var dsSource = dataOut;
            double totalVolume = 0;
            double totalOriAmount = 0;
            double totalType0Amount = 0;
            double totalType1Amount = 0;

            // Adds up the four per-customer aggregates as reported by the service; the split
            // columns are not recomputed here.
            dsSource.first();
            while (dsSource.fetch()) {
                totalVolume += dsSource.getDouble("SumVolume_");
                totalOriAmount += dsSource.getDouble("SumOriAmount_");
                totalType0Amount += dsSource.getDouble("Type0OriAmount_");
                totalType1Amount += dsSource.getDouble("Type1OriAmount_");
            }
            var totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption(Lang.as("数据合计"));
            new StrongItem(totalSheet).setName(Lang.as("体积合计")).setValue(totalVolume);
            new StrongItem(totalSheet).setName(Lang.as("运费合计")).setValue(totalOriAmount);
            new StrongItem(totalSheet).setName(Lang.as("客付合计")).setValue(totalType0Amount);
            new StrongItem(totalSheet).setName(Lang.as("自付合计")).setValue(totalType1Amount);
        }
        return page;
    }

    @Description("应付明细查询")
    public IPage searchARDetail() {
        String cusCode = getRequest().getParameter("CusCode_");
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细查询"));
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAR", Lang.as("物流应收"));
        header.setPageTitle(Lang.as("物流应收明细"));
        
        // The second buffer is the receivable summary's, read only for its date range.
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchARDetail");
                MemoryBuffer buffAr = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAR")) {

            UIFormHorizontal search = page.createSearch();
            search.setAction("FrmLogisticsFeeDetail.searchARDetail");
            DateField fdDateFrom = new DateField(search, Lang.as("起始时间"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), buffAr.hasValue("dateFrom") ? buffAr.getFastDate("dateFrom") : new FastDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止时间"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), buffAr.hasValue("dateTo") ? buffAr.getFastDate("dateTo") : new FastDate());

            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            // Pre-fills the customer code from the link parameter.
            search.current().setValue("CusCode_", cusCode);

            new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");

            // 增加付费类型条件
            new OptionField(search, Lang.as("付费类型"), "Type_")
                    .put("", Lang.as("所有类型")).put("0", Lang.as("客付")).put("1", Lang.as("自付")).put("2", Lang.as("其他"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 调用服务
            ServiceSign smSvr = TradeServices.SvrLogisticsFeeDetail.search.callLocal(this, search.current());
            if (smSvr.isFail()) {
                page.setMessage(smSvr.dataOut().message());
                return page;
            }
            DataSet dataOut = smSvr.dataOut();
            // Fills the customer field's display name from the current result row, so the form
            // shows a name next to the code; with no rows it is left unset.
            if (dataOut.current() != null)
                search.current().setValue("CusCode__name", dataOut.getValue("CusName"));

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            var it = new ItField(grid);

            var col1 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 4);

            var col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_").setShortName("");

            var col3 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);

            var col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");

            var col5 = new StringField(grid, Lang.as("省份"), "Area1_", 5);

            var col6 = new StringField(grid, Lang.as("城市"), "Area2_", 5);

            var col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

            var col8 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);

            var col9 = new DoubleField(grid, Lang.as("运费"), "OriAmount_", 4);

            var col10 = new RadioField(grid, Lang.as("类型"), "Type_", 4);
            col10.add(LogisticsFeeEntity.TypeEnum.values());
            col10.setAlign("center");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("查询某一时间内应收取客户的运费明细"));

            var dsSource = dataOut;
            double totalOriAmount = 0;
            double totalVolume = 0;

            double totalType0Amount = 0;
            double totalType1Amount = 0;

            dsSource.first();
            while (dsSource.fetch()) {
                totalOriAmount += dsSource.getDouble("OriAmount_");
                totalVolume += dsSource.getDouble("Volume_");

                // Only type "0" counts as customer-paid; every other type, "2" included, goes to
                // the self-paid total. Example: 100 of type 0, 50 of type 1 and 20 of type 2 give
                // 100 and 70, with a total of 170.
                if ("0".equals(dsSource.getString("Type_")))
                    totalType0Amount += dsSource.getDouble("OriAmount_");
                else
                    totalType1Amount += dsSource.getDouble("OriAmount_");
            }
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption(Lang.as("数据合计"));
            new StrongItem(totalSheet).setName(Lang.as("总运费")).setValue(totalOriAmount);
            new StrongItem(totalSheet).setName(Lang.as("总体积")).setValue(totalVolume);
            new StrongItem(totalSheet).setName(Lang.as("客付合计")).setValue(totalType0Amount);
            new StrongItem(totalSheet).setName(Lang.as("自付合计")).setValue(totalType1Amount);
        }
        return page;
    }

    @Description("应收商品明细查询")
    public IPage searchARPartDetail() throws CusNotFindException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.addLeftMenu("FrmLogisticsFeeDetail", Lang.as("运费明细查询"));
        header.addLeftMenu("FrmLogisticsFeeDetail.searchAR", Lang.as("物流应收"));
        header.setPageTitle(Lang.as("物流应收商品明细"));
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchARPartDetail")) {
            // Opened outside the try-with-resources, so the finally block below closes it on every
            // return path.
            MemoryBuffer buffAr = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmLogisticsFeeDetail.class.getSimpleName() + ".searchAR");
            try {
                String cusCode = getRequest().getParameter("CusCode_");
                // A customer code is required because the customer field on this page is read-only
                // and cannot be filled by the user.
                if (Utils.isEmpty(cusCode)) {
                    jspPage.setMessage(Lang.as("客户代码不允许为空"));
                    return jspPage;
                }
                // The search form is bound to this page's buffer, unlike the other detail pages.
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                // Ties the page's waiting indicator to this search form's id.
                jspPage.setSearchWaitingId(search.getId());
                search.setAction("FrmLogisticsFeeDetail.searchARPartDetail");

                DateField fdDateFrom = new DateField(search, Lang.as("起始时间"), "dateFrom");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateFrom.getField(), buffAr.hasValue("dateFrom") ? buffAr.getFastDate("dateFrom") : new FastDate());

                DateField fdDateTo = new DateField(search, Lang.as("截止时间"), "dateTo");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), buffAr.hasValue("dateTo") ? buffAr.getFastDate("dateTo") : new FastDate());

                new CodeNameField(search, Lang.as("付款客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
                search.current().setValue("CusCode_", cusCode);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();

                // Calls the item-level search with the dates and customer code; failure shows the
                // call's message and returns the page without a grid.
                ServiceSign smCall = TradeServices.SvrLogisticsFeeDetail.searchPartDetail.callLocal(this, search.current());
                if (smCall.isFail()) {
                    jspPage.setMessage(smCall.message());
                    return jspPage;
                }
                DataSet dataOut = smCall.dataOut();
                // The customer name is read from the result's head row, not from a data row,
                // whenever the result has a current row.
                if (dataOut.current() != null)
                    search.current().setValue("CusName_", dataOut.head().getValue("CusName_"));

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                var it = new ItField(grid);
                var col1 = new StringField(grid, Lang.as("单据日期"), "TBDate_", 6);

                // The order link column also uses It_, the line number within the order.
                var col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
                col2.setShortName("");

                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");

                var col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

                var col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);

                var col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

                var col7 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4);

                var col8 = new DoubleField(grid, Lang.as("运费"), "Freight_", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                // Totals are only shown when there are rows; types are split as in searchARDetail,
                // but using each line's Freight_, e.g. lines of 12 (type 0) and 8 (type 1) give 12
                // and 8, total 20.
                if (dataOut.size() > 0) {
                    double totalOriAmount = 0;
                    double totalVolume = 0;
                    double totalType0Amount = 0;
                    double totalType1Amount = 0;
                    dataOut.first();
                    while (dataOut.fetch()) {
                        totalOriAmount += dataOut.getDouble("Freight_");
                        totalVolume += dataOut.getDouble("Volume_");

                        if ("0".equals(dataOut.getString("Type_")))
                            totalType0Amount += dataOut.getDouble("Freight_");
                        else
                            totalType1Amount += dataOut.getDouble("Freight_");
                    }
                    UISheetLine totalSheet = new UISheetLine(toolbar);
                    totalSheet.setCaption(Lang.as("数据合计"));
                    new StrongItem(totalSheet).setName(Lang.as("总运费")).setValue(totalOriAmount);
                    new StrongItem(totalSheet).setName(Lang.as("总体积")).setValue(totalVolume);
                    new StrongItem(totalSheet).setName(Lang.as("客付合计")).setValue(totalType0Amount);
                    new StrongItem(totalSheet).setName(Lang.as("自付合计")).setValue(totalType1Amount);
                }

                // Shows and clears a message stored in this page's own buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            } finally {
                buffAr.close();
            }
        }
    }

    /**
     * Prepares a value for a single-quoted list: backslashes are doubled first, then each quote is
     * doubled, e.g. A'B becomes A''B and C\D becomes C\\D.
     */
    private static String quoteValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hands the function id to the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
