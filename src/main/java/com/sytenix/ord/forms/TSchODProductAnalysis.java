/*
 * Builds an order analysis report by product, with two drill-down pages and Excel export actions.
 * execute reads a search form, calls the ODdownload service, lists the result with totals in the
 * toolbar, and links each row to detail with its partCode. detail reads the dates, customer and
 * currency from the per-user buffer named "TSchODProductAnalysis", the same buffer execute binds
 * its search form to, so execute has to run first; it then lists the order lines for one product.
 * Each shipped quantity in detail links to bcDetail with that order's number and line. Every page
 * draws a scrolling phone chunk or a desktop grid, and the export links carry the service id and
 * export key to export and exportDetail.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes the container hand out a new form object each time one is requested, so
 * the injected currencyRate is the only field shared across the methods of one instance.
 */
@Permission("sell.report.total")
@Webform(module = "TOrd", name = "订单单品分析", group = MenuGroupEnum.管理报表)
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchODProductAnalysis extends CustomForm {

	/**
	 * Used only when the corporation has ordered the FrmCurrencyRate menu, to fill the currency
	 * choices and the default currency of the search row.
	 */
	@Autowired
    public CurrencyRate currencyRate;

	/**
	 * Main report page: builds the search form, sends its values to the service, then renders
	 * rows, a totals line and an export link; a failed service call returns the page with only the
	 * header, help and message.
	 */
	@Override
	public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单单品分析"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("统计商品的数量、金额、成本、毛利等信息"));
        
        // The buffer is closed by try-with-resources on every path, including the early return
        // after a failed service call; detail opens the same buffer name to read this search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchODProductAnalysis")) {
            // Emits a client script call at page load; the function itself is defined outside this
            // class.
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            
            // Initial search row: current month start to month end, sorted by total amount; the
            // form is bound to this row below.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("Sort", "Amount");
            
            // Filled by loadToMap and reused by the currency selector further down, so both uses
            // sit behind the same FrmCurrencyRate menu check and the selector never gets an empty
            // map from a skipped load.
            Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dataRow.setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
            }
            
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            
            // On phones the optional filters start hidden and a phone template is used; on desktop
            // they are shown on selection with the "_pc" template. The two dates and the sort
            // selector always pass 0 instead.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            
            search.action("TSchODProductAnalysis");

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_")).display(display);
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_")).display(display);
            
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog("showProductClassDialog").readonly(true).placeholder(Lang.as("请点击选择大类"))).display(display);
            
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            
            // The empty key means no ordering; every other key names a descending sort passed to
            // the service in the Sort field.
            search.addBlock(style.getString(Lang.as("排序选择"), "Sort")
                    .toMap("", Lang.as("查询所有"))
                    .toMap("Amount", Lang.as("按总金额倒序"))
                    .toMap("OutAmount", Lang.as("按出货金额倒序"))
                    .toMap("FinishAmount", Lang.as("按结案金额倒序"))
                    .toMap("Profit", Lang.as("按毛利倒序"))
                    .toMap("ProfitRate", Lang.as("按毛利率倒序"))).display(0);
            
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(fdCurrencyMap)).display(display);
            }
            
            // Form config is loaded before readAll so that the request values submitted with
            // "submit" are read into a fully configured form.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service input is a copy of the search row, so the class fields added next do not
            // change what the form shows.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The category picker stores a path joined by "->". For "A->B", Class1_ is A and
            // Class2_ is B; an empty PartClass_ splits into one empty string, so Class1_ is set to
            // "" and the other two are not set.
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
            
            // Runs the download service in-process; on failure its message is shown and no data,
            // totals or export link are built.
            ServiceSign svr = FinanceServices.TAppProductAnalyse.ODdownload.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Read once and used both for the grid's cost and profit columns and for the cost,
            // profit and rate totals.
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            // Phone layout: cards scroll 50 rows per page; cost and profit never appear here,
            // whatever allowViewProfit says.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // The supplier runs as each card renders and reads the current record of dataOut,
                // so each link carries that row's PartCode_ to detail.
                block1.slot2(chunkStyle.getOpera(() -> {
                   UrlRecord url = new UrlRecord();
                   url.setSite("TSchODProductAnalysis.detail");
                   url.putParam("partCode", dataOut.getString("PartCode_"));
                   return url.getUrl();
                }));
                
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("品牌"), "Brand_"));
    
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("总数量"), "Num_"));
                block11.slot1(chunkStyle.getString(Lang.as("总金额"), "Amount_"));
                block11.slot2(chunkStyle.getString(Lang.as("出货数量"), "OutNum_"));
    
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("出货金额"), "OutAmount_"));
                block2.slot1(chunkStyle.getString(Lang.as("未完数量"), "NotFNum_"));
                
                // Only corporation 181013 gets business cost and business profit on a second line;
                // for the others the third slot stays empty and the block uses ratio 1, 2, 0
                // instead.
                if (!"181013".equals(this.getCorpNo())) {
                    block2.ratio(1, 2, 0);
                } else { // 该帐套额外显示业务成本与业务毛利
                    block2.slot2(chunkStyle.getString(Lang.as("业务成本"), "OutSumAmount_"));
                    
                    VuiBlock1201 block3 = new VuiBlock1201(chunk);
                    block3.slot0(chunkStyle.getString(Lang.as("业务毛利"), "OutSumProfit_"));
                }
            } else {
                // Desktop layout: paged grid whose template id is the class simple name plus
                // "_execute_grid", so saved column settings are kept per page.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("品牌"), "Brand_", 3));
                grid.addBlock(gridStyle2.getDescSpecField(dataOut, Lang.as("品名规格"), "PartCode_"));
                
                // Each numeric column is rendered through a supplier that reads the current record
                // with -2 as the second argument to getDouble, the same style used for every
                // numeric value in this class.
                grid.addBlock(gridStyle2.getCustomString(Lang.as("总数量"), "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString(Lang.as("总金额"), "Amount_", () -> "" + dataOut.getDouble("Amount_", -2), 4));
                
                // Cost, profit and profit rate columns appear only for users allowed to view
                // profit; the rows carry these fields either way.
                if (allowViewProfit) {
                    grid.addBlock(gridStyle2.getCustomString(Lang.as("成本"), "CostAmount_", () -> "" + dataOut.getDouble("CostAmount_", -2), 4));
                    grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利"), "Profit_", () -> "" + dataOut.getDouble("Profit_", -2), 4));
                    grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_", () -> "" + dataOut.getDouble("ProfitRate_", -2), 4));
                }
                
                grid.addBlock(gridStyle2.getCustomString(Lang.as("出货数量"), "OutNum_", () -> "" + dataOut.getDouble("OutNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString(Lang.as("出货金额"), "OutAmount_", () -> "" + dataOut.getDouble("OutAmount_", -2), 4));
                
                // The same corporation check as on phones adds business cost and profit columns to
                // the desktop grid.
                if ("181013".equals(this.getCorpNo())) {
                    grid.addBlock(gridStyle2.getCustomString(Lang.as("业务成本"), "OutSumAmount_", () -> "" + dataOut.getDouble("OutSumAmount_", -2), 4));
                    grid.addBlock(gridStyle2.getCustomString(Lang.as("业务毛利"), "OutSumProfit_", () -> "" + dataOut.getDouble("OutSumProfit_", -2), 4));
                }
                
                grid.addBlock(gridStyle2.getCustomString(Lang.as("未完数量"), "NotFNum_", () -> "" + dataOut.getDouble("NotFNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString(Lang.as("结案数量"), "FinishNoNum_", () -> "" + dataOut.getDouble("FinishNoNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString(Lang.as("结案金额"), "FinishAmount_", () -> "" + dataOut.getDouble("FinishAmount_", -2), 4));
                
                // The operation column links to detail with the row's PartCode_, the same target
                // as the phone card link.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchODProductAnalysis.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                });
                grid.loadConfig(this);
            }
            
            // Totals are summed over the whole result set, not only over the page on screen; the
            // two business fields are summed only for the corporation that shows them.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "CostAmount_", "OutNum_", "FinishNoNum_");
            if ("181013".equals(this.getCorpNo())) {
                sum.addField("OutSumAmount_", "OutSumProfit_");
            }
            sum.run();
            
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
            if (allowViewProfit) {
                new StrongItem(section3).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
                // Profit and rate are derived from the summed amount and cost rather than from
                // per-row ProfitRate_, since rates cannot be added. Example: amount 200 and cost
                // 150 give profit 50 and rate 50 / 200 * 100 = 25.
                double amount = sum.getDouble("Amount_");
                double profit = amount - sum.getDouble("CostAmount_");
                new StrongItem(section3).setName(Lang.as("毛利")).setValue(profit);
                double profitRate = 0;
                // A zero amount or zero profit leaves the rate at 0, which avoids dividing by
                // zero.
                if (profit != 0 && amount != 0) {
                    profitRate = Utils.roundTo((profit / amount * 100), -2);
                }
                new StrongItem(section3).setName(Lang.as("毛利率")).setValue(profitRate);
            }
            new StrongItem(section3).setName(Lang.as("出货数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName(Lang.as("结案数量")).setValue(sum.getDouble("FinishNoNum_"));
            Plugins.attachDataTotal(this, section3, dataOut, "execute");
            
            // The export link carries the id and export key of this service call to the export
            // action.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchODProductAnalysis.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            
            // Shows a message stored in the buffer under "msg" once, then blanks it so it does not
            // appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
	}
	
	/**
	 * @see com.sytenix.ord.forms.TSchODProductAnalysis#execute
	 */
	public IPage export() throws WorkingException {
		// Queues an Excel export named after this form, with the export action as its second
		// argument.
		return new ExportExcelQueue(this)
				.export("TSchODProductAnalysis", "TSchODProductAnalysis.export");
	}
	
	/**
	 * Lists the order lines of one product. It needs the dates from execute's buffer and the
	 * partCode given by the row link; without either it returns an almost empty page.
	 */
	public IPage detail() {
		UICustomPage jspPage = new UICustomPage(this);
		
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TSchODProductAnalysis", Lang.as("订单单品分析"));
		header.setPageTitle(Lang.as("订单明细"));
		
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine(Lang.as("统计商品的数量、金额、成本、毛利等信息"));
		
		// Same buffer name as execute, which is where the search dates, customer and currency are
		// read from.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchODProductAnalysis")) {
			String dateFrom = jspPage.getValue(buff, "TBDate_From");
			String dateTo = jspPage.getValue(buff, "TBDate_To");
			String cusCode = jspPage.getValue(buff, "CusCode_");
			String currency = jspPage.getValue(buff, "Currency_");
			// Empty dates mean no search has been stored yet, so the user is told to query again
			// instead of calling the service.
			if ("".equals(dateFrom) || "".equals(dateTo)) {
				jspPage.setMessage(Lang.as("缓存出错，请重新查询！"));
				return jspPage;
			}
			
	        // Without a product code there is nothing to look up, and the page is returned with an
	        // empty message.
	        String partCode = jspPage.getValue(buff, "partCode");
	        if ("".equals(partCode)) {
	            jspPage.setMessage("");
	            return jspPage;
	        }
			
			// Only the dates, product, customer and currency go to the sale-detail service; the
			// other filters of the search form are not sent.
			DataRow headIn = new DataRow();
			headIn.setValue("TBDate_From", dateFrom);
			headIn.setValue("TBDate_To", dateTo);
			headIn.setValue("PartCode_", partCode);
			headIn.setValue("CusCode_", cusCode);
			headIn.setValue("Currency_", currency);
			
			ServiceSign svr = FinanceServices.TAppProductAnalyse.ODdownload_SaleDetail.callLocal(this, headIn);
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();
			
			// Price columns show unless the user's ShowOutUP option equals the upHide ordinal.
			boolean showOutUP = ShowOutUP.val(this) != UserPriceControlEnum.upHide.ordinal();
	        if (this.getClient().isPhone()) {
	            VuiChunk chunk = new VuiChunk(jspPage.getContent());
	            chunk.dataSet(dataOut);
	            chunk.strict(false);
	            
	            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
	            scrollMutiPage.setPageSize(50);
	            chunk.setPage(scrollMutiPage);
	            
	            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
	            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

	            VuiBlock2101 block = new VuiBlock2101(chunk);
	            block.slot0(chunkStyle.getIt());
	            // Customer names are HTML-escaped before being placed inside the link, since the
	            // cell is emitted as raw markup.
	            block.slot1(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "CusName_", () -> {
	                UrlRecord url = new UrlRecord();
	                url.setSite("CusInfo");
	                url.putParam("code", dataOut.getString("CusCode_"));
	                return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
	                        url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
	            }));
	            
	            VuiBlock1101 block2 = new VuiBlock1101(chunk);
	            block2.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
	            
	            VuiBlock1101 block5 = new VuiBlock1101(chunk);
	            // Builds the document number link from the current record's TBNo_ and It_.
	            block5.slot0(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_",
	                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
	            
	            VuiBlock3201 block1 = new VuiBlock3201(chunk);
	            block1.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
	            block1.slot1(chunkStyle2.getCustomString(Lang.as("数量"), "Num_", () -> "" + dataOut.getDouble("Num_", -2)));
	            block1.slot2(chunkStyle2.getCustomString(Lang.as("赠品"), "SpareNum_", () -> "" + dataOut.getDouble("SpareNum_", -2)));
	            
	            if (showOutUP) {
	                VuiBlock3201 block4 = new VuiBlock3201(chunk);
	                block4.slot0(chunkStyle2.getCustomString(Lang.as("标准价"), "GoodUP_", () -> "" + dataOut.getDouble("GoodUP_", -2)));
	                block4.slot1(chunkStyle2.getCustomString(Lang.as("折数"), "Discount_", () -> "" + dataOut.getDouble("Discount_", -2)));
	                block4.slot2(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_", () -> "" + dataOut.getDouble("OriUP_", -2)));

	                VuiBlock1201 block3 = new VuiBlock1201(chunk);
	                block3.slot0(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_", () -> "" + dataOut.getDouble("OriAmount_", -2)));
	            }
	        } else {
	            // Desktop layout for this page uses the field-based DataGrid, where each field
	            // object adds one column to the grid as it is built.
	            DataGrid grid = new DataGrid(jspPage.getContent());
	            grid.setDataSet(dataOut);
	            grid.setPage(new FlipMutiPage());
	            new ItField(grid);
	            new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
	            new DateField(grid, Lang.as("单据日期"), "TBDate_");
	            new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
	            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
	            new DoubleField(grid, Lang.as("数量"), "Num_", 3);
	            
	            if (showOutUP) {
	                new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
	                new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
	                new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
	                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
	            }
	            
	            new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 4);
	            // Each shipped quantity links to bcDetail with that record's order number and line
	            // number.
	            new DoubleField(grid, Lang.as("已出货"), "OutNum_", 4).createUrl((record, url) -> {
	                url.setSite("TSchODProductAnalysis.bcDetail");
	                url.putParam("tbNo", record.getString("TBNo_"));
	                url.putParam("it", record.getString("It_"));
                });
                
	            new DoubleField(grid, Lang.as("未出货已结案"), "FinishNoNum_", 4);
                // Finish_ is shown through the three labels in the order they are added here.
                RadioField col14 = new RadioField(grid, Lang.as("结案否"), "Finish_", 4);
                col14.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案"));
                col14.setAlign("center");
                
                // A second line under each row holds a blank first cell and the remark.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // The remark cell spans all master columns but the first. If each column built
                // above adds one field, that is 14 columns and a span of 13 with prices shown, or
                // 10 and 9 without.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
	            // Before output, a line is hidden when the current record's Remark_ is empty.
	            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
	        }
			// Export link for this page, carrying the sale-detail service id and export key.
			UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
			UrlRecord url3 = section4.addUrl();
			url3.setName(Lang.as("导出XLS"));
			url3.setSite("TSchODProductAnalysis.exportDetail");
			url3.putParam("service", svr.id());
			url3.putParam("exportKey", svr.getExportKey());
	        
	        String msg = jspPage.getValue(buff, "msg");
	        if (!"".equals(msg)) {
	        	jspPage.setMessage(msg);
	        	buff.setValue("msg", "");
	        }
		}
		return jspPage;
	}

	/**
	 * Queues an Excel export for the detail page; the three names passed are the detail page, the
	 * form and this export action.
	 */
	public IPage exportDetail() throws WorkingException {
		return new ExportExcelQueue(this)
				.export("TSchODProductAnalysis.detail", 
						"TSchODProductAnalysis", 
						"TSchODProductAnalysis.exportDetail");
	}
	
	/**
	 * 订单出货明细
	 */
	public IPage bcDetail() {
		// Lists the shipments of one order line, identified by the tbNo and it parameters set by
		// the shipped-quantity link in detail.
		UICustomPage jspPage = new UICustomPage(this);
		
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TSchODProductAnalysis", Lang.as("订单单品分析"));
		header.addLeftMenu("TSchODProductAnalysis.detail", Lang.as("订单明细"));
		header.setPageTitle(Lang.as("订单出货明细"));
		
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("查询订单的出货明细"));
		
		// Uses its own buffer name, so it does not read or overwrite the search values that
		// execute and detail share.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
				getUserCode(), "TSchODProductAnalysis.bcDetail")) {
			String ordNo = jspPage.getValue(buff, "tbNo");
			String ordIt = jspPage.getValue(buff, "it");
			// Both keys are echoed in the help panel, so the user can see which order line is
			// shown, even an empty one.
			section.addLine("%s：%s", Lang.as("订单号"), ordNo);
			section.addLine("%s：%s", Lang.as("序"), ordIt);
			
			// Sends the order number and line as OrdNo_ and OrdIt_ to the shipment detail service.
			ServiceSign svr = FinanceServices.TAppProductAnalyse.downloadBCDetailByOrdNo.callLocal(this,
					DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();
			
	        // Phone cards here show all price fields and the remark, with no ShowOutUP check and
	        // no page size set.
	        if (this.getClient().isPhone()) {
	            VuiChunk chunk = new VuiChunk(jspPage.getContent());
	            chunk.dataSet(dataOut);
	            chunk.strict(false);
	            
	            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
	            SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

	            VuiBlock2101 block = new VuiBlock2101(chunk);
	            block.slot0(chunkStyle.getIt());
	            block.slot1(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "CusName_", () -> {
	                UrlRecord url = new UrlRecord();
	                url.setSite("CusInfo");
	                url.putParam("code", dataOut.getString("CusCode_"));
	                return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
	                        url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
	            }));
	            
	            VuiBlock1101 block6 = new VuiBlock1101(chunk);
	            block6.slot0(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_",
	                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
	            
	            VuiBlock3201 block1 = new VuiBlock3201(chunk);
	            block1.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
	            block1.slot1(chunkStyle2.getCustomString(Lang.as("数量"), "Num_", () -> "" + dataOut.getDouble("Num_", -2)));
	            block1.slot2(chunkStyle2.getCustomString(Lang.as("赠品"), "SpareNum_", () -> "" + dataOut.getDouble("SpareNum_", -2)));
	            
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("标准价"), "GoodUP_", () -> "" + dataOut.getDouble("GoodUP_", -2)));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("折数"), "Discount_", () -> "" + dataOut.getDouble("Discount_", -2)));
                block4.slot2(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_", () -> "" + dataOut.getDouble("OriUP_", -2)));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_", () -> "" + dataOut.getDouble("OriAmount_", -2)));
                
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
	        } else {
	            // Desktop grid with its own template id and no paging object, so it depends on the
	            // grid's own default.
	            VuiGrid grid = new VuiGrid(jspPage.getContent());
	            grid.dataSet(dataOut);
	            grid.templateId(this.getClass().getSimpleName() + "_bcDetail_grid");
	            grid.strict(false);
	            
	            SsrGridStyleDefault gridStyle = grid.defaultStyle();
	            SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

				grid.addBlock(gridStyle.getIt());
				grid.addBlock(gridStyle.getString(Lang.as("单据日期"), "TBDate_", 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("单据编号"), "TBNo_", 
						() -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("客户简称"), "CusName_", () -> {
					UrlRecord url = new UrlRecord();
					url.setSite("CusInfo");
					url.putParam("code", dataOut.getString("CusCode_"));
					return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", 
							url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
				}, 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("数量"), "Num_", 
						() -> "" + dataOut.getDouble("Num_", -2), 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("赠品"), "SpareNum_", 
						() -> "" + dataOut.getDouble("SpareNum_", -2), 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("标准价"), "GoodUP_", 
						() -> "" + dataOut.getDouble("GoodUP_", -2), 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("折数"), "Discount_", 
						() -> "" + dataOut.getDouble("Discount_", -2), 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("单价"), "OriUP_", 
						() -> "" + dataOut.getDouble("OriUP_", -2), 4));
				grid.addBlock(gridStyle2.getCustomString(Lang.as("金额"), "OriAmount_", 
						() -> "" + dataOut.getDouble("OriAmount_", -2), 4));
				grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 8));
				grid.loadConfig(this);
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
	 * Replaces & first so the entities added by the later replacements are not escaped again.
	 * "A<B" becomes "A&lt;B"; if & were replaced last, the result would be "A&amp;lt;B".
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Dispatches a function code through the base class's default call handling.
	 */
	@Override
	public String _call(String funcCode) throws Exception {
		return super.callDefault(funcCode);
	}
}
