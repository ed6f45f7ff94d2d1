/*
 * Builds a member sales ranking report with a drill-down page and Excel export. execute() reads a
 * search form (keyword, date range, sort), calls a local trade service for per-member totals, and
 * takes the summary row off the end of the result. It renders the rows as a 50-row scrolling list
 * on phones or a paged grid on PCs, with a summary strip and an export link. The chosen dates are
 * saved in a per-user buffer that detail() reads back, so execute() must run before detail() in
 * the same user's session. detail() queries one member's item lines and sums them locally;
 * export() and detailExport() queue the matching Excel exports.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a report-menu web form behind the sell.report.total permission; prototype scope
 * makes the container hand out a new instance on each lookup.
 */
@Webform(module = "TRetail", name = "会员销售排名", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchVIPSalesTotal extends CustomForm {

    /**
     * Main list page: default conditions, then the request, then the service call, then the layout
     * chosen by device, then the summary and export link, and finally any pending message from the
     * buffer.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员销售排名"));
        // 准备工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询条件支持手机号码查询"));
        // The buffer is keyed by user code and this form name; detail() opens the same key to read
        // the dates saved below. try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchVIPSalesTotal")) {
            jspPage.addScriptCode((h) -> h.println("clearNearHidden();"));
            // 查询条件
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                // 查询条件的初始默认值
                {
                    // Defaults cover the current month from its first to its last day, sorted by
                    // sales amount. strict(false) lets the form carry fields that have no block of
                    // their own.
                    final DataRow dataIn = new DataRow();
                    dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                    dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                    dataIn.setValue("Sort", "Amount");
                    search.action("TSchVIPSalesTotal").buffer(buff).dataRow(dataIn).strict(false);
                }

                // On phones the sort picker stays hidden under the default template. On PCs it
                // becomes selectable and a separate template id is used.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    // 电脑端排序选择
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 查询条件
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
                // 日期范围
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // 查询排序选择
                search.addBlock(formStyle.getString(Lang.as("排序选择"), "Sort")
                        .toMap("", Lang.as("查询所有"))
                        .toMap("Amount", Lang.as("按销售金额倒序"))
                        .toMap("BackAmount", Lang.as("按退货金额倒序"))
                        .toMap("Profit", Lang.as("按毛利倒序"))
                        .toMap("ProfitRate", Lang.as("按毛利率倒序")))
                        .display(display)
                ;
                // The stored config is loaded first, then the request is read, so submitted values
                // override the defaults and buffered values.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The dates actually used are written back to the shared buffer. detail() refuses
                // to run if either one is empty there.
                buff.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
                buff.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));

                // The whole search row is passed as the service input. On failure only the service
                // message is shown and no grid or totals are built.
                ServiceSign svr = TradeServices.TAppTranBE.Download_VipSalesTotal.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // 总价汇汇总
                double num = 0, backNum = 0, amount = 0, backAmount = 0, costAmount = 0, profit = 0, profitRate = 0;
                // The last row of the result holds the column totals, not a member. It is read
                // into the summary variables and deleted so it is not listed as a member. If the
                // set is empty, every total stays 0.
                if (!dataOut.eof()) {
                    dataOut.last();
                    num = dataOut.getDouble("Num_");
                    backNum = dataOut.getDouble("BackNum_");
                    amount = dataOut.getDouble("Amount_");
                    backAmount = dataOut.getDouble("BackAmount_");
                    costAmount = dataOut.getDouble("CostAmount_");
                    profit = dataOut.getDouble("Profit_");
                    profitRate = dataOut.getDouble("ProfitRate_");
                    // 删除末尾总计记录
                    dataOut.delete();
                }
                // Rewinds the cursor after last() and delete(), so both layouts start rendering
                // from the first member row.
                dataOut.first();

                if (isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    // Phones get infinite scroll in pages of 50 rows; the PC grid uses flip paging
                    // instead.
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);

                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                    final VuiBlock3101 line1 = new VuiBlock3101(chunk);
                    line1.slot0(style.getIt());
                    line1.slot1(styleCommon.getVipField(Lang.as("会员简称"), "Code_", "Name_").hideTitle(true));
                    // The lambda runs for each rendered row and reads dataOut's current record. A
                    // member with code V01 links to TSchVIPSalesTotal.detail?code=V01.
                    line1.slot2(style.getOpera(() -> String.format("TSchVIPSalesTotal.detail?code=%s", dataOut.getString("Code_"))));

                    final VuiBlock2101 line2 = new VuiBlock2101(chunk);
                    line2.slot0(style.getRowNumber(Lang.as("可用积分"), "EffectValues_"));
                    line2.slot1(style.getRowNumber(Lang.as("销售数量"), "Num_"));

                    final VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                    line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));

                    final VuiBlock2101 line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("退货数量"), "BackNum_"));
                    line4.slot1(style.getRowNumber(Lang.as("退货金额"), "BackAmount_"));

                    final VuiBlock2101 line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    // Appends a percent sign to the raw stored value, for example 12.5 is shown as
                    // "12.5%". No scaling is applied, so the service must already return a
                    // percentage.
                    line5.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> String.format("%s%%", dataOut.getDouble("ProfitRate_"))));
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());
                    new ItField(grid);
                    new VipField(grid, Lang.as("会员简称"), "Code_", "Name_");
                    new DoubleField(grid, Lang.as("可用积分"), "EffectValues_", 4);
                    new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                    new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                    new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                    new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                    // The grid uses the same "%s%%" text as the phone layout, so the two layouts
                    // show the rate identically.
                    new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                        html.print("%s%%", record.getDouble("ProfitRate_"));
                    });
                    // The drill-down link passes the member's Code_ as the "code" parameter, which
                    // detail() reads through its own buffer.
                    new OperaField(grid).createUrl((record, link) -> {
                        link.setSite("TSchVIPSalesTotal.detail");
                        link.putParam("code", record.getString("Code_"));
                    });
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据汇总"));
                // Summary figures come from the removed totals row, not from summing the displayed
                // rows. They therefore cover the full result, not just the visible page.
                new StrongItem(section2).setName(Lang.as("销售数量")).setValue(num);
                new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
                new StrongItem(section2).setName(Lang.as("退货数量")).setValue(backNum);
                new StrongItem(section2).setName(Lang.as("退货金额")).setValue(backAmount);
                new StrongItem(section2).setName(Lang.as("总成本")).setValue(costAmount);
                new StrongItem(section2).setName(Lang.as("总毛利")).setValue(profit);
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(profitRate);

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出文件"));
                url.setSite("TSchVIPSalesTotal.export");
                // The export link carries this query's service id and export key, so the export
                // action works on the same result.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // One-shot message: it is shown if the list buffer holds a non-empty "msg" and then
            // cleared, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, using the service and exportKey parameters
     * from the export link built in execute().
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchVIPSalesTotal", "TSchVIPSalesTotal.export");
    }

    /**
     * Drill-down for one member. The date range comes from the list page's buffer; the member
     * code, brand and class filters live in a separate detail buffer.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 左侧返回主页
        header.addLeftMenu("TSchVIPSalesTotal", Lang.as("会员销售排名"));
        header.setPageTitle(Lang.as("会员销售明细"));
        // 准备工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // buff is the list page's buffer (dates, message). buff2 belongs to this page, so its
        // filters persist while the user re-queries here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchVIPSalesTotal")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchVIPSalesTotal.detail")) {

                jspPage.addScriptCode((h) -> h.println("clearNearHidden();"));
                String dateFrom = jspPage.getValue(buff, "TBDate_From");
                String dateTo = jspPage.getValue(buff, "TBDate_To");
                // Without both saved dates there is nothing to scope the query to, typically
                // because the list page was not run first, so the user is sent back.
                if ("".equals(dateFrom) || "".equals(dateTo)) {
                    jspPage.setMessage(Lang.as("缓存出错，请您返回重新查询！"));
                    return jspPage;
                }

                // A referer from any page other than this one starts a new drill-down. Every
                // stored field in buff2 is nulled so filters from a previous member do not leak
                // in. A missing referer keeps the stored values.
                String refer = getRequest().getHeader("referer");
                if (refer != null && refer.indexOf("TSchVIPSalesTotal.detail") == -1) {
                    for (String key : buff2.getRecord().fields().names()) {
                        buff2.setValue(key, null);
                    }

                }
                // Read after the reset above, so on entry from the list the code comes from the
                // request rather than a stale buffer value.
                String code = jspPage.getValue(buff2, "code");
                if ("".equals(code)) {
                    jspPage.setMessage(Lang.as("会员卡号不允许为空，请您确认会员是否存在！"));
                    return jspPage;
                }
                // 查询条件
                VuiForm search = new VuiForm(jspPage.getContent());

                // 查询条件的初始默认值
                {
                    final DataRow dataIn = new DataRow();

                    // 设置查询条件的缓存并导入初始查询条件的值
                    search.action("TSchVIPSalesTotal.detail").buffer(buff2).dataRow(dataIn).strict(false);
                }

                search.templateId(this.getClass().getSimpleName() + "_detail_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 查询条件
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())));
                search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").placeholder(Lang.as("请点击选择大类")).dialog("showProductClassDialog").readonly(true));

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // The buffered strings are reparsed into Datetime and reformatted in its standard
                // form before they are sent to the service.
                String TBDate_From = new Datetime(dateFrom).toString();
                String TBDate_To = new Datetime(dateTo).toString();

                DataRow headIn = new DataRow();
                // The form values are copied first, then the dates and member code are
                // overwritten, so the form cannot override them.
                headIn.copyValues(search.dataRow());
                headIn.setValue("TBDate_From", TBDate_From);
                headIn.setValue("TBDate_To", TBDate_To);
                headIn.setValue("Code_", code);
                //  追加备货分类
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                ServiceSign svr = TradeServices.TAppTranBE.Download_VipSalesTotalDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Same device split as execute(): a 50-row scrolling chunk on phones and a
                // flip-paged grid on PCs.
                if (this.isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);

                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                    final VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    line1.slot0(style.getIt());
                    line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    final VuiBlock1101 line2 = new VuiBlock1101(chunk);
                    line2.slot0(styleCommon.getPartClassField().row());

                    final VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowString(Lang.as("商品品牌"), "Brand_"));
                    line3.slot1(style.getRowNumber(Lang.as("数量"), "Num_"));

                    final VuiBlock2101 line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("金额"), "Amount_"));
                    line4.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));

                    final VuiBlock2101 line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    line5.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> String.format("%s%%", dataOut.getDouble("ProfitRate_"))));
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());
                    new ItField(grid);
                    new StringField(grid, Lang.as("商品品牌"), "Brand_", 12);
                    new PartClassField(grid, Lang.as("商品类别"), "Class1_", 12);
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
                    new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                    new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText(((record, html) -> {
                        html.print("%s%%", record.getDouble("ProfitRate_"));
                    }));
                }

                UISheetHelp section1 = new UISheetHelp(toolbar);
                // The member's display name is read from the result's head row, next to the code
                // that was queried.
                section1.addLine("%s：%s-%s", Lang.as("会员信息"), code, dataOut.head().getString("VipName_"));

                // Unlike execute(), this result has no totals row, so totals are summed here over
                // the returned rows.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "CostAmount_", "Profit_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据汇总"));
                new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(section2).setName(Lang.as("总金额")).setValue(amount);
                new StrongItem(section2).setName(Lang.as("总成本")).setValue(sum.getDouble("CostAmount_"));
                double profit = sum.getDouble("Profit_");
                new StrongItem(section2).setName(Lang.as("总毛利")).setValue(profit);
                // The rate is shown only when amount is non-zero, which avoids dividing by zero.
                // For example, profit 25 on amount 200 gives 12.5 before Utils.roundTo is applied.
                if (amount != 0) {
                    new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo((profit / amount) * 100, -1));
                }

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出文件"));
                url.setSite("TSchVIPSalesTotal.detailExport");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // Same one-shot message handling as the list page, read from the list buffer rather
            // than the detail buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage detailExport() throws WorkingException {
        // Exports the detail result under the detail form name, with the list form name also
        // passed to the queue.
        return new ExportExcelQueue(this).export("TSchVIPSalesTotal.detail", "TSchVIPSalesTotal", "TSchVIPSalesTotal.detail");
    }

    /**
     * Dispatches the function code through the parent's default handler, with no handling specific
     * to this form.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
