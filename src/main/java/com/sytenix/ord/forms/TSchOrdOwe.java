/*
 * Builds an order-shortage report. execute gathers search filters, calls the shortage search
 * service and shows one row per item: cards on phones, a paged grid otherwise, plus totals and
 * links. detail reruns the saved filters for one item code through the detail service, and the
 * export methods hand Excel jobs to a queue or write a customer PDF. The methods share a per-user
 * buffer keyed by this form's name. execute writes "searchData" there for detail to read, and
 * exportPdf writes "msg" there before redirecting back to execute, which shows the message once
 * and clears it. detail therefore expects execute to have run first.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TSchOrdOweReport;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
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
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the TOrd module's management reports and requires the
 * sell.report.process permission; prototype scope gives each lookup a fresh instance, so
 * per-request state is not shared between requests.
 */
@Webform(module = "TOrd", name = "订单欠货分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope("prototype")
public class TSchOrdOwe extends CustomForm {

    /**
     * Main report page. It builds the filter form, saves the filters, calls the search service,
     * renders the result for the client type, then adds totals, links and any pending message from
     * the shared buffer.
     */
    public IPage execute() {
        // 快速查询
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单欠货分析"));

        // 查询条件框架
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助说明
        UISheetHelp section_1 = new UISheetHelp(toolbar);
        section_1.addLine(Lang.as("未完数量即订单未完成数量"));
        // The help line states the formula shown to users: for example, 10 unfinished and 4 in
        // stock gives 6 owed.
        section_1.addLine("%s=%s-%s", Lang.as("欠货数量"), Lang.as("未完数量"), Lang.as("库存数量"));

        // 缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe")) {
            // Registers a page script call that runs on the client; it produces no server-side
            // data.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 保存搜索条件
            DataRow current = new DataRow();
            // Defaults: order numbers matching OD* and dates from the first to the last day of the
            // current month. They go into current before readAll so the form has starting values.
            current.setValue("TBNo_", "OD*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // display holds the visibility ordinal for the optional filters: hidden by default on
            // phones, selectable on desktops.
            int display;
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer and current row ties the form's values to this user's saved state
            // for the TSchOrdOwe form.
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchOrdOwe");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // Phone and desktop use separate template ids, so their layouts are configured
                // independently.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleDefault formStyleDefault = search.defaultStyle();
            // Order number and the order date range pass 0 instead of display, so they do not
            // follow the phone/desktop choice made above.
            search.addBlock(style.getString(Lang.as("订单单号"), "TBNo_")).option("option", "0")
                    .display(0);
            search.addBlock(style.getString(Lang.as("客户订单"), "CusPurNo_")).display(display);

            SsrBlock cusCodeTl = search.addBlock(
                    style.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog()));
            cusCodeTl.option("placeholder", Lang.as("请点击获取客户"));
            cusCodeTl.display(display);

            search.addBlock(style.getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(0);

            SsrBlock saleTl = search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_",
                    DialogConfig.showsalesmanDialog()));
            saleTl.option("placeholder", Lang.as("请点击获取业务人员"));
            saleTl.display(display);

            search.addBlock(style.getDateRange(Lang.as("欠货起始"), "OweDate_From", "OweDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
                    .display(display);
            search.addBlock(style.getString(Lang.as("品名查询"), "Desc_")).display(display);
            search.addBlock(style.getString(Lang.as("规格查询"), "Spec_")).display(display);
            SsrBlock brandTl = search.addBlock(
                    style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()));
            brandTl.option("placeholder", Lang.as("请点击选择商品品牌"));
            brandTl.display(display);

            SsrBlock classTl = search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog("showProductClassDialog"));
            classTl.option("placeholder", Lang.as("请点击选择大类"));
            classTl.option("readonly", "true");
            classTl.display(display);

            SsrBlock userTl = search.addBlock(
                    style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));
            userTl.option("placeholder", Lang.as("请点击获取制单人员"));
            userTl.display(display);

            FormStringField oweStatus = style.getString(Lang.as("欠货状态"), "OweStatus_");
            // The empty key means no status filter. "0" selects items with stock not yet shipped,
            // and "1" selects items out of stock and not shipped.
            oweStatus.toMap("", Lang.as("所有"));
            oweStatus.toMap("0", Lang.as("有库存未出"));
            oweStatus.toMap("1", Lang.as("缺货未出"));
            search.addBlock(oweStatus).display(display);

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // The checkbox value goes to the service as oweNumBeZero along with the other head
            // fields.
            search.addBlock(formStyleDefault.getBoolean(Lang.as("欠货数量为0不显示"), "oweNumBeZero"));

            search.loadConfig(this);

            // readAll fills current from the request. Copying into headIn must come after it, or
            // the service would only see the defaults.
            search.readAll(getRequest(), "submit", "search");

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.copyValues(current);
            // Splits the category path into up to three levels. For example, "A->B->C" gives
            // Class1_=A, Class2_=B and Class3_=C. An empty string splits into one empty element,
            // so Class1_ is then set to an empty value.
            String[] partClass = current.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }

            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }

            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Saved before the service call, so detail can reuse the filters even when this search
            // fails.
            buff.setValue("searchData", dataIn.json()); // 保存查询条件
            ServiceSign svr = TradeServices.TAppTranOD.OrdOwnSearch.callLocal(this, dataIn);
            // On failure only the message is shown. The try-with-resources block still closes the
            // buffer on this early return.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 用块结构输出
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones scroll in pages of 50 rows; the desktop grid below uses flip paging
                // instead.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock3201 descBlock = new VuiBlock3201(chunk);
                descBlock.slot0(chunkStyle.getIt());
                descBlock.slot1(chunkCommonStyle.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // The lambda runs while each row is rendered and reads dataOut's current row, so
                // every card links to the detail page for its own PartCode_.
                descBlock.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdOwe.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 codeBlock = new VuiBlock3201(chunk);
                codeBlock.slot0(chunkStyle.getString(Lang.as("商品编号"), "PartCode_"));
                codeBlock.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                codeBlock.slot2(chunkCommonStyle.getCustomString(Lang.as("未完数量"), "Num_",
                        () -> dataOut.getDouble("Num_", -2) + ""));

                VuiBlock2201 numBlock = new VuiBlock2201(chunk);
                numBlock.slot0(chunkCommonStyle.getCustomString(Lang.as("欠货数量"), "OweNum_",
                        () -> dataOut.getDouble("OweNum_", -2) + ""));
                numBlock.slot1(chunkCommonStyle.getCustomString(Lang.as("库存数量"), "Stock_",
                        () -> dataOut.getDouble("Stock_", -2) + ""));
                numBlock.ratio(1, 2);
            } else {
                // 用表格输出
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("商品编号"), "PartCode_", 6));
                grid.addBlock(
                        gridCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "PartCode_"));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("未完数量"), "Num_",
                        () -> dataOut.getDouble("Num_", -2) + "", 4));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("欠货数量"), "OweNum_",
                        () -> dataOut.getDouble("OweNum_", -2) + "", 4));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("库存数量"), "Stock_",
                        () -> dataOut.getDouble("Stock_", -2) + "", 4));
                // The operation column's url callback builds the detail link per row, matching the
                // phone card link.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdOwe.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                });
                // Loads saved grid configuration only on the desktop path; the phone chunk has no
                // such call.
                grid.loadConfig(this);
            }

            // 计算总数
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OweNum_");
            sum.run();

            // 合计
            UISheetLine section_2 = new UISheetLine(toolbar);
            section_2.setCaption(Lang.as("数据合计"));
            new StrongItem(section_2).setName(Lang.as("未完数量合计")).setValue(sum.getDouble("Num_"));
            new StrongItem(section_2).setName(Lang.as("欠货数量合计")).setValue(sum.getDouble("OweNum_"));

            // 销售订单与打印
            UISheetUrl section_3 = new UISheetUrl(toolbar);
            UrlRecord salesOrderUrl = section_3.addUrl();
            salesOrderUrl.setName(Lang.as("销售订单"));
            salesOrderUrl.setSite("TFrmTranOD");
            UrlRecord pdfUrl = section_3.addUrl();
            pdfUrl.setName(Lang.as("打印客户欠货汇总"));
            pdfUrl.setSite("TSchOrdOwe.exportPdf");
            // The PDF link carries the service id and export key so exportPdf can rebuild and
            // rerun the same query from the export buffer.
            pdfUrl.putParam("service", svr.id());
            pdfUrl.putParam("exportKey", svr.getExportKey());
            // Opens the PDF in a new window, so the report page stays in place.
            pdfUrl.setTarget("_blank");

            // 导出
            UISheetExportUrl section_4 = new UISheetExportUrl(toolbar);
            UrlRecord excelUrl = section_4.addUrl();
            excelUrl.setName(Lang.as("导出到文件"));
            excelUrl.setSite("TSchOrdOwe.exportOrdOwe");
            // The Excel link carries the same service id and export key as the PDF link.
            excelUrl.putParam("service", svr.id());
            excelUrl.putParam("exportKey", svr.getExportKey());

            // Shows a message left by exportPdf after a redirect, then blanks it so it appears
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportOrdOwe() throws WorkingException {
        // Hands the Excel export to the queue, passing this form's name and this method's route.
        return new ExportExcelQueue(this).export("TSchOrdOwe", "TSchOrdOwe.exportOrdOwe");
    }

    /**
     * Detail page for one item. It rebuilds the last search's head from the buffer, adds the item
     * code and calls the detail service.
     */
    public IPage detail() {
        // 快速查询
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu entry links back to the main report page.
        header.addLeftMenu("TSchOrdOwe", Lang.as("订单欠货分析"));
        header.setPageTitle(Lang.as("订单欠货明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord salesOrderUrl = section.addUrl();
        salesOrderUrl.setName(Lang.as("销售订单"));
        salesOrderUrl.setSite("TFrmTranOD");

        // 缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe")) {
            // 获取上一个page查询的partCode
            String partCode = jspPage.getValue(buff, "partCode");
            // Without an item code the detail query has nothing to narrow to, so the page stops
            // with a message.
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空"));
                return jspPage;
            }

            String searchData = buff.getString("searchData");
            DataSet dataSet = new DataSet();
            // Restores the DataSet that execute saved as JSON; only its head, holding the filters,
            // is used.
            dataSet.setJson(searchData);

            DataRow headIn = new DataRow();
            headIn.copyValues(dataSet.head());
            // Set after copying, so the chosen item code replaces any PartCode_ carried over in
            // the saved head.
            headIn.setValue("PartCode_", partCode);

            ServiceSign svr = TradeServices.TAppTranOD.OrdOwnDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 用块结构输出
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 tbNoBlock = new VuiBlock2101(chunk);

                tbNoBlock.slot0(chunkStyle.getIt());
                tbNoBlock.slot1(chunkCommonStyle.getCustomString("", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                VuiBlock1101 descBlock = new VuiBlock1101(chunk);
                descBlock.slot0(chunkCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_").row());

                VuiBlock3201 cusBlock = new VuiBlock3201(chunk);
                // Builds a link to the customer info page keyed by CusCode_, opening in a new
                // window.
                cusBlock.slot0(chunkCommonStyle.getCustomString(Lang.as("客户名称"), "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    // The customer name is HTML-escaped before it is written into the link text.
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            escapeHtml(dataOut.getString("CusName")));
                }));
                cusBlock.slot1(chunkStyle.getString(Lang.as("交期"), "OutDate_"));
                cusBlock.slot2(chunkCommonStyle.getCustomString(Lang.as("订单数"), "Num_", () -> dataOut.getDouble("Num_", -2) + ""));

                VuiBlock3201 numBlock = new VuiBlock3201(chunk);
                numBlock.slot0(chunkCommonStyle.getCustomString(Lang.as("已出数"), "OutNum_", () -> dataOut.getDouble("OutNum_", -2) + ""));
                numBlock.slot1(chunkCommonStyle.getCustomString(Lang.as("未完数"), "NotFNum_", () -> dataOut.getDouble("NotFNum_", -2) + ""));
                numBlock.slot2(chunkCommonStyle.getCustomString(Lang.as("库存量"), "Stock_", () -> dataOut.getDouble("Stock_", -2) + ""));

                VuiBlock1201 purBlock = new VuiBlock1201(chunk);
                purBlock.slot0(chunkCommonStyle.getCustomString(Lang.as("待进货量"), "PurNum_", () -> dataOut.getDouble("PurNum_", -2) + ""));
            } else {
                // 构建表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
                new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DateField(grid, Lang.as("交期"), "OutDate_");
                new DoubleField(grid, Lang.as("订单数"), "Num_", 4);
                new DoubleField(grid, Lang.as("已出数"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("未完数"), "NotFNum_", 4);
                new DoubleField(grid, Lang.as("库存量"), "Stock_", 4);
                new DoubleField(grid, Lang.as("待进货量"), "PurNum_", 4);
                ExpendField expend = new ExpendField(grid, Lang.as("更多"), "", 3);
                // Clears the expand column's short name.
                expend.setShortName("");

                new StringField(grid.getExpender(), Lang.as("单位"), "Unit_", 3);
                new UserField(grid.getExpender(), Lang.as("业务人员"), "SalesCode_",
                        "SalesName_");
                new DoubleField(grid.getExpender(), Lang.as("可用库存"), "AvaiStock_", 3);
                new DateField(grid.getExpender(), Lang.as("单据日期"), "TBDate_");
                new StringField(grid.getExpender(), Lang.as("客户订单号"), "CusPurNo_", 3);
                new DoubleField(grid.getExpender(), Lang.as("包装数量"), "Num1_", 3);
                new BooleanField(grid.getExpender(), Lang.as("结案状态"), "Finish_", 3);
            }

            // 导出
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord excelUrl = section2.addUrl();
            excelUrl.setName(Lang.as("导出到文件"));
            excelUrl.setSite("TSchOrdOwe.exportOrdOweDetail");
            excelUrl.putParam("service", svr.id());
            excelUrl.putParam("exportKey", svr.getExportKey());

            // Same one-time message handling as execute, using the same buffer key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportOrdOweDetail() throws WorkingException {
        // Queues the detail export, passing the detail route, the parent form and this method's
        // route.
        return new ExportExcelQueue(this).export("TSchOrdOwe.detail", "TSchOrdOwe", "TSchOrdOwe.exportOrdOweDetail");
    }

    /**
     * Writes a customer shortage PDF. The request supplies the service id and export key, and the
     * query input is loaded from the export buffer under that key.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        ReportOptions app = new ReportOptions(this);

        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        LocalService svr = new LocalService(this, service);

        // 缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey);
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe");) {
            // dataIn is cleared first so leftover fields from earlier use of the service object
            // don't mix with the stored query.
            svr.dataIn().clear();// 先把旧数据清空再传入新的数据
            svr.dataIn().setJson(buff.getString("data"));
            DataRow record = svr.dataIn().head();

            // The report covers a single customer, so a query without CusCode_ sends the user back
            // with a message instead of printing.
            if (!record.hasValue("CusCode_")) {
                buffSearch.setValue("msg", Lang.as("请选择客户查询再进行打印！"));
                return new RedirectPage(this, "TSchOrdOwe");
            }

            // A failed run also redirects, with the service message placed where execute will show
            // it once.
            if (!svr.exec()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdOwe");
            }

            // 客户欠货汇总报表
            TSchOrdOweReport export = new TSchOrdOweReport(getResponse());

            DataSet dataOut = svr.dataOut();
            // Numbers rows from 1 in fetch order into It_ for the report's sequence column. For
            // example, three rows get 1, 2 and 3.
            while (dataOut.fetch()) { // 序号
                dataOut.setValue("It_", dataOut.recNo());
            }

            // 头对象
            DataRow headOut = dataOut.head();
            // Header fields are copied from the input head: the date range, the customer name from
            // CusCode__name, the company name from ReportOptions and the customer code.
            headOut.setValue("TBDate_From", record.getFastDate("TBDate_From"));
            headOut.setValue("TBDate_To", record.getFastDate("TBDate_To"));
            headOut.setValue("CusName_", record.getString("CusCode__name"));

            headOut.setValue("CorpName_", app.getCorpName());
            headOut.setValue("CusCode_", record.getString("CusCode_"));

            // The report object was built with the response, so it writes the PDF directly to it.
            export.export(dataOut);
        }

        // Returns null after the report has been written to the response, rather than a page to
        // render.
        return null;
    }

    /**
     * Escapes the five HTML-special characters, and returns an empty string for null. & is
     * replaced first so the entities added afterwards are not escaped again. For example, "A&B<"
     * becomes "A&amp;B&lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes function ids through the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
