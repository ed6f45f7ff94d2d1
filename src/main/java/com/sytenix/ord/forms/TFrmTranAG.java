package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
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
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranAGReport;
import com.sytenix.ord.services.TranAGRecord;
import com.sytenix.stock.forms.lotNo.LotNo_AG;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.NoAllowSalesBCToAG;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;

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


    /**
     * Queued Excel export of the document details under a separate action name. Unlike
     * batchExportDetail, it does not set the download service.
     */
    public IPage batchExportDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAG", "TFrmTranAG.batchExportDetail_214021");

    }

    public Object batchExportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranAG.download)
                .export("TFrmTranAG", "TFrmTranAG.batchExportDetail");
    }

    /**
     * The isExport flag travels in the export request head, and the modify export path runs with
     * it.
     */
    public IPage exportDetail() throws WorkingException {
        boolean isExport = true;
        return new ExportExcelQueue(this)
                .headIn("isExport",isExport)
                .export("TFrmTranAG.modify", "TFrmTranAG.exportDetail");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAG", "TFrmTranAG.exportList");
    }

    public IPage modify() throws CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        // The buffer is keyed by user and form, so the document number chosen in the list page is
        // found here. It is closed in the finally block.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
        try {
            // 检查记录集
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the buffer holds no document, for example after the session
            // expired, so only an error message is shown.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }
            // 数据检测
            String toBill = getRequest().getParameter("toBill");
            if (!Utils.isEmpty(toBill)) {
                // toBill is an ordinal into ToBillTypeEnum. A non-numeric value makes parseInt
                // throw, and a number outside the enum range makes the array index throw.
                if (ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                    String beanName = "billSource" + TBType.AG.name();
                    BillSource bean = SpringBean.get(beanName, BillSource.class);
                    String project = bean.getProject(this, tbNo, TBType.AG);
                    // When a queue group for this document's project is still running, show its
                    // progress page instead of the editor, so the user cannot change the document
                    // while it is being transferred.
                    Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
                    if (groupRecordOpt.isPresent()) {
                        final UICustomPage queueCustomPage = new UICustomPage(this);
                        UIHeader head = queueCustomPage.getHeader();
                        head.setPageTitle(Lang.as("修改销售退货单"));
                        head.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
                        return SpringBean.get(QueueGroupPage.class).execute(queueCustomPage, groupRecordOpt.get());
                    }
                }
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            // 读取单据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // The lookup uses CusCode_ from the document, but the exception message uses cusCode
            // from the buffer. The two can differ, so the message may name a different code than
            // the one that failed.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(dataOut.head().getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
            // The customer's price level sets upControl. upHide hides all prices and amounts
            // below, and only upReadWrite lets discount, unit price and commission be edited.
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            // 销售内容是否需要显示包装信息
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            new StringField(search, Lang.as("退货单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");


            //仓别启用控制
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 入库仓别
            new StringField(search, Lang.as("入库仓别"), "WHCode_").setDialog(DialogConfig.showPartStockDialog())
                    .setReadonly(true);

            new CodeNameField(search, Lang.as("退款客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
            new CodeNameField(search, Lang.as("退货客户"), "RecCode_").setNameField("RecName_")
                    .setDialog(DialogConfig.showCusDialog());

            new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);

            if (upControl != UserPriceControlEnum.upHide) {
                new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
                if (salesSlip) {
                    new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                }
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(e -> e.getPoint_()).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(e -> e.getPoint_()).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, Lang.as("默认币别"), "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
                new DoubleField(search, Lang.as("税金"), "Tax_");
                new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
            }
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
            // 启用该客户插件时增加出库类别
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                CodeNameField rdCodeField = new CodeNameField(search, Lang.as("出库类别"), "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
            }

            new ExpendField(search, Lang.as("其他内容"), "other");
            new StringField(search.getExpender(),
                    String.format("<a href=\"TFrmTranAG.selectLogistics\">%s</a>", Lang.as("物流信息")),
                    "Logistics_").setReadonly(true);

            new StringField(search.getExpender(), Lang.as("客户单号"), "CusBGNo_").setReadonly(true);
            new StringField(search.getExpender(), Lang.as("管理编号"), "ManageNo_");

            new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_",
                    "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName")
                    .setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranAG.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = null;
            // Status 2 means the document is waiting in the sign-off workflow. Revoke then sends
            // 2, which routes to updateFlowH_B below; in any other status it sends 0, a plain
            // status change back to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll binds the posted search fields and returns the button that was pressed, or
            // null on a plain page load. The button's data is the target status, so it must be
            // numeric.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.update_status.id());
                    svr2.dataIn().head().setValue("Status_", updateStatus);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the change was sent for sign-off.
                        // The message goes into the buffer and the page redirects, so a refresh
                        // does not post the status change again; the message is shown and cleared
                        // after the redirect.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            RedirectPage redirectPage = new RedirectPage(this, "TFrmTranAG.modify");
                            redirectPage.put("tbNo", tbNo);
                            return redirectPage;
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // Mirrors the new status into the first read. That copy is replaced by
                            // the reload below anyway.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 重新读取单据
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // Status drives the rest of the page: 0 is an editable draft; -1 is voided and has no
            // buttons; 2 is in sign-off and adds the workflow buttons; any other value is
            // view-only with revoke.
            int status = dataOut.head().getInt("Status_");

            // 本地代码引用
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modify-2.js");

            // 页面调用初始化
            jspPage.addScriptCode(html -> {
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(this, TBType.AG));
            });

            // 签核备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranAG.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 工作流
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            // Buttons were all created before the status was known, so the ones that do not apply
            // are removed here. A draft cannot be revoked; other statuses can only be revoked, and
            // a voided one cannot even do that.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改销售退货单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看销售退货单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            //获取文件关联
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acform;
            // Put the lines inside a grouped box only when the document has attached files, so the
            // file list shown later sits beside them.
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            } else {
                acform = new UIForm(jspPage.getContent());
            }
            // The form posts line deletes to deleteBody. The hidden flow fields are filled in by
            // the page script for sign-off actions.
            acform.setId("deleteBody");
            acform.setAction("TFrmTranAG.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            if (this.getClient().isPhone()) {
                // The lambdas below read the current row of the dataset as each line is rendered,
                // so they take an effectively final alias of dataOut.
                DataSet _dataOut = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(_dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(_dataOut, "", "descSpec", "PartCode_"));
                if (status == 0) {
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord deleteUrl = new UrlRecord();
                        // It_ is inserted unquoted into the script, so it has to stay an integer.
                        deleteUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", _dataOut.getInt("It_")));
                        UrlRecord operaUrl = new UrlRecord();
                        operaUrl.setSite("TFrmTranAG.modifyBody");
                        operaUrl.putParam("tbNo", _dataOut.getString("TBNo_"));
                        operaUrl.putParam("it", _dataOut.getString("It_"));
                        UrlRecord scanUrl = new UrlRecord();
                        scanUrl.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')"
                                , tbNo, _dataOut.getString("It_"), status, _dataOut.getString("PartCode_"));
                        return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">%s</a>"
                                        + " <a href=\"%s\" style=\"margin-right: 0.5rem;\">%s</a>"
                                        + " <a href=\"%s\">%s</a>"
                                , operaUrl.getUrl(), Lang.as("内容")
                                , deleteUrl.getUrl(), Lang.as("删除")
                                , scanUrl.getUrl(), Lang.as("扫描"));
                    }));
                } else {
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranAG.modifyBody");
                        url.putParam("tbNo", _dataOut.getString("TBNo_"));
                        url.putParam("it", _dataOut.getString("It_"));
                        return url.getUrl();
                    }));
                }
                if (cwctrl) {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                }
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                // getDouble with -2 is used for every number in the phone layout. The digits
                // argument is passed as the library defines it and is not explained here.
                block3.slot1(chunkStyle2.getCustomString(Lang.as("退货数量"), "Num_"
                        , () -> _dataOut.getDouble("Num_", -2) + ""));
                block3.slot2(chunkStyle.getBoolean(Lang.as("赠品"), "IsFree_"));
                if (upControl != UserPriceControlEnum.upHide) {
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle2.getCustomString(Lang.as("标准价"), "GoodUP_"
                            , () -> _dataOut.getDouble("GoodUP_", -2) + ""));
                    block4.slot1(chunkStyle2.getCustomString(Lang.as("折数"), "Discount_"
                            , () -> _dataOut.getDouble("Discount_", -2) + ""));
                    block4.slot2(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_"
                            , () -> _dataOut.getDouble("OriUP_", -2) + ""));
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(chunkStyle2.getCustomString(Lang.as("合计金额"), "OriAmount_"
                            , () -> _dataOut.getDouble("OriAmount_", -2) + ""));
                }
            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A very large page size keeps every line of the document on one page, so in-grid
                // edits and totals see all rows.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // 品号
                AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                // 单位
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                col13.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                    } else {
                        html.print(record.getString("EnDesc_"));
                    }
                });
                // 仓别
                StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                // 选择仓库
                col2.setOnclick("selectCWCode(this)");
                // The warehouse picker also gets PartCode_, so it can offer warehouses for that
                // part.
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(status != 0);
                // 仓别备注
                StringField col2_1 = new StringField(grid, Lang.as("仓别备注"), "CWRemark", 5);
                // 包装量
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                boolean showNum1 = EnablePackageNumInput.isOn(this);
                // 件数
                DoubleField col10 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col10.getEditor().setOnUpdate("onGridEdit()");
                // Package count can be typed only when the corp option for package input is on and
                // the document is a draft.
                col10.setReadonly(status != 0 || !showNum1);

                // 退货数量
                DoubleField col3 = new DoubleField(grid, Lang.as("退货数量"), "Num_", 3);
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0);
                // 单价
                AbstractField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
                DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);

                // 折数最多显示两位小数
                col5.setFormat("0.##");

                DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                // 合计 金额
                DoubleField col7 = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    col7.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                }
                BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0);

                // Hidden price columns get width 0 instead of being removed, so the fields still
                // exist for scripts and column settings.
                if (upControl == UserPriceControlEnum.upHide) {
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                // 包装单位
                StringField col30 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                col30.setAlign("center");

                DoubleField col31 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
                col31.getEditor().setOnUpdate("onGridEdit()");
                col31.setReadonly(status != 0);
                DoubleField col32 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);

                // Package unit, price and amount show only when multi-unit quoting is on, the same
                // flag that adds the header's package amount.
                if (!salesSlip) {
                    col30.setWidth(0);
                    col31.setWidth(0);
                    col32.setWidth(0);
                }

                // 促销包
                AbstractField col15 = new StringField(grid, Lang.as("促销包"), "SPNo_", 6);
                // 储位
                AbstractField col16 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
                // 销售单号
                AbstractField col17 = new StringField(grid, Lang.as("销售单号"), "BCNo_", 6).setReadonly(true);
                // 销售序
                AbstractField col18 = new StringField(grid, Lang.as("销售序"), "BCIt_", 3).setReadonly(true);
                // 管理编号
                AbstractField col19 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6).setReadonly(true);
                // 提成比例
                DoubleField col20 = null;
                // The commission column exists only for this one corp number. Otherwise col20
                // stays null, and that null is still added to the items list below.
                if ("214001".equals(this.getCorpNo())) {
                    col20 = new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 3);
                    col20.setReadonly(status != 0 || upControl != UserPriceControlEnum.upReadWrite);
                }
                // 查看
                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAG.modifyBody");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });

                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(3);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue(Lang.as("删除"));
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
                OperaField fdScan = null;
                if (isPartSecurity) {
                    fdScan = new OperaField(grid);
                    fdScan.setShortName("").setValue(Lang.as("扫描"));
                    fdScan.createUrl((record, url) -> {
                        url.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, record.getString("It_"), status, record.getString("PartCode_"));
                    });
                }

                if (!cwctrl) {
                    col2.setWidth(0);
                }

                // 备注
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The link toggles the row's second line, whose element id is built from the
                    // record number, for example "tr3_1" for record 3.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank").createText((record, html) -> {
                });
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != 0);
                // The remark cell spans every master column except the blank first cell, so the
                // remark runs across the whole row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col2_1);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col19);
                // The list may hold a null col20. GridColumnsManager receives it as it is.
                items.add(col20);

                // 没有备注的时候不显示第二行
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the user's saved column layout for this form. The last argument is true
                // only for drafts, when editing is allowed.
                gcm.loadFromMongo("TFrmTranAG.modify", items, status == 0);
            }

            // 获取文件路径
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(this.getClient().isPhone(), partFile);

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The totals, export and print sections are added only when the document has at least
            // one line.
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                initDataTotal(section, dataOut, upControl);
            }

            // When this option is on, returns must come from sales orders, so the manual add,
            // quick entry and scan buttons are left out.
            boolean isAllowBCToAG = NoAllowSalesBCToAG.isOn(this);
            initLinkOpera(toolbar, dataOut, isAllowBCToAG);

            if (dataOut.size() > 0) {
                if (!this.getClient().isPhone()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    section2.addUrl().setName(Lang.as("导出XLS"))
                            .setSite("TFrmTranAG.exportDetail")
                            .putParam("tbNo", tbNo)
                            .putParam("service", svr1.service())
                            .putParam("exportKey", svr1.getExportKey());

                }

                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("打印报表"));
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }

            if (status == 0) {
                if (!isAllowBCToAG) {
                    footer.addButton(Lang.as("增加"), "TFrmTranAG.selectProduct");
                }
                // 仅非手机端显示快录
                if (!isAllowBCToAG && !this.getClient().isPhone()) {
                    // Quick entry gets the customer code so the entries are priced for this
                    // customer.
                    footer.addButton(Lang.as("快录"), String.format("javascript:showRapidInput('%s', 'AG')", cusCode));
                }
                if (!isAllowBCToAG) {
                    footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
                }
            }

            // 加入工作流
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranAG.check");
            }

            // Stores the current document in the user's form buffer so follow-up actions on this
            // page can read it.
            updateBuffer(buff, dataOut);   //更新BUFF

            // Shows a message left by an earlier request, such as the sign-off redirect, once,
            // then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            // The buffer is closed on every path, including the early returns and exceptions.
            buff.close();
        }
    }

    /**
     * Saves edited body lines posted as JSON in the "data" parameter. It reloads the stored
     * document first and writes only the whitelisted fields, so lines the client did not send keep
     * their stored values. It always returns null because the result is written straight to the
     * response as a ResultMessage.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 传入数据包
        String val = getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = dataIn.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 检查单据是否存在，不存在就返回，存在取出DataSet
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head, so the head the client sends wins
            // over the stored one for every field it carries.
            dataOut.head().copyValues(dataIn.head());

            // Whether the currency rate menu is ordered decides how amounts are rounded below: by
            // the currency's own precision, or by a fixed two decimals.
            boolean findCurrencyRate = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 交易原币单价小数位数
            String currency = dataOut.head().getString("Currency_");
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG);
            boolean cwctrl = EnableTranDetailCW.isOn(this); //仓别控制
            FieldDefs defs = new FieldDefs();
            // Only these fields are copied from each posted line. Other fields, such as
            // SalesScale_ and CWCode_, are set one by one below, each under its own rule.
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_",
                    "Remark_", "IsFree_", "BoxOriUP_", "RDCode_")) {
                defs.add(code);
            }

            dataIn.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // Any failing line stops the whole save before the modify service is called. Nothing
            // is written if even the last line is bad.
            while (dataIn.fetch()) {
                // 按序号作为主键进行匹配
                if (!dataOut.locate("It_", dataIn.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataIn.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataIn.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataIn.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataIn.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // The numeric checks above run first, so OriUP_ and Num_ reach the arithmetic
                // below as numbers and not as free text.
                dataOut.copyRecord(dataIn.current(), defs);
                // 写入仓别
                if (cwctrl && dataIn.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataIn.getString("CWCode_"));

                // 计算单价、金额
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero pack rate is turned into 1, so later per-pack calculations never divide
                // by or multiply with zero.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                dataOut.setValue("SalesScale_", dataIn.getDouble("SalesScale_"));

                // 赠品输入的数量为可出货数量
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (findCurrencyRate) {
                        // For this customer plugin OriAmount_ is not recalculated here, so it
                        // keeps the value copied from the posted line.
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // Two-decimal rounding, for example 3 × 1.235 = 3.705, which becomes 3.71,
                        // subject to floating-point representation.
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            ServiceSign svr = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Remembers the head warehouse in the user's form buffer for later pages. It is stored
            // even when the modify call failed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_")); // 刷存仓库别
        }
        return null;
    }

    /**
     * Deletes the lines named by the repeated "it" parameters and then saves the document once.
     * Unknown It_ values are skipped without error.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAG = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {

                for (String it : its) {
                    if (dsAG.locate("It_", it)) {
                        // The part security record for a line is released before that line is
                        // removed. If the call fails it throws, and the document is not saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name()))
                                    .isOkElseThrow();
                        }
                        dsAG.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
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

    /**
     * Builds the edit page for a single body line. Prices are shown, made read-only or hidden
     * according to the user's price rights for the current customer.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("修改销售退货单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();

        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this); //仓别控制
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG); // 交易原币单价小数位数

        BuildModifyRecord bulider = new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Values are printed into the script unquoted. Rate1_, GoodUP_ and Status_ are
                    // expected to be numeric, or the generated script breaks.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranAG.this.getUserCode(),
                        "TFrmTranAG.modify")) {
                    ReportOptions report = new ReportOptions(jspPage.getForm());

                    // 判断单价是否隐藏
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The customer code comes from the form buffer. If that customer is missing,
                    // the page fails with CusNotFindException rather than showing prices under
                    // default rights.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode"))
                            .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
                    UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                    if (isOrderMenu) {
                        // 原币小数位数
                        new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                        int point1 = EntityQuery
                                .findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                                .map(CurrencyHeadEntity::getPoint_).orElse(0);
                        form.current().setValue("Point1_", point1);
                    }

                    new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                        String descSpec = rs.getString("Desc_");
                        String spec = rs.getString("Spec_");
                        if (!"".equals(spec))
                            descSpec += "，" + spec;
                        html.println(descSpec);
                    }).setReadonly(true);
                    new StringField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                    new DoubleField(form, Lang.as("件数"), "Num1_")
                            .setOninput("Num1_oninput()").setOnclick("this.select()").setReadonly(!showNum1);
                    new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true)
                            .setOninput("Num_oninput()").setOnclick("this.select()");
                    // Under upHide the price and amount fields are never created. Read-only
                    // applies only when rights are below upReadWrite.
                    if (upControl != UserPriceControlEnum.upHide) {
                        new DoubleField(form, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                        new DoubleField(form, Lang.as("折数"), "Discount_").setFormat("0.##")
                                .setOninput("Discount_oninput()")
                                .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                        new DoubleField(form, Lang.as("销售价"), "OriUP_")
                                .setOninput("OriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                        new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
                    }

                    if (salesSlip) {
                        StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                        fdUnit1.setReadonly(true);
                        AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_")
                                .setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                        AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                                .setReadonly(true);
                        // Pack price visibility follows the report's showInUP setting, not the
                        // customer-level upControl used for the unit price.
                        if (showInUP == UserPriceControlEnum.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }

                    new StringField(form, Lang.as("仓别"), "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                            .setHidden(!cwctrl);
                    new StringField(form, Lang.as("备注"), "Remark_");
                    new BooleanField(form, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                    new DoubleField(form, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                    new DoubleField(form, Lang.as("已出数量"), "OutNum_").setReadonly(true);
                    new DoubleField(form, Lang.as("已出赠品"), "SpareOut_").setReadonly(true);
                    new StringField(form, Lang.as("销售单号"), "BCNo_").setReadonly(true);
                    new StringField(form, Lang.as("销售序"), "BCIt_").setReadonly(true);
                    new StringField(form, Lang.as("促销包"), "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranAG.this.getCorpNo()))
                        new StringField(form, Lang.as("提成比例"), "SalesScale_").setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAG.modifyBody");
            }
        };

        return bulider.build(jspPage, this, "TFrmTranAG", "TAppTranAG.download", "TAppTranAG.modify");
    }

    /**
     * Deletes one line from the edit page and redirects back to it. The outcome is passed through
     * the "msg" buffer entry, not the response body.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // If the It_ is not found, nothing is deleted, but the unchanged document is still
            // sent to modify.
            if (dataOut.locate("It_", it)) {

                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name()))
                            .isOkElseThrow();
                }

                dataOut.delete();
            }

            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /**
     * Starts a new return. It stores the local default outgoing warehouse for the head step, then
     * sends the user to customer selection, which returns to TFrmTranAG.appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead")) {
            // 取出本地默认出货仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", Lang.as("选择客户"));
            buff.setValue("proirPage", "TFrmTranAG");
            buff.setValue("selectTarget", "TFrmTranAG.appendHead");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // An empty or blank warehouse from the dialog falls back to the company default
            // warehouse.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 根据code，匯入预设资料
            DataRow head = new DataRow();
            head.setValue("TB_", TBType.AG.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);

            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // The customer may be absent, but the fields below read it unconditionally, so a
            // missing customer ends in an exception here.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", entity.getSalesCode_());
            } else {
                head.setValue("SalesCode_", getUserCode());
            }
            head.setValue("PayType_", 1);

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // 以当前币种的新汇率为准
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

            head.setValue("Tax_", 0); // 税金
            head.setValue("TOriAmount_", 0);
            head.setValue("Amount_", 0);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_()); // 整单均取客户的税率
            // 调用服务新增销售退货单
            ServiceSign svr = TradeServices.TAppTranAG.append.callLocal(this, head);
            // On failure the message is left in the list page buffer, which the redirect target
            // reads to show it.
            if (svr.isFail()) {
                // 表示数据提交失败
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // 重定向到修改页面
            return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException, CusNotFindException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAG.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // The customer code comes from the owner page's buffer; without it prices and stock cannot
        // be fetched, so the user is sent back to the list.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                buff1.setValue("msg", Lang.as("客户代码为空，请您重新进入单据进行商品添加"));
                // 返回首页
                return new RedirectPage(this, "TFrmTranAG");
            }
        }
        // 默认给预设的reportOption调价option进行默认的调价处理，如果存在customer.upControl则进行调价的覆盖
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();

        // When the customer's price level hides prices, the selection page shows no prices either.
        if (new ReportOptions(this).getUpControl(outUPLevel) == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }

        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"));
    }

    /**
     * 将选购的商品添加到销售退货单明细
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify"); TranAGRecord obj = new TranAGRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            // 当前客户是否按快速报价等级登打单价
            boolean cusGrade = CusQuotationGrade.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG);
            // 获取客户代码以做相关单据客户判断
            String cusCode = headAG.getString("CusCode_");

            // 取价来源为公共客户，未设置时使用当前客户
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            // An empty common-customer code means prices come from the order's own customer.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            // 批量预取报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered first so prices are fetched in one batch instead of
            // per item in the loop below.
            items.forEach(item -> {
                price.prepare(item.getPartCode());
            });
            // 增加按销售单位开单进行取价的处理
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            for (ShopRecord item : items) {
                // 查询商品单价 String partCode, String cusCode
                String partCode = item.getPartCode();
                // 按销售单位进行开单时，对应数量需要按1换算处理后，再进行计价
                double num = item.getNum();

                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct
                        .callLocal(this, DataRow.of("TB_", TBType.AG.name(), "CusCode_", cusCode, "Code_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    // One failed product lookup ends the whole batch before obj.modify(), so lines
                    // already changed in dsAG are not saved.
                    return;
                }
                // 是否为赠品
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_"); // 销售单位换算率 1 当数量处理
                // With BoxSales_ set, the entered quantity is in sales units and is scaled to base
                // units, e.g. 2 boxes with Rate1_ 12 give num 24.
                if (data.getBoolean("BoxSales_")) {
                    num *= rate1;
                }

                // An existing line is merged only when part code, free flag and an empty SPNo_ all
                // match, so paid and free lines of one part stay separate and lines tied to an
                // SPNo_ are never merged into.
                if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                    // SpareNum_ is taken from the already-increased Num_, so a free line keeps
                    // SpareNum_ equal to its whole quantity; a paid line is reset to 0.
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
                } else {
                    dsAG.append();
                    dsAG.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_", "OriUP_", "UPControl_", "Remark_", "SPNo_"});
                    // 如果是外币报价模式，则改用外币报价单对商品添加进行报价处理
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode).orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        // A zero price from the currency quotations counts as no quotation; the
                        // item is skipped and reported, and because msg is then non-empty nothing
                        // in the batch is saved.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                                    data.getString("Desc_") + "," + data.getString("Spec_"),
                                    partCode,
                                    currency)).append("<br/>");
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        dsAG.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_"))
                        );
                    } else {
                        dsAG.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"))
                        );
                        dsAG.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // Price sources are tried in order: customer quotation, common-customer
                        // quotation, last price, base price, then the OriUP_ copied from the
                        // product lookup.
                        dsAG.setValue("OriUP_", price.of(partCode).orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAG.getDouble("OriUP_"))
                        );
                        // A price carried in from the shopping item overrides the looked-up price,
                        // except when prices follow the customer quotation grade.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsAG.setValue("OriUP_", item.getOriup());
                        }
                        // 对单价做原币位数的处理
                        dsAG.setValue("OriUP_", Utils.roundTo(dsAG.getDouble("OriUP_"), -oriUPPoint));
                    }
                    // A zero price on either side would make the ratio meaningless or divide by
                    // zero, so the discount is forced to 1.
                    if (dsAG.getDouble("OriUP_") == 0 || dsAG.getDouble("GoodUP_") == 0) {
                        dsAG.setValue("Discount_", 1);
                    } else {
                        // Discount is the ratio of selling to list price, e.g. 8 over 10 gives
                        // 0.8.
                        dsAG.setValue("Discount_", Utils.formatFloat("0.##",
                                dsAG.getDouble("OriUP_") / dsAG.getDouble("GoodUP_")));
                    }
                    // The line number is the record's position after append, so it must be set
                    // while the new row is current.
                    dsAG.setValue("It_", dsAG.recNo());
                    dsAG.setValue("Num_", num);
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (cwctrl) {
                        // 如果启动明细单独仓库模式，则赋值为产品所在仓库
                        dsAG.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        // 否则使用整单预设的仓库
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                    dsAG.setValue("Remark_", "");
                    dsAG.setValue("Final_", false);
                }
                // 如果是单据携带备注进来，则对备注进行更新
                if (!Utils.isEmpty(item.getRemark())) {
                    dsAG.setValue("Remark_", item.getRemark());
                }
                // 对销售单位数量需要进行换算处理
                if (dsAG.getDouble("Rate1_") == 0) {
                    dsAG.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in sales units, e.g. 24 base units with Rate1_ 12 give 2.
                dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                // 处理局部金额计算的外部币种的处理，并进行相应金额的计算处理
                if (isOrderMenu) {
                    dsAG.setValue("OriAmount_",
                            currencyRate.formatAmount(this, currency, dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
                    // 按销售单位开单时，需要计算销售单位金额
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                } else {
                    // Without the currency menu the amount is stored unformatted; only the box
                    // amount goes through currency formatting.
                    dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                    // 按销售单位开单时，需要计算销售单位金额
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                }
            }
            // Any skipped item blocks saving every other item of this call, so a partial add never
            // reaches the order.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (obj.modify()) {
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAG.size());
                // The shopping record is updated with the new line count only after the order was
                // saved.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dsAG.size());
            } else
                sh.addMessage(obj.getMessage());
        } catch (Exception e) {
            // Any failure is reported through the handle instead of propagating, so the caller
            // only sees the message.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 从客退单中添加明细
     */
    public IPage searchCusBG() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("从客户退货单添加明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户退货单数据，点击明细进行添加"));

        try (
                MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchCusBG");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            try (TranAGRecord obj = new TranAGRecord(this)) {
                String tbNoAG = buffModify.getString("tbNo");

                // The order number is taken from the modify page buffer; an empty value stops here
                // before opening any order.
                DataValidateException.stopRun(Lang.as("找不到您的销售退货单号，请确认是否存在！"), "".equals(tbNoAG));

                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 输出单据操作权限
                ReportOptions report = new ReportOptions(this);
                // 默认给预设的reportOption调价option进行默认的调价处理，如果存在customer.upControl则进行调价的覆盖
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAG.searchCusBG").buffer(buffBG).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_searchCusBG_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退货单号"), "TBNo_")));

                // The search field starts as "BG*" so only customer return slips are matched by
                // default.
                search.dataRow().setValue("TBNo_", "BG*");

                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));

                // The date range defaults to the first day of the current month through today.
                search.dataRow()
                        .setValue("TBDate_From", new FastDate().toMonthBof())
                        .setValue("TBDate_To", new FastDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // The customer is fixed to the return order's customer, and search fields are
                // copied over it afterwards.
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                headIn.copyValues(search.dataRow());
                // 调用查询服务
                ServiceSign svr = TradeServices.TAppTranA2H.Search_CusBG.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 引入客退单数据，输出明细
                DataSet dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);

                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("退货日期"), "TBDate_");
                col1.setWidth(3);

                TBLinkField col2 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col2.setAlign("center");

                DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);
                // A width of 0 hides the total amount column when the user's price control hides
                // prices.
                if (upControl == UserPriceControlEnum.upHide) {
                    col3.setWidth(0);
                }

                UserField col4 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName");

                StringField col5 = new StringField(grid, Lang.as("制单时间"), "AppDate_", 4);
                col5.setAlign("center");

                StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("明细"));
                opera.setShortName("");
                // Each row links to its detail page, passing that slip's number.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAG.searchCusBGDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // 手机端布局
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    /**
     * 查询并显示导入的客户退货明细
     *
     * @throws DataValidateException 数据验证异常
     * @throws CusNotFindException   客户不存在
     */
    public IPage searchCusBGDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                String tbNoAG = buff.getString("tbNo");
                // The return slip number stored by the modify page is required. An empty value
                // stops the page with a validation error.
                DataValidateException.stopRun(Lang.as("销售退货单号未找到，请确认是否存在！"), "".equals(tbNoAG));

                // 退货单主表信息
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 判断当前客户是否需要屏蔽单价与金额数据
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The customer's price level decides whether unit price and amount columns are
                // hidden. An unknown customer code throws CusNotFindException.
                var outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);
                String tbNoBG = getRequest().getParameter("tbNo");
                DataValidateException.stopRun(Lang.as("客户退货单号未找到，请确认是否存在！"), "".equals(tbNoBG));

                header.addLeftMenu("TFrmTranAG.searchCusBG", Lang.as("从客户退货单添加明细"));
                header.setPageTitle(Lang.as("退货明细"));
                UIFooter footer = jspPage.getFooter();
                Map<String, String> params = new HashMap<>();
                params.put("fromTB", TBType.BG.name());
                params.put("toTB", TBType.AG.name());
                params.put("tbNo", tbNoBG);
                // Double quotes are swapped for single quotes so the JSON can sit inside the
                // javascript: link without breaking its quoting.
                String json = JsonTool.toJson(params);
                json = json.replace("'", "\\u0027")
                        .replace("<", "\\u003c")
                        .replace(">", "\\u003e")
                        .replace("&", "\\u0026");
                json = json.replaceAll("\"", "'");
                footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(String.format(Lang.as("依照客户【%s】退货单退货"), headAG.getString("CusName_")));
                section1.addLine(String.format(Lang.as("订单【%s】退货明细。"), tbNoBG));

                //读取客户退货单信息
                ServiceSign svr = TradeServices.TAppTranA2H.Download_BGDetails.callLocal(this,
                        DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    // A failed download still returns the page, showing the service message
                    // instead of the grid.
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dsBG = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col1.setAlign("center");
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
                DoubleField col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_");
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                StringField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col7.setAlign("center");
                // Under the hide-price control, the price and amount columns are collapsed to zero
                // width rather than removed.
                if (upControl == UserPriceControlEnum.upHide) {
                    col5.setWidth(0);
                    col6.setWidth(0);
                }
                // 只在手机端显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    /**
     * 将客户退货单的明细复制到销售退货单中
     *
     * @throws IOException                   异常
     * @throws WorkingException              异常
     * @throws PartNotFindException          异常
     * @throws CusNotFindException           客户不存在
     * @throws DataValidateException 数据验证异常
     */
    public void copyCusBGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();
                
                // 销售退货单号 
                String tbNoAG = buff.getString("tbNo");
                // The return slip number comes from the per-user form buffer that the modify page
                // fills. Without it there is no slip to copy into, so the reply is only a JSON
                // message.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 退货单主表信息
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 判断是否启用明细仓位
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 判断是否订购了汇率菜单
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 取得销售退货单币别
                String currency = headAG.getString("Currency_");
                // 取得默认币别
                String defCurrency = currencyRate.getDefaultCurrency(this);

                String tbNoBG = getRequest().getParameter("tbNo");
                // Each failure path writes a JSON object with a "msg" key and returns. Only the
                // success path adds "num" and "menu".
                if (tbNoBG == null || tbNoBG.trim().isEmpty()) {
                    map.put("msg", Lang.as("找不到客户退货单号，请确认单号是否存在！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //读取客户退货单信息
                ServiceSign svr = TradeServices.TAppTranAG.Search_ImportFromCusBG.callLocal(this,
                        DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsBG = svr.dataOut();
                DataRow headBG = dsBG.head();
                String oriUPError = headBG.getString("OriUPError");
                String partError = headBG.getString("PartError");
                // Price errors are checked before part errors, and only the first non-empty one is
                // returned. Line breaks are turned into HTML breaks for display.
                if (!oriUPError.trim().isEmpty()) {
                    map.put("msg", oriUPError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!partError.trim().isEmpty()) {
                    map.put("msg", partError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 客户退货单与销售退货单之间的字段对照
                String[] sourceFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_", "BGOriUP_", "GoodUP_",
                        "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_", "BCIt_"};
                String[] targetFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_", "CostUP_", "GoodUP_",
                        "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_", "BCIt_"};

                // Prices fall back to the common customer's quotes. When none is set, the customer
                // itself is used, so both lookups hit the same code.
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                // All part codes are registered with the price lookup before the loop so that
                // later price.of calls can resolve them in one batch.
                dsBG.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder strBuff = new StringBuilder();
                StringBuilder msg = new StringBuilder();
                dsBG.first();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsBG.fetch()) {
                    String desc = dsBG.getString("Desc_");
                    String spec = dsBG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "," + spec;
                    }
                    // A line counts as a duplicate when part code, customer return number and
                    // customer return item all match an existing line. Any duplicate makes the
                    // whole copy return without saving, after the other rows were already appended
                    // in memory.
                    if (dsAG.locate("PartCode_;CusBGNo_;CusBGIt_", new Object[]{dsBG.getString("PartCode_"),
                            dsBG.getString("CusBGNo_"), dsBG.getString("CusBGIt_")})) {
                        strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加！"), desc) + "<br>");
                    } else {
                        dsAG.append();
                        dsAG.copyRecord(dsBG.current(), sourceFiles, targetFiles);
                        // Only when the exchange rate menu is ordered and the slip's currency
                        // differs from the default currency are prices re-quoted in that currency.
                        // Otherwise the OriUP_ and GoodUP_ copied from the customer return slip
                        // are kept as they are.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(dsBG.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"))
                                    .get();
                            // A zero price means no quote exists in this currency for the part,
                            // its quantity or the common customer. The line has already been
                            // appended to dsAG when this skip happens, so it stays in memory. It
                            // is not saved only because a non-empty msg returns before modify.
                            if (oriUP == 0) {
                                msg.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                        desc, dsBG.getString("PartCode_"), cusCode, currency) + "<br/>");
                                continue;
                            }
                            dsAG.setValue("GoodUP_", oriUP);
                            dsAG.setValue("OriUP_", oriUP);
                            dsAG.setValue("Discount_", 1);
                            // Box price falls back to unit price times box rate when no
                            // unit-specific quote exists. For example, 2.0 × 12 = 24.0.
                            dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orElse(oriUP * dsAG.getDouble("Rate1_")));
                        } else {
                            dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                    .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));
                        }
                        //计算出项次
                        dsAG.setValue("It_", dsAG.recNo());
                        // 计算箱强 0也赋值1，避免计算错误
                        if (dsAG.getDouble("Rate1_") == 0) {
                            dsAG.setValue("Rate1_", 1);
                        }
                        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                        // Any spare (free) quantity marks the whole line as free, and its amounts
                        // are set to 0 below.
                        dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0 ? true : false);
                        if (!dsAG.getBoolean("IsFree_")) {
                            if (isOrderMenu) {
                                dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                                if (salesSlip) {
                                    // The currency path rounds through formatAmount for the return
                                    // slip's currency. The path without the rate menu below stores
                                    // the raw product Num_ × OriUP_, for example 3 × 12.5 = 37.5,
                                    // with no rounding.
                                    dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                                }
                            } else {
                                dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                                if (salesSlip) {
                                    dsAG.setValue("BoxOriAmount_", dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                                }
                            }
                        } else {
                            dsAG.setValue("OriAmount_", 0);
                            dsAG.setValue("BoxOriAmount_", 0);
                        }
                        dsAG.setValue("Final_", false);
                        // With detail storage locations enabled, each line keeps the source row's
                        // location. Otherwise every line takes the warehouse of the return slip
                        // head.
                        if (cwctrl) {
                            dsAG.setValue("CWCode_", dsBG.getString("CWCode_"));
                        } else {
                            dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                        }
                    }
                }
                // CusBGNo_ is read after the fetch loop ends, so it comes from the record dsBG is
                // left on, not from a specific row.
                headAG.setValue("CusBGNo_", dsBG.getString("CusBGNo_"));
                // Price errors are reported before duplicate warnings. Either one stops the save,
                // so nothing from this copy reaches obj.modify unless every row was added cleanly.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                } else {
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());
                    map.put("msg", Lang.as("添加成功！"));
                    map.put("num", dsAG.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        }

    }

    // 从历史退货单录入
    public IPage searchCusAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("从历史退货单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAG")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trPosition();"));

            // 按客户的出货单价等级决定是否隐藏金额
            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = ((CusInfoEntity) cl.get(new String[]{cusCode})
                    .orElseThrow(() -> new CusNotFindException(cusCode))).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchCusAG").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退货单号"), "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("TBNo_", "AG*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击选择收款客户")));
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击选择制单人员")))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务执行检索
            ServiceSign svr = TradeServices.TAppTranAG.Search_CusAG.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
            col1.setAlign("center");
            cn.cerc.ui.fields.DateField col2 = new DateField(grid, Lang.as("退货日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName_");
            col3.setShortName(Lang.as("退款客户"));
            col3.setAlign("center");
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
            });
            new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_");
            if (upControl == UserPriceControlEnum.upHide) {
                col5.setWidth(0);
            }
            StringField col7 = new StringField(grid, Lang.as("币别"), "Currency_", 3);
            col7.setAlign("center");
            new DoubleField(grid, Lang.as("汇率"), "ExRate_");
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("明细"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAG.searchCusAGDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("cusCode", cusCode);
            });
            if (getClient().isPhone()) {
                RadioField col9 = new RadioField(grid, Lang.as("收款类别"), "PayType_", 2);
                col9.add(Lang.as("现金"), Lang.as("月结"), Lang.as("代收"));
                CusField col10 = new CusField(grid, Lang.as("退货客户"), "RecCode_", "RecName_");
                col10.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
                });
                DoubleField col11 = new DoubleField(grid, Lang.as("毛利"), "Profit_");
                DoubleField col12 = new DoubleField(grid, Lang.as("打印次数"), "PrintTimes_");

                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col2, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col10}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12}).setTable(true);
            }
        }
        return jspPage;
    }

    // 从历史退货单中录入商品明细
    public IPage searchCusAGDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.addLeftMenu("TFrmTranAG.searchCusAG", Lang.as("从历史退货单"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAGDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到历史退货单号，请确认单号是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("退货单【%s】明细"), tbNo));

            // 按客户的出货单价等级决定是否隐藏单价与金额
            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = ((CusInfoEntity) cl.get(new String[]{cusCode})
                    .orElseThrow(() -> new CusNotFindException(cusCode))).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("历史退货单【%s】明细。"), tbNo));
            Map<String, String> params = new HashMap<String, String>();
            params.put("fromTB", TBType.AG.name());
            params.put("toTB", TBType.AG.name());
            params.put("tbNo", tbNo);
            String json = JsonTool.toJson(params);
            json = json.replace("'", "\\u0027")
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e")
                    .replace("&", "\\u0026");
            json = json.replaceAll("\"", "'");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));
            // 调用服务执行检索
            ServiceSign svr = TradeServices.TAppTranAG.Download_AGDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsAG = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsAG);
            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 品名与规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            // 数量
            DoubleField col2 = new DoubleField(grid, Lang.as("数量 "), "Num_");
            // 赠品数量
            DoubleField col3 = new DoubleField(grid, Lang.as("赠品数量 "), "SpareNum_");
            // 单价
            DoubleField col4 = new DoubleField(grid, Lang.as("单价 "), "OriUP_");
            // 金额
            DoubleField col5 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_");
            // 单位
            StringField col6 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col6.setAlign("center");
            if (upControl == UserPriceControlEnum.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
            }
            // 客户料号
            StringField col7 = new StringField(grid, Lang.as("客户料号 "), "CusPart_", 4);
            col7.setAlign("center");
            // 商品编码
            StringField col8 = new StringField(grid, Lang.as("商品编码 "), "PartCode_", 4);
            col8.setAlign("center");
            // 展开扩充区块
            OperaField opera = new OperaField(grid);
            opera.createText((record, html) -> {
                int recNo = record.dataSet().recNo();
                html.print(String.format("<a href = \"javascript:displaySwitch(%s)\">%s</a>", Integer.valueOf(recNo),
                        Lang.as("展开")));
            });
            // 扩充区块
            StringField col9 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_",
                    6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9}).setTable(true);
            }
        }
        return jspPage;
    }

    public void copyCusAGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord tranAG = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();

                String tbNoAG = buff.getString("tbNo");
                // The slip number comes from the modify page's buffer; without it there is no slip
                // to copy into, so the request ends with a JSON message.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 取退货单主数据
                DataSet dsAG = tranAG.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 是否为订货
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = headAG.getString("Currency_"); //计价货币
                String defCurrency = currencyRate.getDefaultCurrency(this);

                String tbNoCusAG = getRequest().getParameter("tbNo");
                // The customer return number comes from the request and is checked separately from
                // the buffered slip number.
                if (tbNoCusAG == null || tbNoCusAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("找不到客户退货单号，请确认单号是否存在！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The head warehouse is sent as CWCode_ so the service can resolve stock for the
                // customer return against the slip's warehouse.
                ServiceSign svr = TradeServices.TAppTranAG.CopyFromCusAG.callLocal(this, DataRow.of("TBNo_", tbNoCusAG, "CusCode_", cusCode, "CWCode_", headAG.getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusAG = svr.dataOut();

                // Both arrays are matched by position: source Code_ goes to target PartCode_, and
                // every other field keeps its name.
                String[] sourceFiles = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};

                // 商品当前价格预获取
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    //没有公用客户，则用自身客户
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                // All part codes are queued first so GetCusProductPrice can look up their prices
                // together, before price.of is called in the loop.
                dsCusAG.forEach((row) -> {
                    price.prepare(row.getString("PartCode_"));
                });

                StringBuilder msg = new StringBuilder();
                StringBuilder strBuff = new StringBuilder();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                while (dsCusAG.fetch()) {
                    String desc = dsCusAG.getString("Desc_");
                    String spec = dsCusAG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "," + spec;
                    }
                    // A part already on the return slip is skipped, not merged, and its name goes
                    // into a separate notice so only the new parts are added.
                    if (dsAG.locate("PartCode_", dsCusAG.getString("PartCode_"))) {
                        strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加！"), desc) + "<br>");
                        continue;
                    }
                    dsAG.append();
                    dsAG.copyRecord(dsCusAG.current(), sourceFiles, targetFiles);

                    // 订货
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(dsCusAG.getString("PartCode_")).orGetCCPrice(currency, dsAG.getDouble("Num_")).orGetCommonCCPrice(currency, dsAG.getDouble("Num_")).get();
                        // A zero price means neither this customer nor its shared customer has a
                        // quote in the currency, so the line is reported and left without an
                        // amount; the row stays appended but the save below is skipped.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), desc, dsCusAG.getString("PartCode_"), cusCode, currency) + "<br/>");
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        // The box price tries the customer quote for Unit1_, then the shared
                        // customer's quote, then falls back to unit price times Rate1_; e.g. 5.0 ×
                        // 12 = 60.0.
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_")).orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        // In the default currency the box price follows the same fallback chain,
                        // but the last step uses the OriUP_ copied from the customer return.
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_")).orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));

                    }
                    // It_ takes the row's position after append, so the new lines are numbered
                    // after the lines already on the return slip.
                    dsAG.setValue("It_", dsAG.recNo());
                    if (dsAG.getDouble("Rate1_") == 0) {
                        dsAG.setValue("Rate1_", 1);
                    }
                    // Rate1_ was forced to at least 1 just above, so this division cannot hit
                    // zero; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2, and Rate1_ 0 becomes 1,
                    // giving Num1_ 24.
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                    // A row with any spare (free) quantity is treated as a free line, and both of
                    // its amounts are set to zero below.
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (!dsAG.getBoolean("IsFree_")) {
                        if (isOrderMenu) {
                            // In the ordering menu, amounts are rounded using the slip's currency
                            // rules; outside it the raw product is stored.
                            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            // 启用多单位报价模式才计算
                            if (salesSlip) {
                                // The box amount multiplies the source row's Num1_, not the Num1_
                                // just recomputed on dsAG, so the two can differ when the source
                                // rate was 0 or did not match Num_.
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            // 启用多单位报价模式才计算
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    }
                    dsAG.setValue("Final_", false);
                    // With per-line warehouses on, each line keeps the warehouse from the customer
                    // return; otherwise every line uses the head warehouse.
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", dsCusAG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }

                // The rows appended to dsAG are never saved when a price is missing or a part was
                // a duplicate, because every return before modify() leaves the whole batch out;
                // one bad line blocks the entire copy.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //保存数据
                if (!tranAG.modify()) {
                    map.put("msg", tranAG.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The shopping record is updated with the new line count only after a successful
                // save.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAG.size());
                // The rebuilt menu bar is returned so the page can refresh its counts without
                // reloading.
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Plugins can add their own fields to the search form before config and request values are
     * read.
     */
    public interface Plugin_TFrmTranAG_searchBCToAG extends Plugin {
        void searchBCToAG_attachSearch(VuiForm page);
    }

    public IPage searchBCToAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("导入销售单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"), "javascript:postPartCode()");

        List<Plugin_TFrmTranAG_searchBCToAG> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranAG_searchBCToAG.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchBCToAG")) {
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_searchBCToAG.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // The buffer keeps the search values across requests, and strict(false) lets fields
            // without a block still be carried.
            search.action("TFrmTranAG.searchBCToAG").buffer(buff).dataRow(new DataRow()).strict(false);
            // 按类名区分查询表单模板
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAG_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 商品搜索按钮
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_"), "MaxRecord_"));
            // Caps how many sales lines the search returns.
            search.dataRow().setValue("MaxRecord_", 500);

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown customer throws, so the page is never built without a price-visibility
            // level.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            search.buffer().setValue("CusName", cusName);

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).
                    setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_").autofocus(true));
            // The default number pattern limits the search to sales slips.
            search.dataRow().setValue("TBNo_", "BC*");
            for (Plugin_TFrmTranAG_searchBCToAG item : pluginsList) {
                item.searchBCToAG_attachSearch(search);
            }

            // 缺省选项赋值
            DataRow rs = buff.getRecord();
            if (!rs.hasValue("TBDate_From")) {
                rs.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }
            if (!rs.hasValue("TBDate_To")) {
                rs.setValue("TBDate_To", new FastDate());
            }

            // Saved config and request values are read after the defaults and plugin fields, so
            // they override them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用其它服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);

            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            jspPage.setMessage(dataOut.head().getString("message"));

            // 表格输出
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value joins slip number, part code and line number with backticks
                // so the script can split each selected line apart.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("PartCode_"), record.getString("It_"),
                        record.getString("TBNo_"), record.getString("PartCode_"), record.getString("It_"));
            });
            AbstractField it = new ItField(grid);

            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            DateField col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            new StringField(grid, Lang.as("单位"), "Unit_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col10 = new DoubleField(grid, Lang.as("可退数量"), "RetreatNum", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            if ("194005".equalsIgnoreCase(this.getCorpNo())) {
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            }
            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 3);
            }
            // Hidden price control sets the price and amount columns to zero width instead of
            // removing them, which keeps the column layout unchanged.
            if (upControl == UserPriceControlEnum.upHide) {
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
                col9.setWidth(0);
            }

            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera");
            opera.setValue(Lang.as("备注"));
            opera.setName(Lang.as("备注"));
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                // The row number builds the id of the remark line this link toggles.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank").createText((record, html) -> {
            });

            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(true);
            // The remark line spans every column of the master line so it sits as a full-width row
            // under each record.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            //创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("请勾选需要进行退货的商品"));

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Only the part code column is offered to the saved layout, and the layout is
                // applied only when there are rows.
                gcm.loadFromMongo("TFrmTranAG.searchBCToAG", items, grid.dataSet().size() > 0);

                // The remark line is shown only for records whose remark is not empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAG.setBCToAGCustomGrid");
            }
            // A message left in the buffer by another action is shown once, then cleared so it
            // does not show again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Imports the selected sales-order lines into the return order held in the user's modify
     * buffer, and answers with JSON. Every exit writes a "msg"; only a full success also adds ok,
     * num and menu.
     */
    public void copyBCToAG() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchBCToAG"); TranAGRecord obj = new TranAGRecord(this)) {
            Map<String, Object> map = new HashMap<>();
            String tbNo = buff1.getString("tbNo");
            // An empty order number in the buffer means the return form was not opened first, so
            // nothing can be appended to.
            if ("".equals(tbNo)) {
                map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 当前退货单数据
            DataSet dataAG = obj.open(tbNo);
            // The appendBC flag is set on the head before the lines are appended and the record is
            // saved.
            dataAG.head().setValue("appendBC", true);
            // 获取当前退货单币别
            String currency = dataAG.head().getString("Currency_");

            //判断是否启用汇率菜单
            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 循环导入的商品数据
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", Lang.as("请选择需要退货的商品"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }


            // 指定需要 copy 的数据
            String[] sourceFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "RetreatNum", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_", "OriAmount_"};
            String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_", "OriAmount_"};

            ServiceSign svr;
            DataSet dataBC;
            StringBuilder msg = new StringBuilder();
            StringBuilder build = new StringBuilder();

            //是否多计量单位
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (String item : products) {
                // 准备用于查询的数据
                DataRow headIn = new DataRow();
                // The date range and customer come from the search buffer and are repeated for
                // every product, so each lookup uses the same filter as the list the user chose
                // from.
                headIn.setValue("TBDate_From", jspPage.getValue(buff2, "TBDate_From"));
                headIn.setValue("TBDate_To", jspPage.getValue(buff2, "TBDate_To"));
                headIn.setValue("CusCode_", jspPage.getValue(buff2, "cusCode"));


                // 商品参数格式：单号`商品编号`单序
                headIn.setValue("TBNo_", item.split("`")[0]);
                // Each product entry must hold three backtick-separated parts (order number, part
                // code, line number); an entry with fewer parts throws
                // ArrayIndexOutOfBoundsException here or on the next line.
                headIn.setValue("PartCode_", item.split("`")[1]);
                headIn.setValue("It_", item.split("`")[2]);

                // 根据商品信息查询销售单据
                svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                dataBC = svr.dataOut();
                // 判断是否出现重复添加的情况
                if (dataAG.locate("PartCode_;BCNo_;BCIt_", dataBC.getString("PartCode_"), dataBC.getString("TBNo_"), dataBC.getString("It_"))) {
                    String desc = dataAG.getString("Desc_");
                    String spec = dataAG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc = desc + "，" + spec;
                    }
                    build.append(String.format(Lang.as("商品 %s 已存在列表中，无需重复添加"), desc) + "<br />");
                    continue;
                } else if (isOrdermenu && !currency.equals(dataBC.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("销售单 %s 单序 %s 对应币别与当前退货单币别不一致，不允许导入！"), dataBC.getString("TBNo_"), dataBC.getString("It_")) + "<br/>");
                    continue;
                }
                // 向列表中新增一笔退货明细
                dataAG.append();
                dataAG.copyRecord(dataBC.current(), sourceFiles, targetFiles);
                // The line number follows the record position after the append, so new lines
                // continue the existing numbering.
                dataAG.setValue("It_", dataAG.recNo());
                dataAG.setValue("BCNo_", dataBC.getString("TBNo_"));
                dataAG.setValue("BCIt_", dataBC.getInt("It_"));
                dataAG.setValue("CWCode_", dataBC.getString("CWCode_"));
                dataAG.setValue("SalesScale_", dataBC.getDouble("SalesScale_"));
                if (dataAG.getDouble("Rate1_") == 0) {
                    dataAG.setValue("Rate1_", 1);
                }
                // Rate1_ was forced to 1 above when the copied value was 0, so this division never
                // divides by zero. Example: Num_ 12 with Rate1_ 6 gives Num1_ 2.
                dataAG.setValue("Num1_", dataAG.getDouble("Num_") / dataAG.getDouble("Rate1_"));
                dataAG.setValue("BoxOriUP_", dataBC.getDouble("BoxOriUP_"));
                // A line with spare (free) quantity is treated as free, and its amounts are zeroed
                // instead of being recomputed.
                dataAG.setValue("IsFree_", dataAG.getDouble("SpareNum_") > 0);
                if (dataAG.getBoolean("IsFree_")) {
                    dataAG.setValue("OriAmount_", 0);
                    dataAG.setValue("BoxOriAmount_", 0);
                } else {
                    // 启用定制插件且销售数量与退货数量相同时，不重新计算金额
                    boolean isCorpNo = !(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && dataBC.getDouble("Num_") == dataBC.getDouble("RetreatNum"));
                    // With the exchange-rate menu enabled, amounts are formatted for the return's
                    // currency; otherwise the raw product is stored.
                    if (isOrdermenu) {
                        if (isCorpNo) {
                            dataAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_")));
                        }
                        if (salesSlip) {
                            dataAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if (isCorpNo) {
                            dataAG.setValue("OriAmount_", dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_"));
                        }
                        if (salesSlip) {
                            dataAG.setValue("BoxOriAmount_", dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_"));
                        }
                    }
                }
                dataAG.setValue("Final_", false);
            }

            // Currency mismatches are reported before duplicates, and any message at all stops the
            // save, so nothing from this request is written unless every selected line was
            // accepted.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            if (build.length() > 0) {
                map.put("msg", build.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 保存退货单
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 更新购物单记录
            Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dataAG.size());

            // 构建服务返回结果
            map.put("msg", Lang.as("成功导入销售单数据"));
            map.put("ok", true);
            map.put("num", dataAG.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Adds a whole-order discount line to the current return order, after both the user option and
     * the coupon service allow it, then goes back to the modify page.
     */
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName(), Lang.as("销售退货单"));
        header.addLeftMenu(TFrmTranAG.class.getSimpleName() + ".modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('append','append')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("说明：   此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.modify"); TranAGRecord obj = new TranAGRecord(this)) {
            // 检查用户是否允许输入优惠券
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            // 从缓存读取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("订单单号未找到，请确认是否存在！"), "".equals(tbNo));

            // 业务层还是要判断一次
            ServiceSign svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.tempPreferential");
            search.setId("append");

            // 读取当前销售退货单
            DataSet dsAG = obj.open(tbNo);
            search.setRecord(dsAG.head());
            new StringField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, Lang.as("优惠扣减"), "preferentialAmount");
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "Subject_");
            fdSubject.setDialog("showTempPrefererntialDialog");
            search.readAll();

            String subject = fdSubject.getString();
            // Non-numeric input falls back to 0 and is then rejected as an invalid amount.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            // On a first visit, without opera=append, only the form is shown; a zero or unparsable
            // amount and an empty reason are both rejected.
            if (!"append".equals(submit)) {
                return jspPage;
            } else if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额！"));
                return jspPage;
            } else if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填选优惠原因！"));
                return jspPage;
            }

            // 记录优惠原因
            svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // The discount is stored as one line of quantity 1 whose price and amount are the
            // negated amount. Example: an amount of 5.5 gives OriUP_ and OriAmount_ of -5.5, which
            // lowers the order total.
            dsAG.append();
            dsAG.setValue("It_", dsAG.recNo());
            dsAG.setValue("PartCode_", "{03}");
            dsAG.setValue("Desc_", Lang.as("减：优惠金额"));
            dsAG.setValue("Spec_", "");
            dsAG.setValue("Unit_", Lang.as("元"));
            dsAG.setValue("Num_", 1);
            dsAG.setValue("SpareNum_", 0);
            dsAG.setValue("LastUP_", 0);
            dsAG.setValue("GoodUP_", (-amount));
            dsAG.setValue("Discount_", 1);
            dsAG.setValue("OriUP_", (-amount));
            dsAG.setValue("OriAmount_", (-amount));
            dsAG.setValue("UPControl_", -3);
            dsAG.setValue("Remark_", subject);
            // The discount line takes the warehouse from the order head.
            dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));
            dsAG.setValue("Rate1_", 1);
            dsAG.setValue("Num1_", 1);
            dsAG.setValue("Final_", false);
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    public IPage accounts() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("销售退货单结账"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款！"));

        // 设置底部
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        // Both the record and the buffer are closed when the block exits, including on early
        // returns and redirects.
        try (TranAGRecord obj = new TranAGRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // The document number comes from the per-user "TFrmTranAG.modify" buffer. An empty
            // value means the modify page was not opened first.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }

            // 开始查找销售退货单
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            // PayType_ is first set to a display label for the read-only field. On submit it is
            // replaced below by the parsed number, which falls back to 1 when the label is not
            // numeric.
            headAG.setValue("PayType_", Lang.as("月结"));

            // 若启用多币别，非默认币别的单据不允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Checkout is refused for documents not in the default currency, but only when the
            // currency-rate menu is enabled. Otherwise the currency is never compared.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 客户历史欠款金额+本单金额=累计应收账款
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headAG.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            double ARAmount = svr.dataOut().head().getDouble("ARAmount_");
            // Accumulated receivable is the customer's prior debt plus this document's amount. For
            // example, 1200 + 300 = 1500, rounded to 2 decimals for display only.
            double cashAmount = ARAmount + headAG.getDouble("TOriAmount_"); // 客户欠款+本单金额 = 累计应收金额
            headAG.setValue("ARAmount_", ARAmount);
            headAG.setValue("CashAmount", Utils.roundTo(cashAmount, -2));
            // 界面开始
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.accounts");
            search.setId("accFrom");
            search.setRecord(headAG);

            StringField fdPayType = new StringField(search, Lang.as("付款方式"), "PayType_");
            fdPayType.setReadonly(true);
            new StringField(search, Lang.as("本单金额"), "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, Lang.as("历史欠款"), "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, Lang.as("应收累计"), "CashAmount").setReadonly(true);
            DoubleField fdCashAmount = new DoubleField(search, Lang.as("现金收款"), "CashAmount_");
            StringField fdBankName = new StringField(search, Lang.as("刷卡账户"), "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, Lang.as("刷卡金额"), "BankAmount_");
            CodeNameField fdFastCorpNo = new CodeNameField(search, Lang.as("代收企业"), "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");
            DoubleField fdFastAmount = new DoubleField(search, Lang.as("代收金额"), "FastAmount_");
            search.readAll();
            // 查找模式 ==> 如果只是查找模式则会停在前面
            String submit = getRequest().getParameter("opera");
            // With no "opera" parameter the request only renders the form. Everything below runs
            // only on submit.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headAG.setValue("PayType_", payType);
            // Blank amount inputs are stored as "0" so that the later getDouble comparisons and
            // the save see a number.
            headAG.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headAG.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            headAG.setValue("GiveAmount_", 0);
            // A payType of 0 skips the bank and agency fields entirely, leaving whatever values
            // were loaded.
            if (payType != 0) {
                headAG.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headAG.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                // 刷卡账户
                if (headAG.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage(Lang.as("刷卡账户不能为空，请选择刷卡账户！"));
                        return jspPage;
                    } else {
                        headAG.setValue("BankName_", bankName);
                    }
                } else {
                    headAG.setValue("BankName_", "");
                }

                if (headAG.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    // Presence is judged by the FastName_ request parameter rather than by the
                    // code field, and the code is stored as submitted.
                    String fastName = getRequest().getParameter("FastName_");
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                        return jspPage;
                    } else {
                        headAG.setValue("FastName_", fastName);
                        headAG.setValue("FastCorpNo_", fastCorpNo);
                    }
                } else {
                    headAG.setValue("FastName_", "");
                    headAG.setValue("FastCorpNo_", "");
                }
            }

            // The draft-status check comes after the form has been read but before modify, so a
            // document that is already effective is never saved.
            if (!"0".equals(headAG.getString("Status_"))) {
                String msg = String.format(Lang.as("当前销售退货单【%s】已经生效，不允许做任何修改！"), tbNo);
                jspPage.setMessage(msg);
                return jspPage;
            }

            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }

            // Success messages go through the shared buffer because the redirect target,
            // TFrmTranAG.modify, reads "msg" from it.
            buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));

        try (TranAGRecord obj = new TranAGRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // This stops with an exception instead of returning a page when the cached document
            // number is missing.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到要修改的销售退货单单号！"), "".equals(tbNo));

            // 界面开始
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.selectLogistics");
            search.setId("logisticsForm");

            // 开始查找销售退货单
            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            search.setRecord(headAI);
            StringField fdLogistics = new StringField(search, Lang.as("物流公司"), "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder(Lang.as("请填选合适的物流公司"));
            new StringField(search, Lang.as("运单单号"), "FastMail_");
            search.readAll();

            footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // Form values are copied onto the head row before the status check. On rejection
                // nothing is saved, because modify is never reached.
                headAI.copyValues(search.current());
                if (!"0".equals(headAI.getString("Status_"))) {
                    String msg = String.format(Lang.as("当前销售退货单【%s】不是草稿状态，不允许做任何修改！"), tbNo);
                    jspPage.setMessage(msg);
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            return jspPage;
        }
    }

    /**
     * 复制销售退货单至进货退回单
     *
     * @return IPage 对象
     */
    public IPage copyAGToBG() {
        // 取出销售退货单
        String copyTB = getRequest().getParameter("copyTB");
        String copyTBNo = getRequest().getParameter("copyTBNo");
        // 导入到缓存中
        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG.modify");
             MemoryBuffer buffAG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // Only a ticket holding the document type and number is buffered, under the BG form's
            // buffer key. The return-to-supplier form reads it when pasting. The AG buffer only
            // carries the confirmation message.
            CredentialTicket item = new CredentialTicket(TBType.of(copyTB));
            item.setTBNo(copyTBNo);
            buffAG.setValue("msg", String.format(Lang.as("此单据 %s 已复制到粘贴板，您可以在进货退回单中粘贴此销售退货单单据明细！"), copyTBNo));
            buffBG.setValue("CopyAGToBG_Record", JsonTool.toJson(item));
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    /**
     * Treats null or empty input as "0"; any other text passes through unchanged.
     */
    private String ifNull(String field) {
        return field != null && !"".equals(field) ? field : "0";
    }

    // 帮助 ==> 重刷单价
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            ServiceSign svr = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_",
                    buff.getString("tbNo")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataRow head = svr.dataOut().head();
            DataSet dataOut = svr.dataOut();

            String cusCode = head.getString("CusCode_");
            // get() assumes the customer record exists; a missing customer fails here. An empty
            // common customer code falls back to the customer itself, so pricing always has a code
            // to match.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are registered before any price.of call, so the price lookup can load
            // them in one batch instead of once per row.
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 若启用多币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            for (DataRow ds : dataOut) {
                double oriUP;
                String partCode = ds.getString("PartCode_");
                var productPrice = price.of(partCode);
                // 查询此商品是否有阶梯报价
                double num = ds.getDouble("Num_");

                // Foreign-currency documents look up only the currency-specific tier price. A zero
                // result leaves the existing GoodUP_ and OriUP_ untouched, and the kept OriUP_
                // feeds the discount and amount steps below.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice
                            .orGetCCPrice(currency, num)
                            .get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    } else
                        oriUP = ds.getDouble("OriUP_");
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_"))
                    );
                } else {
                    // Default-currency fallback chain: tier price for this quantity, then the last
                    // price, then the base price, and finally the row's current OriUP_. This means
                    // a part with no price history keeps its old price instead of dropping to 0.
                    oriUP = productPrice
                            .orGetCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(ds.getDouble("OriUP_"));
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_"))
                    );
                }

                // 折扣
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0)
                    ds.setValue("Discount_", 1);
                else
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));

                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                // 若启用多币别
                if (isOrderMenu)
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);

                if (salesSlip) {
                    // Box-level amounts are only kept when a row has no gift quantity. Any row
                    // with gifts gets BoxOriAmount_ 0, because the box amount cannot separate out
                    // the gift quantity.
                    if (ds.getDouble("SpareNum_") != 0)
                        ds.setValue("BoxOriAmount_", 0);
                    else {
                        if (isOrderMenu)
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        else
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // The whole repriced dataset is saved in one call. On failure the rows are not saved
            // and only the message is carried back through the buffer.
            ServiceSign passportOk = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (passportOk.isFail()) {
                buff.setValue("msg", passportOk.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    // 销售退货单 ==> 查询
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        page.setOwnerPage("TFrmTranAG");
        page.setAction("TFrmTranAG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 销售退货单 ==> 修改单据
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        page.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        page.setOwnerPage("TFrmTranAG.modify");
        page.setAction("TFrmTranAG.setCustomGrid");
        page.call();
        return page;
    }

    // 销售退货单 ==> 单据明细 ==> 导入 ==> 导入销售单明细
    public IPage setBCToAGCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        page.addMenuPath("TFrmTranAG.searchBCToAG", Lang.as("导入销售单"));
        page.setOwnerPage("TFrmTranAG.searchBCToAG");
        page.setAction("TFrmTranAG.setBCToAGCustomGrid");
        page.call();
        return page;
    }

    /**
     * Builds the totals block. The quantity total is summed from the detail lines, while the
     * amount comes from the header's TOriAmount_ and is hidden when the user's price control is
     * upHide.
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) {
        DataRow head = dataOut.head();
        double totalNum = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }

        // Settlement is offered only while the order is a draft (status 0).
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranAG.accounts").setId("accounts");
        }

        // 总数、总金额
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        if (upControl != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }

        // 现金、刷卡、代收
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("现金")).setValue(head.getDouble("CashAmount_"));

        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));
    }

    /**
     * Builds the toolbar links based on header status. Status 0 allows the import and edit
     * actions, while any other status only allows creating a loss report if the user can append to
     * stock.tran.ha. Status -1 hides lot number and attachment links, status 1 allows the
     * accounting voucher link, and status 2 shows approval records.
     */
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isAllowBCToAG) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UISheetUrl section = new UISheetUrl(toolbar);
        if (status == 0) {
            // When BC-to-AG import is allowed, only import from sales orders is offered; customer
            // return and history imports are hidden.
            if (!isAllowBCToAG) {
                section.addUrl().setName(Lang.as("从客户退货单导入")).setSite("TFrmTranAG.searchCusBG");
                section.addUrl().setName(Lang.as("从历史退货单导入")).setSite("TFrmTranAG.searchCusAG?cusCode=" + dataOut.head().getString("CusCode_"));
            }
            section.addUrl().setName(Lang.as("从销售单导入")).setSite("TFrmTranAG.searchBCToAG?cusCode=" + dataOut.head().getString("CusCode_"));
            section.addUrl().setName(Lang.as("从客诉单导入")).setSite("TFrmTranAG.importKS").putParam("cusCode", dataOut.head().getString("CusCode_"));
            section.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranAG.tempPreferential');");
            section.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranAG.updateOriUP");
            if (!this.getClient().isPhone())
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAG.setCustomGrid");
            section.addUrl().setName(Lang.as("退货复检")).setSite("TWebTranAGConfig.saveInspection");
        } else {
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            if (ps.isAppend()) {
                section.addUrl().setName(Lang.as("生成报损单")).setSite("TFrmTranAG.appendToBR");
            }
        }

        if (status != -1) {
            section.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranAG.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section.addUrl().setName(Lang.as("查看批号明细")).setSite("TFrmTranAG.searchLotNoDetail");
        }

        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // With no voucher number yet, a link to generate the voucher from the source records
            // for that one day is offered. Otherwise the voucher is opened as accNo with "-1"
            // appended.
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AG.name(), tbNo, tbDate, tbDate);
                section.addUrl(url3);
            } else {
                var url3 = section.addUrl();
                url3.setName(Lang.as("查看会计凭证"));
                url3.setSite("TFrmAccBook.modify");
                url3.putParam("tbNo", String.format("%s-1", accNo));
                url3.setTarget("TFrmAccBook.modify");
            }
        }
        if (status == 2) {
            section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        section.addUrl().setName(Lang.as("复制为进货退回单")).setSite(String.format("TFrmTranAG.copyAGToBG?copyTB=AG&copyTBNo=%s", tbNo));

        if (status != -1) {
            section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmTranAG.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");
        }
    }

    /**
     * 展示此销售退货单使用的批号
     */
    public IPage selectLotNo() {
        // Integer.parseInt throws if the status parameter is missing or not numeric.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");

        // The order number is stored so that later lot number pages can find the order being
        // worked on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            buff.setValue("tbNo", tbNo);
        }
        return Application.getBean(this, LotNo_AG.class).selectLotNo(this, tbNo, status);
    }

    /**
     * 生成报损单时，先选择部门
     */
    public IPage appendToBR() {
        // Sets up the shared department selection page. After a department is chosen it goes on to
        // pushToBR, which reads deptCode from the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("生成报损单"));
            buff.setValue("proirPage", "TFrmTranAG.appendToBR");
            buff.setValue("selectTarget", "TFrmTranAG.pushToBR");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 将当前销售退货单生成报损单
     */
    public IPage pushToBR() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The order number is read from the modify form's buffer, not from the request, so
            // this only works after the return order has been opened in TFrmTranAG.modify.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售退货单单号！"));
                return jspPage;
            }
            String deptCode = jspPage.getValue(buff, "deptCode");
            // Errors after the order number is found are written to the buffer and shown on the
            // modify page after the redirect. Only a missing order number is shown directly on
            // this page.
            if ("".equals(deptCode)) {
                buff.setValue("msg", Lang.as("调用错误，部门代码不允许为空！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 取得销售退货单数据
            ServiceSign svr1 = StockServices.TAppTranBR.importFromAG.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // An empty result means the return order has no detail lines; no loss report is
            // created in that case.
            if (dataOut1.eof()) {
                buff.setValue("msg", Lang.as("销售退货单为空，不允许抛转成报损单"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 将销售退货单数据导入到报损单
            TWHControl control = TWHControl.getWHControl(this);
            // When there is no warehouse control, a fixed label is used as both line and header
            // warehouse. Otherwise the configured default finance warehouse code is used.
            String def = (control == TWHControl.whcNone) ? Lang.as("仓库") : Application.getBean(DefaultCWCode.class).getValue(this);
            DataSet dataIn = new DataSet();
            // Rows from the return order are merged by PartCode_, so each part gets one
            // loss-report line. Quantities are summed across merged rows, while unit prices and
            // descriptions come from the first row of that part.
            while (dataOut1.fetch()) {
                // 合并
                if (dataIn.locate("PartCode_", dataOut1.getString("PartCode_"))) {
                    dataIn.edit();
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataOut1.getString("PartCode_"));
                    dataIn.setValue("Desc_", dataOut1.getString("Desc_"));
                    dataIn.setValue("Spec_", dataOut1.getString("Spec_"));
                    dataIn.setValue("Unit_", dataOut1.getString("Unit_"));
                    dataIn.setValue("CostUP_", dataOut1.getDouble("CostUP_"));
                    dataIn.setValue("OriUP_", dataOut1.getDouble("OriUP_"));
                    dataIn.setValue("CWCode_", def);
                }
                // It_ is reset to the current record number on every pass. For a merged part it
                // keeps the position of its first row, so line numbers stay 1..n with no gaps.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + dataOut1.getDouble("Num_"));
                dataIn.setValue("SpareNum_", dataIn.getDouble("SpareNum_") + dataOut1.getDouble("SpareNum_"));
                // The amount is recomputed from the accumulated quantity and the first row's price
                // rather than summed. For example, 3 + 2 units at 10 gives 50.
                dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                // CurStock_ and Remark_ are overwritten on each merge, so a merged line keeps the
                // values from the last source row of that part.
                dataIn.setValue("CurStock_", dataOut1.getDouble("CurStock_"));
                dataIn.setValue("Remark_", dataOut1.getString("Remark_"));
                dataIn.setValue("Final_", false);
            }

            // 取得表头的数据，配置成要请求的单据头信息
            DataRow head = dataIn.head();
            // The new loss report header is fixed to CNY at rate 1, draft status, zero totals and
            // today's date, whatever the currency of the source return order.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("DeptCode_", deptCode);// 部门代码
            head.setValue("TBDate_", new FastDate());// 当前日期
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("TOriAmount_", 0);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("PayType_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("WHCode_", def);

            // 生成报损单
            ServiceSign svr2 = StockServices.TAppTranBR.append.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 生成后，自动进入报损单窗口 TFrmTranBR
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                buff2.setValue("msg", Lang.as("销售退货单成功生成库存报损单"));
                buff2.setValue("tbNo", svr2.dataOut().head().getString("TBNo_"));

                return new RedirectPage(this, "TFrmTranBR.modify");
            }
        }
    }

    /**
     * Adds the selected lines of shopping list tbNo to the return order held in the modify buffer,
     * and always answers with JSON. msg is always set; on success num and menu are also set.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                    String tbNo_SP = getRequest().getParameter("tbNo");
                    // 退货单的单号
                    String tbNo_AG = buff.getString("tbNo");
                    // An expired buffer is reported as JSON rather than as an exception, because
                    // the caller expects a JSON reply.
                    if (Utils.isEmpty(tbNo_AG)) {
                        map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                    // 退货单的资料
                    DataSet dsAG = obj.open(tbNo_AG);

                    // 检查《汇率设置》的权限
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    // 是否强制必须输入财务分类
                    boolean cwctrl = EnableTranDetailCW.isOn(this);
                    String currency = dsAG.head().getString("Currency_");

                    String cusCode = dsAG.head().getString("CusCode_");
                    // 从预设置中读出默认货币
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    // 记录选购的行
                    String[] its = getRequest().getParameterValues("its");
                    List<DataRow> items = dsSP.records();
                    // When no its parameter is sent, every line of the shopping list is added;
                    // otherwise only lines whose It_ is listed.
                    if (its != null && its.length > 0) {
                        List<String> list = List.of(its);
                        items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                    }
                    // 预取客户专用产品价格
                    var price = new GetCusProductPrice(this, cusCode);
                    // Customer prices are loaded for all parts first, so the copy loop below can
                    // read them with price.of.
                    items.forEach(item -> price.prepare(item.getString("PartCode_")));

                    StringBuilder msg = new StringBuilder();
                    // Failures on single items are collected rather than stopping the loop. If any
                    // occur, the order is not saved, so a partial import is never stored.
                    items.forEach(item -> {
                        try {
                            copySPtoAG(item, dsAG, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(item.getString("PartCode_")));
                        } catch (WorkingException | PartNotFindException | CusNotFindException
                                 | DataValidateException e1) {
                            msg.append(e1.getMessage());
                        }
                    });
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg);
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    // The order is saved only after every item has been copied without error.
                    if (!obj.modify()) {
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // The shopping record count is updated with the new number of lines on the
                    // order.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo_AG, dsAG.size());
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsAG.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        } catch (
                Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    //复制商品至退货单
    private void copySPtoAG(DataRow record, DataSet dsAG, String product,
                            String currency, final String cusCode, String defCurrency,
                            boolean isOrderMenu,
                            boolean cwctrl,
                            ProductPrice productPrice)
            throws WorkingException, PartNotFindException, CusNotFindException {
        // The product is looked up against the head warehouse so that the returned stock and
        // warehouse code apply to this return document.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode,
                        "CWCode_", dsAG.head().getString("WHCode_")));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        // An empty result is treated as a disabled or unknown product and stops the copy before
        // any line is appended.
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        // A product line is merged only when part code, free flag and source order number all
        // match; otherwise a new line is appended, so the same part from two source orders stays
        // on two separate lines.
        if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            // Merging adds the incoming quantity to the existing line, for example 3 plus 2 gives
            // 5, and the spare quantity below follows the merged total.
            dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
            // Spare quantity mirrors the full quantity only for free lines and is zero otherwise,
            // so a free line with Num_ 5 gets SpareNum_ 5.
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
        } else {
            dsAG.append();
            dsAG.copyRecord(record, "Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_".split(","));// 复制品牌、分类、品名规格、单位
            // With warehouse control on, each line takes the warehouse returned by the product
            // lookup; without it, every line uses the head warehouse.
            if(cwctrl){
                dsAG.setValue("CWCode_",ds.getString("CWCode_"));
            }else{
                dsAG.setValue("CWCode_",dsAG.head().getString("WHCode_"));
            }
            // The line number is the record position right after append, so it depends on lines
            // never being inserted out of order.
            dsAG.setValue("It_", dsAG.recNo()); // 行号
            dsAG.setValue("SPNo_", record.getString("TBNo_")); // 来源单号
            dsAG.setValue("PartCode_", record.getString("PartCode_"));// 商品编号
            dsAG.setValue("GoodUP_", record.getDouble("GoodUP_"));// 来源商品单价（参考单价）
            dsAG.setValue("Discount_", record.getDouble("Discount_"));// 折扣
            dsAG.setValue("OriUP_", record.getDouble("OriUP_"));// 外币单价
            // In the order menu with a foreign currency, the customer's price in that currency
            // replaces the source prices and the discount is reset to 1; a zero price aborts the
            // copy because the line could not be valued.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, num).get();
                if (oriUP == 0) {
                    throw new WorkingException(
                            String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), record.getString("PartCode_"), cusCode, currency)
                                    + "<br/>");
                }
                dsAG.setValue("GoodUP_", oriUP);
                dsAG.setValue("OriUP_", oriUP);
                dsAG.setValue("Discount_", 1);
            }
            dsAG.setValue("OutDate_", dsAG.head().getString("OutDate_"));// 希望出货时间
            dsAG.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAG.setValue("Num_", num); // 数量
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
            dsAG.setValue("Remark_", record.getString("Remark_"));
            dsAG.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAG.setValue("UPControl_", ds.getString("UPControl_"));
            dsAG.setValue("Final_", false);
        }
        // Unit1_ and Rate1_ are set on both new and merged lines; with no secondary unit the base
        // unit is used with rate 1.
        if (!"".equals(record.getString("Unit1_"))) {
            dsAG.setValue("Unit1_", record.getString("Unit1_"));
            dsAG.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAG.setValue("Unit1_", record.getString("Unit_"));
            dsAG.setValue("Rate1_", 1);
        }
        // Num1_ is the base quantity divided by the rate, for example 24 pieces at rate 12 gives
        // 2; a zero Rate1_ from the source record would yield an infinite or NaN value.
        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

        // Free lines always carry a zero amount whatever the unit price is.
        if (dsAG.getBoolean("IsFree_")) {
            dsAG.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount through the currency formatter; the other path
            // stores the raw price times quantity.
            if (isOrderMenu) {
                dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                        dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
            } else {
                dsAG.setValue("OriAmount_", dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_"));
            }
        }
        dsAG.post();
    }

    /**
     * Builds the print links for this document; the stock-in notice link is added only when the
     * corporate option for it is on, and both links share the same export key and status.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 退货单
        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("退货单"));
        url2.setSite("TFrmTranAG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranAG");
        url2.putParam("printClassName", "TRptTranAG");
        url2.putParam("type", "TranAG");

        boolean enableStockCWReport = EnableStockCWReport.isOn(this);
        if (enableStockCWReport) {
            // 进仓通知单
            UrlRecord url3 = section.addUrl();
            url3.setName(Lang.as("进仓通知单"));
            url3.setSite("TFrmTranAG.sendPrint");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("tbNo", tbNo);
            url3.putParam("status", status);
            url3.putParam("class", "TExportTranAG");
            url3.putParam("printClassName", "TRptStockCWIn"); // 进仓通知单报表
            url3.putParam("type", "CWIn");
        }
    }

    /**
     * On a failed detail query a PDF carrying the service message is produced instead of the
     * report, so the response is always a PDF.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport export = new TranAGReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Status 0 keeps the document in the shopping cache with its line count; any other status
     * removes it. The warehouse and customer codes are stored for later pages.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.AG, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AG, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
    }

    /**
     * Draft documents are checked before printing: report security forbids it outright, otherwise
     * the draft-print option for this document type decides. A refusal leaves its message in the
     * modify page buffer and returns there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAG.modify?tbNo=%s", tbNo);

            if ("0".equals(status)) {
                //修改界面缓存，当前页面传走时需要用到
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                    boolean prompt = EnableReportSecurity.isOn(this);
                    if (prompt) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AG.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        } else {
                            if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                                buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                                return new RedirectPage(this, url);
                            }
                        }
                    }
                }
            }

            // The print page reads these buffer values, and the params JSON also keys the report
            // class name to its type, for example TRptTranAG to TranAG.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("type", getRequest().getParameter("type"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //商品扫码防伪码
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addCssFile("css/securityCode.css");
                String status = jspPage.getValue(buff, "status");
                String num = jspPage.getValue(buff, "num");
                jspPage.addScriptCode((html) -> {
                    html.println("asyncSacn('content #form1');");
                    html.println("page_init('%s');", num);
                    html.println("clearNearHidden();");
                    html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
                });
                // 参数
                UIFormHorizontal form = jspPage.createSearch(buff);
                form.setAction("TFrmTranAG.securityGoods");
                form.setCssClass("search security-code-search");
                form.setId("form1");
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataSet = obj.open(tbNo);
                String cusCode = dataSet.head().getString("CusCode_");
                String it = jspPage.getValue(buff, "it");
                String partCode = jspPage.getValue(buff, "partCode");

                new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
                new UITextBox(form).setType("hidden").setName("it").setValue(it);
                new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

                StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
                col1.setOnclick("this.select()");
                form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

                StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
                col2.setHtmType("radio").setValue("1");
                StringField col3 = new StringField(form, Lang.as("退回"), "num2");
                col3.setHtmType("radio").setValue("-1");

                // 已生效
                if (Integer.parseInt(status) == 1) {
                    col1.setReadonly(true);
                    jspPage.addScriptCode((html) -> {
                        html.println("$('[name=num]').attr('disabled','disabled');");
                        html.println("$('[name=SecurityCode_]').val('');");
                    });
                }

                // 下载数据
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("It_", it);
                svr.dataIn().head().setValue("Sort_", true);
                // A failed download ends the page early with the service message and no grid or
                // footer buttons.
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

                // The count, grid and Excel export appear only when codes have already been
                // scanned.
                if (!dataOut.eof()) {
                    // 已扫笔数
                    AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                    fdCol.setReadonly(true);
                    form.current().setValue(fdCol.getField(), dataOut.size());

                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    ItField col0 = new ItField(grid);
                    DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col4.setShortName("");
                    StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                    StringField col7 = new StringField(grid, Lang.as("退货单号"), "TBNo_", 6);
                    StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    OperaField opera = null;
                    // The delete column exists only for unconfirmed documents; on phones the null
                    // column passed for a confirmed document is added to the first grid line as
                    // is.
                    if (Integer.parseInt(status) != 1) {
                        opera = new OperaField(grid);
                        opera.setValue(Lang.as("删除")).setShortName("");
                        opera.createUrl((record, url) -> {
                            url.setSite("TFrmTranAG.deleteSecurityAG");
                            url.putParam("securityCode", record.getString("SecurityCode_"));
                        });
                    }
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(col0, col4, opera);
                        grid.addLine().addItem(col5, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                    }

                    // 导出到Excel
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmTranAG.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url1.getUrl()));
                }

                // Import and select buttons appear only for status 0, and Excel import only off
                // the phone.
                if ("0".equals(status)) {
                    // 不支持手机端
                    if (!getClient().isPhone()) {
                        // 从Excel导入
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("TFrmTranAG.importSecurityCode")
                                .putParam("tbNo", tbNo)
                                .putParam("it", it);
                        footer.addButton(Lang.as("从Excel导入"), url2.getUrl());
                    }

                    // 选择
                    UrlRecord url3 = new UrlRecord();
                    url3.setSite("TFrmTranAG.selectSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it)
                            .putParam("partCode", partCode)
                            .putParam("cusCode", cusCode);
                    footer.addButton(Lang.as("选择"), url3.getUrl());
                }

                String msg = jspPage.getValue(buff, "msg");
                // The message, warn and success flags are cleared after they are shown, so each
                // shows once per page load.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                if (buff.getBoolean("warn")) {
                    jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                    buff.setValue("warn", false);
                }

                if (buff.getBoolean("success")) {
                    jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                    buff.setValue("success", false);
                }
            }
            return jspPage;
        }
    }

    public IPage exportSecurityCode() throws WorkingException {
        // Export is queued using the security code page and the export handler named by the given
        // keys.
        return new ExportExcelQueue(this).export("TFrmTranAG.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectSecurityCode")) {
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAG.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            //参数接收
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "cusCode");
            //渲染字段
            new StringField(search, Lang.as("防伪码"), "SecurityCode_");
            new StringField(search, Lang.as("当前客户"), "CusCode_").setReadonly(true);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            search.current().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.getBuffer().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询防伪码
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.current());
            headIn.setValue("Status_", 2);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("ObjCode_", cusCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAG.addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));

            if (this.getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranAG.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            HtmlUtils.htmlEscape(record.getString("SecurityCode_")), HtmlUtils.htmlEscape(tbNo),
                            HtmlUtils.htmlEscape(it))).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectSecurityCode")) {
            try (MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {

                String[] codes = getRequest().getParameterValues("checkBoxName");
                if (codes == null || codes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                    return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                }
                for (String code : codes) {
                    String[] arr = code.split("`");
                    ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                            DataRow.of("SecurityCode_", arr[0], "AGNo_", arr[1], "AGIt_", arr[2]));
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                    }
                }
                buffScan.setValue("msg", Lang.as("添加成功"));
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
        }
    }

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 接收参数
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();

                String tbNo = imp.dataSet().head().getString("tbNo");
                String it = imp.dataSet().head().getString("it");

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    DataSet data = imp.readFileData(dataSet.current());
                    excelAppend(data, tbNo, it);
                }
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
                    buff.setValue("msg", Lang.as("导入完成！"));
                    return new RedirectPage(this, "TFrmTranAG.securityCode");
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                    DataRow.of("SecurityCode_", data.getString("SecurityCode_"),
                            "AGNo_", tbNo,
                            "AGIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    //扫码添加至商品列表中
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String agNo = jspPage.getValue(buff, "tbNo");
            String agIt = jspPage.getValue(buff, "it");
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));

            //当前扫描的防伪码可能为url格式，需要拆分处理，获取到需要的值
            if (securityCode.startsWith("http")) {
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }

            ServiceSign svr;
            var headIn = DataRow.of("SecurityCode_", securityCode);
            if (num > 0) {
                headIn.setValue("AGNo_", agNo);
                headIn.setValue("AGIt_", agIt);
                svr = TradeServices.TAppTranAG.securityAG.callLocal(this, headIn);
            } else {
                svr = TradeServices.TAppTranAG.deleteSecurityAG.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }

            // 扫描添加时取回服务返回的单身序号
            if (num > 0) {
                agIt = svr.dataOut().head().getString("AGIt_");
            }
            buff.setValue("msg", Lang.as("扫描成功！"));
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranAG.securityCode")
                    .put("tbNo", agNo)
                    .put("it", agIt);
        }
    }

    //删除添加销售退货单中的防伪码信息
    public IPage deleteSecurityAG() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            // 接收参数
            String securityCode = getRequest().getParameter("securityCode");
            // 开始删除
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.deleteSecurityAG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAG.securityCode");
        }
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // 获取表单提交的值
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) { // 启用了电子签名
                /* 允许重复使用签名传参(数据、是否重复使用)、签名组建选择(公共) */
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // 勾选重复使用但未设置天数，或同意时未输入签名
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                /* 传递参数 */
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 开始签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);

                return new RedirectPage(this, "TFrmTranAG.modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入销售退货单号！"));
            return jspPage;
        }

        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        // 单号
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("销售退货单号：%s"), HtmlUtils.htmlEscape(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

        // 标题
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", HtmlUtils.htmlEscape(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), HtmlUtils.htmlEscape(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(HtmlUtils.htmlEscape(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * 获取检索的批号产品,并保存
     */
    public Object updateLotNoData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or unparsable data payload yields no rows and is refused here.
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("要保存的批号不允许为空"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG" + ".selectLotNo")) {
            tbNo = buff.getString("tbNo");
            // Only an empty string is rejected here; the order number comes from the buffer the
            // lot selection page filled.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("LotNo_", "Num_", "PartCode_")) {
            defs.add(code);
        }

        // The warehouse is looked up with the first row's part code only, so all rows in one
        // request are saved against that single warehouse.
        ServiceSign svr = StockServices.SvrLotNo.searchCWCode.callLocal(this,
                DataRow.of("TBNo_", tbNo, "PartCode_", dataSet.getString("PartCode_")));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        // The SrcNo_ entry below repeats the return order number, so the lots are tied to this
        // order as their own source.
        String cwCode = svr.dataOut().getString("CWCode_");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", dataSet.getFastDate("TBDate_"));
        dataIn.head().setValue("TBNo_", tbNo);
        dataIn.head().setValue("SrcNo_", tbNo);
        dataIn.head().setValue("CWCode_", cwCode);
        // The cursor is rewound because the reads above left it on the first row; fetch then walks
        // every row from the start.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only LotNo_, Num_ and PartCode_ are copied; other fields in the payload are dropped.
            dataIn.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr1 = StockServices.SvrLotNo.saveLotNoAll.callLocal(this, dataIn);
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Lists the lot numbers already chosen for the order held in the modify buffer. Grid columns
     * are only laid out for phone clients.
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName() + ".modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("查看批号明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看销售退货单明细选择的批号明细"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
        try {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message is shown on the same page and no grid is built.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col3 = new StringField(grid, Lang.as("英文品名"), "EnDesc_", 6);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 6);
            StringField col6 = new StringField(grid, Lang.as("数量"), "Num_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        } finally {
            // The buffer is closed even when the page returns early.
            buff.close();
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TOrd", Lang.as("销售管理"));
        build.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        build.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        build.setFormId("TFrmTranAG");
        // The camera-photo button is not offered for this form.
        build.setPhotograph(false);//上传文件后隐藏 摄像头拍照按钮
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAG");
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAG");
        return build.deleteFile();
    }

    /**
     * Stores the customer and a 退料 plan filter for the complaint picker, along with the page to
     * return to, then redirects to it.
     */
    public IPage importKS() {
        String cusCode = this.getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.退料);
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("selectTitle", Lang.as("导入客诉单"));
            buff.setValue("proirPage", "TFrmTranAG" + ".modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    /**
     * Appends the product from a customer complaint's source delivery to the return order kept in
     * the modify buffer, then marks the complaint handled. All results, errors included, are
     * written as JSON, each with a msg key.
     */
    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TranAGRecord obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG" + ".modify")) {
                String tbNo_KS = getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");
                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).elseThrow();
                DataSet dsAG = obj.open(tbNo_AG);
                String partCode = dsKS.head().getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");
                StringBuilder msg = new StringBuilder();
                DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).elseThrow();
                String[] fields;
                // Num_ and IsFree_ are read after the locate below moves the cursor to the
                // complaint's part, so the quantity added comes from the located row.
                // When the complaint's part is not on the source delivery, nothing is appended,
                // yet the order is still saved and the complaint is still marked handled.
                if (dataOut.locate("PartCode_", partCode)) {
                    double num = dataOut.getDouble("Num_");
                    boolean isFree = dataOut.getBoolean("IsFree_");
                    // A matching return line (same part, free flag and SPNo_) is topped up instead
                    // of duplicated, so re-importing the same complaint adds to its quantity.
                    if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, dataOut.getString("SPNo_"))) {
                        dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                        // SpareNum_ mirrors the whole line quantity for free (gift) lines and is
                        // zero otherwise; it is recomputed after Num_ changes, e.g. 3 free plus 2
                        // more gives SpareNum_ 5.
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                    } else {
                        dsAG.append();
                        fields = new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_", "BoxOriAmount_", "Unit1_", "Rate1_", "Num1_", "BillStatus_", "OriAmount_"};
                        dsAG.copyRecord(dataOut.current(), fields);
                        dsAG.setValue("CorpNo_", this.getCorpNo());
                        dsAG.setValue("TBNo_", tbNo_AG);
                        // It_ takes the new row's position as its line number, so it follows the
                        // count of lines already loaded.
                        dsAG.setValue("It_", dsAG.recNo());
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                        dsAG.setValue("Final_", false);
                        dsAG.setValue("AllowDiscount_", 1);//退货单允许整单折扣
                    }
                }

                // msg is never filled in this method, so this branch only matters if something
                // writes to it before this check.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The return order is saved before the complaint status changes; if the status
                // update fails, the added lines stay saved while the complaint remains unhandled.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of(
                        "tb_no_", tbNo_KS,
                        "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理,
                        "do_no_", tbNo_AG));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                // The cart badge is refreshed with the total line count of the return order after
                // saving.
                impl.write(TBType.OD, tbNo_AG, dsAG.size());

                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsAG.size());
                IMenuBar svrItem = Application.getBean(this, IMenuBar.class);
                map.put("menu", svrItem.buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
