/*
 * Annual rebate statistics page listing each customer's sales over a year-month range, with its
 * editable last-year and target amounts. `execute` fills its search form from the stored range
 * option and shows the rows returned by `SvrYearRebate.search`. `save` sends edited rows back to
 * `SvrYearRebate.save`, and `set` reads and writes the range option through `ApiVineOptions`.
 * `compute` queues a background recalculation, then redirects to `execute`, passing its message
 * through the "msg" key of the per-user buffer "FrmYearRebate". `execute` shows that message once
 * and then clears it. `detail` lists one customer's sale lines with totals, and the two export
 * methods queue Excel exports of the main and detail pages.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.YearRebateRange;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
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
 * Prototype scope makes Spring create a new form instance on each bean lookup, so the request
 * state held by the form is not shared between lookups.
 */
@Webform(module = "TOrd", name = "年度返点统计", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmYearRebate extends CustomForm {

    /**
     * Builds the main page: help text, a search form whose defaults come from the stored range,
     * the search service call, an editable result grid and an export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("年度返点统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按年月范围查询县级、省级代理销售金额，设置上年销售额、本年预期目标等"));
        section.addLine(Lang.as("重新计算前，请先设置好返点计算年月范围"));
        section.addLine(Lang.as("点击重新计算按钮，会按当前设置的返点计算年月范围重新计算"));

        // The stored range string is shown in the help here and split below to give the default
        // start and end months.
        String value = Application.getBean(YearRebateRange.class).getValue(this);
        section.addLine(Lang.as("当前计算年月范围：%s"), value);
        UISheetUrl section3 = new UISheetUrl(toolbar);
        section3.addUrl().setName(Lang.as("设置返点计算年月范围")).setSite("FrmYearRebate.set");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("重新计算"), "FrmYearRebate.compute");
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmYearRebate.save')");

        // This buffer name must match the one used in `compute`, because that is where the
        // redirect message is left for this page to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate")) {
            jspPage.addScriptFile("js/ord/commission/FrmYearRebate.js");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmYearRebate").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("客户类别"), "CusType_")));
            // The stored value is expected as "from-to". For example "202301-202312" gives
            // `ymFrom` 202301 and `ymTo` 202312. Any other number of parts leaves both at the
            // current year-month.
            String[] arr = value.split("-");
            String ymFrom = new FastDate().getYearMonth();
            String ymTo = new FastDate().getYearMonth();
            if (arr.length == 2) {
                ymFrom = arr[0];
                ymTo = arr[1];
            }
            // Both month fields accept only six digits in yyyyMM form and are required.
            search.addBlock(style.getDate(Lang.as("起始年月"), "YMFrom").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
            search.dataRow().setValue("YMFrom", ymFrom);
            search.addBlock(style.getDate(Lang.as("截止年月"), "YMTo").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
            search.dataRow().setValue("YMTo", ymTo);
            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search form's data row, holding the months, customer type and customer code, is
            // the service input. On failure the page shows the service message and no grid.
            ServiceSign svr = TradeServices.SvrYearRebate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            new StringField(grid, "cusCode", "CusCode_");
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("客户类别"), "CusType_", 4);
            StringField col8 = new StringField(grid, Lang.as("起始年月"), "YMFrom_", 4);
            StringField col9 = new StringField(grid, Lang.as("截止年月"), "YMTo_", 4);
            // Last-year sales and the yearly target are the only editable columns. Changing either
            // calls the page-side `compute()` script.
            DoubleField col3 = new DoubleField(grid, Lang.as("上年销售"), "LastYearAmount_");
            col3.getEditor().setOnUpdate("compute()");
            col3.setReadonly(false);
            DoubleField col4 = new DoubleField(grid, Lang.as("本年销售"), "Amount_");
            DoubleField col5 = new DoubleField(grid, Lang.as("扣点金额"), "RebateAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("本年目标"), "AmountTarget_");
            col6.getEditor().setOnUpdate("compute()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, Lang.as("超出金额"), "OverAmount_");

            // Each row's link opens `detail` with that row's customer code and month range as
            // parameters.
            OperaField opera = new OperaField(grid);
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmYearRebate.detail");
                url.putParam("cusCode", ds.getString("CusCode_"));
                url.putParam("ymFrom", ds.getString("YMFrom_"));
                url.putParam("ymTo", ds.getString("YMTo_"));
            });

            // Only phone clients get this stacked layout, with the row number, customer and link
            // on the first line and paired value columns below.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this search call, which `export`
            // passes to the export queue under the "FrmYearRebate.export" name.
            section2.addUrl().setSite("FrmYearRebate.export").setName(Lang.as("导出到Excel")).putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // The message is shown once and then blanked in the buffer, so reloading the page does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmYearRebate", "FrmYearRebate.export");
    }

    /**
     * Shows the stored range option in an editable field. Only a post that carries the "opera"
     * parameter is validated and saved.
     */
    public IPage set() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmVineOptions.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmYearRebate", Lang.as("年度返点统计"));
        header.setPageTitle(Lang.as("设置年月范围"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置客户年度销售统计计算年月范围"));

        YearRebateRange option = Application.getBean(YearRebateRange.class);
        String code = option.getKey();
        String name = option.getTitle();

        // The current value is read by this company's number and the option key, so each company
        // keeps its own range.
        DataSet dataOut = CspServer.target(ApiVineOptions.class) //
                .getOptionValue(this, DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (dataOut.isFail()) {
            jspPage.setMessage(dataOut.message());
            return jspPage;
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmYearRebate.set");
        // The stored value is copied into the form row so the field opens with it, before
        // `readAll` takes request values.
        form.current().copyValues(dataOut.current());
        new StringField(form, name, "Value_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

        // Without "opera" this is a first display, so the page returns before any validation or
        // save.
        String submit = getRequest().getParameter("opera");
        if (submit == null || "".equals(submit))
            return jspPage;
        String value = getRequest().getParameter("Value_");
        if (value == null || "".equals(value)) {
            jspPage.setMessage(Lang.as("计算年月范围不允许为空！"));
            return jspPage;
        }
        // The format checks only demand exactly two dash-separated parts, and the digits are not
        // checked. "202301-202312" passes, and "202301" fails here. "2023-01-12" fails below with
        // three parts. "202301-" also fails below, because Java's split drops the trailing empty
        // part and leaves one part.
        if (!value.contains("-")) {
            jspPage.setMessage(Lang.as("设置格式不正确！"));
            return jspPage;
        }
        if (value.split("-").length != 2) {
            jspPage.setMessage(Lang.as("设置格式不正确！"));
            return jspPage;
        }

        DataRow headIn = new DataRow();
        headIn.setValue("CorpNo_", getCorpNo());
        headIn.setValue("Code_", code);
        headIn.setValue("Name_", name);
        headIn.setValue("Value_", value);
        // The option is saved with its key and title, so the same key read above returns this
        // value.
        DataSet svr = CspServer.target(ApiVineOptions.class).saveOption(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        jspPage.setMessage(Lang.as("设置成功！"));
        return jspPage;
    }

    /**
     * Queues the yearly rebate recalculation for the stored range and always redirects back to the
     * main page. The outcome message travels through the shared buffer.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate")) {
            String value = Application.getBean(YearRebateRange.class).getValue(this);
            // With no stored range there is nothing to compute, so only a message is left and no
            // task is queued.
            if (Utils.isEmpty(value)) {
                buff.setValue("msg", Lang.as("提成计算年月还未维护，无法计算业务提成！"));
                return new RedirectPage(this, "FrmYearRebate");
            }

            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrTaskYearRebate.execute);
            // The whole range string, such as "202301-202312", goes to the task as `YM_`.
            svr.dataIn().head().setValue("YM_", value);
            // 设置前台提示的消息内容
            svr.setSubject(Lang.as("返点客户年度销售统计"));
            // The task runs later from the queue, so this page can only report that the request
            // was sent. The result appears in message management.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);

            buff.setValue("msg", Lang.as("您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！"));
            return new RedirectPage(this, "FrmYearRebate");
        }
    }

    /**
     * Handles the grid's save call. It reads the edited rows as JSON from the "data" parameter and
     * writes a `ResultMessage` straight to the response instead of returning a page.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty posted set counts as "no changes" and is answered without calling the service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        DataSet dataIn = new DataSet();
        // Only these six fields of each posted row are forwarded: the two editable amounts, the
        // customer code, the month range and `OverAmount_`. Other posted fields are dropped.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "LastYearAmount_", "AmountTarget_", "CusCode_", "YMFrom_", "YMTo_", "OverAmount_");
        }
        ServiceSign svr = TradeServices.SvrYearRebate.save.callLocal(this, dataIn);
        // The result flag is set to true only on success. On failure only the service message is
        // filled in.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Lists one customer's sale lines for a month range, with totals and an export link.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmYearRebate", Lang.as("年度返点统计"));
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户销售明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate.detail")) {
            // Customer and months arrive as the parameters set by the row link in `execute` and
            // are read through the buffer of this detail page.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer's short name is looked up by code for the help line.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            section.addLine(Lang.as("客户：%s(%s)"), cusName, cusCode);
            section.addLine(Lang.as("查询范围：%s-%s"), ymFrom, ymTo);

            ServiceSign svr = TradeServices.SvrYearRebate.detail.callLocal(this, DataRow.of("CusCode_", cusCode, "YMFrom_", ymFrom, "YMTo_", ymTo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col8 = new DoubleField(grid, Lang.as("扣点金额"), "RebateAmount_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // Totals are summed over every returned line. For example, amounts of 100 and 50 give
            // a sales total of 150.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "RebateAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("扣点金额")).setValue(sum.getDouble("RebateAmount_"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("FrmYearRebate.exportDetail").setName(Lang.as("导出到Excel")).putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // This buffer is separate from the main page's, so the message left by `compute` is
            // not shown here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the detail page, using the service id and export key carried by
     * the link built in `detail`.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmYearRebate.detail", "FrmYearRebate.exportDetail");
    }

    /**
     * Function dispatch is left entirely to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
