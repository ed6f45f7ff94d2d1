/*
 * Runs the coupon management screens: a filtered coupon list, creating, editing, confirming,
 * revoking, copying and deleting coupons, attaching downstream customers and products to a coupon,
 * and letting an order pick coupons and free parts. Each public method either builds a page (grid
 * or form) around data from a local TradeServices service call, or handles a post, calls a service
 * and redirects. Per-user MemoryBuffer entries keyed by page name ("FrmCoupon",
 * "FrmCoupon.modify", "FrmCoupon.selectCus", "FrmCoupon.selectProduct", "TFrmTranOD.modify") carry
 * the current coupon code, order number and a one-shot "msg" across redirects. A handler writes
 * "msg" into the target page's buffer, and that page shows it once and then blanks it. saveData
 * and deleteBody read the coupon code only from the modify buffer, so a modify page must have run
 * for the same user first.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.coupon.ICoupon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the class as a menu web form and guards every action with the "sell.base.manage"
 * permission. Prototype scope makes Spring create a new instance per lookup, so request-bound
 * state is not shared between requests.
 */
@Webform(module = "TRetail", name = "优惠券管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmCoupon extends CustomForm {

    /**
     * Builds the coupon list page: toolbar help and a link to the usage query, an add button, a
     * search form seeded with defaults, the result grid from SvrCoupon.search, and any pending
     * message left by another action.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("优惠券管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("用于维护优惠券的登记、修改、配置等"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmCoupon.cusCouponUseDetail").setName(Lang.as("优惠券使用查询"));

        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmCoupon.append");

        // 顶部的查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon")) {

            // 顶部的查询功能区
            VuiForm search = new VuiForm(jspPage.getContent());
            // The defaults only fill fields the request and buffer do not supply. The effective
            // date range starts on the first day of the current month and ends today. Status "-2"
            // is the option labelled as all valid coupons.
            DataRow dataIn = new DataRow();
            dataIn.setValue("BeginDateFrom", new FastDate().toMonthBof().getDate());
            dataIn.setValue("BeginDateTo", new FastDate());
            dataIn.setValue("Status_", "-2");

            // The form posts back to this same page and is bound to the "FrmCoupon" user buffer.
            // Its current row, after readAll, is what gets sent to the search service.
            search.action("FrmCoupon").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the extra filter (expiry range) starts hidden. On other clients it becomes
            // selectable and a separate "_pc" template id is used, so each device type keeps its
            // own layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange(Lang.as("生效日期"), "BeginDateFrom", "BeginDateTo")
                    .placeholder("BeginDateTo").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The option keys here are the Status_ codes sent to the service. Only "1", "0" and
            // "-1" match the codes the grid column below turns into text.
            search.addBlock(formStyle.getString(Lang.as("状态"), "Status_")
                    .toMap("-2", Lang.as("所有有效优惠券")).toMap("1", Lang.as("已确认")).toMap("0", Lang.as("未确认"))
                    .toMap("-1", Lang.as("已作废")));
            search.addBlock(formStyle.getDateRange(Lang.as("失效日期"), "EndDateFrom", "EndDateTo")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);

            search.loadConfig(this);
            // "submit" is the request parameter that readAll treats as the form's submit marker
            // when reading the posted values.
            search.readAll(this.getRequest(), "submit");

            // 取得远程服务的数据
            ServiceSign svr = TradeServices.SvrCoupon.search.callLocal(this, search.dataRow());
            // If the search fails the page is returned with only the error message, and no grid is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 中间的表格区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 各字段设置
            ItField it = new ItField(grid);

            StringField col6 = new StringField(grid, Lang.as("优惠券编号"), "Code_", 5);
            // Each coupon code becomes a link to the modify action, carrying that row's code as
            // the "code" parameter.
            col6.createUrl((ds, url) -> {
                url.setSite("FrmCoupon.modify");
                url.putParam("code", ds.getString("Code_"));
            });
            StringField col1 = new StringField(grid, Lang.as("标题"), "Subject_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("生效时间"), "BeginDate_");
            DateField col3 = new DateField(grid, Lang.as("失效时间"), "EndDate_");
            DoubleField col4 = new DoubleField(grid, Lang.as("发行数量"), "Num_", 4);
            StringField col5 = new StringField(grid, Lang.as("状态"), "Status_", 4);
            // Status_ 0 prints as unconfirmed and 1 as confirmed. Every other value, for example
            // -1, prints as voided.
            col5.createText((record, html) -> {
                if (record.getInt("Status_") == 0)
                    html.print(Lang.as("未确认"));
                else if (record.getInt("Status_") == 1)
                    html.print(Lang.as("已确认"));
                else
                    html.print(Lang.as("已作废"));
            });
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("").setField("opera1").setValue(Lang.as("配置"));
            // The configure link opens config for this row's coupon, which hands off to the coupon
            // type's own configuration page.
            opera1.createUrl((record, url) -> {
                url.setSite("FrmCoupon.config");
                url.putParam("code", record.getString("Code_"));
            });
            // 第二层备注
            AbstractGridLine line1 = grid.getLine(1);
            // The second line starts with an empty "blank" cell so the remark lines up under the
            // data columns rather than the row number.
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_");
            // The remark cell spans every master-line column except one. For example, with 8
            // fields on the master line it spans 7, covering the width beside the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the fields are regrouped into stacked lines, with a no-data notice when
            // the result set is empty.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            } else {
                // On other clients the second (remark) line is hidden for rows whose Remark_ is
                // empty, so only coupons with a remark take two lines.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // Shows a message another action left in the "FrmCoupon" buffer (for example after
            // delete), then blanks it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the new-coupon form. On a submitted request it calls SvrCoupon.append and, on success,
     * redirects to modify for the newly created code.
     */
    public Object append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));
        header.setPageTitle(Lang.as("增加优惠券"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增优惠券"));
        // 切换优惠券类型时，将该类型一次最多可使用的张数填入一次最多使用框中
        jspPage.addScriptCode(html -> {
            html.println("$('#Class_').on('change', function() {");
            html.println("    var val = $('#Class_').val();");
            html.println("    $('#maxSelect').val(val.split('`')[1]);");
            html.println("});");
        });

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmCoupon.append");
        form.setId("append");
        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        // The save button submits the form with id "append" back to this same action.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

        // 优惠券类型
        Map<String, ICoupon> items = SpringBean.context().getBeansOfType(ICoupon.class);
        OptionField fdCoupon = new OptionField(form, Lang.as("优惠券类型"), "Class_");
        for (String item : items.keySet()) {
            // The option value combines the bean name and that type's maxSelect with a backtick,
            // which is what the change script above splits.
            fdCoupon.put(item + "`" + items.get(item).maxSelect(), items.get(item).getSubject());
        }
        DateField beginDate = new DateField(form, Lang.as("生效时间"), "BeginDate_");
        beginDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        DateField endDate = new DateField(form, Lang.as("失效时间"), "EndDate_");
        endDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new DoubleField(form, Lang.as("发行数量"), "Num_");
        new StringField(form, Lang.as("备注"), "Remark_");
        // The box is read-only and starts at 1. The script fills it from the selected option, and
        // its value is posted with the rest of the form.
        new DoubleField(form, Lang.as("一次最多使用"), "maxSelect").setReadonly(true);
        form.current().setValue("maxSelect", 1);

        // readAll fills the form's current row from the request, so a failed save redisplays the
        // values the user typed.
        form.readAll();

        // Only a request carrying a non-empty "opera" parameter is treated as a save. A plain
        // visit just renders the empty form.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = TradeServices.SvrCoupon.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The created coupon's code is read from the head of the service result and passed as
            // "code" to the modify page.
            return new RedirectPage(this, "FrmCoupon.modify").put("code", svr.dataOut().head().getString("Code_"));
        }

        return jspPage;
    }

    /**
     * 删除优惠券
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
                String code = this.getRequest().getParameter("code");

                // An empty code is rejected here with a message for the modify page. Any other
                // value is passed on to the delete service.
                if ("".equals(code)) {
                    buff2.setValue("msg", Lang.as("优惠券编号为空，无法删除"));
                    return new RedirectPage(this, "FrmCoupon.modify");
                }

                ServiceSign svr = TradeServices.SvrCoupon.delete.callLocal(this, DataRow.of("Code_", code));
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmCoupon.modify");
                }

                buff.setValue("msg", Lang.as("优惠券已删除"));
                return new RedirectPage(this, "FrmCoupon");
            }
        }
    }

    /**
     * 修改优惠券
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));
        header.setPageTitle(Lang.as("修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此设置此优惠券可以使用的下游，设置个数根据发行数量决定"));
        section.addLine(Lang.as("当存在可使用下游明细时，不允许修改发行数量"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            // The coupon code comes through jspPage.getValue on the "FrmCoupon.modify" buffer.
            // saveData and deleteBody later read "code" straight from that buffer.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("优惠券编号为空！"));
                return jspPage;
            }
            // download returns the coupon in the head and its downstream customer rows in the
            // body. Both the header form and the grid below are built from this one DataSet.
            ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表单
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(dataOut.head());

            // 优惠券不为未确认时，均为只读，但可以生效和撤销
            int status = dataOut.head().getInt("Status_");

            new StringField(search, Lang.as("优惠券号"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("标题"), "Subject_").setReadonly(status != 0);
            new DateField(search, Lang.as("生效日期"), "BeginDate_").setReadonly(status != 0);
            new DateField(search, Lang.as("失效日期"), "EndDate_").setReadonly(status != 0);
            new DoubleField(search, Lang.as("发行数量"), "Num_").setReadonly(status != 0);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(status != 0);
            new StringField(search, Lang.as("状态"), "Status_").setReadonly(true).createText((record, html) -> {
                if (record.getInt("Status_") == 0)
                    html.print(Lang.as("未确认"));
                else if (record.getInt("Status_") == 1)
                    html.print(Lang.as("已确认"));
                else
                    html.print(Lang.as("已作废"));
            });

            // The save button exists only at status 0. It calls saveTran with FrmCoupon.saveData,
            // which collects the page data and posts it as JSON. The script file it needs is
            // loaded only in this case.
            if (status == 0) {
                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmCoupon.saveData', this)");
                jspPage.addScriptFile("js/modifyDocument-7.js");
            }
            UIFooter footer = jspPage.getFooter();
            // One URL record targets updateFnl with this code, and its "fnl" flag is set per
            // branch. Status 1 gets a revoke button with fnl=false. Status 0 gets an add-customer
            // button and a confirm button with fnl=true. Any other status, for example -1, gets no
            // footer action.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmCoupon.updateFnl");
            urlRecord.putParam("code", code);
            if (status == 1) {
                urlRecord.putParam("fnl", "false");
                footer.addButton(Lang.as("撤销"), urlRecord.getUrl());
            } else if (status == 0) {
                footer.addButton(Lang.as("增加"), String.format("FrmCoupon.selectCus?code=%s", code));
                urlRecord.putParam("fnl", "true");
                footer.addButton(Lang.as("生效"), urlRecord.getUrl());
            }

            // header 动态菜单
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // Unconfirmed coupons can be deleted. For every other status the menu offers copying
            // instead, which creates a new coupon from this one.
            if (status == 0) {
                UrlRecord url1 = section1.addUrl();
                url1.setName(Lang.as("删除"));
                url1.setSite("FrmCoupon.delete");
                url1.putParam("code", code);
            } else {
                // 复制优惠券
                UrlRecord url3 = section1.addUrl();
                url3.setName(Lang.as("复制此优惠券生成新的优惠券"));
                url3.setSite("FrmCoupon.copyCoupon");
                url3.putParam("copyCode", code);
            }
            // The configure link is added whatever the status.
            UrlRecord url2 = section1.addUrl();
            url2.setName(Lang.as("配置"));
            url2.setSite("FrmCoupon.config");
            url2.putParam("code", code);

            // 表格显示本优惠券的所有可用下游
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmCoupon.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // The page size is set far above any expected row count, so all customers appear on
            // one page and the It_ values the scripts send match rows on screen.
            grid.getPages().setPageSize(10000);

            AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col1.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("客户类别"), "CusType_", 4);
            RadioField col5 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 4);
            // The option labels are listed in order for the OutUPLevel_ codes, so the stored level
            // shows as the matching label.
            col5.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
            StringField col2 = new StringField(grid, Lang.as("帐套代码"), "VineCorp_", 4);
            StringField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 10);
            // Remarks on customer rows are editable only while unconfirmed. saveData copies just
            // the Remark_ field back from the submitted rows.
            col3.setReadonly(status != 0);
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setShortName("").setWidth(3);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                // Each delete link passes the row's It_ to the page script deleteBody, which
                // targets FrmCoupon.deleteBody, and that handler removes rows by It_.
                fdDelete.createUrl((record, url) -> url
                        .setSite(String.format("javascript:deleteBody('FrmCoupon.deleteBody',%s)", record.getInt("It_"))));
            }

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3);
            }

            // Shows and then clears a one-shot message left by delete, copyCoupon, appendCus or
            // updateFnl in the modify buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 复制此优惠券生成新的未生效状态的优惠券
     */
    public IPage copyCoupon() {
        // The source coupon code comes from the "copyCode" parameter set by the copy link on the
        // modify page.
        String copyCode = this.getRequest().getParameter("copyCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            ServiceSign svr = TradeServices.SvrCoupon.copyCoupon.callLocal(this, DataRow.of("CopyCode_", copyCode));
            if (svr.isFail()) {
                // On failure the redirect carries no code, and the error goes into the modify
                // buffer for that page to show.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCoupon.modify");
            }
            buff.setValue("msg", Lang.as("已创建新的优惠券，您可以调整相关栏位后进行确认！"));
            // The new coupon's code comes from the head of the copy result, so the modify page
            // opens on the new coupon.
            String code = svr.dataOut().head().getString("Code_");
            return new RedirectPage(this, "FrmCoupon.modify").put("code", code);
        }
    }


    /**
     * 选择客户
     */
    public IPage selectCus() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));
        header.addLeftMenu("FrmCoupon.modify", Lang.as("优惠券管理"));
        header.setPageTitle(Lang.as("选择客户"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择可使用优惠券的互联下游客户"));

        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control toggles every checkbox with id "checkBoxName", the same
        // id used by each row below.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectCus")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            // The coupon code comes from the "FrmCoupon.selectCus" buffer or request, and it is
            // later passed on through a hidden field in form2.
            String code = jspPage.getValue(buff, "code");

            // 顶部的查询功能区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search starts with a 500-record cap, which the custom search button exposes
            // beside the text box.
            dataIn.setValue("MaxRecord_", 500);

            search.action("FrmCoupon.selectCus").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectCus_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectCus_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString(Lang.as("客户搜索"), "SearchText_").autofocus(true),
                            "MaxRecord_"
                    ));
            search.addBlock(formStyle.getCodeName(Lang.as("主责业务"), "SalesCode_",
                    new String[]{DialogConfig.showsalesmanDialog()}).placeholder(Lang.as("请点击获取业务人员")));
            search.addBlock(formStyle.getString(Lang.as("取价设置"), "OutUPLevel_")
                    .toMap("", Lang.as("所有取价")).toMap("0", Lang.as("出厂价")).toMap("1", Lang.as("批发价"))
                    .toMap("2", Lang.as("零售价")).toMap("3", Lang.as("进货价"))).display(display);
            FormStringField fdCusType = formStyle.getString(Lang.as("客户类别"), "CusType_");
            search.addBlock(fdCusType).display(display);
            search.addBlock(formStyle.getString(Lang.as("地区搜索"), "searchArea")
                    .dialog("showAreaDialog").readonly(true).placeholder(Lang.as("请点击选择地区"))).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // A copy of the form row is used, so the split area fields are added to the service
            // input without changing the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // 拆分地区代码
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // The picked area string is split on "/" into up to three levels. "a/b/c" sets
                // Area1_, Area2_ and Area3_; "a/b" sets two; "a" sets only Area1_. Any segments
                // beyond the third are ignored.
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }
            // 取得远程服务的数据
            ServiceSign svr = TradeServices.SvrCoupon.searchCus.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 中间的表格区
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("FrmCoupon.appendCus");
            form2.setId("form2");
            // appendCus reads this hidden "code" to know which coupon the selected customers are
            // added to.
            form2.addHidden("code", code);
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 各字段设置
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is "customerCode`VineCorp_", which appendCus splits on the
                // backtick. When VineCorp_ is empty the value ends with the backtick.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("Code_"), record.getString("VineCorp_"));
            });

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");
            col1.setShortName("");
            RadioField col2 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 4);
            col2.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
            StringField col5 = new StringField(grid, Lang.as("客户类别"), "CusType_", 5);
            UserField col3 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            StringField col4 = new StringField(grid, Lang.as("地藤帐套"), "VineCorp_", 4);

            // 显示第二行数据
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) new UINoData(jspPage.getContent());
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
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
     * 添加可用下游
     */
    public IPage appendCus() {
        // The same string is both the buffer key and the redirect target, so the message is shown
        // by selectCus.
        String url = "FrmCoupon.selectCus";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要新增的客户！"));
                return new RedirectPage(this, url);
            }
            String code = getRequest().getParameter("code");
            // 先判断数量是否超过
            ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            // A failed download returns a bare page carrying the error message, not a redirect.
            if (svr.isFail()) return new JspPage().setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            // The free slots are Num_ minus the rows already attached. For example, with Num_ 10
            // and 7 customers attached, 3 slots remain. Ticking 4 is rejected and nothing is
            // added; ticking 3 is allowed.
            int num = dataOut.head().getInt("Num_");
            int size = dataOut.size();
            int appendNum = num - size;
            if (appendNum < items.length) {
                buff.setValue("msg", String.format(Lang.as("此优惠券发行数量为 %s ,已添加客户 %s 个，本次勾选添加 %s 个，不允许大于发行数量"), num, size, items.length));
                return new RedirectPage(this, url);
            }
            // 添加
            for (String item : items) {
                // Stops adding once the attached count reaches Num_, as a second guard inside the
                // loop.
                if (dataOut.size() == num) break;

                // Values are "customerCode`VineCorp_". A value without a second part leaves
                // VineCorp_ empty.
                String[] arr = item.split("`");
                String cusCode = arr[0];
                String vineCorp = "";
                if (arr.length > 1) {
                    vineCorp = arr[1];
                }
                // A customer already on the coupon is skipped, so ticking it again adds nothing
                // and uses no slot. A new row's It_ is its record number after append. For
                // example, with 7 rows the next one gets 8.
                if (!dataOut.locate("CusCode_", cusCode)) {
                    dataOut.append();
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("CusCode_", cusCode);
                    dataOut.setValue("VineCorp_", vineCorp);
                }
            }

            // The whole DataSet (head plus all rows, old and new) goes to modify, and that service
            // call is what persists the additions.
            ServiceSign svr2 = TradeServices.SvrCoupon.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * 优惠券的配置，本页面提供跳转的服务
     */
    public IPage config() {
        // Looks up the coupon's Class_, fetches the bean with that name and hands the whole
        // request to its couponConfig. Each coupon type therefore supplies its own configuration
        // page.
        String code = this.getRequest().getParameter("code");
        ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
        if (svr.isFail()) return new JspPage().setMessage(svr.message());

        String className = svr.dataOut().head().getString("Class_");
        final ICoupon obj = (ICoupon) Application.getBean(this, className);
        return obj.couponConfig(this, code);
    }

    /**
     * 选择商品
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增需要进行优惠的商品"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2');");
        // 判断是否为赠品模式
        String showSpare = getRequest().getParameter("showSpare");
        if (!Utils.isEmpty(showSpare)) {
            // The gift button submits form2 with 'true' and the appendPart target. appendPart
            // treats an "opera" value of "true" as gift mode and marks each added row IsFree_.
            footer.addButton(Lang.as("赠品"), "javascript:submitForm('form2', 'true', 'FrmCoupon.appendPart');");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectProduct")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // The coupon code comes through the "FrmCoupon.selectProduct" buffer. It is used for
            // the breadcrumb back to configure, and is posted on as a hidden field.
            String code = jspPage.getValue(buff, "code");
            header.addLeftMenu("FrmCoupon.modify", Lang.as("修改"));
            header.addLeftMenu("FrmCoupon.config?code=" + code, Lang.as("配置"));
            header.setPageTitle(Lang.as("选择商品"));

            // 顶部的查询功能区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // showSpare is seeded into the form row and kept as a hidden block, so the gift mode
            // survives a search resubmission.
            dataIn.setValue("showSpare", showSpare).setValue("MaxRecord_", 500);

            search.action("FrmCoupon.selectProduct").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                            "MaxRecord_"
                    ));
            search.addBlock(formStyle.getHiddenField("showSpare", "showSpare"));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).placeholder(Lang.as("请点击获取品牌")).readonly(true));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").placeholder(Lang.as("请点击选择商品类别"))
                    .dialog("showProductClassDialog").readonly(true));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service input starts with Code_ and then takes every search value, so the
            // product search can be scoped to this coupon.
            DataRow headIn = DataRow.of("Code_", code);
            headIn.copyValues(search.dataRow());
            String[] partClasss;
            // The picked class path is split on "->". For "A->B->C" it sets Class1_ A, Class2_ B
            // and Class3_ C. An empty value splits to one empty element, so Class1_ is then set to
            // "".
            partClasss = search.dataRow().getString("partClass").split("->");
            if (partClasss.length > 0)
                headIn.setValue("Class1_", partClasss[0]);
            if (partClasss.length > 1)
                headIn.setValue("Class2_", partClasss[1]);
            if (partClasss.length > 2)
                headIn.setValue("Class3_", partClasss[2]);

            // 查询商品
            ServiceSign svr = TradeServices.SvrCoupon.searchPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmCoupon.appendPart");
            // appendPart needs the coupon code and the showSpare flag, the flag to rebuild its
            // redirect back to this page in the same mode.
            form2.addHidden("code", code);
            form2.addHidden("showSpare", showSpare);

            // 表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is "partCode`Class1_". appendPart compares that major class
                // against the coupon's configured Class1_.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("Code_"), record.getString("Class1_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Shows the class path with non-empty levels joined by "-". For example, "A","B",""
            // prints "A-B".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_")))
                    partClass1 += "-" + record.getString("Class2_");
                if (!"".equals(record.getString("Class3_")))
                    partClass1 += "-" + record.getString("Class3_");
                html.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // 显示第二行数据
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) new UINoData(jspPage.getContent());
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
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
     * Adds the ticked products to the coupon's JSON configuration, checking the configured major
     * class and, for combination coupons, duplicate entries. It saves the whole configuration back
     * through saveConfig.
     */
    public IPage appendPart() {
        String showSpare = getRequest().getParameter("showSpare");
        // The redirect keeps showSpare so the selection page reopens in the same mode. The buffer
        // key stays the plain page name that selectProduct reads.
        String url = "FrmCoupon.selectProduct?showSpare=" + showSpare;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectProduct")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要新增的产品！"));
                return new RedirectPage(this, url);
            }
            String code = getRequest().getParameter("code");
            String opera = getRequest().getParameter("opera");

            ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) return new JspPage().setMessage(svr.message());

            // 对于组合赠送的特殊处理，获取当前优惠券配置信息，判断产品大类是否一致
            String config = svr.dataOut().head().getString("Config_");
            String configClass = svr.dataOut().head().getString("Class_");
            // Config_ holds the coupon's configuration as DataSet JSON. Its head Class1_ is the
            // required major class, and its rows are the configured parts.
            DataSet dataSet = new DataSet().setJson(config);
            String class1 = dataSet.head().getString("Class1_");

            for (String item : items) {
                // partCode`Class1_
                String[] arr = item.split("`");
                String partCode = arr[0];
                String partClass1 = arr.length > 1 ? arr[1] : "";
                // A non-empty configured class must equal every ticked product's Class1_. The
                // first mismatch returns before saveConfig, so none of the batch is saved.
                if (!Utils.isEmpty(class1) && !class1.equals(partClass1)) {
                    buff.setValue("msg", String.format(Lang.as("优惠券指定大类是 %s，添加产品大类是 %s，二者不一致！"), class1, partClass1));
                    return new RedirectPage(this, url);
                }

                // 判断商品是否已添加
                if ("couponCombination".equals(configClass)) {
                    if (dataSet.locate("PartCode_", partCode)) {
                        // 判断此商品与本次添加是否同为赠品/商品模式
                        boolean isFree = dataSet.getBoolean("IsFree_");
                        if ((isFree && "true".equals(opera)) || (!isFree && !"true".equals(opera))) {
                            buff.setValue("msg", String.format(Lang.as("商品 %s 已添加，不允许重复添加"), partCode));
                            return new RedirectPage(this, url);
                        }
                    }
                }
                // The new row gets only PartCode_, plus IsFree_ true in gift mode. Non-gift rows
                // leave IsFree_ unset, which selectFreePart reads as not free.
                dataSet.append();
                dataSet.setValue("PartCode_", partCode);
                // 添加赠品时，额外标记
                if ("true".equals(opera))
                    dataSet.setValue("IsFree_", true);
            }
            // The entire updated configuration, as JSON, replaces Config_ for the coupon.
            ServiceSign svr2 = TradeServices.SvrCoupon.saveConfig.callLocal(this,
                    DataRow.of("Code_", code, "Config_", dataSet.json()));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * Handles the AJAX save from the modify page. It merges the posted header and row remarks into
     * freshly downloaded coupon data, calls modify, and writes a ResultMessage to the response
     * instead of returning a page.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // "data" is a DataSet JSON whose head holds the edited header fields and whose rows carry
        // It_ and Remark_.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            // 判断编号是否为空
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage(Lang.as("优惠券编号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 保存
            DataSet dataOut = svr1.dataOut();
            // The posted header fields overwrite the downloaded head, so fields the page did not
            // post keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            // Each posted row must match an existing row by It_. The first It_ that is not found
            // aborts with an error before anything is saved.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                // Only Remark_ is copied from the posted row into the located row, so other row
                // fields cannot be changed through this path.
                dataOut.copyRecord(dataSet.current(), "Remark_");

            }
            // The merged DataSet goes to modify as a whole. The response carries result true only
            // when that call succeeds.
            ServiceSign svr = TradeServices.SvrCoupon.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);

            return null;
        }
    }

    /**
     * Removes the posted "it" rows from the current coupon's customer list and saves the rest
     * through modify, answering with a ResultMessage in the response body.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            // As in saveData, the coupon code comes from the modify buffer.
            String code = jspPage.getValue(buff, "code");
            // 读取数据
            ServiceSign svr1 = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, String.format("FrmCoupon.detail?code=%s", code));
            }

            // 执行删除
            DataSet ds = svr1.dataOut();
            // Each posted It_ that matches a row deletes that row. Values that match nothing are
            // ignored, and no "it" values at all saves the list unchanged.
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null)
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            ResultMessage rm = new ResultMessage();

            ServiceSign svr = TradeServices.SvrCoupon.modify.callLocal(this, ds);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 此处对优惠券生效和撤销进行统一处理
     */
    public IPage updateFnl() {
        String url = "FrmCoupon.modify";
        String code = this.getRequest().getParameter("code");
        String fnl = this.getRequest().getParameter("fnl");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            ServiceSign svr = TradeServices.SvrCoupon.updateFinal.callLocal(this,
                    DataRow.of("Code_", code, "Final_", fnl));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "true".equals(fnl) ? Lang.as("优惠券已生效") : Lang.as("优惠券已撤销"));
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * 查询优惠券下游使用详情
     */
    public IPage cusCouponUseDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));
        header.setPageTitle(Lang.as("优惠券使用详情"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询优惠券下游使用详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.cusCouponUseDetail")) {
            // 顶部的查询功能区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            search.action("FrmCoupon.cusCouponUseDetail").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_cusCouponUseDetail_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "cusCouponUseDetail_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_",
                    new String[]{DialogConfig.showCusDialog()})).display(display);
            // The empty key means any usage status. "0" and "1" match the two labels the grid's
            // RadioField shows for Status_.
            search.addBlock(formStyle.getString(Lang.as("使用状态"), "Status_").toMap("", Lang.as("所有"))
                    .toMap("0", Lang.as("未使用")).toMap("1", Lang.as("已使用"))).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 取得远程服务的数据
            ServiceSign svr = TradeServices.SvrCoupon.searchCusUseDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 中间的表格区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 各字段设置
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("优惠券编号"), "Code_", 5);
            // The code cell links to that coupon's modify page in a new tab. Its text combines the
            // code and the row's It_, for example "C1-3".
            col1.createText((ds, html) -> html.println("<a href=\"FrmCoupon.modify?code=%s\" target=\"_blank\">%s-%s</a>", ds.getString("Code_"), ds.getString("Code_"), ds.getString("It_")));
            StringField col2 = new StringField(grid, Lang.as("标题"), "Subject_", 6);
            col2.setShortName("");
            DateField col3 = new DateField(grid, Lang.as("生效时间"), "BeginDate_");
            DateField col4 = new DateField(grid, Lang.as("失效时间"), "EndDate_");
            CusField col5 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            RadioField col6 = new RadioField(grid, Lang.as("使用状态"), "Status_", 4);
            col6.add(Lang.as("未使用"), Lang.as("已使用"));
            DateTimeField col7 = new DateTimeField(grid, Lang.as("使用时间"), "UseDate_", 5);
            StringField col8 = new StringField(grid, Lang.as("配置信息"), "ConfigInfo", 8);
            DateTimeField col9 = new DateTimeField(grid, Lang.as("建档时间"), "AppDate_", 5);

            // 显示第二行数据
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) new UINoData(jspPage.getContent());
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col8);
            }
        }
        return jspPage;
    }

    /**
     * 选择此人可使用的优惠券并加入到订单明细
     */
    public IPage selectCoupon() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择优惠券"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择可使用的优惠券加入单据明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        // Using the "TFrmTranOD.modify" buffer shares tbNo, cusCode and the message slot with the
        // order editing page, which is where confimCoupon redirects after success.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            jspPage.addScriptFile("js/layer/layer.js");
            jspPage.addScriptFile("js/selectCoupon-pc.js");
            jspPage.addScriptCode((html) -> {
                // The customer code and order number are passed through jsEscape before being
                // placed inside the quoted arguments of initCoupon.
                html.print("initCoupon('%s','%s');", jsEscape(cusCode), jsEscape(tbNo));
            });

            // 表格显示
            ServiceSign svrCoupon = TradeServices.SvrCoupon.getCouponData.callLocal(this, DataRow.of(
                    "CusCode_", cusCode,
                    "TBNo_", tbNo));
            if (svrCoupon.isFail()) {
                jspPage.setMessage(svrCoupon.message());
                return jspPage;
            }
            DataSet dataOut = svrCoupon.dataOut();
            // An empty result ends the page with a notice, and no form or grid is built.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("当前客户暂无可用优惠券"));
                return jspPage;
            }

            // 表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmCoupon.confimCoupon");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("cusCode", cusCode);
            // 表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> {
                // Each checkbox value is "couponCode`Class_". confimCoupon uses the class part to
                // enforce a single coupon type per submission.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        rs.getString("Code_"), rs.getString("Class_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("标题"), "Subject_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("生效时间"), "BeginDate_");
            DateField col3 = new DateField(grid, Lang.as("失效时间"), "EndDate_");
            DoubleField col4 = new DoubleField(grid, Lang.as("金额"), "Amount_");
            StringField col5 = new StringField(grid, Lang.as("优惠信息"), "ConfigInfo", 5);
            new StringField(grid, "Class_", "Class_");

            // 显示第二行数据
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 确认所勾选的优惠券，并逐张提交给服务端
     */
    public IPage confimCoupon() {
        // 判断是否可以使用此优惠券
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选优惠券"));
                return new RedirectPage(this, "FrmCoupon.selectCoupon");
            }
            // 判断是否同种类型优惠券可以一起选择
            String oldCouponClass = "";
            // Each coupon's class is compared with the previous one. For example, classes A, A, B
            // are rejected when B is reached.
            for (String arr : items) {
                String couponClass = arr.split("`")[1];
                if (!"".equals(oldCouponClass) && !oldCouponClass.equals(couponClass)) {
                    buff.setValue("msg", Lang.as("一次只能选择同一类型的优惠券！"));
                    return new RedirectPage(this, "FrmCoupon.selectCoupon");
                }
                oldCouponClass = couponClass;
            }
            // 判断是否可以使用这么多张
            ICoupon obj = (ICoupon) Application.getBean(this, oldCouponClass);
            final int maxSelect = obj.maxSelect();
            if (items.length > maxSelect) {
                buff.setValue("msg", String.format(Lang.as("当前优惠券一次最多允许使用%s张！"), maxSelect));
                return new RedirectPage(this, "FrmCoupon.selectCoupon");
            }
            String tbNo = this.getRequest().getParameter("tbNo");
            String cusCode = this.getRequest().getParameter("cusCode");
            // Coupons are sent one by one. If one fails, the loop stops with its message, and the
            // coupons already sent stay applied.
            for (String code : items) {
                ServiceSign svr = TradeServices.SvrCoupon.selectCoupon.callLocal(this, DataRow.of(
                        "CusCode_", cusCode,
                        "TBNo_", tbNo,
                        "Code_", code.split("`")[0]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmCoupon.selectCoupon");
                }
            }
            buff.setValue("msg", Lang.as("优惠券选择完成！"));
        }

        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * 根据优惠券配置选择可领取的赠品
     */
    public IPage selectFreePart() {
        // 此方法中不判断是否可以领取赠品，需要在读取到配置再进行判断
        UICustomPage jspPage = new UICustomPage(this);
        if (this.getClient().isPhone()) {
            jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        }
        jspPage.addCssFile("css/selectCoupon.css");
        jspPage.addScriptFile("js/selectCoupon-pc.js");
        jspPage.addScriptFile("js/layer/layer.js");

        String tbNo = this.getRequest().getParameter("tbNo");
        String cusCode = this.getRequest().getParameter("cusCode");
        String couponCode = this.getRequest().getParameter("couponCode");

        // 表单
        UIForm form = new UIForm(jspPage.getContent());
        form.setAction("FrmCoupon.confirmCoupon");
        form.addHidden("tbNo", tbNo);
        form.addHidden("cusCode", cusCode);
        form.addHidden("code", couponCode);
        form.setId("form2");
        // The page is shown without its header and top padding. On non-phone clients the notice
        // area gets a white background.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("$(\".page-header\").remove();");
            html.print("$('body').css('padding-top', 0);");
            if (!this.getClient().isPhone()) {
                html.print("$('.conponNotice').css('background-color', '#ffffff');");
            }
        });
        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("确定"), "javascript:confirmFreePartOD();");

        // 读取当前优惠券
        ServiceSign svr2 = TradeServices.SvrCoupon.getMyCoupon.callLocal(this, DataRow.of("Code_", couponCode));
        if (svr2.isFail()) {
            return jspPage.setMessage(svr2.message());
        }
        DataSet dataCoupon = svr2.dataOut();
        if (dataCoupon.eof()) {
            jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
            return jspPage;
        }
        // The coupon's Config_ JSON carries the limits in its head: Amount_ (order value per
        // gift), Num_ (fixed gift count) and SpareAmount_ (total gift value). Its rows list the
        // configured parts, with IsFree_ marking gifts.
        String config = dataCoupon.getString("Config_");
        DataSet data = new DataSet().setJson(config);
        double amount = data.head().getDouble("Amount_");
        int num = data.head().getInt("Num_");
        double spareAmount = data.head().getDouble("SpareAmount_");

        // When Num_ is 0, the gift count comes from the order. It adds up OriAmount_ of order
        // lines whose part is configured and not a gift, then divides by Amount_ and truncates.
        // For example, 250 over an Amount_ of 100 gives 2.
        if (num == 0) {
            // 未指定数量时，根据订单中参与优惠商品的金额计算可选赠品数量
            ServiceSign svr1 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet cdsTranB = svr1.dataOut();
            double tAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (data.locate("PartCode_", cdsTranB.getString("PartCode_")) && !data.getBoolean("IsFree_")) {
                    // 配置中有此商品，并且不是赠品时
                    tAmount += cdsTranB.getDouble("OriAmount_");
                }
            }
            num = (int) (tAmount / amount);
        }

        // 显示提示信息
        UIDiv conpon = new UIDiv(form);
        conpon.setCssClass("conponNotice");
        UISpan span = new UISpan(conpon);
        // A non-zero SpareAmount_ shows a value limit. Otherwise the notice shows the gift count.
        if (spareAmount != 0) {
            span.setText(Lang.as("您最多可以选择 %s 元以内的赠品！"), spareAmount);
        } else {
            span.setText(Lang.as("您最多可以选择%s个赠品！"), num);
        }

        // 创建数据集
        DataSet freeData = new DataSet();
        // Only configuration rows marked IsFree_ are copied, giving the list of gift parts.
        while (data.fetch()) {
            if (data.getBoolean("IsFree_")) {
                freeData.append();
                freeData.copyRecord(data.current());
            }
        }

        // 获取产品
        StringBuilder str = new StringBuilder();
        // The gift part codes are joined as "[P1,P2,P3]": "[" is added before the first record,
        // "]" after the last, and "," otherwise. One part gives "[P1]", and no gifts give an empty
        // string.
        while (freeData.fetch()) {
            if (freeData.recNo() == 1)
                str.append("[");
            str.append(freeData.getString("PartCode_"));
            if (freeData.recNo() == freeData.size())
                str.append("]");
            else
                str.append(",");
        }
        // That bracketed list is passed as SearchText_ to the product search, so the grid holds
        // the gift products returned for it.
        ServiceSign svr3 = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("SearchText_", str.toString()));
        if (svr3.isFail()) {
            jspPage.setMessage(svr3.message());
            return jspPage;
        }
        DataSet dataOut = svr3.dataOut();

        DataGrid grid = new DataGrid(form);
        grid.setDataSet(dataOut);
        grid.getPages().setPageSize(5000);

        AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
        select.setField("select");
        select.createText((record, html) -> {
            // Each checkbox value is "partCode`1", so quantity 1 is the default that
            // confirmFreePart splits out as Num_.
            html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`1\"/>", record.getString("Code_"));
        });

        ItField it = new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "Code_", 0).createText((record, html) -> html.println(record.getString("Code_")));
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
        col1.setShortName("");
        AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class3_", 6);
        col2.createText((record, html) -> {
            String partClass1 = record.getString("Class1_");
            if (!"".equals(record.getString("Class2_")))
                partClass1 += "-" + record.getString("Class2_");
            if (!"".equals(record.getString("Class3_")))
                partClass1 += "-" + record.getString("Class3_");
            html.print(partClass1);
        });
        AbstractField col8 = new StringField(grid, Lang.as("包装量"), "Rate1_", 3);
        AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col10 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 4);
        DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        // The quantity column is editable and starts at 1. Edits call onGridEdit on the page.
        col9.setReadonly(false).createText((record, html) -> html.print("1"));
        col9.getEditor().setOnUpdate("onGridEdit()");

        // 显示第二行数据
        if (this.getClient().isPhone()) {
            // 手机端以输入框编辑数量
            col9.createText((record, html) -> html.print("<input type=\"text\" name=\"num\" role='num' " +
                    "data-num_='%s' oninput=\"onGridEdit_phone(this);\" value=\"1\" style=\"width:4.5rem;" +
                    "text-align:left;padding:0.4rem;\"/>", record.getString("Code_")));
            grid.addLine().addItem(select, it, col1);
            grid.addLine().addItem(col8, col4).setTable(true);
            grid.addLine().addItem(col10, col9).setTable(true);
        }

        return jspPage;
    }

    /**
     * Receives the chosen free parts for a coupon and order, sends them to selectCoupon as rows of
     * one DataSet, and answers with a ResultMessage.
     */
    public void confirmFreePart() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = this.getRequest().getParameter("tbNo");
        String cusCode = this.getRequest().getParameter("cusCode");
        String code = this.getRequest().getParameter("code");
        // The parameter name includes "[]", matching how the page script posts the checkbox values
        // as an array.
        String[] freeParts = getRequest().getParameterValues("checkBoxName[]");
        if (freeParts == null || freeParts.length == 0) {
            rm.setMessage(Lang.as("请先选择需要的赠品"));
            this.getResponse().getWriter().print(rm);
            return;
        }

        // The head carries the customer, order and coupon. Each row holds one part and its
        // quantity. For example, "P1`3" becomes PartCode_ P1 with Num_ 3.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", cusCode).setValue("TBNo_", tbNo).setValue("Code_", code);
        for (String partCode : freeParts) {
            // partCode`1
            String[] arr = partCode.split("`");
            dataIn.append().setValue("PartCode_", arr[0]).setValue("Num_", arr[1]);
        }
        // This is the same selectCoupon service confimCoupon uses, but here it gets a DataSet with
        // part rows rather than a single row.
        ServiceSign svrCoupon = TradeServices.SvrCoupon.selectCoupon.callLocal(this, dataIn);

        if (svrCoupon.isFail()) {
            rm.setMessage(svrCoupon.message());
        } else {
            rm.setResult(true);
        }
        this.getResponse().getWriter().print(rm);
    }


    private static String jsEscape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Routes the requested function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
