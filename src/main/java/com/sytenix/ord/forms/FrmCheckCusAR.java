/*
 * Builds a customer receivable statement form with four page entry points: a monthly summary, a
 * document detail list, a bill detail list and a customer picker with its save action. The summary
 * page finds the customer corporation from the chosen customer code or from FrmTranSA. It then
 * looks up the supplier code the customer uses for this corporation and asks the customer's
 * corporation, through a RemoteToken, for its payable figures. Each summary row links to the two
 * detail pages, putting supCode, cusCorpNo, ymFrom and ymTo in the URL. Those pages read the
 * values back through their own MemoryBuffer and call further FinanceServices on the customer's
 * corporation. Every page renders VuiChunk cards for phone clients and a DataGrid otherwise, so a
 * layout change usually has to be made in both branches.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives a new instance each time the bean is requested, so the injected fields
 * below are the only state shared by the page methods of one instance.
 */
@Webform(module = "FrmAPManage", name = "应收对账单", group = MenuGroupEnum.管理报表)
@Description("应收客户对账单（普及版）")
@Permission("users")
@Component
@Scope("prototype")
public class FrmCheckCusAR extends CustomForm {
	/**
	 * Used only by the two exception handlers in execute.
	 */
	private static final Logger log = LoggerFactory.getLogger(FrmCheckCusAR.class);

	/**
	 * Supplies the default left icon for each customer block in changeCus, kept when the customer
	 * has no icon image stored.
	 */
	@Autowired
	private ImageConfig imageConfig;
	/**
	 * Turns a corporation code into its short name for the search form and the detail link; an
	 * empty code from a failed customer lookup is passed in as is.
	 */
	@Autowired
	private OurInfoList ourInfoList;

