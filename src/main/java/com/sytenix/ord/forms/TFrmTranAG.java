package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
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
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
  private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

  @Autowired
  public CurrencyRate currencyRate;

  @Autowired
  private SqlmqContainer sqlmqContainer;

  @Override
  public IPage execute() throws ServiceExecuteException {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.setPageTitle(Lang.as("销售退货单"));

    // 创建表尾
    UIFooter footer = jspPage.getFooter();
    footer.addButton(Lang.as("增加单据"), "TFrmTranAG.appendStep1");

    ReportOptions report = new ReportOptions(this);
    // Amount columns and totals are hidden only when the user's wholesale price setting is upHide.
    boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
    boolean allowViewProfit = AllowViewProfit.isOn(this);

    // The buffer is keyed by user and form, so each user's search values are kept separately. It
    // is closed on every exit, including the early return when the search fails.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
      jspPage.addCssFile("css/FrmMyWorkFlow.css");
      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.print("trCheck();");
      });

      // 数据查询
      DataRow current = new DataRow();
      // "AG*" limits the default search to return slips.
      current.setValue("TBNo_", "AG*");
      // Only these two account sets default to the last month. All others default to today only.
      if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo()))
        // 指定帐套默认查询近一个月的单据
        current.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
      else
        current.setValue("TBDate_From", new FastDate());
      current.setValue("TBDate_To", new FastDate());
      // The search returns at most 500 rows unless the user changes the limit.
      current.setValue("MaxRecord_", 500);
      // "-2" selects valid slips and must match a key in statusMap so the drop-down shows the
      // default.
      current.setValue("Status_", "-2");

      var search = new VuiForm(jspPage.getContent());
      // Both branches below replace this template id, so the one that finally applies depends on
      // the device type.
      search.templateId(this.getClass().getSimpleName() + "execute_search");
      search.buffer(buff);
      search.dataRow(current);
      search.strict(false);
      search.action("TFrmTranAG");
      int display;
      if (isPhone()) {
        display = ViewDisplay.默认隐藏.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_execute_search");
      } else {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
      }
      SsrFormStyleDefault style = search.defaultStyle();
      search.addBlock(style.getString(Lang.as("退货单号"), "TBNo_")).option("option", "0").display(1);
      // The date range is required and must be in yyyy-MM-dd form. It is always shown, while the
      // other filters follow the device-based display mode.
      search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").required(true)
          .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
      search.addBlock(style.getString(Lang.as("物流单号"), "FastMail_")).display(display);
      SsrBlock cusCodeTl = search.addBlock(
          style.getCodeName(Lang.as("退款客户"), "CusCode_", DialogConfig.showCusDialog()));
      cusCodeTl.option("placeholder", Lang.as("请点击获取客户"));
      cusCodeTl.display(display);
      SsrBlock recCodeTl = search.addBlock(
          style.getCodeName(Lang.as("退货客户"), "RecCode_", DialogConfig.showCusDialog()));
      recCodeTl.option("placeholder", Lang.as("请点击获取客户"));
      recCodeTl.display(display);

      boolean showAllCus = ShowAllCus.isOn(this);
      // The maker filter is offered only to users allowed to see all customers.
      if (showAllCus) {
        SsrBlock userTl = search.addBlock(
            style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));
        userTl.option("placeholder", Lang.as("请点击获取制单人员"));
        userTl.display(display);
      }

      SsrBlock saleTl = search.addBlock(
          style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog()));
      saleTl.option("placeholder", Lang.as("请点击获取业务人员"));
      saleTl.display(display);

      SsrBlock whTl = search.addBlock(style.getString(Lang.as("入库仓别"), "WHCode_").dialog(DialogConfig.showPartStockDialog()));
      whTl.option("placeholder", Lang.as("请点击获取入库仓别"));
      whTl.display(display);

      Map<String, String> statusMap = new LinkedHashMap<>();
      statusMap.put("", Lang.as("所有单据"));
      statusMap.put("-2", Lang.as("有效单据"));
      statusMap.put("0", Lang.as("草稿状态"));
      statusMap.put("1", Lang.as("生效状态"));
      statusMap.put("-1", Lang.as("作废状态"));

      // This throws if the option service fails to return a head row, so the page cannot be built
      // without knowing the workflow setting.
      boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
          .callLocal(this, DataRow.of("tb", TBType.AG.name()))
          .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
      // The sign-off status "2" is offered only when workflow is enabled for AG slips.
      if (workFlowEnabled)
        statusMap.put("2", Lang.as("签核状态"));
      search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(statusMap)).display(display);

      search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
      search.loadConfig(this);

      // This runs after loadConfig, so values sent with the request replace the defaults set on
      // current. Those defaults only apply on the first load or when a field is left out.
      search.readAll(getRequest(), "submit", "search");

      // Only the listed fields are passed to the search service. AppUser_ and WHCode_ are sent
      // only when filled in, so an empty value never becomes a filter.
      DataRow head = new DataRow();
      head.setValue("TBNo_", current.getString("TBNo_"));
      head.setValue("Status_", current.getString("Status_"));
      head.setValue("TBDate_From", current.getDatetime("TBDate_From"));
      head.setValue("TBDate_To", current.getDatetime("TBDate_To"));
      head.setValue("MaxRecord_", current.getInt("MaxRecord_"));
      head.setValue("CusCode_", current.getString("CusCode_"));
      head.setValue("RecCode_", current.getString("RecCode_"));
      head.setValue("SalesCode_", current.getString("SalesCode_"));
      head.setValue("FastMail_", current.getString("FastMail_"));
      head.setValue("SearchText_", current.getString("SearchText_"));
      if (!Utils.isEmpty(current.getString("AppUser_")))
        head.setValue("AppUser_", current.getString("AppUser_"));

      if (!Utils.isEmpty(current.getString("WHCode_")))
        head.setValue("WHCode_", current.getString("WHCode_"));

      ServiceSign svr = TradeServices.TAppTranAG.search.callLocal(this, head);
      // On failure only the message is shown, and no list or toolbar is built.
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      DataSet dataOut = svr.dataOut();

      // Phones get a card view built from blocks, and other devices get a grid. Column
      // customisation and the customisation link exist only for the grid.
      if (getClient().isPhone()) {
        VuiChunk chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);

        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        VuiBlock2101 block5 = new VuiBlock2101(chunk);
        block5.slot0(chunkStyle.getIt());
        block5.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
          UrlRecord url = new UrlRecord();
          url.setSite("TFrmTranAG.modify");
          url.putParam("tbNo", dataOut.getString("TBNo_"));
          return url.getUrl();
        }));

        VuiBlock3201 block11 = new VuiBlock3201(chunk);
        block11.slot0(chunkStyle.getString(Lang.as("收款客户"), "CusName").url(() -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("CusCode_"));
          url.putParam("url", this.getClass().getSimpleName());
          return url.getUrl();
        }));
        block11.slot1(chunkStyle.getString(Lang.as("退货客户"), "RecName").url(() -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("RecCode_"));
          url.putParam("url", this.getClass().getSimpleName());
          return url.getUrl();
        }));
        block11.slot2(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesName_", () -> {
          String userCode = dataOut.getString("SalesCode_");
          // Codes ending in "0000" and empty codes are shown as plain text with no link to user
          // details.
          if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
            UrlRecord url = new UrlRecord();
            url.setSite("UserInfo");
            url.putParam("code", userCode);
            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
          } else {
            return dataOut.getString("SalesName_");
          }
        }));

        VuiBlock3201 block21 = new VuiBlock3201(chunk);
        block21.slot0(chunkStyle.getString(Lang.as("退货日期"), "TBDate_"));
        block21.slot1(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
        block21.slot2(chunkStyle2.getCustomString(Lang.as("税金"), "Tax_", () -> dataOut.getDouble("Tax_", -2) + ""));

        if (showWholesaleUP) {
          VuiBlock1101 block31 = new VuiBlock1101(chunk);
          block31.slot0(chunkStyle2.getCustomRowString(Lang.as("总金额"), "TOriAmount_", () -> dataOut.getDouble("TOriAmount_", -2) + ""));
        }

        if (allowViewProfit) {
          VuiBlock1101 block41 = new VuiBlock1101(chunk);
          block41.slot0(chunkStyle2.getCustomRowString(Lang.as("毛利"), "Profit_", () -> dataOut.getDouble("Profit_", -2) + ""));
        }
      } else {
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        AbstractField col1 = new TBNoField(grid, Lang.as("退货单号"), "TBNo_", "Status_").setShortName("");
        col1.createText((data, html) -> {
          UrlRecord url = new UrlRecord();
          url.setSite("TFrmTranAG.modify");
          url.putParam("tbNo", data.getString("TBNo_"));
          html.print("<a href=\"%s\">%s</a>", url.getUrl(), data.getString("TBNo_"));

          // A slip still being transferred gets a second link to its modify page that carries the
          // ToBill_ value. A failed transfer links to the failed task list instead.
          if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
            url.putParam("toBill", data.getInt("ToBill_") + "");
            html.print("<a href=\"%s\">(%s)</a>", url.getUrl(), Lang.as("抛转中"));
          } else if (data.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
            url = new UrlRecord();
            url.setSite("FrmTaskFailedList");
            url.putParam("order", data.getString("TBNo_"));
            html.print("<a href=\"%s\" target=\"%s\">(%s)</a>", url.getUrl(), "FrmTaskFailedList", Lang.as("抛转失败"));
          }
        });
        new DateField(grid, Lang.as("退货日期"), "TBDate_");
        AbstractField col3 = new CusField(grid, Lang.as("收款客户"), "CusCode_", "CusName");
        col3.createUrl((record, url) -> {
          url.setSite("CusInfo");
          url.putParam("code", record.getString("CusCode_"));
          url.putParam("url", this.getClass().getSimpleName());
        });

        AbstractField col4 = new CusField(grid, Lang.as("退货客户"), "RecCode_", "RecName");
        col4.createUrl((record, url) -> {
          url.setSite("CusInfo");
          url.putParam("code", record.getString("RecCode_"));
          url.putParam("url", this.getClass().getSimpleName());
        });

        new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");

        if (showWholesaleUP) {
          new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
        }
        if (allowViewProfit) {
          new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
        }
        new StringField(grid, Lang.as("印数"), "PrintTimes_", 3).setAlign("center");
        new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        new StringField(line1, Lang.as("单据备注"), "Remark_", 2).setReadonly(true);
        AbstractGridLine line2 = grid.getLine(2);
        new StringField(line2, "", "blank");
        new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

        // 设置可取消的字段
        List<AbstractField> items = new ArrayList<>();
        // Only the update time column is offered as one the user may hide.
        items.add(col8);

        // 表格自定义
        GridColumnsManager gcm = new GridColumnsManager(this, grid);
        // The last argument is true only when the search returned rows, so the saved column layout
        // is applied knowing whether there is data to show.
        gcm.loadFromMongo(TFrmTranAG.class.getSimpleName(), items, grid.dataSet().size() > 0);
        grid.setBeforeOutput((line) -> {
          // The two extra rows are told apart only by whether their fields include Remark_. Any
          // other line gets the CheckRecord rule, so adding a third extra row would need its own
          // branch. A row is hidden when its text is empty.
          if (line.getFields().toString().contains("Remark_")) {
            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
          } else {
            line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
          }
        });

        // The spans are set after the saved column layout has been applied, so the remark and
        // sign-off rows stretch across however many columns the master line ends up with.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
        // This must match the span of the first extra row so that both rows line up under the same
        // master columns.
        line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
      }

      // A message returned in the service head is shown even when rows are listed.
      if (dataOut.head().exists("message"))
        jspPage.setMessage(dataOut.head().getString("message"));

      // 报表选项
      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp help = new UISheetHelp(toolbar);
      help.addLine(Lang.as("销售退货单可用于处理销售单退货，下游进货退回，客户退回单等操作"));
      UISheetUrl section1 = new UISheetUrl(toolbar);
      section1.addUrl().setName(Lang.as("销售单")).setSite("TFrmTranBC");
      // The grid customisation link is hidden on phones because phones do not use the grid.
      if (!getClient().isPhone())
        section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAG.setExecuteCustomGrid");

      // 导出模块
      if (dataOut.size() > 0) {
        // 判断权限
        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        // Export links appear only when there are rows and the user has output rights on
        // sell.stock.return. They carry the service id and export key, so the export repeats this
        // search.
        if (ps.isOutput()) {
          UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
          {
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出所有的销售退货单明细")).setSite("TFrmTranAG.batchExportDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("导出所有的销售退货单清单")).setSite("TFrmTranAG.exportList");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());
          }
          Plugins.attachExport(this, section2, svr, "execute");
        }
        // A totals section is created only when the amount or profit total will be shown.
        UISheetLine section3 = null;
        if (showWholesaleUP || allowViewProfit) {
          section3 = new UISheetLine(toolbar);
          section3.setCaption(Lang.as("数据合计"));
        }

        // 合计处理
        dataOut.first();
        // The tax total is always shown, while the amount and profit totals depend on the same two
        // flags that control their columns.
        double totalTOriAmount = 0, totalProfit = 0, totalTax = 0;
        while (dataOut.fetch()) {
          totalTOriAmount += dataOut.getDouble("TOriAmount_");
          totalProfit += dataOut.getDouble("Profit_");
          totalTax += dataOut.getDouble("Tax_");
        }
        if (showWholesaleUP) {
          new StrongItem(section3).setName(Lang.as("总金额")).setValue(totalTOriAmount);
        }
        if (allowViewProfit) {
          new StrongItem(section3).setName(Lang.as("总毛利")).setValue(totalProfit);
        }
        new StrongItem(section3).setName(Lang.as("总税金")).setValue(totalTax);
      }

      // The message is a one-time notice stored per user for this form. It is cleared as soon as
      // it is shown so it does not appear again on the next load.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }
}
