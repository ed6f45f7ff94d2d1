/*
 * Renders a department sales performance report, with two drill-down pages and Excel export.
 * execute() reads a department level and a date range and calls the SvrBussinessDept search
 * service. It shows one row per department, as scrolling cards on phones or a paged grid
 * elsewhere, with totals in the toolbar. Each row links to searchByDeptDetail and searchTBDetail
 * with deptCode, startDate and endDate, which those pages read back to prefill their own search
 * forms before calling searchDetail or searchBussinessDetail. Each page keeps its search values in
 * a per-user MemoryBuffer named after itself, and its export link carries the service id and
 * export key that export() or exportTBDetail() hand to ExportExcelQueue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the report under the TOrd module in the management report menu group, gated by the
 * sell.report.total permission; prototype scope makes Spring create a new instance each time the
 * bean is requested from the container.
 */
@Webform(module = "TOrd", name = "部门业绩统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmBussinessDept extends CustomForm {

    /**
     * Builds the summary page in a fixed order: help text, search form with defaults, service
     * call, result view, toolbar totals, export link, and finally any buffered message. If the
     * service call fails, the method returns early with only the service's message added to the
     * page.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("部门业绩统计"));

        UIToolbar toolBar = jspPage.getToolBar();

        // The help lines explain that the discount quantity and discount amount columns count the
        // temporary discount virtual items on the documents.
        var section1 = new UISheetHelp(toolBar);
        section1.addLine(Lang.as("部门业绩统计"));
        section1.addLine(Lang.as("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额"));

        // The buffer is keyed by the user code and this page's name, so each user's summary search
        // is stored apart from the two detail pages. Try-with-resources closes it on every exit,
        // including the early return when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBussinessDept")) {
            // 开始检索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // A fresh DataRow holds this request's search values, and it is this row that is later
            // passed to the service as input.
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();

            // The template id joins the class simple name with the method name, giving
            // FrmBussinessDept_execute_search, which keeps this form's template distinct from the
            // ones used by the detail pages.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The level selector offers six option keys, from "8" to "28" in steps of four. The
            // key, not the translated label, is what ends up in level_ and is sent to the service.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("部门层级"), "level_")
                            .toMap("8", Lang.as("一级部门"))
                            .toMap("12", Lang.as("二级部门"))
                            .toMap("16", Lang.as("三级部门"))
                            .toMap("20", Lang.as("四级部门"))
                            .toMap("24", Lang.as("五级部门"))
                            .toMap("28", Lang.as("六级部门"))
            ));
            // Defaults to the first-level option. The default is written before loadConfig and
            // readAll run, so those calls start from a row that already has a level.
            search.dataRow().setValue("level_", "8");

            search.addBlock(style.getDate(Lang.as("起始日期"), "start_date_").required(true));
            search.addBlock(style.getDate(Lang.as("截止日期"), "end_date_").required(true));
            // The default range is the current month: toMonthBof gives its first day and
            // toMonthEof its last, so any date in March yields the first through the last of
            // March.
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().getDate());

            // 载入配制文件
            search.loadConfig(this);
            // loadConfig and readAll run only after every default is in the row, so the row they
            // work on already holds level_, start_date_ and end_date_.
            search.readAll(getRequest(), "submit");

            // 发起服务端数据查询
            ServiceSign svr = TradeServices.SvrBussinessDept.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // dataOut feeds the view, the totals below and, through the service id and export key,
            // the Excel export.
            DataSet dataOut = svr.dataOut();

            // 用于手机端展示
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var scrollMutiPage = new ScrollMutiPage();
                // Cards load 50 records per page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var style2 = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                var line1 = new VuiBlock3101(chunk);
                line1.slot0(style2.getIt());
                line1.slot1(styleCommon.getUserField(Lang.as("负责人"), "SalesCode_", "SalesName").row());
                // The URL supplier reads DeptCode_ from dataOut's current record as each card
                // renders, while the dates come from the search row after readAll, so the
                // drill-down uses the same range as this report.
                line1.slot2(style2.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmBussinessDept.searchByDeptDetail")
                            .putParam("deptCode", dataOut.getString("DeptCode_"))
                            .putParam("startDate", search.dataRow().getString("start_date_"))
                            .putParam("endDate", search.dataRow().getString("end_date_"));
                    return url.getUrl();
                }));

                var line2 = new VuiBlock2101(chunk);
                line2.slot0(style2.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(style2.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                var line3 = new VuiBlock2101(chunk);
                line3.slot0(style2.getRowNumber(Lang.as("批发金额"), "OutAmount_"));
                line3.slot1(style2.getRowNumber(Lang.as("零售金额"), "ListAmount_"));

                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style2.getRowNumber(Lang.as("优惠数量"), "VirtualNum"));
                line4.slot1(style2.getRowNumber(Lang.as("优惠金额"), "VirtualAmount"));

                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style2.getRowNumber(Lang.as("总金额"), "Amount_"));
                line5.slot1(style2.getRowNumber(Lang.as("成本"), "CostAmount_"));

                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style2.getRowNumber(Lang.as("毛利"), "Profit_"));
                // ProfitRate_ is shown as its raw number with a percent sign appended, so 12.5
                // displays as 12.5%; no scaling is done here.
                line6.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> dataOut.getDouble("ProfitRate_") + "%"));

                var line7 = new VuiBlock2101(chunk);
                line7.slot0(style2.getRowString(Lang.as("部门名称"), "DeptName_"));
                line7.slot1(style2.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmBussinessDept.searchTBDetail")
                            .putParam("deptCode", dataOut.getString("DeptCode_"))
                            .putParam("startDate", search.dataRow().getString("start_date_"))
                            .putParam("endDate", search.dataRow().getString("end_date_"));
                    return url.getUrl();
                }).text(Lang.as("单据明细")));
            } else {
                // 查询结果展示
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new UserField(grid, Lang.as("负责人"), "SalesCode_", "SalesName");
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("批发金额"), "OutAmount_", 4);
                new DoubleField(grid, Lang.as("优惠数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "VirtualAmount", 4);
                new DoubleField(grid, Lang.as("零售金额"), "ListAmount_", 4);
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                // createUrl's callback receives the row being rendered as ds, so each link carries
                // that row's DeptCode_ plus the report's date range. It uses the parameter names
                // deptCode, startDate and endDate, which searchByDeptDetail reads back.
                new OperaField(grid).setValue(Lang.as("内容")).createUrl((ds, url) -> url
                        .setSite("FrmBussinessDept.searchByDeptDetail")
                        .putParam("deptCode", ds.getString("DeptCode_"))
                        .putParam("startDate", search.dataRow().getString("start_date_"))
                        .putParam("endDate", search.dataRow().getString("end_date_")));
                // Same parameters as the previous column but aimed at searchTBDetail, which reads
                // the same three names.
                new OperaField(grid).setValue(Lang.as("单据明细")).createUrl((ds, url) -> url
                        .setSite("FrmBussinessDept.searchTBDetail")
                        .putParam("deptCode", ds.getString("DeptCode_"))
                        .putParam("startDate", search.dataRow().getString("start_date_"))
                        .putParam("endDate", search.dataRow().getString("end_date_"))
                );
            }

            // 数据合计
            var section2 = new UISheetLine(toolBar);
            section2.setCaption(Lang.as("数据合计"));
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_",
                    "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("批发金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("ListAmount_"));
            // amount and profit are kept in locals because the margin calculation below needs them
            // again.
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The margin item is skipped when the total amount is zero, which avoids dividing by
            // zero. For example, profit 250 over amount 1000 gives 250 / 1000 * 100 = 25, which is
            // then passed to Utils.roundTo with -2.
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(
                        Utils.roundTo(profit / amount * 100, -2));
            }

            // Excel导出
            var section3 = new UISheetExportUrl(toolBar);
            var url1 = section3.addUrl();
            url1.setName(Lang.as("导出XLS"));
            url1.setSite("FrmBussinessDept.export");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            url1.putParam("redirectPage", "FrmBussinessDept");

            // A message left in the buffer under msg is shown once: it is cleared right after
            // being put on the page, so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 导出Excel
     */
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue. The return page is taken from the request's
        // redirectPage parameter, which the summary and department-detail pages set to themselves;
        // the second argument names this action.
        return new ExportExcelQueue(this).export(getRequest().getParameter("redirectPage"), "FrmBussinessDept.export");
    }

    /**
     * Breaks one department's figures down over a date range and is reached from the summary
     * page's content link. It reads deptCode, startDate and endDate, prefills its search form with
     * them and calls searchDetail. It then shows rows with a sales user column, plus the same
     * totals and export as the summary page.
     */
    public IPage searchByDeptDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("查看部门详情"));
        header.addLeftMenu("FrmBussinessDept", Lang.as("部门业绩统计"));
        UIToolbar toolBar = jspPage.getToolBar();

        var section1 = new UISheetHelp(toolBar);
        section1.addLine(Lang.as("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额"));

        // A buffer key of its own keeps this page's values apart from the summary page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBussinessDept.searchByDeptDetail")) {
            // 获取上一页的检索条件并设置到当前检索栏位
            var startDate = jspPage.getValue(buff, "startDate");
            var endDate = jspPage.getValue(buff, "endDate");
            var deptCode = jspPage.getValue(buff, "deptCode");

            // 开始检索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_searchByDeptDetail_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getCodeName(Lang.as("部门名称"), "DeptCode_",
                    DialogConfig.showDepartmentDialog())));
            // All DeptEntity records are loaded in one batch so that deptCode can be turned into a
            // display name for the department code-name field.
            var deptList = EntityQuery.findBatch(this, DeptEntity.class);
            var deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
            // The code and the resolved name go into both the search row and the buffer, under
            // DeptCode_ and DeptCode__name, so the form and its buffer hold the same department.
            search.dataRow().setValue("DeptCode_", deptCode);
            search.dataRow().setValue("DeptCode__name", deptName);
            buff.setValue("DeptCode_", deptCode);
            buff.setValue("DeptCode__name", deptName);

            search.addBlock(style.getDate(Lang.as("起始日期"), "start_date_").required(true));
            // The dates from the link replace the current-month defaults used on the summary page.
            // They are written to the buffer as well, keeping it in step with the search row.
            search.dataRow().setValue("start_date_", startDate);
            buff.setValue("start_date_", startDate);

            search.addBlock(style.getDate(Lang.as("截止日期"), "end_date_").required(true));
            search.dataRow().setValue("end_date_", endDate);
            buff.setValue("end_date_", endDate);

            // 载入配制文件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 发起服务端数据查询
            ServiceSign svr = TradeServices.SvrBussinessDept.searchDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var style2 = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                // The phone cards here use two-slot blocks, except for the department name, which
                // sits alone in a one-slot block at the end.
                var line1 = new VuiBlock2101(chunk);
                line1.slot0(style2.getIt());
                line1.slot1(styleCommon.getUserField(Lang.as("业务名称"), "SalesCode_", "SalesName").row().hideTitle());
                var line2 = new VuiBlock2101(chunk);
                line2.slot0(style2.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(style2.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                var line3 = new VuiBlock2101(chunk);
                line3.slot0(style2.getRowNumber(Lang.as("批发金额"), "OutAmount_"));
                line3.slot1(style2.getRowNumber(Lang.as("零售金额"), "ListAmount_"));

                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style2.getRowNumber(Lang.as("优惠数量"), "VirtualNum"));
                line4.slot1(style2.getRowNumber(Lang.as("优惠金额"), "VirtualAmount"));

                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style2.getRowNumber(Lang.as("总金额"), "Amount_"));
                line5.slot1(style2.getRowNumber(Lang.as("成本"), "CostAmount_"));

                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style2.getRowNumber(Lang.as("毛利"), "Profit_"));
                line6.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> dataOut.getDouble("ProfitRate_") + "%"));

                var line7 = new VuiBlock1101(chunk);
                line7.slot0(style2.getRowString(Lang.as("部门名称"), "DeptName_"));
            } else {
                // 查询结果展示
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("部门名称"), "DeptName_", 5);
                new UserField(grid, Lang.as("业务名称"), "SalesCode_", "SalesName");
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("批发金额"), "OutAmount_", 4);
                new DoubleField(grid, Lang.as("优惠数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "VirtualAmount", 4);
                new DoubleField(grid, Lang.as("零售金额"), "ListAmount_", 4);
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            }
            // 数据合计
            var section2 = new UISheetLine(toolBar);
            section2.setCaption(Lang.as("数据合计"));
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_",
                    "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("批发金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("ListAmount_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(
                        Utils.roundTo(profit / amount * 100, -2));
            }
            // Excel导出
            var section3 = new UISheetExportUrl(toolBar);
            var url1 = section3.addUrl();
            url1.setName(Lang.as("导出XLS"));
            url1.setSite("FrmBussinessDept.export");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            // redirectPage points back to this page, so export() receives the department-detail
            // page as its return page.
            url1.putParam("redirectPage", "FrmBussinessDept.searchByDeptDetail");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists document lines for one department and date range and is reached from the summary
     * page's document link. It prefills a date-range field and puts DeptCode_ into the row without
     * a visible field. It then calls searchBussinessDetail and totals quantity, spare quantity and
     * amount.
     */
    public IPage searchTBDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBussinessDept", Lang.as("部门业绩统计"));
        header.setPageTitle(Lang.as("查看单据明细"));

        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBussinessDept.searchTBDetail")) {
            // These values are read the same way as on the department-detail page, from the names
            // the summary page's link uses.
            var deptCode = jspPage.getValue(buff, "deptCode");
            var startDate = jspPage.getValue(buff, "startDate");
            var endDate = jspPage.getValue(buff, "endDate");

            // 开始检索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_searchTBDetail_search");
            // A single date-range block is bound to both start_date_ and end_date_.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("起始日期"), "start_date_", "end_date_")
            ));
            search.dataRow().setValue("start_date_", startDate);
            buff.setValue("start_date_", startDate);
            search.dataRow().setValue("end_date_", endDate);
            buff.setValue("end_date_", endDate);
            // DeptCode_ has no block in this form. It is written straight into the row so that the
            // service input carries the linked department code.
            search.dataRow().setValue("DeptCode_", deptCode);

            // 载入配制文件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 发起服务端数据查询
            ServiceSign svr = TradeServices.SvrBussinessDept.searchBussinessDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var style2 = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                var line1 = new VuiBlock2101(chunk);
                line1.slot0(style2.getIt());
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").row());

                var line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("单据编号"), "TBNo_", "It_").row());
                line2.slot1(style2.getRowNumber(Lang.as("数量"), "Num_"));

                var line3 = new VuiBlock2101(chunk);
                // TBDate_ is read as a datetime and only its date part is shown.
                line3.slot0(styleCommon.getCustomRowString(Lang.as("单据日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                line3.slot1(styleCommon.getRowCusField(Lang.as("客户简称"), "CusCode_", "CusName_"));

                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style2.getRowNumber(Lang.as("数量"), "Num_"));
                line4.slot1(style2.getRowNumber(Lang.as("标准价"), "GoodUP_"));

                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style2.getRowNumber(Lang.as("折数"), "Discount_"));
                line5.slot1(style2.getRowNumber(Lang.as("单价"), "OriUP_"));

                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style2.getRowNumber(Lang.as("金额"), "Amount_"));
                line6.slot1(style2.getRowNumber(Lang.as("赠品数量"), "SpareNum_"));

                var line7 = new VuiBlock2101(chunk);
                line7.slot0(styleCommon.getPartClassField().row());
                line7.slot1(styleCommon.getUserField(Lang.as("业务人员"), "SalesCode_", "SalesName").row());
            } else {
                // 查询结果展示
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);

                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
                // Category text joins Class1_ with Class2_ and Class3_ using hyphens and skips any
                // empty level. Class1_ A, Class2_ B and an empty Class3_ give A-B; with Class2_
                // empty and Class3_ C the result is A-C.
                new StringField(grid, Lang.as("商品类别"), "Class1_", 6).createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            }
            // 数据合计
            var section2 = new UISheetLine(toolBar);
            section2.setCaption(Lang.as("数据合计"));
            var sum = new SumRecord(dataOut);
            // Only quantity, spare quantity and amount are totalled on this page, so no margin
            // item appears.
            sum.addField("Num_", "SpareNum_", "Amount_").run();
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
            // Excel导出
            var section3 = new UISheetExportUrl(toolBar);
            // This link targets exportTBDetail and sends no redirectPage, because that action
            // fixes its return page itself.
            section3.addUrl().setSite("FrmBussinessDept.exportTBDetail")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportTBDetail() throws WorkingException {
        // Passes searchTBDetail as the return page and exportTBDetail as the action name, without
        // reading a redirectPage parameter.
        return new ExportExcelQueue(this).export("FrmBussinessDept.searchTBDetail", "FrmBussinessDept.exportTBDetail");
    }

    /**
     * Sends every funcId to the base class's default handling through callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
