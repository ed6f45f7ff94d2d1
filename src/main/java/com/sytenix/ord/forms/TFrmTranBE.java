/*
 * Serves the retail-slip web form: a searchable list of slips plus the pages and JSON endpoints
 * that create, edit, price, scan, check out, void, print and ship them. Each public method is
 * reached as "TFrmTranBE.<method>" and works on one of two kinds of data: services under
 * TradeServices.TAppTranBE and related service groups, or a TFrmTranBERecord opened by slip
 * number, edited in memory and saved with modify. The pages share state through per-user
 * MemoryBuffer entries. The "TFrmTranBE" buffer holds the saved search criteria and a one-shot
 * "msg" shown on the list. The "TFrmTranBE.modify" buffer holds the slip being edited under
 * "tbNo", so most editing pages need that slip number to be there before they are called. Line
 * amounts, discounts and head totals are recomputed in this form before each save, so any change
 * to a pricing rule has to be repeated in every place that recomputes.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.DocumentException;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.api.cainiao.link.print.custom.CloudCustomData;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintContent;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintProduct;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest;
import com.sytenix.api.shunfeng.print.SFLaaSLogisticsPrint;
import com.sytenix.ord.custom.KdApiEOrderDemo;
import com.sytenix.ord.custom.KdElectronicReturn;
import com.sytenix.ord.report.PrintBEReceiptReport;
import com.sytenix.ord.report.TranBEMergeReport;
import com.sytenix.ord.report.TranBEReport;
import com.sytenix.stock.forms.StockCWListCache;
import com.sytenix.stock.forms.lotNo.LotNo_BE;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.api.taobao.LogisticsBrowserPrint;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;



/**
 * Puts the form in the retail module's daily-operation menu and gates it by the retail stock-out
 * permission. Prototype scope makes Spring build a new instance on every lookup instead of sharing
 * one singleton.
 */
