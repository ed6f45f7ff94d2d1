package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {
	private static final Logger log = LoggerFactory.getLogger(TFrmTranBE.class);
	private static final List<String> logistics = new ArrayList<>(); // 使用发货单打印与发货同步的帐套
	static {
		logistics.add("911001");
		logistics.add("173015");
		logistics.add("142003");
	}

	@Autowired
	private UserList userList;
	@Autowired
	private TradeTools tradeTools;
	@Autowired
	private SqlmqContainer sqlmqContainer;
	@Autowired
	private DitengOss ditengOss;
	@Autowired
	private ImageConfig imageConfig;

	public IPage execute() {
		UICustomPage jspPage = new UICustomPage(this);

		// 工具栏
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp opera = new UISheetHelp(toolbar);
		opera.addLine(Lang.as("1、零售单用于登记各零售顾客在店中的购物记录与管理。"));
		opera.addLine(Lang.as("2、若您有天猫或京东零售需要记录，建议使用销售管理进行会更好。"));
		opera.addLine(Lang.as("3、拼多多订单查询手机号请输入手机尾号后8位"));

		// 页脚
		UIFooter footer = jspPage.getFooter();
		footer.addButton(Lang.as("增加"), "TFrmTranBE.appendStep1");

		// 是否显示售价及成本
		ReportOptions report = new ReportOptions(this);
		boolean allowViewProfit = AllowViewProfit.isOn(this);

		if ("152025".equals(this.getCorpNo())) {
			List<UrlRecord> operationMenus = new ArrayList<>();
			if (this.getClient().isPhone()) {
				jspPage.put("phoneMenus", operationMenus);
			} else {
				jspPage.put("pcMenus", operationMenus);
			}
			operationMenus.add(new UrlRecord("TFrmTranBE.updateStatus0", Lang.as("批次作废草稿单据")));
		}

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				TFrmTranBE.class.getSimpleName())) {

			// 储存用户的上一次修改位置约定
			try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
					TFrmTranBE.class.getSimpleName() + ".modify")) {
				//记录当前页面来源信息为TranBE
				buffModify.setValue("source", "TranBE");

				jspPage.addScriptFile("js/report/FrmSendPrint-2.js");

				jspPage.addScriptCode(html -> {
					html.print("clearNearHidden();");
					html.print("trCheck();");
					html.print("trPosition();");
					html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');"); // 表格内容换行

				});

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
				int display = ViewDisplay.默认隐藏.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
				if (!isPhone()) {
					display = ViewDisplay.选择显示.ordinal();
					search.templateId(this.getClass().getSimpleName() + "_execute_search");
				}
				search.buffer(buff);
				search.dataRow(current);
				search.strict(false);
				// 选择一个风格
				SsrFormStyleDefault style = search.defaultStyle();

				search.addBlock(style.getString(Lang.as("零售单号"), "TBNo_")).display(display);
				search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")).display(0);
				search.addBlock(style.getCodeName(Lang.as("搜索客户"), "CusCode_", new String[] { DialogConfig.showCusDialog() })).display(display);
				search.addBlock(style.getCodeName(Lang.as("搜索会员"), "CardNo_", new String[] { DialogConfig.showVipCardDialog() })).display(display);
				search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", new String[] { DialogConfig.showsalesmanDialog() }));
				if (isOrderMenu) {
					Map<String, String> orderMap = new LinkedHashMap<>();
					orderMap.put("", Lang.as("全部"));
					for (OrderChannel channel : OrderChannel.values()) {
						orderMap.put(channel.name(), channel.getPlatform());
					}
					search.addBlock(style.getString(Lang.as("渠道来源"), "OrderChannel_").toMap(orderMap)).display(2);
				}
				if (showAllCus) {
					search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", new String[] { DialogConfig.showUserDialog() })).display(2);
				}
				search.addBlock(style.getString(Lang.as("物流单号"), "FastMail_")).display(2);
				search.addBlock(StatusField.get("Status_")).display(display);
				search.addBlock(style.getString(Lang.as("发货仓别"), "WHCode_").dialog(new String[] { DialogConfig.showPartStockDialog() }))
						.display(display);
				if (isOrderMenu) {
					Map<String, String> logisticsMap = new LinkedHashMap<>();
					logisticsMap.put("", Lang.as("全部"));
					ServiceSign svr = TradeServices.TAppTranBE.getLogistics.callLocal(this, current);
					if (svr.isOk()) {
						while (svr.dataOut().fetch()) {
							logisticsMap.put(svr.dataOut().getString("Name_"), svr.dataOut().getString("Name_"));
						}
					}
					search.addBlock(style.getString(Lang.as("物流公司"), "Logistics_").toMap(logisticsMap)).display(2);
					search.addBlock(style.getString(Lang.as("快递获取"), "FastMailEmpty").toMap("-2", Lang.as("全部"))
							.toMap("0", Lang.as("未获取")).toMap("1", Lang.as("已获取"))).display(display);
					search.addBlock(style.getString(Lang.as("打印次数"), "PrintTimes_").toMap("", Lang.as("全部"))
							.toMap("0", Lang.as("未打印")).toMap("1", Lang.as("已打印"))).display(display);
				}

				search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

				// 加载配置
				search.loadConfig(this);
				search.readAll(getRequest(), "submit", "search");
				ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, current);

				// 查询错误
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				} else {
					buff.setValue("searchField", current.toString());
				}
				DataSet dataOut = svr.dataOut();
				// 手机端按单号降序排列
				if (getClient().isPhone()) {
					dataOut.setSort(new String[]{"TBNo_ DESC"});
				}

				UIForm acForm = new UIForm(jspPage.getContent());
				acForm.setId("form2");
				if (!this.getClient().isPhone()) {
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
				boolean outUp = report.getShowOutUP() != UserPriceControlEnum.upHide;
				if (this.getClient().isPhone()) {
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
							grid.getPages().setPageSize(200);
						}
					}
					// 序号
					new ItField(grid);
					//零售单号
					TBNoField col1 = new TBNoField(grid, Lang.as("零售单号"), "TBNo_", "Status_");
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
					col13.createUrl((ds, url) -> {
                        String fastMal = ds.getString("FastMail_");
                        //使用百度搜索快递单号
                        url.setSite("https://www.baidu.com/s");
                        url.putParam("wd", fastMal);
						url.setTarget("_blank");
                    });
					DateTimeField col14 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

					jspPage.addScriptFile("js/retail/TFrmTranBE-10.js");
					if (isOrderMenu) {  // 热敏打印机使用
						jspPage.addCssFile("css/TFrmTranBE-2.css"); // 二维码与条码样式
						jspPage.addScriptFile("js/retail/LodopFuncs.js"); // 热敏打印机
						jspPage.addScriptFile("js/retail/CainiaoPrint.js"); // 菜鸟服务
						jspPage.addScriptFile("js/retail/JsBarcode.all.js"); // 条码控件
						jspPage.addScriptFile("js/clipboard.min.js"); // 复制超链接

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

						List<AbstractField> items = new ArrayList<>();
						items.add(col3);
						items.add(col12);
						items.add(col13);
						items.add(col14);
						GridColumnsManager gcm = new GridColumnsManager(this, grid);
						gcm.loadFromMongo(TFrmTranBE.class.getSimpleName(), items, grid.dataSet().size() > 0);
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
					section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBE.setExecuteCustomGrid");
				}
				// 按照扩展接口添加界面
				Plugins.attachMenu(this, section1, "execute");

				double totalAmount = 0, totalEffect = 0, profit = 0;
				double cashAmount = 0, bankAmount = 0, fastAmount = 0;
				dataOut.first();
				while (dataOut.fetch()) {
					totalAmount += dataOut.getDouble("TOriAmount_");
					profit += dataOut.getDouble("Profit_");
					if (dataOut.getBoolean("Final_"))
						totalEffect += dataOut.getDouble("TOriAmount_");
					cashAmount += dataOut.getDouble("CashAmount_");
					bankAmount += dataOut.getDouble("BankAmount_");
					fastAmount += dataOut.getDouble("FastAmount_");
				}

				// 统计栏位
				UISheetLine section2 = null;
				if (outUp || allowViewProfit) {
					section2 = new UISheetLine(toolbar);
					section2.setCaption(Lang.as("数据合计"));
				}
				if (outUp) {
					new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount);
					new StrongItem(section2).setName(Lang.as("生效总额")).setValue(totalEffect);
					new StrongItem(section2).setName(Lang.as("现金")).setValue(cashAmount);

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
				UrlRecord url = section3.addUrl();
				url.setName(Lang.as("导出所有的零售单明细")).setSite("TFrmTranBE.exportDetail");
				url.putParam("service", svr.id());
				url.putParam("exportKey", svr.getExportKey());


				String msg = jspPage.getValue(buff, "msg");
				if (!"".equals(msg)) {
					jspPage.setMessage(msg);
					buff.setValue("msg", "");
				}

				return jspPage;
			}
		}
	}

}
