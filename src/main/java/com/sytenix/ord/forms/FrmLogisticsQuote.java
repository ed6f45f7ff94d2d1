/*
 * Serves the web pages for logistics quotes, which hold a per-region unit price set for one
 * logistics company. The list page searches quotes. Adding a quote takes three steps: appendStep1
 * sends the user to pick a company, appendHead creates the head, and the user is redirected to
 * modify. modify edits the head and lines through a CustomModifyDocument. appendBody, saveData and
 * deleteBody change lines of the quote whose number is read from the user buffer keyed
 * "FrmLogisticsQuote.modify". The Excel import needs importBefore to load the shared BaseArea and
 * province list into fields before importExecute checks and stores each row.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.LogisticsServicesConfig;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype-scoped, so each request gets its own instance and the import fields below are not
 * shared between users.
 */
@Webform(module = "TOrd", name = "物流报价单", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmLogisticsQuote extends CustomForm implements IimportExcel {
    /**
     * Province names loaded by importBefore; importExecute matches each row's province against
     * them, so it is null until importBefore has run.
     */
    private List<String> area1List;
    /**
     * Area lookup set by importBefore and reused by importExecute for the city and county lists of
     * each row.
     */
    private BaseArea base;

    /**
     * 查询物流报价单列表
     *
     * @return 页面结果
     * @throws ServiceExecuteException e
     */
    @Description(value = "查询物流报价单列表")
    public IPage execute() throws ServiceExecuteException {
        // 创建前端界面
        UICustomPage page = new UICustomPage(this);
        // The list page is assembled from header, footer, search form, grid and toolbar, in that
        // order.
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("物流报价单"));
        UIFooter footer = page.getFooter();

        // 判断权限，决定增加按钮显示
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        // The add button appears only when the passport for "base.product.manage" allows append.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmLogisticsQuote.appendStep1");
        }

        // Per-user buffer for this form; besides search state it carries the one-shot "msg" that
        // appendHead writes when creating a head fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmLogisticsQuote")) {
            // 创建搜索栏
            VuiForm search = new VuiForm(page.getContent());
            // The search posts back to the list action itself, so every search re-runs execute.
            search.buffer(buff).action("FrmLogisticsQuote").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // On phones the company filter starts hidden; on PC it uses the selectable display
            // mode together with the PC template id set below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // 特殊定制：pc版使用pc模板
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("报价单号"), "tbNo")));
            // The defaults are set on the row before readAll, so the number filter starts at "WL*"
            // and both dates start at today when nothing else is read in.
            search.dataRow().setValue("tbNo", "WL*");
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "dateFrom", "dateTo").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("dateFrom", new FastDate());
            search.dataRow().setValue("dateTo", new FastDate());
            // Status codes sent to the search service: "" all, "-2" valid, "0" draft, "1"
            // effective, "-1" voided.
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap("", Lang.as("所有单据"))
                    .toMap("-2", Lang.as("有效单据")).toMap("0", Lang.as("草稿状态")).toMap("1", Lang.as("生效状态"))
                    .toMap("-1", Lang.as("作废状态")));
            search.dataRow().setValue("Status_", "");
            search.addBlock(style.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog(new String[]{DialogConfig.showLogisticsDialog()})).display(display);
            // Stored form settings are loaded before the request is read, so posted values come
            // last.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 获取报价单列表数据
            DataSet dataOut = TradeServices.SvrLogisticsQuote.search.callLocal(this, search.dataRow()).elseThrow();
            // elseThrow raises ServiceExecuteException when the search service fails, so no grid
            // is built in that case.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            // 创建列表列
            AbstractField it = new ItField(grid);
            // The number column also takes Status_, and each number links to modify with its TBNo_
            // as the "tbNo" parameter.
            AbstractField col1 = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmLogisticsQuote.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
            StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Only phones get explicit grid lines; the PC grid shows the columns in the order they
            // were created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            // 建立 toolbar
            UIToolbar toolbar = page.getToolBar(this);
            // 帮助信息
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("对物流公司设置全国每个省市的单价"));

            // 快速转向
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 运费明细
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("运费明细查询"));
            url1.setSite("FrmLogisticsFeeDetail");

            // 仅指定帐套显示导入入口
            if ("171005".equals(this.getCorpNo())) {
                // The import entry is added only when the current account code equals the fixed
                // value tested above.
                UrlRecord url2 = section2.addUrl();
                url2.setName(Lang.as("导入物流报价单"));
                url2.setSite("FrmLogisticsQuote.importExcel");
            }

            // The message is shown once and then blanked in the buffer, so reloading the list does
            // not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    @Description(value = "选择物流公司")
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "SelectLogistics")) {
            // Stores the return action and title for the SelectLogistics page to read, then
            // redirects there.
            buff.setValue("selectTarget", "FrmLogisticsQuote.appendHead");
            buff.setValue("selectTitle", Lang.as("选择物流公司"));
        }
        return new RedirectPage(this, "SelectLogistics");
    }

    @Description(value = "创建报价单单头")
    public IPage appendHead() throws SupNotFindException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmLogisticsQuote")) {
            // The company chosen on the selection page arrives as the "logistics" parameter.
            String logistics = this.getRequest().getParameter("logistics");
            // 增加报价单头
            DataRow head = new DataRow();
            head.setValue("Logistics_", logistics);
            // The append service creates the head for that company and returns its new number in
            // TBNo_.
            ServiceSign svr = TradeServices.SvrLogisticsQuote.append.callLocal(this, head);
            // On failure the service message goes into the list buffer, and execute then shows it
            // once after the redirect.
            if (svr.isFail()) {
                // 传递提示信息到主页
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmLogisticsQuote");
            }
            String tbNo = svr.dataOut().getString("TBNo_");
            // The new number goes to modify as "tbNo", so editing starts on the head just created.
            return new RedirectPage(this, "FrmLogisticsQuote.modify").put("tbNo", tbNo);
        }
    }

    public IPage modify() throws WorkingException, DataValidateException {
        //构建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
        header.setPageTitle(Lang.as("修改物流报价单"));

        // The anonymous subclass fills the builder's hooks; the builder calls them and the
        // services set further down when execute runs.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
                // The head's Status_ is passed to the page script, so the client side can act on
                // draft and non-draft documents differently.
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                // The company is shown but read-only, so a quote cannot be moved to another
                // company after creation.
                new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true).setDialog("showLogisticsDialog");
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, Lang.as("省份"), "Area1_", 3);
                StringField col2 = new StringField(grid, Lang.as("城市"), "Area2_", 4);
                // 县/区
                StringField col4 = new StringField(grid, Lang.as("县/区"), "Area3_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                // The unit price can be edited only while the quote is a draft (status 0).
                col3.setReadonly(status != 0);
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                // Each row's remark link toggles the hidden row "tr<recNo>_1"; for example, record
                // 3 toggles "tr3_1".
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The delete column is added only for drafts, so effective and voided quotes
                // cannot lose lines here.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                // 设置第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                // 备注，非草稿状态时只读
                StringField col5 = new StringField(line1, Lang.as("备注"), "Remark_", 6);
                col5.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones the first row shows the delete button for drafts and the remark link
                // otherwise, then price, province and city, county, and remark.
                if (FrmLogisticsQuote.this.getClient().isPhone()) {
                    // 第一行
                    if (status == 0) {
                        grid.addLine().addItem(it, fdDelete);
                    } else {
                        grid.addLine().addItem(it, opera2);
                    }
                    grid.addLine().addItem(col3);
                    // 第二行
                    grid.addLine().addItem(col1, col2).setTable(true);
                    // 县/区行
                    grid.addLine().addItem(col4).setTable(true);
                    // 备注行
                    grid.addLine().addItem(col5);
                } else {
                    // On PC the remark row is hidden for records whose Remark_ is empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                return null;
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // New lines can be added only to drafts, matching the read-only rules above.
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), "FrmLogisticsQuote.appendBody");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                //添加帮助
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护物流报价单的内容"));
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums OriUP_ over all lines; for example, lines priced 5, 6 and 7 give 18.
                double totalOriUP = 0;
                // The cursor is reset first, so the loop covers the lines from the start.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("OriUP_");
                }
                //单价合计
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(totalOriUP).setId("totalOriUP");
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
            }
        };
        // The service names the builder uses to load the quote, save it and change its status.
        build.setFormId("FrmLogisticsQuote");
        build.setFormName(Lang.as("物流报价单"));
        build.setServiceDownload("SvrLogisticsQuote.download");
        build.setServiceModify("SvrLogisticsQuote.save");
        build.setServiceUpdateStatus("SvrLogisticsQuote.updateStatus");

        build.execute();
        return jspPage;
    }

    public IPage appendBody() {
        // The quote number comes from the modify page's buffer, so this page works only after a
        // quote has been opened in modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            //构建首页内容
            UICustomPage jspPage = new UICustomPage(this);
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmLogisticsQuote", Lang.as("物流报价单"));
            header.addLeftMenu("FrmLogisticsQuote.modify", Lang.as("修改物流报价单"));
            header.setPageTitle(Lang.as("添加物流报价"));
            UIToolbar toolbar = jspPage.getToolBar(this);
            //添加帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("省份城市选择框为必选"));
            section1.addLine(Lang.as("单价不能小于等于0"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmLogisticsQuote.appendBody");
            form.setId("logisticsBForm");

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));

            //自动初始化省份选框
            BaseArea base = Application.getBean(this, BaseArea.class);
            // Only the province options are filled at first; the city and county options are left
            // empty here and filled below only when a submission is rejected.
            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
            for (String area : area1List) {
                fdArea1.put(area, area);
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(form, Lang.as("县/区"), "Area3_");

            new StringField(form, Lang.as("单价"), "OriUP_");
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            // A first visit with nothing posted returns the empty form without validating.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }
            DataRow current = form.current();
            String msg = null;

            // 防止用户忘记选择，默认会选第一个城市（无）
            if (Lang.as("请选择").equals(current.getString("Area1_"))) {
                msg = Lang.as("请选择省份！");
            }
            if (Utils.isEmpty(msg) && (Utils.isEmpty(current.getString("Area2_"))
                    || Lang.as("请选择").equals(current.getString("Area2_"))
                    || Lang.as("(无)").equals(current.getString("Area2_")))) {
                msg = Lang.as("请选择城市！");
            }
            if (Utils.isEmpty(msg)) {
                // The price must be positive; for example, a posted 0 gives the message
                // "错误的金额：0.0".
                if (current.getDouble("OriUP_") <= 0) {
                    msg = Lang.as("错误的金额：") + current.getDouble("OriUP_");
                }
            }
            if (!Utils.isEmpty(msg)) {
                // On a rejected submission, the city options for the chosen province and the
                // county options for the key "province`city" are rebuilt, so the form comes back
                // with the user's choices selectable.
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
                jspPage.setMessage(msg);
                return jspPage;
            }

            // The line is tied to the buffered quote number before it goes to the service.
            String tbNo = jspPage.getValue(buff, "tbNo");
            form.current().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.SvrLogisticsQuote.appendBody.callLocal(this, form.current());
            if (!svr.isFail()) {
                jspPage.setMessage(Lang.as("保存成功"));
                // After a successful save the fields are cleared, so the next line can be entered
                // on the same page.
                form.current().clear();
            } else {
                jspPage.setMessage(svr.dataOut().message());
            }
            return jspPage;
        }
    }

    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // The "data" parameter is the JSON of the edited lines, loaded into a DataSet for the save
        // service.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty buffered number, or a failing service, is reported by writing the message
            // to the response and returning null; only success returns a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.SvrLogisticsQuote.Save.callLocal(this, dataSet);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // stopRun throws DataValidateException when no quote number is buffered, before any
            // delete is attempted.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到物流报价单号！"), "".equals(tbNo));
            //删除操作
            ServiceSign svr = TradeServices.SvrLogisticsQuote.deleteBody.callLocal(this, DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail())
                rm.setMessage(svr.dataOut().message());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // The outcome is written to the response as the ResultMessage, and the method returns
        // null.
        getResponse().getWriter().print(rm);
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch of function ids is left to the default handling in the parent form.
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // Declares the template columns and filling hints for the import page; the column codes
        // match the fields that importExecute reads.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addLine(Lang.as("填写省份时最好不加'省'"));
        page.addLine(Lang.as("填写城市时最好加上'市'"));
        page.addLine(Lang.as("填写县区时最好加上'县/区'"));
        page.addColumn("Logistics_", Lang.as("物流公司"));
        page.addColumn("Area1_", Lang.as("省份"));
        page.addColumn("Area2_", Lang.as("城市"));
        page.addColumn("Area3_", Lang.as("县/区"));
        page.addColumn("OriUP_", Lang.as("单价"));
        page.addColumn("Remark_", Lang.as("备注"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
        // Runs before the rows: builds a BaseArea on the import handle's session and caches the
        // province list for importExecute.
        this.base = new BaseArea();
        base.setSession(handle.getSession());
        this.area1List = base.getBaseArea("Area1_");
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            String logistics = current.getString("Logistics_");
            String area1 = current.getString("Area1_");
            String area2 = current.getString("Area2_");
            String area3 = current.getString("Area3_");
            // OriUP_ is read as a Double, and a null or non-positive value is rejected below as a
            // wrong amount.
            Double oriup = current.getDouble("OriUP_");

            // Company, province and city are required; county is optional.
            if (Utils.isBlank(logistics)) {
                throw new WorkingException(Lang.as("物流公司不能为空"));
            }
            if (Utils.isBlank(area1)) {
                throw new WorkingException(Lang.as("省份不能为空"));
            }
            if (Utils.isBlank(area2)) {
                throw new WorkingException(Lang.as("城市不能为空"));
            }
            if (oriup == null || oriup <= 0) {
                throw new WorkingException(Lang.as("金额错误"));
            }

            // The check service receives the company under Name_, and isOkElseThrow fails the row
            // when the company check does not pass.
            current.setValue("Name_", logistics);
            LogisticsServicesConfig.TAppLogistics.searchLogisticsForCheck.callLocal(handle, current).isOkElseThrow();

            // Provinces shorter than two characters are rejected before suffix stripping, so the
            // stripped name cannot end up empty.
            if (area1.length() < 2) {
                throw new WorkingException(Lang.as("省份填写错误"));
            }
            // One trailing "省" or "市" is removed to match the stored names; for example, "广东省"
            // becomes "广东" and "北京市" becomes "北京", while "台湾省" is kept whole.
            if (area1.endsWith(Lang.as("省")) || area1.endsWith(Lang.as("市"))) {
                if (!Lang.as("台湾省").equals(area1)) {
                    area1 = area1.substring(0, area1.length() - 1);
                }
            }
            // The province is copied to an effectively final variable so the lambda can use it.
            String innerArea1 = area1;
            area1List.stream()
                    .filter(a1 -> a1.equals(innerArea1))
                    .findAny()
                    .orElseThrow(() -> new WorkingException(Lang.as("省份填写错误")));

            if (area2.length() < 2) {
                throw new WorkingException(Lang.as("城市填写错误"));
            }
            // City names are looked up under the stripped province name, so a city is accepted
            // only under its own province.
            List<String> area2List = base.getBaseArea(area1);
            area2List.stream()
                    .filter(a2 -> a2.equals(area2))
                    .findAny()
                    .orElseThrow(() -> new WorkingException(Lang.as("城市填写错误")));

            // The county is checked only when given, against the list keyed "province`city", for
            // example "广东`广州市".
            if (!Utils.isEmpty(area3)) {
                List<String> area3List = base.getBaseArea(String.format("%s`%s", area1, area2));
                area3List.stream()
                        .filter(item -> item.equals(area3))
                        .findAny()
                        .orElseThrow(() -> new WorkingException(Lang.as("县区填写错误")));
            }

            // Every imported row creates a new quote head for its company and then adds itself as
            // the line of that head, so ten rows give ten quotes.
            DataSet dataHead = TradeServices.SvrLogisticsQuote.appendHead.callLocal(handle, DataRow.of("Logistics_", logistics)).elseThrow();
            String tbNo = dataHead.current().getString("TBNo_");

            DataSet dataBody = TradeServices.SvrLogisticsQuote.appendBody.callLocal(handle, current.setValue("TBNo_", tbNo)).elseThrow();
            // The result carries the new line's UID_ from the body service's output.
            return ImportResult.succeed(dataBody.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            // Every check failure and service error above becomes a failed result that carries the
            // exception's message.
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
}
