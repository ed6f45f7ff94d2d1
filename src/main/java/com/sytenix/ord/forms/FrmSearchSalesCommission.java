/*
 * Serves a sales-commission enquiry page: a search by year-month (and, for permitted users, by
 * salesperson) whose rows link to a per-salesperson detail page with totals and an Excel export
 * link. The recompute action only queues a background task and redirects back. It passes its
 * outcome through a per-user MemoryBuffer keyed by the class name, which the search page shows
 * once and then clears. A separate page reads and saves the company option holding the year-month
 * used by recompute. The user option AllowSearchAllCommission gates the option page link, the
 * salesperson filter and saving that option.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SalesCommissionYM;
import site.diteng.common.admin.services.options.user.AllowSearchAllCommission;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new form instance for each bean lookup, so request-bound
 * values are not carried between uses of one singleton.
 */
@Webform(module = "TOrd", name = "业务提成查询", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmSearchSalesCommission extends CustomForm {

    /**
     * Used only by detail, to turn the salesperson code into a display name for the help text.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("业务提成查询"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按年月查询各业务销售提成"));
        section.addLine(Lang.as("重新计算前，请先设置好提成计算年月"));
        section.addLine(Lang.as("点击重新计算按钮，会按当前设置的提成计算年月重新计算业务销售提成"));

        // The help text shows the year-month that recompute will use; it may be empty, in which
        // case compute refuses to queue the task.
        String value = Application.getBean(SalesCommissionYM.class).getValue(this);
        section.addLine(Lang.as("当前提成计算年月：%s"), value);

        // Only the exact value "on" grants the extra rights; any other value, including an unset
        // option, hides the option link and the salesperson filter.
        boolean allowSearchOther = "on".equals(Application.getBean(AllowSearchAllCommission.class).getValue(this));
        if (allowSearchOther) {
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("设置提成计算年月")).setSite("FrmSearchSalesCommission.set");
        }

        // 底部菜单
        UIFooter footer = jspPage.getFooter();
        // The button posts to compute, which redirects back here, so its message is displayed by
        // the buffer check at the end of this method.
        footer.addButton(Lang.as("重新计算"), "FrmSearchSalesCommission.compute");

        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSearchSalesCommission.class.getSimpleName())) {
            // The buffer key matches the one in compute, which is what lets a message written
            // there be read below.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSearchSalesCommission").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 1. 计算年月
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("计算年月"), "YM_")
                            .pattern("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .dialog(DialogConfig.showYMDialog())
                            .required(true)));
            // Defaults the year-month to the current month in yyyyMM form, for example 202405,
            // which satisfies the six-digit pattern above. It is set before loadConfig and readAll
            // so those later steps can replace it with submitted or buffered input.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());

            if (allowSearchOther) {
                // 2. 业务人员
                search.addBlock(style
                        .getCodeName(Lang.as("业务人员"), "SalesCode_",
                                DialogConfig.showUserDialog())
                        .placeholder(Lang.as("请点击获取业务人员")));
            }

            // 刷新
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The form row holds YM_ and, when the filter is shown, SalesCode_; on failure the
            // page shows only the service message and no grid.
            ServiceSign svr = TradeServices.SvrSearchSalesCommission.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("计算年月"), "YM_", 4);
            UserField col2 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
            col2.setShortName("");
            // Captions are added in order, so a row's Level_ picks the caption at its position,
            // with the first reserved for an abnormal level.
            RadioField col3 = new RadioField(grid, Lang.as("业务等级"), "Level_", 4);
            col3.add(Lang.as("等级异常"), Lang.as("等级1"), Lang.as("等级2"), Lang.as("等级3"));
            DoubleField col4 = new DoubleField(grid, Lang.as("提成金额"), "Amount_");
            OperaField opera = new OperaField(grid);

            // Each row links to detail with the row's salesperson and year-month, which detail
            // reads back through its own buffer.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSearchSalesCommission.detail");
                url.putParam("salesCode", ds.getString("SalesCode_"));
                url.putParam("ym", ds.getString("YM_"));
            });

            // A custom multi-line layout is set only for phones; other clients keep the default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // Clearing the message after showing it stops a page refresh from repeating a stale
            // notice from compute.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues a recompute instead of running it, then redirects to the search page with a status
     * message left in the shared buffer.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSearchSalesCommission.class.getSimpleName())) {
            String value = Application.getBean(SalesCommissionYM.class).getValue(this);
            // Without a configured year-month nothing is queued; the error text goes through the
            // buffer so the redirected page can display it.
            if (Utils.isEmpty(value)) {
                buff.setValue("msg", Lang.as("提成计算年月还未维护，无法计算业务提成！"));
                return new RedirectPage(this, "FrmSearchSalesCommission");
            }
            // The async request carries the option's year-month in its head as YM_ and uses it in
            // the subject, so queued tasks for different months can be told apart.
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrTaskComputeCommission.execute);
            svr.dataIn().head().setValue("YM_", value);
            svr.setSubject(Lang.as("业务提成重新计算") + value);

            // Only appends the request to the local queue; the result is reported elsewhere, as
            // the message text tells the user.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            buff.setValue("msg", Lang.as("您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！"));
            return new RedirectPage(this, "FrmSearchSalesCommission");
        }
    }

    /**
     * Shows the current year-month option and, when the request carries a non-empty opera
     * parameter, validates and saves a new value on the same call.
     */
    public IPage set() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmVineOptions.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmSearchSalesCommission.class.getSimpleName(), Lang.as("业务提成查询"));
        header.setPageTitle(Lang.as("设置计算年月"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置业务销售提成计算年月"));

        SalesCommissionYM option = Application.getBean(SalesCommissionYM.class);
        String code = option.getKey();
        String name = option.getTitle();

        // Loads the stored option row for this company and option key; a failed lookup ends the
        // page with the service message.
        DataSet dataOut = CspServer.target(ApiVineOptions.class)
                .getOptionValue(this, DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (dataOut.isFail()) {
            jspPage.setMessage(dataOut.message());
            return jspPage;
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSearchSalesCommission.set");
        // Copying the stored row first means the field shows the saved value, and readAll then
        // lets posted input override it.
        form.current().copyValues(dataOut.current());

        new StringField(form, name, "Value_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        // The save button submits the form through script using its generated id, so the form id
        // must be set before this line.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

        // 计算页面请求
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // The permission is checked only when saving; anyone who can open the page can still
            // view the current value.
            if (!"on".equals(Application.getBean(AllowSearchAllCommission.class).getValue(this))) {
                jspPage.setMessage(Lang.as("您没有设置提成计算年月的权限"));
                return jspPage;
            }
            // The new value is taken straight from the request parameter rather than from the form
            // row read above.
            String value = getRequest().getParameter("Value_");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage(Lang.as("计算年月不允许为空"));
                return jspPage;
            }

            // The row saved holds company, option key, option title and new value, matching the
            // key used for the read above.
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("Code_", code);
            headIn.setValue("Name_", name);
            headIn.setValue("Value_", value);
            DataSet svr = CspServer.target(ApiVineOptions.class).saveOption(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            jspPage.setMessage(Lang.as("计算年月 设置成功"));
        }

        return jspPage;
    }

    /**
     * Shows the commission lines behind one salesperson and month, with totals and an export link.
     */
    public IPage detail() throws UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmSearchSalesCommission.class.getSimpleName(), Lang.as("业务提成查询"));
        header.setPageTitle(Lang.as("提成明细"));

        // 缓存处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSearchSalesCommission.class.getSimpleName() + ".detail")) {
            String ym = jspPage.getValue(buff, "ym");
            String salesCode = jspPage.getValue(buff, "salesCode");

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询业务销售提成明细"));
            section.addLine(Lang.as("查询年月：%s"), ym);
            // The name comes from the cached user list and is shown alongside the raw code.
            section.addLine(Lang.as("业务人员：%s(%s)"), userList.getName(salesCode), salesCode);

            ServiceSign svr = TradeServices.SvrSearchSalesCommission.detail.callLocal(this,
                    DataRow.of("YM_", ym, "SalesCode_", salesCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            UserField col11 = new UserField(grid, Lang.as("主责业务"), "UserCode_", "UserName_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField( grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col9 = new DoubleField(grid, Lang.as("提成比例"), "Scale_");
            DoubleField col10 = new DoubleField(grid, Lang.as("提成金额"), "Amount_");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col11).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // Sums sales amount and commission amount across every returned row; for rows with
            // amounts 100 and 250 the sales total shown is 350.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("提成金额")).setValue(sum.getDouble("Amount_"));

            // The export link carries the service id and export key from this call, so the export
            // can repeat the same query.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("FrmSearchSalesCommission.exportDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Like the search page, a buffered message is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands off to ExportExcelQueue, naming the detail page as the data source and this method as
     * the export entry.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSearchSalesCommission.detail",
                "FrmSearchSalesCommission.exportDetail");
    }

    /**
     * Defers every function id to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