@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {
	/**
	 * Used only by getVipPayType, which logs a failed member or customer lookup before it falls
	 * back to the cash pay type.
	 */
	private static final Logger log = LoggerFactory.getLogger(TFrmTranBE.class);
	/**
	 * Filled once when the class loads and never changed. The corp number is tested against it
	 * with stream().anyMatch(getCorpNo()::equals). A match changes the default status filter, the
	 * print footer button, the grid page size, and adds the shipping-note and resend columns.
	 */
	private static final List<String> logistics = new ArrayList<>(); // 使用发货单打印与发货同步的帐套
	static {
		logistics.add("911001");
		logistics.add("173015");
		logistics.add("142003");
	}

	/**
	 * Maps a user code to a display name when the customer record supplies the salesperson for a
	 * new slip.
	 */
	@Autowired
	private UserList userList;
	/**
	 * verifyScanBE reports whether a slip line was added by barcode scan. saveData and deleteBody
	 * use it to refuse manual quantity edits or deletions of such lines.
	 */
	@Autowired
	private TradeTools tradeTools;
	/**
	 * Not used by this class directly; it is only passed on to the modify-page builder.
	 */
	@Autowired
	private SqlmqContainer sqlmqContainer;
	/**
	 * Supplies the storage host that printSFLaaS puts in front of the stored label path to build
	 * the URL it returns.
	 */
	@Autowired
	private DitengOss ditengOss;
	/**
	 * Supplies the date and search icon values placed in the search row's data.
	 */
	@Autowired
	private ImageConfig imageConfig;

	/**
	 * Builds the slip list page: help, footer actions, the search form, the search service call, a
	 * phone card view or a desktop grid, and the totals and export links. Search criteria are kept
	 * in the "TFrmTranBE" buffer so later visits and bankDetail can reuse them. Many columns,
	 * buttons and filters only appear when the e-commerce order menu is enabled.
	 */
	public IPage execute() {
		UICustomPage jspPage = new UICustomPage(this);

		// 工具栏
		UIToolbar toolbar = jspPage.getToolBar(this);

		// Static help text for the toolbar. The third line tells users how to search one
		// platform's orders by phone number.
		UISheetHelp opera = new UISheetHelp(toolbar);
		opera.addLine(Lang.as("1、零售单用于登记各零售顾客在店中的购物记录与管理。"));
		opera.addLine(Lang.as("2、若您有天猫或京东零售需要记录，建议使用销售管理进行会更好。"));
		opera.addLine(Lang.as("3、拼多多订单查询手机号请输入手机尾号后8位"));

		// 页脚
		UIFooter footer = jspPage.getFooter();
		// The add button starts the creation chain: appendStep1 reads the default member card,
		// then appendHead creates the slip.
		footer.addButton(Lang.as("增加"), "TFrmTranBE.appendStep1");

		// 是否显示售价及成本
		ReportOptions report = new ReportOptions(this);
		// Read once here. It decides both the profit column in the grid and the profit total in
		// the summary section.
		boolean allowViewProfit = AllowViewProfit.isOn(this);

		// Only this one corp gets the batch-void menu, which links to updateStatus0. The menu list
		// goes to a phone or a desktop slot depending on the client.
		if ("152025".equals(this.getCorpNo())) {
			List<UrlRecord> operationMenus = new ArrayList<>();
			if (this.getClient().isPhone()) {
				jspPage.put("phoneMenus", operationMenus);
			} else {
				jspPage.put("pcMenus", operationMenus);
			}
			operationMenus.add(new UrlRecord("TFrmTranBE.updateStatus0", Lang.as("批次作废草稿单据")));
		}

		// This buffer is keyed by the class's simple name, the same key that bankDetail,
		// modifySelect, logistics, resetLogistics and the creation redirects use. That shared key
		// is how "searchField" and the one-shot "msg" reach this page.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				TFrmTranBE.class.getSimpleName())) {

			// 储存用户的上一次修改位置约定
			try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
					TFrmTranBE.class.getSimpleName() + ".modify")) {
				//记录当前页面来源信息为TranBE
				buffModify.setValue("source", "TranBE");

				// Front-end print helpers loaded for the list page. The batch print and the
				// send-to-printer flows rely on them.
				jspPage.addScriptFile("js/report/FrmSendPrint-2.js");

				// The inline script runs the page's row helpers and adds a style that lets long
				// text in grid cells wrap.
				jspPage.addScriptCode(html -> {
					html.print("clearNearHidden();");
					html.print("trCheck();");
					html.print("trPosition();");
					html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');"); // 表格内容换行

				});

				// Default criteria before the request is read: slip numbers starting with "BE",
				// today's date for both ends of the range, at most 500 rows, and status "-2".
				DataRow current = new DataRow();
				current.setValue("TBNo_", "BE*");
				current.setValue("TBDate_From", new FastDate());
				current.setValue("TBDate_To", new FastDate());
				current.setValue("MaxRecord_", 500);
				current.setValue("Status_", "-2");
				current.setValue("dateIcon_", imageConfig.DATE_ICON());
				current.setValue("searchIcon_", imageConfig.SEARCH_ICON());

				// 开启电商订单菜单时增加查询条件
				boolean isOrderMenu = CusMenus.isOrderMenu(this, "TFrmTranOC");
				// With the order menu enabled, the default filters become slips with no tracking
				// number that have never been printed. Corps in the logistics list also default to
				// draft status "0".
				if (isOrderMenu) {
					if (logistics.stream().anyMatch(this.getCorpNo()::equals)) {
						current.setValue("Status_", "0");
					}
					current.setValue("FastMailEmpty", "0");
					current.setValue("PrintTimes_", "0");
				}

				// 是否显示所有客户
				boolean showAllCus = ShowAllCus.isOn(this);

				// 查询区域
				VuiForm search = new VuiForm(jspPage.getContent());
				// Phones use a template that hides the optional blocks by default. Desktops switch
				// to a template where the user chooses which blocks to show.
				int display = ViewDisplay.默认隐藏.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
				if (!isPhone()) {
					display = ViewDisplay.选择显示.ordinal();
					search.templateId(this.getClass().getSimpleName() + "_execute_search");
				}
				// Binding the buffer lets the criteria survive between visits. strict(false)
				// tolerates fields in the row that no block declares.
				search.buffer(buff);
				search.dataRow(current);
				search.strict(false);
				// 选择一个风格
				SsrFormStyleDefault style = search.defaultStyle();

				search.addBlock(style.getString(Lang.as("零售单号"), "TBNo_")).display(display);
				search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")).display(0);
				search.addBlock(style.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[] { DialogConfig.showCusDialog() })).display(display);
				search.addBlock(style.getCodeName(Lang.as("搜索会员"), "CardNo_", new String[] { DialogConfig.showVipCardDialog() })).display(display);
				// The salesperson block has no display call, so it always uses the form's default
				// display.
				search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", new String[] { DialogConfig.showsalesmanDialog() }));
				if (isOrderMenu) {
					// A LinkedHashMap keeps insertion order, so the empty "all" option is listed
					// first and the channels follow in enum order.
					Map<String, String> orderMap = new LinkedHashMap<>();
					orderMap.put("", Lang.as("全部"));
					for (OrderChannel channel : OrderChannel.values()) {
						orderMap.put(channel.name(), channel.getPlatform());
					}
					search.addBlock(style.getString(Lang.as("渠道来源"), "OrderChannel_").toMap(orderMap)).display(2);
				}
				// The maker filter is offered only to users allowed to see all customers.
				if (showAllCus) {
					search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] { DialogConfig.showUserDialog() })).display(2);
				}
				search.addBlock(style.getString(Lang.as("物流单号"), "FastMail_")).display(2);
				search.addBlock(StatusField.get("Status_")).display(display);
				search.addBlock(style.getString(Lang.as("发货仓别"), "WHCode_").dialog(new String[] { DialogConfig.showPartStockDialog() }))
						.display(display);
				if (isOrderMenu) {
					// The carrier list comes from a service call made with the criteria as they
					// stand before readAll. A failed call leaves only the "all" option and does
					// not stop the page.
					Map<String, String> logisticsMap = new LinkedHashMap<>();
					logisticsMap.put("", Lang.as("全部"));
					ServiceSign svr = TradeServices.TAppTranBE.getLogistics.callLocal(this, current);
					if (svr.isOk()) {
						while (svr.dataOut().fetch()) {
							logisticsMap.put(svr.dataOut().getString("Name_"), svr.dataOut().getString("Name_"));
						}
					}
					search.addBlock(style.getString(Lang.as("物流公司"), "Logistics_").toMap(logisticsMap)).display(2);
					// The tracking-number filter has three values: "-2" for all, "0" for none yet,
					// "1" for obtained. The same value later picks which footer buttons appear.
					search.addBlock(style.getString(Lang.as("快递获取"), "FastMailEmpty").toMap("-2", Lang.as("全部"))
							.toMap("0", Lang.as("未获取")).toMap("1", Lang.as("已获取"))).display(display);
					search.addBlock(style.getString(Lang.as("打印次数"), "PrintTimes_").toMap("", Lang.as("全部"))
							.toMap("0", Lang.as("未打印")).toMap("1", Lang.as("已打印"))).display(display);
				}

				search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

				// 加载配置
				search.loadConfig(this);
				// loadConfig runs first and readAll second, so request and buffer values override
				// the defaults set earlier. The "submit" and "search" names tell readAll which
				// request markers count as a submission.
				search.readAll(getRequest(), "submit", "search");
				ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, current);

				// 查询错误
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				} else {
					// The criteria are saved as JSON only after a successful search. bankDetail
					// reads them back to repeat exactly this search.
					buff.setValue("searchField", current.toString());
				}
				DataSet dataOut = svr.dataOut();
				// 手机端按单号降序排列
				if (getClient().isPhone()) {
					// The sort is applied only for phones. Desktop rows keep the order the service
					// returned.
					dataOut.setSort(new String[]{"TBNo_ DESC"});
				}

				// The list is wrapped in a form with id "form2" so the row checkboxes can be
				// submitted together to the batch actions.
				UIForm acForm = new UIForm(jspPage.getContent());
				acForm.setId("form2");
				if (!this.getClient().isPhone()) {
					// The footer action set depends on the tracking filter. "0" offers fetching
					// tracking numbers and editing the carrier. "1" offers printing, combined with
					// the shipping note for corps in the logistics list. "-2" shows neither.
					if (isOrderMenu) {
						footer.setCheckAllTargetId("checkBoxName");
						String fastMailEmpty = current.getString("FastMailEmpty");
						if ("0".equals(fastMailEmpty)) {
							footer.addButton(Lang.as("获取快递单号"), "javascript:gets_electronic_invoice()");
							footer.addButton(Lang.as("修改物流信息"), "javascript:modifyLogistics()");
						} else if ("1".equals(fastMailEmpty)) {
							if (logistics.stream().anyMatch(this.getCorpNo()::equals)) {
								footer.addButton(Lang.as("打印快递单和发货单"), "javascript:prints_electronic_invoice()");
							} else {
								footer.addButton(Lang.as("打印快递单"), "javascript:prints_electronic()");
							}
						}
						Plugins.attachFooter(this, footer, "execute");
					}
				}
				// Amount columns and amount totals are hidden only when the user's price control
				// is upHide. Read-only and read-write both show them.
				boolean outUp = report.getShowOutUP() != UserPriceControlEnum.upHide;
				if (this.getClient().isPhone()) {
					// The phone view renders each row as a stacked card instead of a grid. The
					// slip number links to the modify page in a new window, and the member name
					// links to the member's info page.
					VuiChunk chunk = new VuiChunk(acForm);
					chunk.dataSet(dataOut);
					SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
					SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
					{
						VuiBlock2101 block = new VuiBlock2101(chunk);
						block.slot0(chunkStyle.getIt());
						block.slot1(style2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
							UrlRecord url = new UrlRecord();
							url.setSite("TFrmTranBE.modify");
							url.putParam("tbNo", dataOut.getString("TBNo_"));
							url.setTarget("_blank");
							return url.getUrl();
						}));
					}
					{
						VuiBlock2101 block = new VuiBlock2101(chunk);
						block.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
						block.slot1(chunkStyle.getRowString(Lang.as("会员"), "CardName_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("VipInfo");
                            url.putParam("code", dataOut.getString("CardNo_"));
                            return url.getUrl();
                        }));

					}
					{
						// 物流公司
						VuiBlock1101 block = new VuiBlock1101(chunk);
						block.slot0(chunkStyle.getRowString(Lang.as("物流公司"), "Logistics_"));
					}
					{
						// 快递单号
						VuiBlock1101 block = new VuiBlock1101(chunk);
						block.slot0(chunkStyle.getRowString(Lang.as("快递单号"), "FastMail_"));
					}
					{
						VuiBlock3101 block = new VuiBlock3101(chunk);
						// 金额
						block.slot0(chunkStyle.getRowNumber(Lang.as("金额"), "TOriAmount_"));
						// 现金
						block.slot1(chunkStyle.getRowNumber(Lang.as("现金"), "CashAmount_"));
						// 刷卡
						block.slot2(chunkStyle.getRowNumber(Lang.as("刷卡"), "BankAmount_"));
					}
				} else {
					// Desktop branch: a paged grid with configurable columns and two optional
					// detail lines under each row.
					DataGrid grid = jspPage.createGrid(acForm, dataOut);
					if (isOrderMenu) {
						// 选择
						StringField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
						select.setAlign("center").setShortName("").createText((ds, html) -> {
                            html.print(
                                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                    ds.getString("TBNo_"));
                        });
						// 每页显示200条
						if (logistics.stream().anyMatch(this.getCorpNo()::equals)) {
							// Corps in the logistics list get 200 rows per page, so larger batches
							// can be selected for printing at once.
							grid.getPages().setPageSize(200);
						}
					}
					// 序号
					new ItField(grid);
					//零售单号
					TBNoField col1 = new TBNoField(grid, Lang.as("零售单号"), "TBNo_", "Status_");
					// The slip number always links to the modify page. A ToBill_ value of 抛转中 adds
					// a second link carrying that value as "toBill". 异常单据 instead adds a link to
					// the failed-task list, keyed by the slip number and opened in a named window.
					col1.createText((ds, html) -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranBE.modify");
                        url.putParam("tbNo", ds.getString("TBNo_"));

                        html.print("<a href=\"%s\">%s</a>", url.getUrl(), ds.getString("TBNo_"));

                        if (ds.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                            url.putParam("toBill", ds.getInt("ToBill_") + "");
                            html.print("<a href=\"%s\">(%s)</a>", url.getUrl(), Lang.as("抛转中"));
                        } else if (ds.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                            // 替换至异常抛转清单
                            url = new UrlRecord();
                            url.setSite("FrmTaskFailedList");
                            url.putParam("order", ds.getString("TBNo_"));
                            html.print("<a href=\"%s\" target=\"%s\">(%s)</a>", url.getUrl(), "FrmTaskFailedList",
                                    Lang.as("抛转失败"));
                        }
                    });
					DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
					col2.setShortName(Lang.as("日期"));
					CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
					//会员信息
					new VipField(grid, Lang.as("会员"), "CardNo_", "CardName_");
					//业务员
					new UserField(grid, Lang.as("业务"), "SalesCode_", "SalesName_");
					// All four amount columns follow the same price-visibility rule as the totals
					// section.
					if (outUp) {
						new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 3);
						new DoubleField(grid, Lang.as("现金"), "CashAmount_", 3);
						new DoubleField(grid, Lang.as("刷卡"), "BankAmount_", 3);
						new DoubleField(grid, Lang.as("代收"), "FastAmount_", 3);
					}
					if (allowViewProfit) {
						new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
					}
					new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
					StringField col12 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);
					StringField col13 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 5);
					// The tracking number links to an external web search with the number as the
					// "wd" query, opened in a new tab.
					col13.createUrl((ds, url) -> {
                        String fastMal = ds.getString("FastMail_");
                        //使用百度搜索快递单号
                        url.setSite("https://www.baidu.com/s");
                        url.putParam("wd", fastMal);
						url.setTarget("_blank");
                    });
					DateTimeField col14 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

					jspPage.addScriptFile("js/retail/TFrmTranBE-10.js");
					// The thermal-printer, cloud-print, barcode and clipboard scripts are added
					// only when the order menu is on, because only then do the print columns below
					// exist.
					if (isOrderMenu) {  // 热敏打印机使用
						jspPage.addCssFile("css/TFrmTranBE-2.css"); // 二维码与条码样式
						jspPage.addScriptFile("js/retail/LodopFuncs.js"); // 热敏打印机
						jspPage.addScriptFile("js/retail/CainiaoPrint.js"); // 菜鸟服务
						jspPage.addScriptFile("js/retail/JsBarcode.all.js"); // 条码控件
						jspPage.addScriptFile("js/clipboard.min.js"); // 复制超链接

						// Known channel codes are shown by their platform name. An unknown code is
						// printed as it is.
						new StringField(grid, Lang.as("来源"), "OrderChannel_", 2).createText((ds, html) -> {
                            if (OrderChannel.get(ds.getString("OrderChannel_")) != null) {
                                html.println(
                                        OrderChannel.get(ds.getString("OrderChannel_")).getPlatform());
                            } else {
                                html.println(ds.getString("OrderChannel_"));
                            }
                        });

						// 管理编号
						StringField col15 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
						// ManageNo_ can hold several numbers joined by "|". Each becomes its own
						// copy link, and acc stops a separator after the last one. For example,
						// "A|B" renders as link A, "|", link B.
						col15.createText((ds, html) -> {
							String[] temp = ds.getString("ManageNo_").split("\\|");

							int acc = 0;
							for (String manageNo : temp) {
						acc++;
						html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", manageNo, manageNo);

						if (acc != temp.length) {
							html.print("|");
						}
					}

						});

						// Empty name, phone or address parts are replaced by a placeholder so the
						// joined text always has three parts. Clicking the text copies it.
						new StringField(grid, Lang.as("收货信息"), "Contact_", 10).createText((ds, html) -> {
						String receiver_name = ds.getString("Contact_");
						String receiver_phone = ds.getString("Tel_");
						String address = ds.getString("Address_");
						if (Utils.isEmpty(receiver_name)) receiver_name = Lang.as("(无)");
						if (Utils.isEmpty(receiver_phone)) receiver_phone = Lang.as("(无)");
						if (Utils.isEmpty(address)) address = Lang.as("(无)");

						String value = String.format("%s，%s，%s", receiver_name, receiver_phone, address);
						html.print("<span onclick=copyText('%s')>%s</span>", value, value);

						});

					// A tracking number starting with "SF" calls the front-end sf_laas_print,
					// which needs no print template. Any other number calls
					// print_electronic_invoice with flags that ask for the waybill only.
					OperaField opera1 = new OperaField(grid, Lang.as("快递单"), 5);
						opera1.setAlign("center").setField("opera1");
						opera1.createText((ds, html) -> {
                            String tbNo = ds.getString("TBNo_");
                            String fastMail = ds.getString("FastMail_");
                            if (fastMail.startsWith("SF")) {
                                // 无需Lodop打印模板，直接调用顺丰
                                String site = String.format("javascript:sf_laas_print('%s');", tbNo);
                                html.print(String.format("<a href=\"%s\">%s</a>", site, Lang.as("打印顺丰面单")));
                            } else {
                                String site = String.format("javascript:print_electronic_invoice('%s', 0, 1, 0);", tbNo);
                                html.print(String.format("<a href=\"%s\">%s</a>", site, Lang.as("打印电子面单")));
                            }
                        });

					// Corps in the logistics list also get a shipping-note print, which uses the
					// same function with the other flags, and a resend link to resetLogistics.
					if (logistics.stream().anyMatch(this.getCorpNo()::equals)) {
							//打印出货单
							OperaField opera2 = new OperaField(grid, Lang.as("发货单"), 5);
							opera2.setAlign("center").setField("opera2");
							opera2.createText((ds, html) -> {
								String site = String.format("javascript:print_electronic_invoice('%s', 0, 0, 1);",
										ds.getString("TBNo_"));
								String link2 = String.format("<a href=\"%s\">%s</a>", site, Lang.as("打印发货单"));
								html.print(link2);

							});
							//发货数据同步
							OperaField opera3 = new OperaField(grid, Lang.as("发货数据"), 3);
							opera3.setValue(Lang.as("发货同步"));
							opera3.createUrl((ds, url) -> {
						String tbNo = ds.getString("TBNo_");
						url.setSite("TFrmTranBE.resetLogistics");
						url.putParam("tbNo", tbNo);
					});

					}

					}

					// 显示备注行
					{
						// The remark link toggles the detail line whose id is built from the row's
						// record number, in the form tr<recNo>_1.
						OperaField opera4 = new OperaField(grid);
						opera4.setName(Lang.as("商家备注"));
						opera4.setWidth(4);
						opera4.setField("opera4");
						opera4.createText((ds, html) -> {
							String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
									ds.dataSet().recNo(), Lang.as("备注"));
							html.print(url);
						});
						// 备注行
						AbstractGridLine line1 = grid.getLine(1);
						new StringField(line1, "", "blank");
						StringField colRemark = new StringField(line1, Lang.as("备注"), "Remark_");
						colRemark.setReadonly(false).createText((ds, html) -> {
							colRemark.setName(String.format("<a href=\"TFrmTranBE.historyRemark?tbNo=%s\" target=\"_blank\">%s</a>", ds.getString("TBNo_"), Lang.as("商家备注")));
							html.println(ds.getString("Remark_"));
						});
						// The button calls the front-end updateRemark with the slip number. That
						// posts to this class's updateRemark endpoint.
						ButtonField colRemarkSave = new ButtonField(line1, "", "submit", "search");
						colRemarkSave.createText((ds, html) -> {
							html.print("<button type=\"button\" onclick=\"updateRemark(this,'%s')\">%s</button>", ds.getString("TBNo_"), Lang.as("保存"));
						});

						// 物流通知
						AbstractGridLine line2 = grid.getLine(2);
						new StringField(line2, "", "blank");
						StringField fdNote = new StringField(line2, "", "LogisticsNotice_");
						fdNote.createText((ds, html) -> {
							String note = ds.getString("LogisticsNotice_");
							html.print("<font color='red'>%s</font>", note);
						});

						// These four columns are the ones GridColumnsManager may hide or show from
						// the user's saved layout. The last argument is true only when the grid
						// has rows.
						List<AbstractField> items = new ArrayList<>();
						items.add(col3);
						items.add(col12);
						items.add(col13);
						items.add(col14);
						GridColumnsManager gcm = new GridColumnsManager(this, grid);
						gcm.loadFromMongo(TFrmTranBE.class.getSimpleName(), items, grid.dataSet().size() > 0);
						// Each extra line is shown only when its text is non-empty. Rows with no
						// remark or notice therefore render as a single line.
						grid.setBeforeOutput(line -> {
							String remark = line.dataSet().getString("Remark_");
							line1.setVisible(!"".equals(remark));

							String notice = line.dataSet().getString("LogisticsNotice_");
							line2.setVisible(!"".equals(notice));
						});
						int i = 2;
						for (ColumnDefine col : gcm.getDefines()) {
							if (!col.isVisible())
								i++;
						}
						line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i); // 合并列数
						line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i + 1); // 合并列数

					}
				}


				// 更多菜单
				UISheetUrl section1 = new UISheetUrl(toolbar);
				// 表格自定义
				if (!this.getClient().isPhone()) {
					// Column customisation is desktop-only because only the desktop view has a
					// grid.
					section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBE.setExecuteCustomGrid");
				}
				// 按照扩展接口添加界面
				Plugins.attachMenu(this, section1, "execute");

				// Totals cover every row the search returned, up to MaxRecord_, not just the
				// visible page. first() rewinds the cursor so fetch starts at row one whatever
				// earlier code did with it.
				double totalAmount = 0, totalEffect = 0, profit = 0;
				double cashAmount = 0, bankAmount = 0, fastAmount = 0;
				dataOut.first();
				while (dataOut.fetch()) {
					totalAmount += dataOut.getDouble("TOriAmount_");
					profit += dataOut.getDouble("Profit_");
					// Only rows flagged Final_ add to the effective total. Example: two rows of
					// 100 and 50 with only the first final give a total of 150 and an effective
					// total of 100.
					if (dataOut.getBoolean("Final_"))
						totalEffect += dataOut.getDouble("TOriAmount_");
					cashAmount += dataOut.getDouble("CashAmount_");
					bankAmount += dataOut.getDouble("BankAmount_");
					fastAmount += dataOut.getDouble("FastAmount_");
				}

				// 统计栏位
				UISheetLine section2 = null;
				// The section is created only if something will go in it. Both filling blocks test
				// the same flags, so they never write to a null section.
				if (outUp || allowViewProfit) {
					section2 = new UISheetLine(toolbar);
					section2.setCaption(Lang.as("数据合计"));
				}
				if (outUp) {
					new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount);
					new StrongItem(section2).setName(Lang.as("生效总额")).setValue(totalEffect);
					new StrongItem(section2).setName(Lang.as("现金")).setValue(cashAmount);

					// The card-payment total links to bankDetail, which splits that amount by card
					// account.
					new StrongItem(section2)
							.setName(String.format("<a href=\"TFrmTranBE.bankDetail\" target=\"_blank\">%s</a>",
									Lang.as("刷卡")))
							.setValue(bankAmount);
					new StrongItem(section2).setName(Lang.as("代收")).setValue(fastAmount);
				}
				if (allowViewProfit) {
					new StrongItem(section2).setName(Lang.as("总毛利")).setValue(profit);
				}

				UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
				// The export link carries the search service id and its export key. exportDetail
				// hands them to the export queue.
				UrlRecord url = section3.addUrl();
				url.setName(Lang.as("导出所有的零售单明细")).setSite("TFrmTranBE.exportDetail");
				url.putParam("service", svr.id());
				url.putParam("exportKey", svr.getExportKey());


				// A one-shot message: it is shown once, then cleared in the buffer so a reload
				// does not repeat it.
				String msg = jspPage.getValue(buff, "msg");
				if (!"".equals(msg)) {
					jspPage.setMessage(msg);
					buff.setValue("msg", "");
				}

				return jspPage;
			}
		}
	}


    /**
     * Queues an Excel export keyed by the class name, using the service id and export key in the
     * link built on the list page.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranBE.class.getSimpleName(), "TFrmTranBE.exportDetail");
    }

    //批量打印零售单
    public IPage batchPrintBE() throws IOException, DocumentException {
        // Problems are reported through the list buffer's "msg" and a redirect to the list, not on
        // this request's page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBE.class.getSimpleName())) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要打印的单据！"));
                return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
            }
            // One input row per checked slip. The merge service returns the combined print data
            // for all of them.
            DataSet dataIn = new DataSet();
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }

            ServiceSign svr = TradeServices.TAppTranBE.getMergePrintData.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
            }
            DataSet dataOut = svr.dataOut();

            //生成pdf文件
            TranBEMergeReport export = new TranBEMergeReport(this.getResponse());
            // The report writes the PDF straight to the response, so no page is returned.
            export.export(dataOut);
            return null;
        }
    }


    /**
     * Lists the saved merchant-remark versions of one slip, taken from the "tbNo" parameter.
     * Phones get a two-line stacked layout.
     */
    public IPage historyRemark() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.setPageTitle(Lang.as("商家备注历史查询"));
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("零售单商家备注历史查询"));
        section.addLine(Lang.as("零售单单号：%s"), tbNo);

        ServiceSign svr = TradeServices.TAppTranBE.getHistoryRemark.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataSet = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("商家备注"), "Remark_", 8);
        col1.setShortName("");
        UserField col2 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
        DateTimeField col3 = new DateTimeField(grid, Lang.as("建档时间"), "AppDate_");

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
        }
        return jspPage;
    }

    /**
     * Saves a new merchant remark for one slip and writes a result object to the response for the
     * list page's save button. A service failure sends back its message with a false result.
     */
    public void updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String payRemark = getRequest().getParameter("remark");

        ServiceSign svr = TradeServices.TAppTranBE.saveRemark.callLocal(this,
                DataRow.of("Remark_", payRemark, "TBNo_", tbNo));

        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Sends an open-drawer command over MQTT on a topic built from corp, user and machine code.
     * The payload is text with the current time. The list then shows which machine code was used.
     */
    public IPage openCashBox() {
        String machineCode = getMachineCode();
        String topic = MqttReportTopic.cash_box(this.getCorpNo(), this.getUserCode(), machineCode);
        MqttReportTopic.publish(topic, Lang.as("打开钱箱 ") + new Datetime());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBE.class.getSimpleName())) {
            buff.setValue("msg", String.format(Lang.as("发送指令，打开钱箱，设备编号 %s"), machineCode));
        }
        return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
    }

    /**
     * Takes MachineCode_ from the row the cursor is on after the download, then looks for the
     * first row flagged IsLastPrint_ and uses that row instead. Example: rows A (not flagged) and
     * B (flagged) give B. With no flagged row, the first value read is kept.
     */
    private String getMachineCode() {
        DataSet dataOut = CspServer.target(ApiSendPrint.class).downloadPrint(this, DataRow.of(
                "CorpNo_", this.getCorpNo(), "UserCode_", this.getUserCode()));
        String machineCode = dataOut.getString("MachineCode_");
        //取最后的打印机编号
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return machineCode;
    }

    /**
     * Sales totals per shop for a date range, with a detail link for each shop and a summary
     * section. The criteria buffer "TFrmTranBE.countByShop" is also read by countByShopDetail for
     * its default dates.
     */
    public IPage countByShop() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.setPageTitle(Lang.as("分店铺统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按店铺统计销售数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShop")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            //查询条件窗
            VuiForm search = new VuiForm(jspPage.getContent());
            //初始时间为当前月份
            DataRow dataIn = new DataRow();
            // The defaults cover the whole current month, from its first day to its last day,
            // until the user submits other dates.
            dataIn.setValue("BeginDate_", new Datetime().toMonthBof().getDate())
                    .setValue("EndDate_", new Datetime().toMonthEof().getDate());
            search.action("TFrmTranBE.countByShop").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countByShop_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countByShop_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search
                    .addBlock(
                            formStyle.getString(Lang.as("商品品牌"), "Brand_")
                                    .dialog(DialogConfig.showBrandDialog()).readonly(true).placeholder(Lang.as("点击选择获取品牌")))
                    .display(display);
            search
                    .addBlock(
                            formStyle.getString(Lang.as("商品类别"), "partClass")
                                    .dialog("showProductClassDialog").readonly(true).placeholder(Lang.as("请点击选择类别")))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //服务查询
            ServiceSign svr = TradeServices.TAppTranBE.countByShop.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //显示数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("店铺名称"), "ShopName_", 6);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品金额"), "SpareAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("明细"));
            // The detail link passes the shop name. countByShopDetail reads it back through the
            // page's value lookup.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBE.countByShopDetail");
                url.putParam("shopName", record.getString("ShopName_"));
            });

            // The phone layout stacks the columns as label/value pairs. An empty result also shows
            // the no-data block.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }

                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            //统计合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // SumRecord adds up the listed numeric fields over every returned row. The summary
            // items read the sums by field name.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BackNum_", "BackAmount_", "Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_").run();

            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
        }
        return jspPage;
    }

    /**
     * Line-level sales for one shop. Dates come from the countByShop criteria, and the shop comes
     * from this page's own buffer.
     */
    public IPage countByShopDetail() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.countByShop", Lang.as("分店铺统计"));
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按店铺统计销售明细"));

        //取查询条件
        String dateFrom;
        String dateTo;
        // When the list page's dates are empty, the range runs from the first day of this month to
        // today. Note the default end is today here, not month end as on countByShop.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShop")) {
            dateFrom = jspPage.getValue(buff, "BeginDate_");
            dateTo = jspPage.getValue(buff, "EndDate_");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
            }
            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShopDetail")) {
            //取查询条件
            String shopName = jspPage.getValue(buff, "shopName");
            //查询条件窗
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBE.countByShopDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_countByShopDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search
                    .addBlock(
                            formStyle.getString(Lang.as("店铺名称"), "shopName").readonly(true));

            // The dates and shop are put into the row before loadConfig and readAll, so a
            // submitted value can still replace them. The shop is also written to the buffer so it
            // survives a submit of this page.
            dataIn.setValue("DateFrom_", dateFrom).setValue("DateTo_", dateTo).setValue("shopName", shopName);
            search.buffer().setValue("shopName", shopName);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //服务查询
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("ShopName_", shopName);
            ServiceSign svr = TradeServices.TAppTranBE.countByShopDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //显示数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            //统计合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            double num = 0, backNum = 0, amount = 0, backAmount = 0, spareNum = 0, costAmount = 0;
            dataOut.first();
            // A line with a positive Num_ counts as a sale. Any other line counts as a return with
            // its sign flipped. Example: Num_ -2 and OriAmount_ -30 add 2 to the return quantity
            // and 30 to the return amount. Gift quantity and cost are summed for every line.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("Num_") > 0) {
                    num += dataOut.getDouble("Num_");
                    amount += dataOut.getDouble("OriAmount_");
                } else {
                    backNum += dataOut.getDouble("Num_") * -1;
                    backAmount += dataOut.getDouble("OriAmount_") * -1;
                }
                spareNum += dataOut.getDouble("SpareNum_");
                costAmount += dataOut.getDouble("CostAmount_");
            }
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(num);
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("退货数量")).setValue(backNum);
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(backAmount);
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(spareNum);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(costAmount);

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Export uses the detail service id and export key from this request. exportShopDetail
            // queues it under the detail page's key.
            section3.addUrl().setSite("TFrmTranBE.exportShopDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            //显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the per-shop detail export under "TFrmTranBE.countByShopDetail", the key that matches
     * the detail page.
     */
    public IPage exportShopDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBE.countByShopDetail",
                "TFrmTranBE.exportShopDetail");
    }

    // 刷卡明细
    public IPage bankDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("刷卡明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询刷卡账户明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String str = buff.getString("searchField");
            DataRow record = new DataRow();
            record.setJson(str);
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 根据账户合并刷卡金额
            DataSet dataSet = new DataSet();
            // Rows with no card amount are skipped. For the rest, locate either moves the cursor
            // to the account's existing row so setValue adds to it, or a new row is appended.
            // Example: (A,100), (B,50), (A,20) gives A = 120 and B = 50.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
                    // 当不存在时显示，存在时做合并
                    if (dataSet.locate("BankName_", bankName)) {
                        dataSet.setValue("BankAmount_",
                                dataSet.getDouble("BankAmount_") + dataOut.getDouble("BankAmount_"));
                    } else {
                        dataSet.append();
                        dataSet.setValue("BankName_", bankName);
                        dataSet.setValue("BankAmount_", dataOut.getDouble("BankAmount_"));
                    }
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("刷卡账户"), "BankName_", 5);
            new DoubleField(grid, Lang.as("刷卡金额"), "BankAmount_");
        }
        return jspPage;
    }

    // 修改单据
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        // With "BE0000" the slip currently held in the BE cart is used instead. If the cart also
        // holds "BE0000", the user goes back to the list. Otherwise the page reloads with the real
        // number.
        if ("BE0000".equals(tbNo)) {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            tbNo = shop.read((ITBConfig) TBType.BE).getTbNo();
            if ("BE0000".equals(tbNo)) {
                return new RedirectPage(this, "TFrmTranBE");
            } else {
                return new RedirectPage(this, "TFrmTranBE.modify?tbNo=" + tbNo);
            }
        }

        // 请求参数 ticket=1 时，复制小票到当前单据
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBE.copyTicket", TBType.BE.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // The real page is built by TFrmTranBE_modify_document, which is given the download,
        // modify and status service names plus the queue container.
        TFrmTranBE_modify_document build = new TFrmTranBE_modify_document(this, jspPage);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        build.setSqlmqContainer(sqlmqContainer);
        return build.execute();
    }

    // 选择批号
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BE form = Application.getBean(this, LotNo_BE.class);
        return form.selectLotNo(this, tbNo, status);
    }

    // 保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The request carries the whole slip as JSON, head plus lines. Every failure path prints a
        // ResultMessage and returns null, because the response is written directly.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 来源为 easyEnrollBE 且缓存中有错误信息时，直接返回该信息
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))) {
                if ("easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                    rm.setMessage(buff.getString("msg"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // The stored slip is downloaded first. The request's head values are copied over it,
            // while lines are merged field by field so that only known fields can change.
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // 同步单头数据
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these line fields are taken from the request. Every other stored line field,
            // such as PartCode_, GoodUP_ or AllowDiscount_, keeps its stored value.
            String items = "It_,Num_,Discount_,OriUP_,OriAmount_,CWCode_,Rate1_,Remark_,IsFree_,CurStock_";
            for (String code : Arrays.asList(items.split(","))) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Quantity, discount and unit price must be numeric before any line is touched.
                // The first bad value stops the whole save.
                for (String field : new String[] { "Num_", "Discount_", "OriUP_" }) {
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // 当不允许打折时对单价比较，不相同时则提示
                    if (dataOut.getInt("AllowDiscount_") == 0) {
                        if (dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                            rm.setMessage(String.format(Lang.as("商品【%s,%s】不允许修改单价！"),
                                    dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                    // 当验证通过扫码方式录入的商品，后续不允许再修改数量
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_")) {
                        if (tradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                }

                // The allowed fields are copied into the row that locate just positioned.
                dataOut.copyRecord(dataSet.current(), defs);

                // A zero pack rate is replaced by 1 so the pack count below never divides by zero.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // The pack count is quantity divided by pack rate. Example: Num_ 12 with Rate1_ 6
                // gives Num1_ 2.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // A gift line keeps its full quantity as SpareNum_ and has zero amount. Otherwise
                // the amount is quantity times unit price rounded to two decimals, for example 3 ×
                // 19.999 = 59.997, stored as 60.00.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }

            }
            // All lines are saved with one service call, and the outcome is written as the result
            // message.
            ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The slip's warehouse is kept as "cwCode" in the modify buffer after every save
            // attempt, whether or not it succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除单身项
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsBE = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                if (its != null) {
                    // Numbers that match no line are skipped. If any matched line was
                    // scan-entered, the method returns before modify, so none of the deletions in
                    // this request are saved.
                    for (String it : its) {
                        if (dsBE.locate("It_", it)) {
                            // 判断是否扫描条码录入的项，以不允许手动删除
                            if (tradeTools.verifyScanBE(this, tbNo, it)) {
                                rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                            // 已开通 FrmPartSecurity 菜单时，同步变更该项的防伪记录
                            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                                PdmServices.SvrPartSecurity.changeSecurityIt
                                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                        .isOkElseThrow();
                            }
                            dsBE.delete();
                        }
                    }
                }
                // All deletions are saved together in one modify call.
                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setResult(true);
                    rm.setMessage(Lang.as("删除成功！"));
                }
                getResponse().getWriter().print(rm);
            }
            return null;
        }
    }

    // 修改单据单身
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改零售单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showOutUP = report.getShowOutUP();
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BE);

        BuildModifyRecord build = new BuildModifyRecord() {

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                new StringField(search, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                // Price fields are left out under upHide. They are read-only unless the control is
                // upReadWrite.
                if (showOutUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                new DoubleField(search, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()");
                AbstractField oriUP = null;
                if (showOutUP != UserPriceControlEnum.upHide) {
                    oriUP = new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                }

                // 如果不允许打折则单价和打折字段均为不可编辑，否则为可编辑
                int allowDiscount = record.getInt("AllowDiscount_");
                if (showOutUP != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()").setReadonly(showOutUP != UserPriceControlEnum.upReadWrite);
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        oriUP.setReadonly(true);
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText(Lang.as("当前商品不允许打折！")));
                    }
                }
                // 打折信息
                StringField col1 = new StringField(search, Lang.as("打折信息"), "DiscountInfo", 5);
                col1.createText((data, html) -> {
                    if (data.getInt("AllowDiscount_") == 0) {
                        html.print(Lang.as("不允许打折"));
                    } else {
                        html.print(Lang.as("允许打折"));
                    }
                }).setReadonly(true);

                if (showOutUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                if (cwctrl) {
                    new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                            .setDialog(DialogConfig.showPartStockDialog());
                }
                new StringField(search, Lang.as("仓存量"), "CurStock_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new StringField(search, Lang.as("促销包"), "SPNo_").setReadonly(true);
            }

            // The front-end script needs the pack rate, list price and price precision to
            // recompute quantities and amounts as the user types. page_main gets the slip status.
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/retail/TFrmTranBE_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            // Before saving, the head total is rebuilt as the sum of every line amount, so it
            // always matches the lines.
            @Override
            public void beforePost(DataSet dataIn) {
                double TOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranBE.modifyBody");
            }
        };
        return build.build(jspPage, this, "TFrmTranBE", "TAppTranBE.download", "TAppTranBE.modify");
    }

    // 通过弹窗方式删除项
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        // 已开通 FrmPartSecurity 菜单时，同步变更该项的防伪记录
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                    .isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }

            if (obj.modify()) {
                buff.setValue("msg", Lang.as("删除成功！"));
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranBE.modify");
    }

    // 读取默认会员卡后，新建零售单
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE"})) {
            // 读取会员
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            // A failed card lookup is reported on the list page through that page's buffer.
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBE");
            }

            DataSet dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);

            // 切换为默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);

            // 请求直接打开零售单
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("TFrmTranBE.appendHead?code=%s", cusCode));
        }
    }

    // 新建零售单并跳转至修改页
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE"}); TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");

            // 如果是空，则读取默认的仓别设定
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            // 使用顾客资料上的业务员
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer must exist, or CusNotFindException is thrown. This lookup happens
            // whether or not the salesperson option is on, because the pay type always comes from
            // the customer here.
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // With the option on, a non-empty salesperson on the customer record replaces the
            // current user as salesperson, and the name is resolved through userList.
            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
            }

            // 使用顾客资料上的付款方式
            int payType = cusInfo.getPayType_();
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);

            // Fixed defaults for a new retail draft: normal order type, the in-house channel, CNY
            // at rate 1, no tax, no cash, status 0, today's date, not final.
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            // append stores the new head and fills TBNo_. On failure the reason goes to the list
            // page's message.
            if (!obj.append()) {
                String msg = Lang.as("失败原因：") + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "TFrmTranBE");
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBE.modify?tbNo=%s", tbNo));
        }
    }

    // 新建一个零售单
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, ServiceExecuteException,
            WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(),
                "TFrmTranBE.appendHead"}); MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "TFrmTranBE.modify"}); TFrmTranBERecord obj = new TFrmTranBERecord(
                        this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");

            // 如果是空，则读取默认的仓别设定
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                // 使用顾客资料上的业务员
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", userList.getName(code));
                }
                // 使用顾客资料上的付款方式
                payType = cusInfo.getPayType_();
            }

            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);

            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.DITENG.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (!obj.append()) {
                throw new WorkingException(obj.getMessage());
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            // The new number is stored as "tbNo" in the modify buffer, which is where the other
            // editing pages look for the current slip.
            buffModify.setValue("tbNo", tbNo);
            return tbNo;
        }
    }

    // 打开产品选择页
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBE.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, new String[] {getUserCode(), gather.getOwnerPage()}));
        return gather.exec(
                new Object[] {"CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"), "TB_", "BE"});
    }

    // 加入商品到零售单
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 判断是否有添加赠品项，如有需判断当前售货员权限
            for (ShopRecord item : items) {
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage(Lang.as("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！"));
                        return;
                    }
                }
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            String tbNo = shop.read(TBType.BE).getTbNo();

            // 如果零售单不存在，则新建一张零售单
            if ("BE0000".equals(tbNo)) {
                tbNo = this.appendHead2(jspPage);
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                }
                shop.write(TBType.BE, tbNo, 0);
            }
            // 打开零售单
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            // 判断仓别
            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
            // The slip's warehouse must exist in the warehouse cache, or nothing is added.
            if (!stockList.hasCWCode(this, headBE.getString("WHCode_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }
            // addPart throws if any item fails its product lookup or the stock check. The catch
            // then reports it, and modify is never reached, so nothing from the batch is saved.
            addPart(dsBE, items);
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // For a single item, the resulting quantity on its line is put on the page so the
            // client can show it.
            if (items.size() == 1) {
                if (dsBE.locate("PartCode_;IsFree_", new Object[] {items.get(0).getPartCode(), items.get(0).isSpare()})) {
                    jspPage.put("Num", dsBE.getInt("Num_"));
                }
            }
            sh.setNum(dsBE.size());
            // The cart count is updated to the slip's line count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Merges cart items into the open slip's lines in memory. Saving is left to the caller.
     */
    private void addPart(DataSet dsBE, List<ShopRecord> items) throws DataValidateException, PartNotFindException,
            CusNotFindException, WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        // The two arrays pair up by position. Every field keeps its name except the product's
        // Stock_, which lands in the line's CurStock_.
        String[] sourceFields = new String[] {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = new String[] {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct vp = new TVirtualProduct();
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            // 读取商品资料
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of(new Object[] {"Code_", partCode, "CusCode_", cusCode, "CWCode_",
                            headBE.getString("WHCode_"), "TB_", "BE"}));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataOut = svr.dataOut();
            // 如果零售单明细中已有该商品（赠品标识相同），则更新数量
            if (dsBE.locate("PartCode_;IsFree_", new Object[] {partCode, isSpare})) {
                // With modifyNum=true the quantity is replaced, otherwise it is added. Example: an
                // existing line of 2 plus an item of 3 becomes 5, or 3 with modifyNum.
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum")))
                    dsBE.setValue("Num_", num);
                else
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
            } else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // 取得VIP价格，将原价做为VIP会员价格
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                if (item.getOriup() > 0)
                    dsBE.setValue("OriUP_", item.getOriup());
                // The discount is unit price over list price to two decimals, or 1 when either is
                // zero. Example: list 100 and price 85 give 0.85.
                if (dsBE.getDouble("OriUP_") == 0 || dsBE.getDouble("GoodUP_") == 0)
                    dsBE.setValue("Discount_", 1);
                else
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // New lines are numbered by their record position. The warehouse is the product's
                // own when line warehouses are enabled, otherwise the head's.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                if (cwctrl)
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                else
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                dsBE.setValue("Final_", false);
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            // 处理备注
            if (!Utils.isEmpty(item.getRemark()))
                dsBE.setValue("Remark_", item.getRemark());
            // Amounts here are not rounded, unlike saveData. Gift lines are always zero.
            if (dsBE.getBoolean("IsFree_"))
                dsBE.setValue("OriAmount_", 0);
            else
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            if (dsBE.getDouble("Rate1_") == 0)
                dsBE.setValue("Rate1_", 1);
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
            // 判断当前商品数量是否大于库存
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_") && !vp.IsVirtual(partCode)) {
                String msg = String.format(Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！"),
                        dataOut.getString("Desc_"), dataOut.getString("Spec_"), dsBE.getDouble("Num_"),
                        dataOut.getDouble("Stock_"));
                DataValidateException.stopRun(msg, true);
            }
        }
    }

    /**
     * Searches past slips to copy from, defaulting to the current month and 500 rows. cusOrdNo
     * comes from the modify buffer and is passed as CusOrdNo_.
     */
    public IPage selectHistoryBE() {
        UICustomPage jspPage = new UICustomPage(this);
        // 上方菜单栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("从历史零售单"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对历史零售单进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof());
            dataIn.setValue("TBDate_To", new FastDate());

            search.action("TFrmTranBE.selectHistoryBE").buffer(buff).dataRow(dataIn).strict(false);
            //布局
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            //样式
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //搜索按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("出库单号"), "TBNo_").autofocus(true), "MaxRecord_"));
            //日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            //打单人员
            search.addBlock(formStyle.getCodeName(Lang.as("打单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            //客户
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("出库日期 "), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("出库单号 "), "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, Lang.as("业务人员 "), "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, Lang.as("原币金额 "), "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The detail link passes the slip number through escapeHtml before it goes into the
            // href. The expand link is desktop-only because phones use the expander field instead.
            opera.createText((ds, html) -> {
                String open = "";
                String detail = String.format("<a href=\"TFrmTranBE.selectBEDetail?tbNo=%s\">%s</a>",
                        escapeHtml(ds.getString("TBNo_")), Lang.as("明细"));

                if (!getClient().isPhone()) {
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">%s</a>", ds.dataSet().recNo(),
                            Lang.as("展开"));
                }

                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), Lang.as("客户代码 "), "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("币别 "), "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("汇率 "), "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            // Names and dates placed in the HTML are escaped, so text containing quotes or angle
            // brackets cannot break the markup.
            col10.createText((ds, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("UpdateUser_")),
                        escapeHtml(ds.getString("UpdateName")), escapeHtml(ds.getString("UpdateDate_"))));
            });
            StringField col11 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col11.createText((ds, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("AppUser_")),
                        escapeHtml(ds.getString("AppName")), escapeHtml(ds.getString("AppDate_"))));
            });
            StringField col12 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);

                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, expend);

                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);

                grid.addLine().addItem(col7).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12).setTable(true).setExpender(expend);
            }
        }

        return jspPage;
    }

    /**
     * Lines of one past slip, whose number comes from the "TFrmTranBE.selectHistoryBE" buffer,
     * with a footer button that copies them into the current slip.
     */
    public IPage selectBEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        //上方菜单栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.addLeftMenu("TFrmTranBE.selectHistoryBE", Lang.as("从历史零售单"));
        header.setPageTitle(Lang.as("零售单明细"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("点击蓝色展开字体可以查看更多商品信息。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.selectHistoryBE")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBE.Download_BEDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_");
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 3);
            col4.setShortName(Lang.as("赠品数量 "));
            DoubleField col5 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            StringField col7 = new StringField(grid, Lang.as("客户料号 "), "CusPart_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 4);
            col8.setAlign("center");
            OperaField opera = new OperaField(grid);
            opera.setWidth(2);
            opera.setValue(Lang.as("展开"));
            opera.createText((ds, html) -> {
                html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", ds.dataSet().recNo(),
                        Lang.as("展开")));
            });
            StringField col9 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.BE.name());
            params.put("toTB", TBType.BE.name());
            params.put("tbNo", tbNo);
            String json = JsonTool.toJson(params);
            // 双引号换成单引号，再放入链接的脚本参数中
            json = json.replace("'", "\\'").replaceAll("\"", "'");

            footer.addButton(Lang.as("计入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));
            if (getClient().isPhone()) {
                BooleanField col10 = new BooleanField(grid, Lang.as("是否赠品 "), "IsFree_");

                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col3, col2).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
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
     * Copies the lines of the past slip in "tbNo" into the slip held in the modify buffer and
     * answers with JSON carrying msg, num and the rebuilt menu bar.
     */
    public void BEDetailAppendBody() throws IOException {
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                String tbNo_CusBE = getRequest().getParameter("tbNo");

                // 打开当前零售单
                DataSet dsBE = obj.open(buff.getString("tbNo"));

                // 取出要复制的历史零售单明细
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE
                        .callLocal(this, DataRow.of("TBNo_", tbNo_CusBE,
                                "CusCode_", dsBE.head().getString("CusCode_"),
                                "CWCode_", dsBE.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsCusBE = svr.dataOut();
                while (dsCusBE.fetch()) {
                    // A part already on the current slip is not copied, and its name is added to
                    // the message instead.
                    if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                        String descSpec = dsCusBE.getString("Desc_");
                        if (!"".equals(dsCusBE.getString("Spec_"))) {
                            descSpec += ("," + dsCusBE.getString("Spec_"));
                        }
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), escapeHtml(descSpec)) + "<br/>");
                        continue;
                    }
                    // New lines are copied whole from the service row, then renumbered, tied to
                    // this slip and warehouse, and reset to draft, non-gift values.
                    dsBE.append();
                    dsBE.copyRecord(dsCusBE.current());
                    dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                    dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                    dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                    dsBE.setValue("CostUP_", 0);
                    dsBE.setValue("It_", dsBE.recNo());
                    dsBE.setValue("TBNo_", buff.getString("tbNo"));
                    if (cwctrl) {
                        dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                    } else {
                        dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                    }
                    dsBE.setValue("Final_", false);
                    dsBE.setValue("IsFree_", false);
                    dsBE.setValue("Status_", 0);
                    // The price is rebuilt from the current list price times the past discount.
                    // Example: list 50 at discount 0.9 gives 45. A past line with gift quantity
                    // gets a zero amount.
                    dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                    if (dsCusBE.getDouble("SpareNum_") == 0) {
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                    } else {
                        dsBE.setValue("OriAmount_", 0);
                    }
                }

                // Any duplicate aborts the request before modify, so none of the copied lines are
                // saved.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 记录购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.BE, buff.getString("tbNo"), dsBE.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsBE.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Minimal HTML escaping of the five markup-significant characters. null becomes an empty
     * string. Example: a<b"c becomes a&lt;b&quot;c.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Temporary discount page. It adds a negative-amount line to the current slip, then goes back
     * to editing or on to checkout, depending on which button was pressed.
     */
    public IPage tempPreferentialAppendBody() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','modify')");
        footer.addButton(Lang.as("保存&结账"), "javascript:submitForm('form1','accounts')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The slip number from the modify buffer is required, and an empty one stops with a
            // validation error.
            DataValidateException.stopRun(Lang.as("缓存出错，零售单号不允许为空！"), "".equals(tbNo));

            // 主档资料
            ServiceSign callRemote = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }
            DataSet dataOut = callRemote.dataOut();

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("form1");
            // 当前金额
            var fdToriAmount = new DoubleField(form, Lang.as("当前金额"), "TOriAmount_");
            fdToriAmount.setReadonly(true);
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            form.current().setValue(fdToriAmount.getField(), toriAmount);
            // 优惠扣减
            var fdAmount = new DoubleField(form, Lang.as("优惠扣减"), "Amount_");
            fdAmount.setAutofocus(true);
            jspPage.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            // 优惠原因
            var fdSubject = new OptionField(form, Lang.as("优惠原因"), "Subject_");
            List<String> items = getReasonList();
            for (String item : items)
                fdSubject.put(item, item);
            if (!items.isEmpty())
                form.current().setValue(fdSubject.getField(), items.get(0));
            fdSubject.setSize(items.size());

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBE.tempPreferentialAppendBody");

            UISheetUrl section = new UISheetUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("临时优惠维护"));
            url.setSite("TFrmDiscReason");

            // readAll returns the submitted button value ("modify" or "accounts"), or null on a
            // first visit, which just shows the form.
            String submit = form.readAll();
            if (submit == null)
                return jspPage;

            String subject = fdSubject.getString();
            double amount = fdAmount.getDouble();

            // A zero discount is rejected. Any other number, including a negative one, is
            // accepted.
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的扣减金额！"));
                return jspPage;
            }

            try {
                save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            if ("modify".equals(submit))
                return new RedirectPage(this, "TFrmTranBE.modify");
            else
                return new RedirectPage(this, "TFrmTranBE.accounts");
        }
    }

    /**
     * Appends the discount as one line priced at minus the amount, recomputes the head total from
     * every line, saves the whole slip and updates the cart count.
     */
    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        dataSet.append();
        dataSet.setValue("Desc_", Lang.as("减：优惠金额"));
        dataSet.setValue("Spec_", "");
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", Lang.as("元"));
        dataSet.setValue("SpareNum_", 0);
        // One unit at the negative price makes OriAmount_ equal to minus the discount. Pack rate
        // and pack count are both 1, so no division happens.
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);
        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        if (!"".equals(dataSet.getString("CardNo_")) && dataSet.getInt("DisAcountType_") == 1
                && dataSet.getInt("AllowDiscount_") == 1)
            dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));

        // The new head total includes the discount line. Example: lines of 100 and 50 with a
        // discount of 20 give 130.
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch())
            TOriAmount = TOriAmount + dataSet.getDouble("OriAmount_");
        dataSet.head().setValue("TOriAmount_", TOriAmount);

        ServiceSign callRemote = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        // A failed save throws. The caller shows the message and stays on the page.
        if (callRemote.isFail())
            throw new DataValidateException(callRemote.message());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.BE, tbNo, dataSet.size());
    }

    /**
     * Returns the Subject_ of every coupon row in service order. When the service returns no rows
     * the list is empty, and the page then preselects nothing.
     */
    public List<String> getReasonList() {
        ServiceSign callRemote = PdmServices.TAppCoupon.download.callLocal(this);
        DataSet dataOut = callRemote.dataOut();
        List<String> items = new ArrayList<>();
        while (dataOut.fetch())
            items.add(dataOut.getString("Subject_"));
        return items;
    }

    /**
     * Checkout page. A first visit shows the slip total, the historical receivable and the running
     * amount due. A submit records payment, saves the slip and, for "finish", makes it effective.
     */
    public IPage accounts() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售单结账"));

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmTranBE.accounts");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");
        footer.addButton(Lang.as("保存&生效"), "javascript:submitForm('search','finish')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmTranBE.accounts");

        new StringField(form1, "localWHStock", "localWHStock").setHidden(true);
        AbstractField col_code = new StringField(form1, Lang.as("付款方式"), "Code_");
        col_code.setReadonly(true);
        AbstractField col_amount = new DoubleField(form1, Lang.as("本单金额"), "TOriAmount_");
        col_amount.setReadonly(true);
        AbstractField col_history = new DoubleField(form1, Lang.as("历史欠款"), "HistAmount_");
        col_history.setReadonly(true);
        AbstractField col_cash = new DoubleField(form1, Lang.as("应收累计"), "CashAmount_");
        col_cash.setReadonly(true);
        AbstractField col_pay = new DoubleField(form1, Lang.as("现金收款"), "PayAmount_");
        col_pay.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col_pay.setOnclick("this.select()");
        AbstractField col_give = new DoubleField(form1, Lang.as("找零金额"), "GiveAmount_");
        col_give.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        // 刷卡账户
        AbstractField col_bank = new StringField(form1, Lang.as("刷卡账户"), "BankName_");
        col_bank.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        AbstractField col_bank_amount = new DoubleField(form1, Lang.as("刷卡金额"), "BankAmount_");
        col_bank_amount.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        // 代收企业
        CodeNameField col9 = new CodeNameField(form1, Lang.as("代收企业"), "FastCorpNo_");
        col9.setReadonly(true).setDialog("showFastCorpDialog", "1");
        col9.setNameField("FastName_");
        AbstractField col10 = new DoubleField(form1, Lang.as("代收金额"), "FastAmount_");
        col10.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col10.setOnclick("this.select()");
        form1.readAll();

        jspPage.addScriptFile("js/retail/TFrmTranBE_accounts.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main('%s');", form1.getId());
            html.println("$('#%s').select();", col_pay.getField());
        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            // The slip number must be in the modify buffer, or the page only shows an error.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }

            ServiceSign callRemote = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            DataSet dsBE = callRemote.dataOut();
            DataRow headBE = dsBE.head();

            // 赋予默认值
            if (!headBE.hasValue("BankName_")) {
                callRemote = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (callRemote.isOk())
                    headBE.setValue("BankName_", callRemote.dataOut().head().getString("Name_"));
            }

            String submit = this.getRequest().getParameter("opera");
            // With no "opera" value this is the first visit, so the form is only filled for
            // display.
            if (submit == null || "".equals(submit)) {
                callRemote = CrmServices.TAppVipCard.getARAmount.callLocal(this,
                        DataRow.of("CardNo_", headBE.getString("CardNo_")));
                if (callRemote.isFail()) {
                    jspPage.setMessage(callRemote.message());
                    return jspPage;
                }
                // The service's receivable is negated for display. The running due is that amount
                // plus this slip, rounded to two decimals. Example: ARAmount_ -200 and a slip of
                // 150 give a history of 200 and a due of 350.
                double arAmount = -callRemote.dataOut().head().getDouble("ARAmount_");
                double cashAmount = arAmount + headBE.getDouble("TOriAmount_");
                headBE.setValue(col_history.getField(), arAmount);
                headBE.setValue(col_cash.getField(), Utils.roundTo(cashAmount, -2));
                headBE.setValue(col_code.getField(), Lang.as("月结"));
                form1.setRecord(headBE);
                return jspPage;
            }

            // Code_ is parsed as an integer with 1 as the default. Any text that is not an
            // integer, including the displayed label, yields 1.
            int payType = Utils.strToIntDef(col_code.getString(), 1);
            // Net cash is cash received minus change. Example: 200 received and 50 change give
            // 150.
            Double cashAmount = col_pay.getDouble() - col_give.getDouble();
            headBE.setValue("PayType_", payType);
            headBE.setValue("CashAmount_", cashAmount);
            headBE.setValue("PayAmount_", col_pay.getDouble());
            headBE.setValue("HistAmount_", col_history.getDouble());
            headBE.setValue("GiveAmount_", col_give.getDouble());
            // Card and collection amounts are taken only for a non-zero pay type. A positive
            // collection amount needs the collecting company's name from the request.
            if (payType != 0) {
                headBE.setValue("BankAmount_", col_bank_amount.getDouble()); // 刷卡账户金额
                headBE.setValue("FastAmount_", col10.getDouble());
                headBE.setValue("BankName_", col_bank.getString());
                if (headBE.getDouble("FastAmount_") > 0) {
                    String fastName = getRequest().getParameter(col9.getNameField());
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    }
                    headBE.setValue("FastName_", fastName);
                    headBE.setValue("FastCorpNo_", col9.getString());
                } else {
                    headBE.setValue("FastName_", "");
                    headBE.setValue("FastCorpNo_", "");
                }
            }

            // Only drafts (status "0") can be changed here. The check runs before the save, so an
            // effective slip is never modified.
            if (!"0".equals(headBE.getString("Status_"))) {
                jspPage.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                return jspPage;
            }

            // 单头单身数据存档
            callRemote = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }

            // "finish" also calls the status-1 service. If that fails the save still stands, and
            // the message says so. On success autoPrint is set for the edit page.
            if ("finish".equals(submit)) {
                callRemote = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                        DataRow.of("TBNo_", buff.getString("tbNo")));
                if (callRemote.isFail())
                    buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), callRemote.message()));
                else {
                    buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                    buff.setValue("autoPrint", true);
                }
            } else
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranBE.modify");
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Shows the slip's member card with its discount and points values. On submit it checks the
     * points redemption, reprices every line for the card and saves the slip if it is still a
     * draft.
     */
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改会员信息"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作"));
        section.addLine(Lang.as("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣"));
        section.addLine(Lang.as("变更会员：若需要变更会员，请点击下方变更按钮进行操作"));
        // 打开零售单主档
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
                // 获得单号
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }
                // 获得cardNo
                String cardNo = jspPage.getValue(buff, "cardNo");
                // The card number must already be in the modify buffer, as well as the slip
                // number.
                if ("".equals(cardNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到会员卡号！"));
                    return jspPage;
                }

                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this,
                        DataRow.of("Code_", cardNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet ds = svr1.dataOut();
                // The card search must return exactly one row. Zero or several rows are reported
                // as no member information.
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                    return jspPage;
                }
                // The front end gets the redeemable amount and the slip status so it can cap and
                // lock the redemption box.
                jspPage.addScriptCode(html -> {
                    //页面调用方法，初始化实应积分抵现
                    html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    //初始化积分抵现框
                    html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                });

                UIFormVertical form = jspPage.createForm();
                form.setAction("TFrmTranBE.selectVipCard");
                form.setId("cardFrom"); // 保存时提交此表单

                StringField fdcardNo = new StringField(form, Lang.as("会员卡号"), "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder(Lang.as("请输入正确的会员卡号"));
                form.current().setValue(fdcardNo.getField(), cardNo);
                StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));

                //隐藏字段保存优惠方式的原值
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));

                StringField fdDisAcountType = new StringField(form, Lang.as("优惠方式"), "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                if (ds.getDouble("Discount_") > 0) {
                    DoubleField fdDiscount = new DoubleField(form, Lang.as("打折率"), "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));

                }
                // Points fields appear only when both the points rate and the exchange rate are
                // positive. The available points are total minus used.
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    DoubleField fddoValue = new DoubleField(form, Lang.as("可用积分"), "doValue");
                    fddoValue.setReadonly(true);
                    form.current().setValue(fddoValue.getField(), ds.getInt("Values_") - ds.getInt("UseValues_"));
                    DoubleField fddoAmount = new DoubleField(form, Lang.as("可用金额"), "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    DoubleField fdWorthCash = new DoubleField(form, Lang.as("积分抵现"), "WorthCash_");
                    fdWorthCash.setPlaceholder(Lang.as("积分抵现不能大于可用金额"));
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                footer.addButton(Lang.as("保存"), "javascript:submitForm('cardFrom','modify')");
                footer.addButton(Lang.as("变更"), "TFrmTranBE.searchVipInfo");

                // 提交后校验并保存会员优惠
                String submit = getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    double worthCash = Utils.strToDoubleDef(getRequest().getParameter("WorthCash_"), 0d);
                    // 可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // 判断，若输入金额大于可用金额，提示并返回
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                        return jspPage;
                    }
                    // 将会员信息赋值到零售单
                    headBE.setValue("CardNo_", cardNo);
                    headBE.setValue("WorthCash_", worthCash);
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Each line is repriced for the card. get returns the member price, and
                    // getGoodUP gives that lookup's list price. The discount is price over list
                    // price to two decimals, or 1 with no list price. Gift lines get a zero
                    // amount.
                    while (dsBE.fetch()) {
                        double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriUP);
                        dsBE.setValue("GoodUP_", goodUP);
                        if (dsBE.getDouble("GoodUP_") != 0) {
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        } else {
                            dsBE.setValue("Discount_", 1);
                        }
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        if (dsBE.getBoolean("IsFree_")) {
                            dsBE.setValue("OriAmount_", 0); // 赠品无金额
                        }
                    }
                    // Only a draft is saved, and its customer and receiver become the card's
                    // customer. Other statuses leave the repriced lines unsaved.
                    if ("0".equals(headBE.getString("Status_"))) { // 0:草稿，允许更新，已审核则不能修改
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        if (!obj.modify()) {
                            jspPage.setMessage(obj.getMessage());
                            return jspPage;
                        } else {
                            buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                            return new RedirectPage(this, "TFrmTranBE.modify");
                        }
                    } else {
                        jspPage.setMessage(String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                        return jspPage;
                    }
                } else {
                    // 检查是否存在提示信息，若存在则载入
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * 解析优惠方式{0:积分;1:打折}
     */
    public String getDisAcountType_name(int disAcountType) {
        String s;
        switch (disAcountType) {
            case 0:
                s = Lang.as("积分优惠");
                break;
            case 1:
                s = Lang.as("打折优惠");
                break;
            default:
                s = "" + disAcountType;
        }
        return s;
    }

    /**
     * 获得实应积分抵现
     */
    public double getDoAmount(int exchange, int values, int useValues) {
        // Unused points are divided by the exchange rate and rounded to two decimals. Example:
        // 1050 points, 50 used, exchange 100 give 10.00. A non-positive exchange gives 0. The
        // subtraction is done on integers before the cast.
        double doAmount = exchange > 0 ? (double) (values - useValues) / exchange : 0;
        return Utils.roundTo(doAmount, -2);
    }

    /**
     * 执行优惠
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 打开零售单主档
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            // 获得单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();
            // 获得参数
            String cardNo = getRequest().getParameter("cardNo");
            double worthCash = Utils.strToDoubleDef(getRequest().getParameter("worthCash"), 0d);
            // 取得会员信息
            ServiceSign svrCard = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", cardNo));
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            DataSet dsCard = svrCard.dataOut();
            if (dsCard.size() != 1) {
                buff.setValue("msg", String.format(Lang.as("会员卡号【%s】不存在，无任何会员信息！"), cardNo));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            String cusCode = dsCard.getString("CusCode_");
            // 可用金额
            double doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"),
                    dsCard.getInt("UseValues_"));
            // The requested redemption must not exceed the card's redeemable amount.
            if (worthCash > doAmount) {
                buff.setValue("msg", String.format(Lang.as("积分抵现金额【%s】大于可用金额【%s】，请您核查！"), worthCash, doAmount));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
            // The pay type comes from the customer linked to the card. Any lookup failure falls
            // back to cash.
            int payType = getVipPayType(cardNo);
            // 将会员信息赋值到零售单
            headBE.setValue("PayType_", payType);
            headBE.setValue("CardNo_", cardNo);
            headBE.setValue("WorthCash_", worthCash);
            GetVipProductPrice price = new GetVipProductPrice(this);
            while (dsBE.fetch()) {
                double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                dsBE.setValue("OriUP_", oriUP);
                dsBE.setValue("GoodUP_", goodUP);
                if (dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                if (dsBE.getBoolean("IsFree_")) {
                    dsBE.setValue("OriAmount_", 0); // 赠品无金额
                }
            }
            // Only drafts are saved. Customer and receiver switch to the card's customer at the
            // same time as the new prices.
            if ("0".equals(headBE.getString("Status_"))) { // 0:草稿，允许更新，已审核则不能修改
                headBE.setValue("CusCode_", cusCode);
                headBE.setValue("RecCode_", cusCode);
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBE.selectVipCard");
                } else {
                    buff.setValue("msg", Lang.as("会员优惠信息修改成功，请您注意核查！"));
                    return new RedirectPage(this, "TFrmTranBE.modify");
                }
            } else {
                buff.setValue("msg", String.format(Lang.as("当前零售单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
                return new RedirectPage(this, "TFrmTranBE.selectVipCard");
            }
        }
    }

    /**
     * Two lookups: card to customer code, then customer to PayType_. Each failure is logged and
     * returns the cash ordinal instead of throwing.
     */
    private int getVipPayType(String vipCard) {
        // 取得会员信息
        ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this,
                DataRow.of("Code_", vipCard));
        if (svr1.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svr1.dataOut().getString("CusCode_");
        // 根据会员对应的客户信息取得付款方式
        ServiceSign svr2 = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("Code_", cusCode));
        if (svr2.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svr2.dataOut().getInt("PayType_");
    }

    /**
     * Lets the user pick a member card for the current slip. The "选择" link in each row goes to
     * setCardNo, and the toolbar lists customer groups as quick filters.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.addLeftMenu("TFrmTranBE.selectVipCard", Lang.as("修改会员信息"));
        header.setPageTitle(Lang.as("选择会员卡号"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.searchVipInfo")) {
                // 取出正在修改的零售单单号
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return new RedirectPage(this, "TFrmTranBE.selectVipCard");
                }

                // 若是从选择会员跳转过来，清空查询缓存
                final String refer = this.getRequest().getHeader("referer");
                // Coming from selectVipCard starts a fresh search. Every saved criterion in this
                // page's buffer is blanked.
                if (refer != null && refer.contains("TFrmTranBE.selectVipCard")) {
                    for (String key : buff.getRecord().fields().names())
                        buff.setValue(key, "");
                }

                // Clicking anywhere on a row follows that row's "选择" link. A click on a link
                // itself is left alone.
                jspPage.addScriptCode((html) -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '%s'){", Lang.as("选择"));
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                var search = new VuiForm(jspPage.getContent());
                var row = new DataRow();
                row.setValue("MaxRecord_", 500);
                search.action("TFrmTranBE.searchVipInfo").buffer(buff).dataRow(row).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                final String cusCode_buff = jspPage.getValue(buff, "cusCode");
                search.addBlock(formStyle.getString(Lang.as("零售客户"), "CusCode_"));
                // A customer chosen from a group link clears this buffer and becomes the customer
                // filter for this request.
                if (!"".equals(cusCode_buff)) {
                    buff.clear();
                    row.setValue("CusCode_", cusCode_buff);
                }
                search.addBlock(
                        formStyle.getString(Lang.as("使用状态"), "Status_").toMap("-2", Lang.as("全部有效")).toMap("0", Lang.as("未使用")).toMap("1", Lang.as("已使用")));
                search.addBlock(formStyle.getString(Lang.as("会员等级"), "Level_").toMap("", Lang.as("所有等级")).toMap("0", Lang.as("普通卡")).toMap("1", Lang.as("银卡")).toMap("2", Lang.as("金卡")).toMap("3", Lang.as("钻石卡")));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                String searchText = search.dataRow().getString("SearchText_");
                String cusCode = search.dataRow().getString("CusCode_");
                // Empty filters fall back to defaults: status "-2", 500 rows, and level -2, which
                // means no level filter so Level_ is left out of the query.
                int level = Utils.isEmpty(search.dataRow().getString("Level_")) ? -2 : search.dataRow().getInt("Level_");

                var dataIn = DataRow.of("Status_", //
                        Utils.isEmpty(search.dataRow().getString("Status_")) ? "-2" : search.dataRow().getString("Status_"), //
                        "MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_")//
                );
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);

                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));

                DoubleField col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranBE.setCardNo");
                    url.putParam("cardNo", dataRow.getString("Code_"));
                    url.putParam("cusCode", dataRow.getString("CusCode_"));
                    // The discount is passed only when the card has a positive one.
                    if (dataRow.getDouble("Discount_") > 0)
                        url.putParam("discount", dataRow.getString("Discount_"));
                });

                if (this.getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());

                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("客户分组"));

                // Group links reload this page with a cusCode that becomes the customer filter.
                for (CusInfoRecord record : getCusList()) {
                    UrlRecord url = section2.addUrl();
                    url.setName(record.getShortName());
                    url.setSite("TFrmTranBE.searchVipInfo");
                    url.putParam("cusCode", record.getCode());
                }

                // 输出提示消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Returns at most 10 enabled customers with SalesMode_ 1 for the group links. A failed lookup
     * throws WorkingException.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Edits the current slip's carrier, tracking, weight, freight and delivery address. A voided
     * slip (status -1) is shown read-only with no save button.
     */
    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }

                DataRow head = obj.open(tbNo).head();
                var search = jspPage.createForm();
                search.setAction("TFrmTranBE.selectLogistics");
                search.setRecord(head);

                int status = head.getInt("Status_");
                if (status == -1) {
                    new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                    new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                    new DoubleField(search, Lang.as("重量"), "Wight_").setReadonly(true);
                    new DoubleField(search, Lang.as("运费"), "PostFee_").setReadonly(true);
                    new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                    new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                    new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                } else {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));

                    var col1 = new StringField(search, Lang.as("物流公司"), "Logistics_");
                    col1.setDialog("showLogisticsDialog");
                    col1.setPlaceholder(Lang.as("请选择合适的物流公司"));

                    new StringField(search, Lang.as("运单号码"), "FastMail_").setOnclick("this.select();").setAutofocus(true);
                    new DoubleField(search, Lang.as("重量"), "Wight_");
                    new DoubleField(search, Lang.as("运费"), "PostFee_");

                    BaseArea base = Application.getBean(this, BaseArea.class);
                    List<String> area1List = base.getBaseArea("Area1_");
                    OptionField fdArea1 = new OptionField(search, Lang.as("省份"), "Area1_");
                    for (String area : area1List) {
                        fdArea1.put(area, area);
                    }

                    OptionField fdArea2 = new OptionField(search, Lang.as("城市"), "Area2_");
                    OptionField fdArea3 = new OptionField(search, Lang.as("县区"), "Area3_");
                    OptionField fdArea4 = new OptionField(search, Lang.as("街道"), "Area4_");
                    new TextAreaField(search, Lang.as("详细地址"), "Area5_").setRows(5).setCols(15).setPlaceholder(Lang.as("请输入详细地址"));
                    new StringField(search, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
                    new StringField(search, Lang.as("收货电话"), "Tel_").setPlaceholder(Lang.as("请输入收货人电话"));
                    search.readAll();

                    jspPage.addScriptFile("js/area/BaseArea.js");
                    jspPage.addScriptCode((html) -> html.println("page_main();"));

                    // Each address level lists its options only after the level above has a value,
                    // after readAll. The lookup key joins the chosen parents with backticks, for
                    // example "A`B" for the districts of city B in province A.
                    if (!"".equals(fdArea1.getString())) {
                        List<String> area2 = base.getBaseArea(fdArea1.getString());
                        for (String area : area2) {
                            fdArea2.put(area, area);
                        }
                    }

                    if (!"".equals(fdArea2.getString())) {
                        List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                        for (String area : area3) {
                            fdArea3.put(area, area);
                        }
                    }

                    if (!"".equals(fdArea3.getString())) {
                        List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                        for (String area : area4) {
                            fdArea4.put(area, area);
                        }
                    }

                    String submit = this.getRequest().getParameter("opera");

                    // Any "opera" value, empty or not, counts as a save. The service gets the slip
                    // number plus every form value.
                    if (submit != null) {
                        DataRow headIn = DataRow.of("TBNo_", tbNo);
                        headIn.copyValues(search.current());

                        var svr = TradeServices.TAppTranBE.setLogistics.callLocal(this, headIn);
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.message());
                            return new RedirectPage(this, "TFrmTranBE.selectLogistics");
                        }
                        buff.setValue("msg", Lang.as("物流信息修改成功"));
                        return new RedirectPage(this, "TFrmTranBE.modify");
                    }
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    // 零售单批次打折界面
    public IPage batchDiscount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售单批次打折"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.modify"});
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBE.batchDiscount");
            search.setId("batch");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }
            DataSet dsBE = obj.open(tbNo);
            double totalNum = 0;
            double totalAmount = 0;
            // The goods amount is priced at list price, not at current prices. Example: 3 units at
            // a list price of 200 add 600.
            while (dsBE.fetch()) {
                totalNum += dsBE.getDouble("Num_");
                totalAmount += dsBE.getDouble("Num_") * dsBE.getDouble("GoodUP_");
            }
            // 数量合计
            DoubleField fdNum = new DoubleField(search, Lang.as("数量合计"), "TNum_");
            search.current().setValue(fdNum.getField(), totalNum);
            fdNum.setReadonly(true);
            // 商品金额合计
            DoubleField fdAmount = new DoubleField(search, Lang.as("商品金额"), "totalAmount");
            search.current().setValue(fdAmount.getField(), totalAmount);
            fdAmount.setReadonly(true);
            // 统一折扣
            DoubleField fdDiscount = new DoubleField(search, Lang.as("统一折扣"), "discount");
            fdDiscount.setAutofocus(true);
            fdDiscount.setPlaceholder(Lang.as("请输入正确的折数"));

            // 折后金额
            new DoubleField(search, Lang.as("折后金额"), "afterToriAmout");

            jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", dsBE.head().getInt("Status_"));
                html.println("compute();");
                html.println("$('#%s').select();", fdDiscount.getField());
            });

            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("备注：若商品不允许打折，统一打折将对该商品无效！"));

            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                double discount = fdDiscount.getDouble();
                // A zero discount is refused before any line changes.
                if (discount == 0) {
                    jspPage.setMessage(Lang.as("统一折数不允许为零！"));
                    return jspPage;
                }

                dsBE.first();
                // Gift lines and lines without a list price are skipped. Every other line gets
                // price = list price × discount. Example: 200 × 0.8 = 160, and 3 units give 480.
                while (dsBE.fetch()) {
                    if (!dsBE.getBoolean("IsFree_") && dsBE.getDouble("GoodUP_") != 0) {
                        dsBE.setValue("Discount_", discount);
                        dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * discount);
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    }
                }

                // The result is shown on this page. Lines are not re-read, so the form keeps the
                // totals computed before the change.
                if (obj.modify()) {
                    jspPage.setMessage(Lang.as("修改成功！"));
                } else {
                    jspPage.setMessage(obj.getMessage());
                }

                return jspPage;
            } else {
                return jspPage;
            }
        }
    }

    /**
     * 批量作废零售草稿单据
     */
    public IPage updateStatus0() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE"})) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            if (ps.isRecycle()) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次作废草稿单据成功！"));
                }
            } else {
                buff.setValue("msg", Lang.as("您没有作废单据的权限！"));
            }
        }
        return new RedirectPage(this, "TFrmTranBE");
    }

    // 零售单条码扫描
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("条码扫描"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.scanBarcode"})) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranBE.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Each sound flag plays once and is then reset, so reloading the page stays silent.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * @desc 完成零售单的条码扫描添加进单据
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.scanBarcode"})) {
            // The quantity comes from the page value "num" and defaults to 1. A negative value
            // means a return scan.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                this.appendToBE(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        return new RedirectPage(this, "TFrmTranBE.scanBarcode");
    }

    /**
     * Turns a serial barcode into a line change on the slip in the modify buffer and then records
     * or removes the barcode against that line.
     */
    private void appendToBE(double num, String barcode) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.modify"});
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 零售单号
            String beNo = buff.getString("tbNo");
            double oldNum = num;

            // 解析条码
            LocalService svr1 = new LocalService(this, CustomServices.TApp171005Barcode.searchSerialNumber.id());
            if (!svr1.exec(new String[]{"Barcode_", barcode})) {
                throw new WorkingException(svr1.message());
            }
            String partCode = svr1.dataOut().getString("PartCode_");

            // 检查当前条码是否新扫描
            LocalService svr2 = new LocalService(this, CustomServices.TApp171005Barcode.inspectBarcode.id());
            // A failed inspection blocks a forward scan, and a successful one blocks a return
            // scan. A return is therefore allowed only for a barcode that inspection rejects.
            if (!svr2.exec(new String[]{"Barcode_", barcode})) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
            } else {
                if (num < 0) {
                    throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
                }
            }

            DataSet dsBE = obj.open(beNo);
            DataRow headBE = dsBE.head();
            String cusCode = headBE.getString("CusCode_");
            String cardNo = headBE.getString("CardNo_");
            String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
            String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
            GetVipProductPrice price = new GetVipProductPrice(this);
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            ServiceSign svr3 = TradeServices.TAppTranOD.SelectProduct
                    .callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", headBE.getString("WHCode_"),
                            "TB_", TBType.BE.name()));

            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            if (data.eof()) {
                throw new WorkingException(Lang.as("未找到该条码对应的订单记录，无法添加！"));
            }
            // An existing line for the part has the signed quantity added to it. Example: a line
            // of 2 with a return of -1 becomes 1.
            if (dsBE.locate("PartCode_", partCode)) {
                dsBE.edit();
                num += dsBE.getDouble("Num_");
                dsBE.setValue("Num_", num);
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            } else {
                dsBE.append();
                dsBE.copyRecord(data.current(), sourceFields, targetFields);
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####",
                        price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                if (dsBE.getDouble("OriUP_") != 0 && dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", (dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"))));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("CorpNo_", this.getCorpNo());
                dsBE.setValue("TBNo_", beNo);
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                dsBE.setValue("Num_", num);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("SpareNum_", 0);
                dsBE.setValue("IsFree_", false);
                dsBE.setValue("OriAmount_", dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"));
                if (dsBE.getDouble("Rate1_") == 0)
                    dsBE.setValue("Rate1_", 1);
                dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
                dsBE.setValue("Final_", false);

                if (cwCtrl) {
                    dsBE.setValue("CWCode_", data.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
            }
            // The line number is captured before a possible delete so the barcode record still
            // refers to it. getInt truncates, so a quantity of 0.5 reads as 0 and the line is
            // removed.
            int it = dsBE.getInt("It_");
            if (dsBE.getInt("Num_") <= 0) {
                dsBE.delete();
            }
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            DataRow headIn = DataRow.of("TBNo_", beNo, "It_", it, "Barcode_", barcode);
            ServiceSign svr4;
            // The sign of the original quantity decides whether the barcode is saved or deleted.
            if (oldNum > 0) {
                svr4 = CustomServices.TApp171005Barcode.saveBarcode.callLocal(this, headIn);
            } else {
                svr4 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(this, headIn);
            }
            if (svr4.isFail())
                throw new WorkingException(svr4.message());
            Application.getBean(this, ShoppingImpl.class).write((ITBConfig) TBType.BE, beNo, dsBE.size());
        }
    }

    // ajax 条码
    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //商品条码
        String barcode = getRequest().getParameter("barcode");
        //缓存中单据的追加值
        String append = getRequest().getParameter("append");
        //是否赠品
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        //扫码串码
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();
        // Without "append" the request is ignored and an empty JSON object is returned.
        if (append == null || "".equals(append))
            return new JsonPage(this).setData(map);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                map.put("message", Lang.as("缓存出错，找不到零售单号，请重新查询！"));
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", Lang.as("商品条码不允许为空！"));
                return new JsonPage(this).setData(map);
            }
            // 打开单据
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");
            // 先定位条码商品
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // This corp searches by free text. Every other corp matches the barcode field exactly.
            if ("152025".equals(getCorpNo()))
                headIn.setValue("SearchText_", barcode);
            else
                headIn.setValue("Barcode_", barcode);
            ServiceSign svr2;
            if (!isPartSecurity)
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            else
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                map.put("message", String.format(Lang.as("找不到符合条码 %s 的商品！"), barcode));
                return new JsonPage(this).setData(map);
            }
            String partCode = dataOut.getString("Code_");
            // 如果启用了单据促销，则进一步判断
            if (EanbleSalesPromotion.isOn(this)) {
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    // Exactly one promotion: outside security mode it must be a single-item
                    // discount package (SPType_ 0). In security mode every other part of the
                    // package is added first, and the scanned part is added last.
                    if (svr3.dataOut().size() == 1) {
                        if (!isPartSecurity) {
                            //只有单项打折的促销包才直接取促销包中的打折价
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format(Lang.as("商品条码【%s】的促销包不是单项打折，请手工选择！"), barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            // "exist" tells the client whether the line existed before this scan,
                            // that is, whether to update a row or insert one.
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            this.copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, isPartSecurity);
                        } else {
                            //串码模式需要读取促销包中的所有商品加入明细
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            String spNo = svr3.dataOut().getString("TBNo_");
                            DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                    DataRow.of("TBNo_", spNo)).elseThrow();
                            dsSP.first();
                            while (dsSP.fetch()) {
                                if (!partCode.equals(dsSP.getString("PartCode_"))) {
                                    this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, isPartSecurity);
                                }
                            }
                            //最后赋值条码所在的明细行
                            this.copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, isPartSecurity);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format(Lang.as("商品条码【%s】有多个促销包，请手工选择！"), barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else {
                        if (dataOut.size() != 1) {
                            map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                            map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                            return new JsonPage(this).setData(map);
                        }

                        map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        ShopRecord item = new ShopRecord(partCode, 1, isFree);
                        items.add(item);
                        this.addPart(dsBE, items);
                    }
                }
            } else {
                if (dataOut.size() == 1) {
                    map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                    List<ShopRecord> items = new ArrayList<>();
                    ShopRecord item = new ShopRecord(partCode, 1, isFree);
                    items.add(item);
                    this.addPart(dsBE, items);
                } else {
                    map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
            }

            //合计金额及数量
            double totalAmount = 0, totalNum = 0;
            // Totals are recomputed over all lines after the addition. In security mode the
            // scanned code and part are also written to the head.
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount += dsBE.getDouble("OriAmount_");
                totalNum += dsBE.getDouble("Num_");
            }
            if (isPartSecurity) {
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            // 修改单据
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
                map.put("message", svr3.message());
                return new JsonPage(this).setData(map);
            } else {
                // 加入商品到表体
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                if (!"".equals(spec))
                    desc = desc + "," + spec;
                // The response describes the scanned product's line. Promotion lines, those with a
                // sales quantity or a package number, get a marker in front of the description.
                boolean b = dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree);
                if (b) {
                    //促销商品做明显提示，根据明细中是否有促销数量或促销单号
                    if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_")))
                        desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>促</span>" + desc;
                    map.put("It_", dsBE.recNo());
                    map.put("CurStock_", dataOut.getDouble("Stock_"));
                    map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                    map.put("CWCode_", dsBE.getString("CWCode_"));
                    map.put("Num_", dsBE.getInt("Num_"));
                    map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                    map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                    map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                    map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                    map.put("Integral_", dsBE.getString("Integral_"));
                    map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                    map.put("opera", String.format("<a href=\"TFrmTranBE.modifyBody?tbNo=%s\">%s</a>", tbNo, Lang.as("内容")));
                    map.put("fdDelete", String.format("<a href=\"javascript:deleteBody('TFrmTranBE.deleteBody',%s)\">%s</a>", dsBE.recNo(), Lang.as("删除")));
                }
                map.put("totalAmount", totalAmount);
                map.put("totalNum", totalNum);
                map.put("setTBSortAgain", SetTBSortAgain.isOn(this));

                map.put("message", String.format(Lang.as("商品 【%s】添加成功！"), desc));
                map.put("status", true);
                return new JsonPage(this).setData(map);
            }
        } catch (Exception e) {
            map.put("message", e.getMessage());
        }
        return new JsonPage(this).setData(map);
    }

    // 打印零售操作用的功能条码
    public String printBarcode() throws IOException, DocumentException {
        String pageWidth = getRequest().getParameter("pageWidth"); // 页大小
        String pageHeight = getRequest().getParameter("pageHeight");
        // 生成pdf
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");
        BarcodeTemplate bt = (BarcodeTemplate) export.getTemplate();
        bt.setPageWidth(Utils.strToIntDef(pageWidth, bt.getPageWidth()));
        bt.setPageHeight(Utils.strToIntDef(pageHeight, bt.getPageHeight()));
        bt.add("2222222220013", Lang.as("赠品切换条码"));
        bt.add("2222222220020", Lang.as("会员切换条码"));
        bt.add("2222222220037", Lang.as("单据结帐条码"));
        // Two label sizes get tuned layouts: 50×40 uses a larger font, and 30×20 uses shorter bars
        // and 3-unit margins.
        if (bt.getPageWidth() == 50 && bt.getPageHeight() == 40) {
            bt.setFontSize(16);
        } else if (bt.getPageWidth() == 30 && bt.getPageHeight() == 20) {
            bt.setBarHeight(11);
            bt.setMarginTop(3);
            bt.setMarginBottom(3);
            bt.setMarginLeft(3);
            bt.setMarginRight(3);
        }
        export.export();
        return null;
    }

    //按会员价重新计算单价
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String cardNo = head.getString("CardNo_");
            GetVipProductPrice price = new GetVipProductPrice(this);
            double toriAmount = 0D;
            for (DataRow ds : dataOut) {
                double oriUP = price.get(cardNo, ds.getString("PartCode_"), ds.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                ds.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                ds.setValue("GoodUP_", goodUP);
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0)
                    ds.setValue("Discount_", 1);
                else {
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                }
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                // The amount charges only the non-gift quantity, rounded to two decimals. Example:
                // 5 units with 1 gift at 9.9 give 39.60. The head total is the sum of these
                // amounts.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }
            dataOut.head().setValue("TOriAmount_", toriAmount);
            // 修改单据
            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranBE.modify");
        }
    }

    /**
     * Column customisation for the list grid. The owner key "TFrmTranBE" matches the key the list
     * page loads its column layout with.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranBE", Lang.as("零售单"));
        page.setOwnerPage("TFrmTranBE");
        page.setAction("TFrmTranBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 自定义修改页的表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranBE", Lang.as("零售单"));
        page.addMenuPath("TFrmTranBE.modify", Lang.as("修改零售单"));
        page.setOwnerPage("TFrmTranBE.modify");
        page.setAction("TFrmTranBE.setCustomGrid");
        page.call();
        return page;
    }

    //将促销包明细追加到零售单，多条
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BE = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_BE)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //促销包明细序号
                String[] its = getRequest().getParameterValues("its");
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                DataSet dsBE = obj.open(tbNo_BE);
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        if (dsSP.locate("It_", it)) {
                            this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                        }
                    }
                } else {
                    dsSP.first();
                    while (dsSP.fetch()) {
                        this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }

                // The lines are saved once, after all of them are copied. An exception from any
                // copy skips the save and is reported as msg.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //添加成功
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBE.size());
                ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                shoppingImpl.write(TBType.BE, tbNo_BE, dsBE.size());
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /*
     * 拷贝商品资料到单据明细
     */
    private void copySPtoBE(DataRow record, DataSet dsBE, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        // 检查商品编码是否正确
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        // 判断商品资料是否能查询到
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }

        // 判断商品部件编号和赠品状态是否重复
        boolean isFree = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // Outside security mode the match also needs the same package number, so the same part
        // from two packages stays on separate lines.
        boolean isLocate = isPartSecurity ? dsBE.locate("PartCode_;IsFree_", partCode, isFree)
                : dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, record.getString("TBNo_"));
        if (isLocate) {
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
        } else {
            // 将订单的产品数据导入零售销售单
            dsBE.append();
            dsBE.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            dsBE.setValue("It_", dsBE.recNo());
            if (cwctrl) {
                dsBE.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            }
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getDouble("Num_"));
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }

        // 处理小单位
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", record.getString("Unit_")); // 以销售单位为主单位
            dsBE.setValue("Rate1_", 1);
        }

        // 计算小单位的数量
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        // post commits the row edit. Saving the slip is left to the caller.
        dsBE.post();
    }

    /**
     * Writes the receipt PDF for "tbNo". A failed data lookup is rendered as a PDF holding the
     * service message.
     */
    public void exportReceiptPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", this.getCorpNo(), "TBNo_", tbNo)) {
            PrintBEReceiptReport export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 导出 pdf 文件
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBEReport export = new TranBEReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Sends a print request through the FrmSendPrint page. Drafts are blocked when report security
     * is on or draft printing is not allowed for BE slips.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 判断是否有启用‘仅允许打印已经生效的订单’
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBE.modify?tbNo=%s", tbNo);
            // The checks apply only to status "0". Refusals go back to the slip's edit page with a
            // message.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // 打印单据前读取是否只允许打印已经生效的订单
                    LocalService svr = new LocalService(this,
                            AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BE.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            // The FrmSendPrint buffer gets the command, the slip, the table and a return URL. The
            // request's print options are stored as JSON, with the print class name used as a key
            // whose value is the print type.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"),
                    this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("logistics", this.getRequest().getParameter("logistics"));
            params.put("cardNo", this.getRequest().getParameter("cardNo"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Makes a slip effective after its items have been checked by scanning. Messages are shown
     * once through this page's buffer.
     */
    public IPage updateBEStatus1() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题、工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("生效零售单"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请用扫码枪扫描零售发货单的条形码，扫完后出现商品信息，"));
        section1.addLine(Lang.as("商品未确认时是红色字体，"));
        section1.addLine(Lang.as("扫描商品编号，每次扫描已取加1，也可以直接点击确认，"));
        section1.addLine(Lang.as("确认后变为绿色字体，"));
        section1.addLine(Lang.as("所有商品确认后才能生效单据！"));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // This buffer is opened outside try-with-resources and closed in the finally block, so
            // it is closed on every return path.
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBE.updateBEStatus1");
            String tbNo;
            try {
                jspPage.addCssFile("css/TFrmTranBE-updateBEStatus1.css");
                jspPage.addScriptFile("js/retail/TFrmTranBE_updateBEStatus1-5.js");
                tbNo = this.getRequest().getParameter("TBNo_");

                // No TBNo_ parameter at all means a fresh visit, so the buffer is cleared. An
                // empty value just shows the form.
                if (tbNo == null) {
                    buff.clear();
                }
                UIFormVertical form = jspPage.createForm();
                form.setAction("TFrmTranBE.updateBEStatus1");
                footer.addButton(Lang.as("生效"),
                        String.format("javascript:Effective('%s')", form.getId()));
                // 表单字段
                new StringField(form, Lang.as("零售单号"), "TBNo_").setOnclick("this.select();");
                new StringField(form, Lang.as("商品编号"), "PartCode").setOnclick("this.select();");
                new BooleanField(form, Lang.as("是否需要扫描商品"), "IsScan");
                form.readAll();

                // 未输入单号时直接返回页面，不显示提示信息
                if (tbNo == null || "".equals(tbNo)) {
                    return jspPage;
                }

                // 读取单据信息
                DataRow record = obj.open(tbNo).head();
                form.setRecord(record);
                int status = record.getInt("Status_");
                // Only a draft can become effective, and only when the form was submitted with
                // "opera". Voided, already effective and other statuses each get their own refusal
                // message.
                switch (status) {
                    case -1: // 单据已作废
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已作废！"), tbNo));
                        break;
                    case 0: // 单据未生效时执行相关操作
                        String submit = getRequest().getParameter("opera");
                        if (submit != null) {
                            // 更新单据状态为生效
                            ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "Status_", 1));
                            if (svr.isFail()) {
                                buff.setValue("msg", svr.message());
                            } else {
                                buff.setValue("msg", String.format(Lang.as("草稿单据 %s 生效成功！"), tbNo));
                            }
                        }
                        break;
                    case 1: // 单据已生效
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已生效！"), tbNo));
                        break;
                    default: // 不是草稿状态
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 不为草稿状态！"), tbNo));
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } finally {
                buff.close();
            }
        }
        return jspPage;
    }

    /**
     * Makes slips effective by scanning their tracking numbers. Tracking numbers that fail are
     * kept in a corp-wide list shown on the toolbar.
     */
    public IPage scanElectronic() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题、工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("扫描快递单号"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 异常快件
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption(Lang.as("异常快件："));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.scanElectronic");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getCorpNo(), "TFrmTranBE.scanElectronic")) {
            jspPage.addScriptFile("js/retail/TFrmTranBE_scanElectronic.js");
            String fastMail = this.getRequest().getParameter("FastMail_");
            // 表单字段
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranBE.scanElectronic");
            footer.addButton(Lang.as("生效"),
                    String.format("javascript:submitForm('%s')", form.getId()));
            new StringField(form, Lang.as("快递单号"), "FastMail_").setOnclick("this.select();");
            form.readAll();
            String json = buff2.getString("errList");
            Gson gson = new Gson();
            List<String> list = new ArrayList<>();
            if (!"".equals(json)) {
                list = gson.fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            }

            // With no tracking number the page only shows the failure list and clears this user's
            // message buffer.
            if (fastMail == null || "".equals(fastMail)) {
                if (list.size() > 0) {
                    for (String value : list) {
                        section1.addLine(value);
                    }
                }
                buff1.clear();
                return jspPage;
            }

            boolean flag = false;
            // 根据快递单号查询出对应订单
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select TBNo_ from %s", "TranB2H");
            // Backslashes are doubled and single quotes doubled so the value stays inside the SQL
            // string literal. Example: O'B becomes O''B. When several slips share the number, the
            // first row returned is used.
            ds.add("where CorpNo_='%s' and FastMail_='%s'", getCorpNo(), escapeBackslash(fastMail).replace("'", "''"));
            ds.open();
            if (ds.eof()) {
                buff1.setValue("msg", String.format(Lang.as("快递单 %s 找不到对应的零售单！"), fastMail));
            } else {
                String tbNo = ds.getString("TBNo_");
                DataRow record = obj.open(tbNo).head();
                form.setRecord(record);
                int status = record.getInt("Status_");
                switch (status) {
                    case -1: // 单据已作废
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已作废！"), tbNo));
                        break;
                    case 0: // 单据未生效时执行相关操作
                        // 更新单据状态为生效
                        ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this,
                                DataRow.of("TBNo_", tbNo, "Status_", 1));
                        if (svr.isFail()) {
                            buff1.setValue("msg", svr.message());
                        } else {
                            buff1.setValue("msg", String.format(Lang.as("草稿单据 %s 生效成功！"), tbNo));
                            flag = true;
                        }
                        break;
                    case 1: // 单据已生效
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已生效！"), tbNo));
                        break;
                    default: // 不是草稿状态
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 不为草稿状态！"), tbNo));
                }
            }

            // 将没有更新成功的放入缓存
            if (!flag && !list.contains(fastMail)) {
                list.add(fastMail);
                buff2.setValue("errList", gson.toJson(list));
            }
            if (list.size() > 0) {
                for (String value : list) {
                    section1.addLine(value);
                }
            }
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                msg = String.format("<a>%s</a>", msg);
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b. null is returned as null.
     */
    private static String escapeBackslash(String value) {
        return value == null ? null : value.replace("\\", "\\\\");
    }

    /**
     * 批量读取零售单的电子面单打印数据
     */
    public IPage printElecOrder() {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        // Each slip is loaded separately. A failure is recorded under its number, and the loop
        // goes on to the next slip.
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataRow record = svr.dataOut().head();

            Map<String, Object> tranBE = new HashMap<>();
            String pringName = record.getString("PrintName_");
            String logistics = record.getString("Logistics_");
            String fastMail = record.getString("FastMail_");
            if ("".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号不允许为空"));
                continue;
            }
            String template = record.getString("Template_");
            if ("".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单不允许为空"));
                continue;
            }

            tranBE.put("printName", pringName);
            tranBE.put("logistics", logistics);
            tranBE.put("printTemplate", template);
            List<Object> goods = new ArrayList<>();
            // The head values were read before this loop, and the loop walks the line rows to
            // build the goods list.
            while (svr.dataOut().fetch()) {
                Map<String, Object> good = new HashMap<>();
                good.put("partCode", svr.dataOut().getString("PartCode_"));
                good.put("CW", svr.dataOut().getString("DefaultCW_"));
                good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
                good.put("num", svr.dataOut().getInt("Num_"));
                goods.add(good);
            }
            tranBE.put("TBDate", record.getFastDate("TBDate_").toString());
            tranBE.put("fastMail", fastMail);
            tranBE.put("shopName", record.getString("ShopName_"));
            tranBE.put("contact", record.getString("Contact_"));
            tranBE.put("tel", record.getString("Tel_"));
            tranBE.put("addressC", record.getString("Address_"));
            tranBE.put("manageNo", record.getString("ManageNo_"));
            tranBE.put("goods", goods);
            tranBE.put("remark", record.getString("Remark_"));
            tranBE.put("company", record.getString("Company_"));
            tranBE.put("mobile", record.getString("Mobile_"));

            String address = String.format("%s%s%s%s", record.getString("ProvinceName"), record.getString("CityName"),
                    record.getString("ExpAreaName"), record.getString("Address"));

            tranBE.put("addressB", address);
            tranBE.put("tbNo", record.getString("TBNo_"));
            success.add(tbNo);
            tranBEs.add(tranBE);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("打印成功 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("打印失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }

        Map<String, Object> result = new HashMap<>();
        // "result" is always true. Per-slip failures appear only in the HTML message, which gives
        // the success and failure counts and the reason for each failure.
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;

    }

    /**
     * Gets tracking numbers through KdApiEOrderDemo, only for slips that have neither a tracking
     * number nor a template yet, and writes them back with modifyFastMail.
     */
    @Deprecated
    public IPage getElecOrder() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataRow record = svr.dataOut().head();
            String fastMail = record.getString("FastMail_");
            String template = record.getString("Template_");
            String logistics = record.getString("Logistics_");
            if (!"".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号已存在"));
                continue;
            }

            if (!"".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单已存在"));
                continue;
            }

            //获取物流单号
            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(this.getCorpNo());
            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (kdr.getSuccess()) {
                fastMail = kdr.getOrder().getLogisticCode();
                template = kdr.getPrintTemplate();
                //回写物流单号、打印模板
                LocalService svr1 = new LocalService(this, TradeServices.TAppTranBE.modifyFastMail.id());
                DataRow headIn = svr1.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("FastMail_", fastMail);
                headIn.setValue("Logistics_", logistics);
                headIn.setValue("Template_", template);
                if (svr1.exec()) {
                    success.add(tbNo);
                } else
                    fail.put(tbNo, svr1.message());

            } else
                fail.put(tbNo, kdr.getResultCode() + "：" + kdr.getReason());
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("成功获取快递单号 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("快递单号获取失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }


        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 打印发票
     */
    public IPage printInvoice() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }

        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBE = new HashMap<>();
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        tranBE.put("contact", headOut.getString("Contact_"));
        tranBE.put("tel", headOut.getString("Tel_"));
        tranBE.put("addressC", headOut.getString("Address_"));
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        tranBE.put("goods", goods);
        tranBE.put("remark", headOut.getString("Remark_"));
        tranBE.put("company", headOut.getString("Company_"));
        tranBE.put("mobile", headOut.getString("Mobile_"));

        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));

        tranBE.put("addressB", address);
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * Makes every checked slip effective, one service call each, and reports the success and
     * failure counts on the list.
     */
    public IPage modifySelect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要生效的零售单"));
                return new RedirectPage(this, "TFrmTranBE");
            }

            int failCount = 0;
            int successCount = 0;
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this, DataRow.of("Status_", 1,
                        "TBNo_", tbNo));
                if (svr.isFail())
                    failCount++;
                else
                    successCount++;
            }
            String msg = String.format(Lang.as("成功生效%s条，失败%s条"), successCount, failCount);
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranBE");
    }

    /**
     * Sets one carrier on all the slips listed in the buffer's comma-separated "strTBNos" and
     * reports the counts on the list page.
     */
    public IPage logistics() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改物流"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请正确的填写零售单的物流信息"));


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的零售单"));
                return new RedirectPage(this, "TFrmTranBE");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("TFrmTranBE.logistics");
            new StringField(form, Lang.as("物流公司"), "logistics")
                    .setPlaceholder(Lang.as("物流公司不允许为空"))
                    .setDialog("showLogisticsDialog").setAutofocus(true);
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','logistics','TFrmTranBE.logistics')", form.getId()));

            String submit = getRequest().getParameter("opera");
            // A null "opera" means no submit yet, so only the form is shown.
            if (submit == null)
                return jspPage;

            String logistics = getRequest().getParameter("logistics");
            if (logistics == null || "".equals(logistics)) {
                buff.setValue("msg", Lang.as("物流公司不允许为空！"));
                return new RedirectPage(this, "TFrmTranBE");
            }
            String[] tbNos = str.split(",");
            List<String> listSuccess = new ArrayList<>();
            List<String> listFail = new ArrayList<>();

            // Each slip is updated separately. A number that already failed earlier in the list is
            // not also counted as a success.
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranBE.modifyLogistics.callLocal(this, DataRow.of("TBNo_", tbNo, "Logistics_", logistics));
                if (svr.isFail())
                    listFail.add(tbNo);
                else {
                    if (!listFail.contains(tbNo))
                        listSuccess.add(tbNo);
                }
            }
            String msg = String.format(Lang.as("修改物流公司：成功%s单，失败%s单，"), listSuccess.size(), listFail.size());
            if (listFail.size() > 0)
                msg = String.format(Lang.as("%s失败的为：%s"), msg, String.join(",", listFail));
            buff.setValue("msg", msg);
        }

        return new RedirectPage(this, "TFrmTranBE");
    }

    /**
     * 使用接口获取电子面单
     */
    public IPage getWaybill() throws DataException {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            // A slip fails before any carrier call if it cannot be loaded, has no lines, no
            // address, already has a tracking number or template, or has no carrier code.
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            // 检查明细
            DataSet dataSet = svr.dataOut();
            if (dataSet.eof()) {
                fail.put(tbNo, Lang.as("单身没有商品数据"));
                continue;
            }
            // 检查收件地址
            DataRow record = dataSet.head();
            String address = record.getString("Address_");
            if (Utils.isEmpty(address)) {
                fail.put(tbNo, Lang.as("收件地址不允许为空"));
                continue;
            }
            String fastMail = record.getString("FastMail_");
            if (!"".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号已存在"));
                continue;
            }

            String template = record.getString("Template_");
            if (!"".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单已存在"));
                continue;
            }

            String logistics = record.getString("Logistics_");
            String logisticsCode = record.getString("LogisticsCode_");
            if (Utils.isEmpty(logisticsCode)) {
                fail.put(tbNo, Lang.as("请先选择物流公司"));
                continue;
            }

            // 获取物流单号
            String shopCode = record.getString("ShopCode_");
            // The request object is chosen by carrier code and shop code. send receives the slip's
            // full head and lines.
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, shopCode);
            if (!express.send(svr.dataOut())) {
                fail.put(tbNo, express.getMessage());
                continue;
            }
            fastMail = express.getFastMail();
            // A send that succeeds but returns no tracking number or no template still counts as a
            // failure, and nothing is written back.
            if (fastMail == null) {
                fail.put(tbNo, Lang.as("获取物流单号失败"));
                continue;
            }
            template = express.getTemplate();
            if (template == null) {
                fail.put(tbNo, Lang.as("获取打印数据失败"));
                continue;
            }
            String buildText = express.getBuildText();

            // 回写物流单号、打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBE.modifyFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", template);
            // The build text from the request is saved together with the tracking number and
            // template.
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec())
                fail.put(tbNo, svr1.message());
            else
                success.add(tbNo);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("成功获取快递单号 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("快递单号获取失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * msg://云打印
     */
    public IPage cloudPrint() throws ServiceExecuteException, WorkingException {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str"); // 零售单多个单号用,分隔
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");

        // 用map保存打印失败的单号
        Map<String, String> fail = new HashMap<>(); // 保存打印失败的单号及原因
        // 电子面单数据
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        // 发票数据
        List<Object> tranBEs = new ArrayList<>();

        // 1.根据单号获取零售单的所有信息
        int success = 0;
        for (String tbNo : tbNos) {
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
            } else {
                DataSet dataSet = svr.dataOut();
                DataRow record = dataSet.head();
                Map<String, Object> tranBE = new HashMap<>();
                String cloudPrinter = record.getString("PrintName_"); // 云打印机名称
                String fastMail = record.getString("FastMail_"); // 快递公司单号
                String logistics = record.getString("Logistics_"); // 物流信息
                if ("".equals(fastMail)) {
                    fail.put(tbNo, Lang.as("物流单号不允许为空"));
                } else {
                    String standard = record.getString("Template_"); // 打印模板API
                    if ("".equals(standard)) {
                        fail.put(tbNo, Lang.as("打印数据不允许为空"));
                    } else {
                        CloudCustomData<CloudPrintProduct> data = new CloudCustomData<>();
                        // 订单的买家留言
                        ServiceSign tranOC = TradeServices.TAppTranOC.getOcByManageNo.callLocal(this, DataRow.of("ManageNo_", record.getString("ManageNo_")));
                        // The buyer's message is taken from the e-commerce order with the same
                        // management number, but only when that lookup returns a row with a value.
                        if (tranOC.isOk() && !tranOC.dataOut().eof() && tranOC.dataOut().current().hasValue("BuyerMessage_")) {
                            data.setCus_remark(tranOC.dataOut().getString("BuyerMessage_")); // 买家留言
                        }
                        data.setRemark(record.getString("Remark_")); // 配送备注
                        List<Object> goods = new ArrayList<>(); // 商品数据
                        while (dataSet.fetch()) {
                            String partCode = dataSet.getString("PartCode_"); // 商品代码
                            String location = dataSet.getString("DefaultCW_"); // 商品所在库位
                            String desc = dataSet.getString("Desc_"); //商品名称
                            String spec = dataSet.getString("Spec_"); //商品规格
                            String num = dataSet.getString("Num_"); // 商品数量
                            // 初始化商品信息
                            Map<String, Object> good = new HashMap<>();
                            good.put("partCode", partCode);
                            good.put("CW", location);
                            good.put("DS", String.format("%s,%s", desc, spec));
                            good.put("num", num);
                            goods.add(good);
                            // partCode 中的 { 前需加上引号
                            if (partCode.contains("{")) {
                                partCode = partCode.replace("{", "\"{");
                            }
                            if (!Utils.isEmpty(spec)) {
                                desc = String.join(",", desc, spec);
                            }
                            CloudPrintProduct item = CloudPrintProduct.builder()
                                    .it(dataSet.recNo() + ")")
                                    .code(partCode)
                                    .desc(desc)
                                    .location(location)
                                    .num("*" + num)
                                    .build();
                            data.add(item);
                        }
                        String logisticsCode = record.getString("LogisticsCode_");
                        // 顺丰面单须单独打印
                        if ("SF".equals(logisticsCode)) {
                            fail.put(tbNo, Lang.as("顺丰面单请单独打印"));
                        } else {
                            String customTemplateUrl = record.getString("CustomTemplateUrl_");// 获取自定义模板URL
                            // 如果自定义模板URL不为空,则获取自定义模板
                            String custom = "";
                            // A custom template URL adds custom content built from the product
                            // rows. Otherwise the custom part is empty.
                            if (!Utils.isEmpty(customTemplateUrl)) {
                                custom = CloudPrintContent.buildData(customTemplateUrl, data);
                            }
                            // 2.拼接好云打印字符串
                            String content = CainiaoLogisticsPrint.buildText(tbNo, cloudPrinter, fastMail, standard, custom);
                            prints.add(new LogisticsBrowserPrint(tbNo,logisticsCode,content));

                            // 3.1 快递单打印成功后，通知前台打印发票
                            String invoicePrintName = record.getString("InvoicePrintName_");
                            tranBE.put("printName", invoicePrintName);
                            tranBE.put("logistics", logistics);
                            tranBE.put("printTemplate", standard);
                            String ocPayTime = record.getString("OCPayTime_");
                            String ocCreate = record.getString("OCAppDate_");
                            // The creation time shown is the order's payment time, then the
                            // order's creation time, then the slip's own creation time marked
                            // "(BE)".
                            if (Utils.isEmpty(ocPayTime)) {
                                ocPayTime = ocCreate;
                            }
                            String beAppDate = record.getString("AppDate_") + " (BE)";
                            tranBE.put("createTime", Utils.isEmpty(ocPayTime) ? beAppDate : ocPayTime);
                            tranBE.put("printTime", new Datetime().toString());
                            tranBE.put("fastMail", fastMail);
                            tranBE.put("shopName", record.getString("ShopName_"));
                            tranBE.put("contact", record.getString("Contact_"));
                            tranBE.put("tel", record.getString("Tel_"));
                            tranBE.put("addressC", record.getString("Address_"));

                            // 打印发票所需信息
                            tranBE.put("manageNo", record.getString("ManageNo_"));
                            tranBE.put("goods", goods);
                            tranBE.put("remark", record.getString("Remark_"));
                            tranBE.put("company", record.getString("Company_"));
                            tranBE.put("mobile", record.getString("Mobile_"));
                            String address = String.format("%s%s%s%s", record.getString("ProvinceName"), record.getString("CityName"), record.getString("ExpAreaName"), record.getString("Address"));
                            tranBE.put("addressB", address);
                            tranBE.put("tbNo", record.getString("TBNo_"));
                            tranBEs.add(tranBE);

                            // 2.2 通知电商平台推送物流
                            TranBELogistics logisticsOnline = new TranBELogistics(this);
                            if (!logisticsOnline.push(tbNo))
                                fail.put(tbNo, logisticsOnline.getMessage());
                            success++;
                        }
                    }
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("打印成功 %d 单"), success));
        builder.append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("打印失败 %d 单"), fail.size()));
            builder.append("<br/>");
            for (Map.Entry<String, String> item : fail.entrySet()) {
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), item.getKey(), item.getValue()));
                builder.append("<br/>");
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("prints", prints);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * msg://更新零售单的快递单与发票打印记录
     */
    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = getRequest().getParameter("eSuccess"); //快递单成功打印
        String iSuccess = getRequest().getParameter("iSuccess"); // 发票单成功打印
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, Lang.as("单据为空！"));
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();

        // 标记打印快递单成功
        for (String tbNo : eSuccess.split(",")) {
            if (!"".equals(tbNo)) {
                if (!dataIn.locate("TBNo_", tbNo)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                    dataIn.setValue("IsElectronic_", 1);
                }
            }
        }
        // 标记发票打印成功
        for (String tbNo : iSuccess.split(",")) {
            if (!"".equals(tbNo)) {
                if (!dataIn.locate("TBNo_", tbNo)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                }
                dataIn.setValue("IsInvoice_", 1);
            }
        }
        if (!svr.exec())
            return jsonPage.setResultMessage(false, svr.message());
        else
            return jsonPage.setResultMessage(true, Lang.as("操作成功！"));
    }

    /**
     * 重新推送零售单的快递数据到电商平台
     */
    public IPage resetLogistics() throws ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号不允许为空"));
                return new RedirectPage(this, "TFrmTranBE");
            }
            TranBELogistics logistics = new TranBELogistics(this);
            if (logistics.push(tbNo))
                buff.setValue("msg", Lang.as("快递数据已推送到线上平台，请前往电商平台确认快递是否更新"));
            else
                buff.setValue("msg", logistics.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBE");
    }

    /**
     * msg://顺丰电子面单
     */
    public IPage printSFLaaS() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo"); // 零售单号
        if (Utils.isEmpty(tbNo)) {
            return jsonPage.setResultMessage(false, Lang.as("零售单号不允许为空"));
        }
        // 1.获取顺丰电子面单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());
        DataSet dataSet = svr.dataOut();
        DataRow record = dataSet.head();
        String fastMail = record.getString("FastMail_"); // 快递单号
        // 1.1 查询电子面单信息
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "t_o2o_electronictemplage");
        // The label row is found by corp and tracking number, with quotes doubled for the SQL
        // literal. IsElectronic_ is used here as the running print count.
        cdsTmp.add("where CorpNo_='%s' and FastMail_='%s'", getCorpNo(), fastMail.replace("'", "''"));
        cdsTmp.open();
        if (cdsTmp.eof())
            return jsonPage.setResultMessage(false, Lang.as("当前订单未获取电子面单信息"));

        // 1.2 电子面单已打印的次数
        int printNum = cdsTmp.getInt("IsElectronic_");
        // 1.3 取精简打印字段OssUrl_
        String ossUrl = cdsTmp.getString("OssUrl_");
        // With no stored URL yet, the sender comes from the corp fields and the recipient from the
        // slip. The request carries the next print number, and the reply always says to try again
        // later, because the URL is stored afterwards.
        if (Utils.isEmpty(ossUrl)) {
            try {
                SFLaaSOrderCreateRequest.ContactInfo sender = new SFLaaSOrderCreateRequest.ContactInfo();
                sender.setCompany(record.getString("Company_"));
                sender.setContact(record.getString("UserName_"));
                sender.setTel(record.getString("Mobile_"));
                sender.setProvince(record.getString("ProvinceName"));
                sender.setCity(record.getString("CityName"));
                sender.setCounty(record.getString("ExpAreaName"));
                sender.setAddress(record.getString("Address"));
                // 收货人信息
                SFLaaSOrderCreateRequest.ContactInfo recipient = new SFLaaSOrderCreateRequest.ContactInfo();
                recipient.setContact(record.getString("Contact_"));
                recipient.setTel(record.getString("Tel_"));
                recipient.setProvince(record.getString("Area1_"));
                recipient.setCity(record.getString("Area2_"));
                recipient.setCounty(record.getString("Area3_"));
                recipient.setAddress(record.getString("Address_"));
                // 2.根据单号向顺丰云打印接口请求,获取接口数据
                String clientCode = record.getString("CustomerName_");
                String checkWord = record.getString("CustomerPwd_");
                new SFLaaSLogisticsPrint(clientCode, checkWord).callCloudPrint(tbNo, fastMail, sender, recipient, printNum + 1,record.getString("Remark"),record.getString("TemplateUrl_"));
            } catch (WorkingException e) {
                return jsonPage.setResultMessage(false, e.getMessage());
            }
            return jsonPage.setResultMessage(false, Lang.as("顺丰云打印接口正在返打印数据，请稍等5秒以后再重新打印试试"));
        }

        // 3.将快递单中前台打印次数+1
        cdsTmp.edit();
        cdsTmp.setValue("IsElectronic_", printNum + 1);
        cdsTmp.post();
        // 同时更新零售单中的打印次数
        MysqlQuery tranh = new MysqlQuery(this);
        tranh.add("select * from %s", "TranB2H");
        tranh.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo.replace("'", "''"));
        tranh.open();
        if (tranh.eof()) {
            return jsonPage.setResultMessage(false, Lang.as("零售单号数据不存在"));
        }
        tranh.edit();
        tranh.setValue("PrintTimes_", printNum + 1);
        tranh.post();
        // The stored path is relative, so the storage host and a slash are put in front of it to
        // form the returned URL.
        ossUrl = ditengOss.host() + "/" + ossUrl;
        jsonPage.put("ossUrl",ossUrl);
        return jsonPage.setResultMessage(true, ossUrl);
    }

    /**
     * Routes every function call to the base class's default dispatcher.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