	/**
	 * Summary page: reads the search buffer, works out the customer and the months, calls
	 * getAPInfo on the customer's corporation, then renders. A DataException or any other
	 * exception thrown inside the buffer block becomes the page message instead of propagating.
	 */
	@Override
	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle(Lang.as("应收对账单"));
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("查看与客户的对账单"));
		
		// Only the price visibility setting of the user's report options is used here.
		ReportOptions report = new ReportOptions(this);
		// Amounts are shown only when price control is not upHide; otherwise every amount renders
		// as the literal 0, although the data is still fetched.
		boolean showInUP = (report.getShowInUP() != UserPriceControlEnum.upHide);
		// The buffer is keyed by user code and form name, so the chosen customer and months
		// persist per user; try-with-resources closes it on every return path, including the early
		// return on service failure.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCusAR")) {
			
			String cusCode = jspPage.getValue(buff, "CusCode_");
			String cusCorpNo;
			// With no customer chosen, the corporation held by FrmTranSA is used. With a code, the
			// entity's VineCorp_ is used, and an unknown code yields an empty corporation code
			// rather than an error.
			if (cusCode == null || cusCode.isEmpty()) {
				FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
				cusCorpNo = obj.getCusCorpNo();
			} else {
				cusCorpNo = EntityQuery
						.findOne(this, CusInfoEntity.class, cusCode)
						.map(CusInfoEntity::getVineCorp_).orElse("");
			}
			// supCode is the code under which this corporation appears in the customer's records;
			// every remote call below filters on it.
			String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, this.getCorpNo());
			String cusName = ourInfoList.getShortName(cusCorpNo);
			
			// The defaults set on dataRow before readAll are starting values only; readAll runs
			// after all blocks and defaults so that submitted or buffered input can replace them.
			VuiForm search = new VuiForm(jspPage.getContent());
			search.action("FrmCheckCusAR") //
					.buffer(buff).dataRow(new DataRow()).strict(false);
			search.templateId(this.getClass().getSimpleName() + "_execute_search");
			SsrFormStyleDefault formStyle = search.defaultStyle();
			search.addBlock(new SsrFormStyleExtends() //
					.getCustomSearchButton(
							formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())
									.readonly(true)));
			// The customer field is read-only and filled by the dialog; only its display text is
			// set, under the CusCode_ key with the __name suffix.
			search.dataRow().setValue("CusCode__name", cusName);
			search.addBlock(formStyle.getDate(Lang.as("起始年月"), "YMFrom") //
					.setKind(DatetimeKindEnum.YearMonth) //
					.placeholder("yyyyMM").pattern("\\d{4}\\d{2}") //
					.required(true));
			// Both months default to the current year-month in yyyyMM form, which matches the
			// four-digits-then-two pattern.
			search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());
			search.addBlock(formStyle.getDate(Lang.as("截止年月"), "YMTo") //
					.setKind(DatetimeKindEnum.YearMonth) //
					.placeholder("yyyyMM").pattern("\\d{4}\\d{2}") //
					.required(true)); //
			search.dataRow().setValue("YMTo", new FastDate().getYearMonth());
			search.loadConfig(this);
			search.readAll(this.getRequest(), "submit");

			// The start and end months are captured by the link lambdas below, so they must stay
			// unassigned after this point.
			String YMForm = search.dataRow().getString("YMFrom");
			String YMTo = search.dataRow().getString("YMTo");
			
			// The RemoteToken targets cusCorpNo, so the AP summary is read from the customer
			// corporation's books, filtered by the supplier code found above.
			DataRow headIn = new DataRow();
			headIn.setValue("TB_", TBType.AP.name());
			headIn.setValue("YMFrom_", YMForm);
			headIn.setValue("YMTo_", YMTo);
			headIn.setValue("SupCode_", supCode);
			ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callRemote(new RemoteToken(this, cusCorpNo),
					headIn);
			// On failure the service message is shown and the page returns without any list.
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();

			// Phone clients get card blocks of two slots each; the same six amounts appear in both
			// layouts.
			if (this.getClient().isPhone()) {
				VuiChunk chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut);
				chunk.strict(false);
				var blockStyle = chunk.defaultStyle();
				SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
				VuiBlock310101 block0 = new VuiBlock310101(chunk);
				block0.slot0(blockStyle.getIt());
				// The link uses only captured search values, not row data, so every card links to
				// the same showTBDetail query; the parameter names must match the keys
				// showTBDetail reads from its buffer.
				block0.slot1(blockStyle.getOpera(() -> {
					UrlRecord url = new UrlRecord();
					url.setSite("FrmCheckCusAR.showTBDetail");
					url.putParam("supCode", supCode);
					url.putParam("cusCorpNo", cusCorpNo);
					url.putParam("cusName", cusName);
					url.putParam("ymFrom", YMForm);
					url.putParam("ymTo", YMTo);
					return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("详情"));
				}));
				VuiBlock2101 block3 = new VuiBlock2101(chunk);
				// Each lambda reads dataOut at the row being rendered; when prices are hidden the
				// text is the literal 0.
				block3.slot0(chunkStyle2.getCustomRowString(Lang.as("期初余额"), "InitAmount_", () -> {
					return showInUP ? "" + dataOut.getDouble("InitAmount_", -2) : "0";
				}));
				block3.slot1(chunkStyle2.getCustomRowString(Lang.as("本期进货"), "AddAmount_", () -> {
					return showInUP ? "" + dataOut.getDouble("AddAmount_", -2) : "0";
				}));
				
				VuiBlock2101 block11 = new VuiBlock2101(chunk);
				block11.slot0(chunkStyle2.getCustomRowString(Lang.as("本期退货"), "BackAmount_", () -> {
					return showInUP ? "" + dataOut.getDouble("BackAmount_", -2) : "0";
				}));
				block11.slot1(chunkStyle2.getCustomRowString(Lang.as("本期支付"), "ActualAmount_", () -> {
					return showInUP ? "" + dataOut.getDouble("ActualAmount_", -2) : "0";
				}));
				
				
				VuiBlock2101 block21 = new VuiBlock2101(chunk);
				block21.slot0(chunkStyle2.getCustomRowString(Lang.as("本期调整"), "AdjAmount_", () -> {
					return showInUP ? "" + dataOut.getDouble("AdjAmount_", -2) : "0";
				}));
				// The closing balance is also the link to showBillDetail, which takes no cusName;
				// the link is present even when the text is 0.
				block21.slot1(chunkStyle2.getCustomRowString(Lang.as("期末余额"), "EndAmount_", () -> {
					UrlRecord url = new UrlRecord();
					url.setSite("FrmCheckCusAR.showBillDetail");
					url.putParam("supCode", supCode);
					url.putParam("cusCorpNo", cusCorpNo);
					url.putParam("ymFrom", YMForm);
					url.putParam("ymTo", YMTo);
					var text = showInUP ? "" + dataOut.getDouble("EndAmount_", -2) : "0";
					return String.format("<a href=\"%s\">%s</a>", url.getUrl(), text);
				}));
			} else {
				// 定义 dbgrid
				DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
				// ItField adds the row sequence column.
				new ItField(dataGrid);
				// Each amount column uses the #.## format, which drops trailing zeros: 12.50
				// prints as 12.5 and 3.456 as 3.46. When prices are hidden, createText replaces
				// the cell with 0.
				DoubleField df = new DoubleField(dataGrid, Lang.as("期初余额"), "InitAmount_", 4);
				df.setFormat("#.##");
				if (!showInUP)
					df.createText((ds, html) -> html.print("0"));
				df = new DoubleField(dataGrid, Lang.as("本期进货"), "AddAmount_", 4);
				df.setFormat("#.##");
				if (!showInUP)
					df.createText((ds, html) -> html.print("0"));
				df = new DoubleField(dataGrid, Lang.as("本期退货"), "BackAmount_", 4);
				df.setFormat("#.##");
				if (!showInUP)
					df.createText((ds, html) -> html.print("0"));
				df = new DoubleField(dataGrid, Lang.as("本期支付"), "ActualAmount_", 4);
				df.setFormat("#.##");
				if (!showInUP)
					df.createText((ds, html) -> html.print("0"));
				df = new DoubleField(dataGrid, Lang.as("本期调整"), "AdjAmount_", 4);
				df.setFormat("#.##");
				if (!showInUP)
					df.createText((ds, html) -> html.print("0"));
				df = new DoubleField(dataGrid, Lang.as("期末余额"), "EndAmount_", 4);
				df.setFormat("#.##");
				// The URL builder ignores the record, so every row links to the same
				// showBillDetail query, opened in a new tab; when prices are hidden the link name
				// is set to 0.
				df.createUrl((record, urlRecord) -> {
					if (!showInUP)
						urlRecord.setName("0");
					urlRecord.setSite("FrmCheckCusAR.showBillDetail");
					urlRecord.putParam("supCode", supCode);
					urlRecord.putParam("cusCorpNo", cusCorpNo);
					urlRecord.putParam("ymFrom", YMForm);
					urlRecord.putParam("ymTo", YMTo);
					urlRecord.setTarget("_blank");
				});
				
				// The empty short name leaves the operation column without a caption; its link
				// opens showTBDetail with the same parameters as the phone card link, including
				// cusName.
				var opera = new OperaField(dataGrid);
				opera.setShortName("");
				opera.createUrl((record, urlRecord) -> {
					urlRecord.setSite("FrmCheckCusAR.showTBDetail");
					urlRecord.putParam("supCode", supCode);
					urlRecord.putParam("cusCorpNo", cusCorpNo);
					urlRecord.putParam("cusName", cusName);
					urlRecord.putParam("ymFrom", YMForm);
					urlRecord.putParam("ymTo", YMTo);
					urlRecord.setTarget("_blank");
				});
			}
		} catch (DataException e) {
			// DataException is logged at debug level and other exceptions at info level; both
			// become the page message and end rendering.
			log.debug(e.getMessage(), e);
			return jspPage.setMessage(e.getMessage());
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			return jspPage.setMessage(e.getMessage());
		}

		return jspPage;
	}

	// 供应商余额单据明细
	public IPage showTBDetail() {
		// 生成页面对像
		UICustomPage jspPage = new UICustomPage(this);
		// Document detail page, reached from the summary's operation link. It reads the link
		// parameters through its own buffer, lets the user narrow the dates and the reconciliation
		// state, and lists the customer's document lines for our supplier code.
		jspPage.addScriptCode(html -> html.println("trCheck();"));
		UIHeader header = jspPage.getHeader();

		header.setPageTitle(Lang.as("对账明细"));
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine(Lang.as("查询供应商对账明细"));

		// Two buffers are open at once. The first is this page's own; the second is the summary
		// page's, from which Currency_ is read and to which default months are written back. Both
		// close when the method returns.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				"FrmCheckCusAR.showTBDetail")) {
			try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
					"FrmCheckCusAR")) {

				jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
				section1.addLine(Lang.as("查询供应商对账明细"));

				VuiForm search = new VuiForm(jspPage.getContent());
				search.action("FrmCheckCusAR.showTBDetail") //
						.buffer(buff).dataRow(new DataRow()).strict(false);
				search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");
				String currency = jspPage.getValue(buffSearch, "Currency_");
				// These keys must match the parameter names that execute puts on its links.
				String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
				String cusName = jspPage.getValue(buff, "cusName");
				String supCode = jspPage.getValue(buff, "supCode");
				String ymFrom = jspPage.getValue(buff, "ymFrom");
				String ymTo = jspPage.getValue(buff, "ymTo");
				// A missing month falls back to the current one and is stored in both buffers, so
				// the summary's YMFrom and YMTo stay in step with this page's ymFrom and ymTo.
				if ("".equals(ymFrom)) {
					ymFrom = new Datetime().getYearMonth();
					buff.setValue("ymFrom", ymFrom);
					buffSearch.setValue("YMFrom", ymFrom);
				}

				if ("".equals(ymTo)) {
					ymTo = new Datetime().getYearMonth();
					buff.setValue("ymTo", ymTo);
					buffSearch.setValue("YMTo", ymTo);
				}
				SsrFormStyleDefault formStyle = search.defaultStyle();
				search.addBlock(new SsrFormStyleExtends() //
						.getCustomSearchButton(formStyle.getString(Lang.as("客户简称"), "cusName").readonly(true)));
				search.dataRow().setValue("cusName", cusName);
				search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo") //
						.placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}") //
						.required(true)).display(0);
				// The month range becomes a day range in yyyy-MM-dd form, from the first day of
				// the start month to the last day of the end month; when ymFrom equals ymTo it
				// covers exactly one month.
				search.dataRow().setValue("dateFrom", new Datetime(ymFrom).toMonthBof().getDate());
				search.dataRow().setValue("dateTo", new Datetime(ymTo).toMonthEof().getDate());
				// The empty key means all states, 0 means not reconciled and 1 means reconciled;
				// the empty default is sent to the service as is.
				search.addBlock(formStyle.getString(Lang.as("是否对账"), "IsBill_") //
						.toMap("", Lang.as("所有状态")) //
						.toMap("0", Lang.as("未对账")) //
						.toMap("1", Lang.as("已对账")));
				search.dataRow().setValue("IsBill_", "");
				search.loadConfig(this);
				search.readAll(this.getRequest(), "submit");

				// 获得查询栏位的数值并传到服务中进行查询
				String dateFrom = search.dataRow().getString("dateFrom");
				String dateTo = search.dataRow().getString("dateTo");
				String isBill = search.dataRow().getString("IsBill_");

				// If no start date arrived, both bounds reset to the current month, even when an
				// end date was given.
				if ("".equals(dateFrom)) {
					dateFrom = new Datetime().toMonthBof().getDate();
					dateTo = new Datetime().toMonthEof().getDate();
				}
				// 定义请求服务数值
				DataRow head = new DataRow();
				head.setValue("SupCode_", supCode);
				head.setValue("TBDate_From", dateFrom);
				head.setValue("TBDate_To", dateTo);
				head.setValue("IsBill_", isBill);
				head.setValue("Currency_", currency);
				// As on the summary page, the query runs on the customer's corporation through the
				// RemoteToken. It filters by supplier code, date range, reconciliation state and
				// the currency taken from the summary page's buffer.
				ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callRemote(new RemoteToken(this, cusCorpNo), head);
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				}
				DataSet dataOut = svr.dataOut();

				// When lines exist, one more row is appended with OriAmount_ and ARAmount_ set to
				// 0; an empty result gets no such row. The appended row adds nothing to the
				// OriAmount_ total below.
				if (!dataOut.eof()) {
					dataOut.append();
					dataOut.setValue("OriAmount_", 0);
					dataOut.setValue("ARAmount_", 0);
				}
				
				// Both layouts sit inside a UIForm with id form2 rather than directly in the page
				// content.
				UIForm aform = new UIForm(jspPage.getContent());
				aform.setId("form2");
				// 定义 dbgrid
				DecimalFormat dl = new DecimalFormat("#.##");

				if (this.getClient().isPhone()) {
					VuiChunk chunk = new VuiChunk(aform);
					chunk.strict(false);
					chunk.dataSet(dataOut);
					var style1 = chunk.defaultStyle();
					SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
					VuiBlock2101 block11 = new VuiBlock2101(chunk);
					block11.slot0(style1.getIt());
					block11.slot1(style2.getCustomString("", "TBNo_", () -> {
						return Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : dataOut.getString("TBNo_") + "-"
								+ dataOut.getString("It_");
					}));

					// Corporations on this CustomerList list get the internal name and spec plus
					// an English name and spec from EnDesc_ and EnSpec_, and they lose the Remark_
					// row further down; the desktop grid follows the same rule.
					if (CustomerList.CustomerJiangShanList().contains(cusCorpNo)) {
						var block12 = new VuiBlock1101(chunk);
						block12.slot0(style2.getDescSpecField(dataOut, "PartCode_").title("内部品名规格").row());
						var block13 = new VuiBlock1101(chunk);
						block13.slot0(style2
								.getDescSpecField(dataOut, "品名规格", "enDescSpec", "PartCode_")
								.descField("EnDesc_")
								.specField("EnSpec_")
								.row());
					} else {
						var block12 = new VuiBlock1101(chunk);
						block12.slot0(style2.getDescSpecField(dataOut, "PartCode_").row());
					}

					VuiBlock2101 block2 = new VuiBlock2101(chunk);
					block2.slot0(style1.getRowString(Lang.as("单据日期"), "TBDate_"));
					block2.slot1(style1.getRowString(Lang.as("管理编号"), "ManageNo_"));

					VuiBlock3201 block5 = new VuiBlock3201(chunk);
					block5.slot0(style1.getString(Lang.as("单位"), "Unit_"));
					block5.slot1(style1.getString(Lang.as("数量"), "Num_"));
					block5.slot2(style1.getString(Lang.as("单价"), "OriUP_"));

					VuiBlock3201 block6 = new VuiBlock3201(chunk);
					block6.slot0(style1.getString(Lang.as("本期应付"), "OriAmount_"));
					block6.slot1(style1.getString(Lang.as("本期实付"), "DaiAmount_"));
					block6.slot2(style1.getString(Lang.as("期末余额"), "EndAmount_"));

					// The price-per-square-metre field appears only for this one corporation code,
					// in both layouts.
					if ("214009".equals(cusCorpNo)) {
						var block7 = new VuiBlock1101(chunk);
						block7.slot0(style1.getRowNumber("元/平方", "AreaOriUP"));
					}

					if (!CustomerList.CustomerJiangShanList().contains(cusCorpNo)) {
						var block8 = new VuiBlock1101(chunk);
						block8.slot0(style1.getRowString("备注", "Remark_"));
					}

				} else {
					// The desktop grid shows the same dataOut, including the appended zero row.
					DataGrid dataGrid = jspPage.createGrid(aform, dataOut);
					new ItField(dataGrid);
					new DateField(dataGrid, Lang.as("单据日期"), "TBDate_", 6);
					new StringField(dataGrid, Lang.as("单据编号"), "TBNo_", 8);
					new StringField(dataGrid, Lang.as("单序"), "It_", 2);
					new StringField(dataGrid, Lang.as("管理编号"), "ManageNo_", 6);
					// 品名规格

					if (CustomerList.CustomerJiangShanList().contains(cusCorpNo)) {
						new DescSpecField(dataGrid, "内部品名规格", "PartCode_");
						DescSpecField enDescSpec = new DescSpecField(dataGrid, "品名规格", "enDescSpec", "PartCode_");
						enDescSpec.setDescField("EnDesc_");
						enDescSpec.setSpecField("EnSpec_");
					} else {
						DescSpecField descSpec = new DescSpecField(dataGrid, Lang.as("品名规格"), "PartCode_");
						descSpec.setShortName("");
					}
					new StringField(dataGrid, Lang.as("单位"), "Unit_", 3);
					new DoubleField(dataGrid, Lang.as("数量"), "Num_");
					DoubleField doubleField = new DoubleField(dataGrid, Lang.as("单价"), "OriUP_");
					// Unit price and the three amounts are formatted through BigDecimal with #.##,
					// so 3.456 prints as 3.46 and 10.0 as 10, and an exact zero prints as an empty
					// cell rather than 0.
					doubleField.createText((ds, html) -> {
						double f = ds.getDouble("OriUP_");
						BigDecimal bd = new BigDecimal(f);
						String ff = dl.format(bd);
						html.print(f == 0.0 ? "" : ff);
					});
					doubleField = new DoubleField(dataGrid, Lang.as("本期应付"), "OriAmount_", 4);
					doubleField.createText((ds, html) -> {
						double f = ds.getDouble("OriAmount_");
						BigDecimal bd = new BigDecimal(f);
						String ff = dl.format(bd);
						html.print(f == 0.0 ? "" : ff);
					});
					doubleField = new DoubleField(dataGrid, Lang.as("本期实付"), "DaiAmount_", 4);
					doubleField.createText((ds, html) -> {
						double f = ds.getDouble("DaiAmount_");
						BigDecimal bd = new BigDecimal(f);
						String ff = dl.format(bd);
						html.print(f == 0.0 ? "" : ff);
					});

					if ("214009".equals(cusCorpNo)) {
						new DoubleField(dataGrid, "元/平方", "AreaOriUP");
					}

					doubleField = new DoubleField(dataGrid, Lang.as("期末余额"), "EndAmount_", 5);
					doubleField.createText((ds, html) -> {
						double f = ds.getDouble("EndAmount_");
						BigDecimal bd = new BigDecimal(f);
						String ff = dl.format(bd);
						html.print(f == 0.0 ? "" : ff);
					});
					if (!CustomerList.CustomerJiangShanList().contains(cusCorpNo)) {
						// The remark column is read-only.
						StringField stringField = new StringField(dataGrid, "备注", "Remark_", 6);
						stringField.setReadonly(true);
					}
				}

				// Totals run over every row of dataOut. IVAmount_ is summed for the toolbar even
				// though no column shows it.
				SumRecord sum = new SumRecord(dataOut);
				sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
				sum.run();

				UISheetLine section2 = new UISheetLine(toolbar);
				section2.setCaption(Lang.as("数据合计"));
				new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
				new StrongItem(section2).setName(Lang.as("借方金额")).setValue(sum.getDouble("OriAmount_"));
				new StrongItem(section2).setName(Lang.as("贷方金额")).setValue(sum.getDouble("DaiAmount_"));
				new StrongItem(section2).setName(Lang.as("开票金额")).setValue(sum.getDouble("IVAmount_"));

				// A message left in the buffer under msg is shown once and then cleared, so a
				// reload does not repeat it.
				String msg = jspPage.getValue(buff, "msg");
				if (!"".equals(msg)) {
					jspPage.setMessage(msg);
					buff.setValue("msg", "");
				}
			}
			return jspPage;
		}
	}

	/**
	 * Bill detail page, reached from the closing-balance link. It lists each document between the
	 * two months with purchase, return, payment, adjustment and payable amounts, and puts their
	 * totals in the toolbar.
	 */
	public IPage showBillDetail() {
		// 生成页面对像
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();

		header.addLeftMenu("FrmCheckCusAR", Lang.as("账单查询"));
		header.setPageTitle(Lang.as("账单明细"));
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("查看与客户的对账明细"));

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				"FrmCheckCusAR.showBillDetail")) {

			String supCode = jspPage.getValue(buff, "supCode");
			String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
			String ymFrom = jspPage.getValue(buff, "ymFrom");
			String ymTo = jspPage.getValue(buff, "ymTo");
			// Unlike in showTBDetail, these month defaults are not written back to any buffer.
			if (Utils.isEmpty(ymFrom)) {
				ymFrom = new Datetime().getYearMonth();
			}
			if (Utils.isEmpty(ymTo)) {
				ymTo = new Datetime().getYearMonth();
			}

			VuiForm search = new VuiForm(jspPage.getContent());
			search.action("FrmCheckCusAR.showBillDetail") //
					.buffer(buff).dataRow(new DataRow()).strict(false);
			search.templateId(this.getClass().getSimpleName() + "_showBillDetail_search");
			SsrFormStyleDefault formStyle = search.defaultStyle();
			search.addBlock(new SsrFormStyleExtends() //
					.getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo") //
							.placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}") //
							.required(true)));
			search.dataRow().setValue("dateFrom", new Datetime(ymFrom).toMonthBof().getDate());
			search.dataRow().setValue("dateTo", new Datetime(ymTo).toMonthEof().getDate());
			search.loadConfig(this);
			search.readAll(this.getRequest(), "submit");

			// 开始加载数据
			DataRow head = new DataRow();
			head.setValue("SupCode_", supCode);
			head.setValue("TBDate_From", search.dataRow().getString("dateFrom"));
			head.setValue("TBDate_To", search.dataRow().getString("dateTo"));
			head.setValue("AdjAmountTag", true);

			// The call targets the customer's corporation and is filtered by the supplier code and
			// by the date range as it stands after readAll; AdjAmountTag is sent as true on every
			// call.
			ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callRemote(new RemoteToken(this, cusCorpNo), head);
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();
			// The last row is treated as the totals row. Its Amount fields fill the toolbar, then
			// delete removes it so the list shows only documents, and first rewinds the set for
			// rendering. The toolbar order is purchases, returns, payments, adjustments, payable,
			// which is not the numeric order of the field names.
			dataOut.last();
			double amount1 = dataOut.getDouble("Amount1", -2);
			double amount4 = dataOut.getDouble("Amount4", -2);
			double amount2 = dataOut.getDouble("Amount2", -2);
			double amount3 = dataOut.getDouble("Amount3", -2);
			double amount5 = dataOut.getDouble("Amount5", -2);

			UISheetLine section2 = new UISheetLine(toolbar);
			section2.setCaption(Lang.as("数据合计"));
			new StrongItem(section2).setName(Lang.as("进货额")).setValue(amount1);
			new StrongItem(section2).setName(Lang.as("退货额")).setValue(amount4);
			new StrongItem(section2).setName(Lang.as("付款额")).setValue(amount2);
			new StrongItem(section2).setName(Lang.as("调整额")).setValue(amount5);
			new StrongItem(section2).setName(Lang.as("应付账款")).setValue(amount3);
			dataOut.delete();
			dataOut.first();

			if (getClient().isPhone()) {
				var chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut);
				chunk.strict(false);
				var chunkStyle = chunk.defaultStyle();
				var block1 = new VuiBlock2101(chunk);
				block1.slot0(chunkStyle.getIt());
				block1.slot1(chunkStyle.getString(Lang.as("单据日期"), "TBDate_").hideTitle(true));

				var block11 = new VuiBlock1101(chunk);
				block11.slot0(chunkStyle.getRowString(Lang.as("单据编号"), "TBNo_"));

				var block2 = new VuiBlock3201(chunk);
				block2.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName"));
				block2.slot1(chunkStyle.getRowNumber(Lang.as("进货额"), "Amount1").formatStyle("#.##"));
				block2.slot2(chunkStyle.getRowNumber(Lang.as("退货额"), "Amount4").formatStyle("#.##"));

				var block3 = new VuiBlock3201(chunk);
				block3.slot0(chunkStyle.getRowNumber(Lang.as("付款额"), "Amount2").formatStyle("#.##"));
				block3.slot1(chunkStyle.getRowNumber(Lang.as("调整额"), "Amount5").formatStyle("#.##"));
				block3.slot2(chunkStyle.getRowNumber(Lang.as("应付账款"), "Amount3").formatStyle("#.##"));
			} else {
				DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
				// The page size is raised to 1000 rows.
				dataGrid.getPages().setPageSize(1000);
				new ItField(dataGrid);
				new DateField(dataGrid, Lang.as("单据日期"), "TBDate_");
				new StringField(dataGrid, Lang.as("单据编号"), "TBNo_", 6);
				new StringField(dataGrid, Lang.as("单据类型"), "TBName", 6);

				DoubleField doubleField = new DoubleField(dataGrid, Lang.as("进货额"), "Amount1", 4);
				doubleField.setFormat("#.##");
				doubleField = new DoubleField(dataGrid, Lang.as("退货额"), "Amount4", 4);
				doubleField.setFormat("#.##");
				doubleField = new DoubleField(dataGrid, Lang.as("付款额"), "Amount2", 4);
				doubleField.setFormat("#.##");
				doubleField = new DoubleField(dataGrid, Lang.as("调整额"), "Amount5", 4);
				doubleField.setFormat("#.##");
				doubleField = new DoubleField(dataGrid, Lang.as("应付账款"), "Amount3", 4);
				doubleField.setFormat("#.##");
			}
		}
		return jspPage;
	}

	/**
	 * Customer picker: builds one block per linked customer from getCusInfo, each linking to
	 * selectCus with its corporation code. It throws WorkingException when the link list cannot be
	 * loaded.
	 */
	public IPage changeCus() throws WorkingException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("FrmCheckCusAR", Lang.as("账单查询"));
		header.setPageTitle(Lang.as("选择客户"));

		DataSet dataSet = getCusInfo();
		dataSet.first();
		UIGroupBox ui = new UIGroupBox(jspPage.getContent());
		ui.setCssClass("selectSup");
		while (dataSet.fetch()) {

			// The CusCode_ column of the link list is used as a corporation code for the Mongo
			// query, the file lookup and the selectCus link.
			String cusCorpNo = dataSet.getString("CusCode_");
			Block301 block = new Block301(ui);
			// The default icon is set first so that a customer with no iconImage file keeps it.
			block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());

			// readme comes from the first book-info document for the corporation; an empty value
			// shows the not-set text instead.
			String readme = "";
			// One Mongo query and one file lookup run for each customer, so the page's cost grows
			// with the number of linked customers.
			MongoQuery mongo = new MongoQuery(this);
			mongo.add("select * from %s", MongoTable.getBookInfo());
			mongo.add("where corpNo_='%s'", cusCorpNo);
			mongo.open();
			if (!mongo.eof()) {
				readme = mongo.getString("readme_");
			}
			MyOss myOss = new MyOss(this);
			// Asks MyOss for the corporation's iconImage links; only the first row's url_ is used,
			// and only when it is not empty.
			DataSet setCorpFile = myOss.getFileLinkList(cusCorpNo, null, cusCorpNo, null, "iconImage", true, null, null,
					"", null);
			if (!setCorpFile.eof()) {
				String iconImage = setCorpFile.getString("url_");
				if (Utils.isNotEmpty(iconImage)) {
					block.getLeftIcon().setSrc(iconImage);
				}
			}

			block.setTitle("%s", dataSet.getString("ShortName_"));
			block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);
			UrlRecord url = block.getOperator();
			url.setSite("FrmCheckCusAR.selectCus");
			url.putParam("cusCorpNo", cusCorpNo);
		}

		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine(Lang.as("若有多个客户可在此进行切换"));
		return jspPage;
	}

	/**
	 * Saves the chosen corporation as the CusCorpNo_ option through saveOptions and redirects to
	 * the summary page. A failed save throws WorkingException instead of redirecting, and a
	 * missing request parameter is passed on as null.
	 */
	public IPage selectCus() throws WorkingException {
		String cusCorpNo = this.getRequest().getParameter("cusCorpNo");
		ServiceSign callLocal = TradeServices.SvrTranSA.saveOptions.callLocal(this,
				DataRow.of("CusCorpNo_", cusCorpNo));
		if (callLocal.isFail()) {
			throw new WorkingException(callLocal.message());
		}
		return new RedirectPage(this, "FrmCheckCusAR");
	}

	/**
	 * Returns the customer link list from getCusLink, or throws WorkingException carrying the
	 * service message.
	 */
	private DataSet getCusInfo() throws WorkingException {
		ServiceSign sign = TradeServices.SvrTranSA.getCusLink.callLocal(this);
		if (sign.isFail()) {
			throw new WorkingException(sign.message());
		} else {
			return sign.dataOut();
		}
	}

	/**
	 * Sends every function code to the base class's default dispatch.
	 */
	@Override
	public String _call(String funcCode) throws Exception {
		return super.callDefault(funcCode);
	}

}
