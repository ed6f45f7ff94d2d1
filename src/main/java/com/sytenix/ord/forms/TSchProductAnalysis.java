/*
 * Serves a single-product sales analysis report as a Spring prototype-scoped web form. execute
 * builds the main search page but leaves the result list and its running totals to a React
 * component. detail, area, sales, partType and cus each call one local finance service for one
 * product code, then render the rows as a phone chunk list or a desktop grid. State moves between
 * pages through per-user MemoryBuffers: the buffer named after the class holds the main search
 * filters and currency, and detail and every breakdown page read values back from it. Each
 * breakdown page also keeps its own buffer named after its action, and each result page links to a
 * matching export method that queues an Excel job.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * 报表查询
 *
 */
@Webform(module = "TOrd", name = "单品销售分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchProductAnalysis extends CustomForm {

  /**
   * Loads the currency options for the main search form's currency dropdown. It is injected by
   * Spring, so it is only usable on instances obtained from the container.
   */
  @Autowired
  public CurrencyRate currencyRate;

  /**
   * Supplies the value passed to addReact, which picks the React component mounted on the main
   * page.
   */
  @Autowired
  private AuiConfig auiConfig;

  /**
   * Builds the main search page. Filter values go into a VuiForm bound to the user's main buffer,
   * so they persist between requests and are later read by detail and the breakdown pages. No
   * report query is run here: results are left to the React component, which receives the session
   * token, corp number and three flags.
   */
  @Override
  public IPage execute() throws WorkingException, DataValidateException {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.setPageTitle(Lang.as("单品销售分析"));
    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    // The help text says sales quantity excludes free goods, which is why free-goods quantity gets
    // its own spareNum total below.
    section.addLine(Lang.as("销售数量栏位中已不包含赠品数量"));

    // The key is the user code plus this class name, giving each user one remembered set of
    // main-search values. detail reads Brand_, CusCode_, SalesCode_, PartClass_ and Currency_ back
    // from this same key, and area, sales, partType and cus read Currency_ from it.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
      // Registers the same two page-script calls that every page of this form adds on load.
      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.println("trPosition();");
      });

      // Default search values, handed to the form through search.dataRow below.
      DataRow dataRow = new DataRow();
      // Filled by loadToMap with the currency options; LinkedHashMap keeps them in load order for
      // the dropdown. The map stays empty when the currency menu is not ordered, and then the
      // currency field is not added at all.
      Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
      //是否能看币别
      if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
        // loadToMap both fills fdCurrencyMap and returns the value stored as the default
        // Currency_. It must run before the currency dropdown is built from the map further down.
        dataRow.setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
      }

      // The default period is the current calendar month: any day of a 30-day month yields day 1
      // through day 30 of that month.
      dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
      dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
      // Amount is the default sort, matching the option labelled total amount descending; the
      // empty key is labelled query all.
      dataRow.setValue("Sort", "Amount");

      VuiForm search = new VuiForm(jspPage.getContent());
      search.buffer(buff);
      search.strict(false);
      search.dataRow(dataRow);

      // Display mode for the optional filters: hidden by default on phones, selectable on desktop.
      // The date and sort fields use display(0) instead, so they do not vary with the client type.
      // The enum's ordinal, not the enum itself, is what display() receives.
      int display;
      if (this.isPhone()) {
        display = ViewDisplay.默认隐藏.ordinal();
        // Phone and desktop keep separate saved layouts because the template id differs; the
        // desktop id adds the _pc suffix.
        search.templateId(this.getClass().getSimpleName() + "_execute_search");
      } else {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
      }

      // Posts back to the form itself, whereas the other pages post to dotted sub-actions such as
      // TSchProductAnalysis.detail.
      search.action("TSchProductAnalysis");

      // 设置表单样式
      SsrFormStyleDefault style = search.defaultStyle();

      // 添加custom search button
      search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
          style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));
      // Both dates are required and must match four, two and two digits separated by hyphens, e.g.
      // 2024-01-31.
      search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
      search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);

      // Brand is picked through a dialog rather than typed against a list.
      search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())).display(display);
      search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog")).display(display);
      search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_")).display(display);
      search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_")).display(display);
      // getCodeName pairs a customer code with its short name, chosen through the customer dialog.
      search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);

      /* 商品库别 */
      search.addBlock(style.getString(Lang.as("商品库别"), "WHCode_").dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("点击选择仓别"))).display(display);
      // The salesperson filter uses the same code-and-name pairing as the customer filter.
      search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
      // The sales-status filter appears only for corp numbers in isCustomer's list. Its empty key
      // means all statuses, and keys 0 to 4 select a single status.
      if (isCustomer()) {
        search.addBlock(style.getString(Lang.as("销售类别"), "SalesStatus_")
            .toMap("", Lang.as("所有销售类别"))
            .toMap("0", Lang.as("普通"))
            .toMap("1", Lang.as("新品"))
            .toMap("2", Lang.as("热销"))
            .toMap("3", Lang.as("特价"))
            .toMap("4", Lang.as("经典"))).display(display);
      }
      // The sort keys Amount, Profit, ProfitRate and Num each order descending. This field stays
      // on display(0) so a sort choice is offered on every client.
      search.addBlock(style.getString(Lang.as("排序选择"), "Sort")
          .toMap("", Lang.as("查询所有"))
          .toMap("Amount", Lang.as("按总金额倒序"))
          .toMap("Profit", Lang.as("按毛利倒序"))
          .toMap("ProfitRate", Lang.as("按毛利率倒序"))
          .toMap("Num", Lang.as("按销售数量倒序"))).display(0);

      // Repeats the menu check made above, so the currency dropdown exists exactly when
      // fdCurrencyMap was loaded.
      if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
        search.addBlock(style.getString(Lang.as("币别"), "Currency_").toMap(fdCurrencyMap)).display(display);
      }

      //弹框搜索
      search.addBlock(style.getString(Lang.as("地区搜索"), "searchArea").dialog("showAreaDialog").readonly(true)).display(display);
      // Area and customer type are read-only, so their values can only come from the dialogs.
      search.addBlock(style.getString(Lang.as("客户类别"), "CusType_").dialog("showCusTypeDialog").readonly(true)).display(display);


      // Config is loaded once all blocks exist, then readAll reads the request, with submit1 as
      // the submit key. Adding a block after these two calls would leave it out of both steps.
      search.loadConfig(this);
      search.readAll(getRequest(), "submit1");

      // Both options are read once and passed to the React component; allowViewProfit also decides
      // below whether the cost and profit totals are shown.
      var avaiStockOption = AvailableStockOption.isOn(this);
      var allowViewProfit = AllowViewProfit.isOn(this);
      var script = new UIVersionReact(jspPage.getContent(), "page");
      // The component gets the session token, the corp number and the three flags; the search
      // filters are not put into this row.
      script.addReact(auiConfig.TSchProductAnalysis, DataRow.of(
          "token", this.getSession().getToken(),
          "corpNo", this.getCorpNo(),
          "avaiStockOption", avaiStockOption,
          "allowViewProfit", allowViewProfit,
          "isCustomer", this.isCustomer()
      ));

      // Every total starts at 0.0 and carries an id. This method never sets them again, so their
      // real values have to be written by code that finds them by these ids.
      UISheetLine section1 = new UISheetLine(toolbar);
      section1.setCaption(Lang.as("数据合计"));
      new StrongItem(section1).setName(Lang.as("销售数量")).setValue(0.0).setId("outNum");
      new StrongItem(section1).setName(Lang.as("销售金额")).setValue(0.0).setId("outAmount");
      new StrongItem(section1).setName(Lang.as("退货数量")).setValue(0.0).setId("backNum");
      new StrongItem(section1).setName(Lang.as("退货金额")).setValue(0.0).setId("backAmount");
      new StrongItem(section1).setName(Lang.as("赠品数量")).setValue(0.0).setId("spareNum");
      new StrongItem(section1).setName(Lang.as("总金额")).setValue(0.0).setId("totalAmount");
      // Cost and gross-profit totals exist only when the user may view profit, matching the flag
      // sent to the component.
      if (allowViewProfit) {
        new StrongItem(section1).setName(Lang.as("成本")).setValue(0.0).setId("costAmount");
        new StrongItem(section1).setName(Lang.as("毛利")).setValue(0.0).setId("profit");
      }

      // The record-count total is added on desktop only.
      if (!this.getClient().isPhone()) {
        // 新增数据笔数栏位
        new StrongItem(section1).setName(Lang.as("总记录数")).setValue(0.0).setId("dataSize");
      }

      // 指定帐套的附加合计栏位
      if (!this.getClient().isPhone() && "181013".equals(this.getCorpNo())) {
        // These three extra totals require both a desktop client and the one corp number tested
        // above; they use the same id-based placeholder pattern.
        new StrongItem(section1).setName(Lang.as("赠品成本")).setValue(0.0).setId("spareCostAmount");
        new StrongItem(section1).setName(Lang.as("业务成本")).setValue(0.0).setId("outSumAmount");
        new StrongItem(section1).setName(Lang.as("业务毛利")).setValue(0.0).setId("outSumProfit");
      }

      // This stock total depends only on the corp number, so unlike the extras above it also
      // appears on phones.
      if ("168001".equals(this.getCorpNo())) {
        new StrongItem(section1).setName(Lang.as("库存汇总")).setValue(0.0).setId("stockNum");
      }

      // 导出栏位
      UISheetUrl section4 = new UISheetUrl(toolbar);
      // Both XLS links target export and differ only in the templateId parameter, which export
      // reads back from the request. The second template merges description and spec.
      UrlRecord url1 = section4.addUrl();
      url1.setName(Lang.as("导出XLS"));
      url1.setId("exportFile");
      url1.setSite("TSchProductAnalysis.export");
      url1.putParam("templateId", "TSchProductAnalysis.export");

      UrlRecord url2 = section4.addUrl();
      url2.setName(Lang.as("导出XLS（品名规格合并）"));
      url2.setId("exportFileMergeDescSpec");
      url2.setSite("TSchProductAnalysis.export");
      url2.putParam("templateId", "TSchProductAnalysis.exportMergeDescSpec");

      // This cross-link to TSchTypePart carries no parameters, unlike the export links.
      UrlRecord url3 = section4.addUrl();
      url3.setName(Lang.as("型号商品料号统计")); //cross-to:TSchTypePart
      url3.setSite("TSchTypePart");
    }
    return jspPage;
  }

  /**
   * Queues an Excel export under the main form's key, using the templateId sent by whichever
   * export link was clicked. If the parameter is absent, getParameter returns null and that null
   * is what reaches ExportExcelQueue.
   */
  public IPage export() throws WorkingException {
    String templateId = this.getRequest().getParameter("templateId");
    return new ExportExcelQueue(this).export("TSchProductAnalysis", templateId);
  }

  /**
   * Both keys are fixed here, so this export reads nothing from the request.
   */
  public IPage exportPartAnalysis() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.partAnalysis",
        "TSchProductAnalysis.exportPartAnalysis");
  }

  /**
   * Lists every sale line of one product. partCode and the dates come through jspPage.getValue
   * with the main form's buffer, and the other filters are copied straight out of that buffer, so
   * the rows follow the brand, customer, salesperson, class and currency last searched on the main
   * page. The method returns early, showing only a message, when the product code is empty or the
   * service fails.
   */
  public IPage detail() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
    header.setPageTitle(Lang.as("销售明细"));

    // Unit prices and amounts are hidden only when the user's price control equals upHide's
    // ordinal; any other setting shows them. The flag gates four cells per row and the amount
    // total.
    boolean showOutUP = ShowOutUP.val(this) != UserPriceControlEnum.upHide.ordinal();

    // Uses the main form's buffer key rather than one of its own, which is how the filters chosen
    // on execute reach headIn below.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
      String partCode = jspPage.getValue(buff, "partCode");
      // An empty product code stops before any service call; the page renders with only this
      // message.
      if ("".equals(partCode)) {
        jspPage.setMessage(Lang.as("商品编号不允许为空！"));
        return jspPage;
      }
      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.println("trPosition();");
      });

      // The search form is bound to the same buffer, so submitted dates are remembered under the
      // main key.
      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TSchProductAnalysis.detail");

      // The remembered dates are read before the fields are built so they can be placed into the
      // form's current record.
      String dateFrom = jspPage.getValue(buff, "dateFrom");
      String dateTo = jspPage.getValue(buff, "dateTo");

      DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      // Seeds the field with the remembered date; readAll below reads the request after this.
      search.current().setValue(fdDateFrom.getField(), dateFrom);

      DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), dateTo);

      new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
      // The dates for headIn are taken from the fields after readAll, so a posted range wins over
      // the remembered one.
      search.readAll();

      // Service input: product code and period from this page, everything else from the main
      // search buffer.
      DataRow headIn = new DataRow();
      headIn.setValue("PartCode_", partCode);
      headIn.setValue("TBDate_From", fdDateFrom.getDate());
      headIn.setValue("TBDate_To", fdDateTo.getDate());
      headIn.setValue("Brand_", buff.getString("Brand_"));
      headIn.setValue("CusCode_", buff.getString("CusCode_"));
      headIn.setValue("SalesCode_", buff.getString("SalesCode_"));
      headIn.setValue("Currency_", jspPage.getValue(buff, "Currency_"));
      // PartClass_ holds up to three class levels joined by "->". For example "A->B" sets Class1_
      // to A and Class2_ to B and leaves Class3_ unset, and any fourth level is ignored. An empty
      // string still splits into one empty element, so Class1_ is then set to an empty value.
      var partClass = buff.getString("PartClass_").split("->");
      if (partClass.length > 0) {
        headIn.setValue("Class1_", partClass[0]);
      }
      if (partClass.length > 1) {
        headIn.setValue("Class2_", partClass[1]);
      }
      if (partClass.length > 2) {
        headIn.setValue("Class3_", partClass[2]);
      }
      // On failure the service message is shown and no grid, links or totals are built.
      ServiceSign svr = FinanceServices.TAppProductAnalyse.download_SaleDetail.callLocal(this, headIn);
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      // dataOut is shared by the layout blocks, the cell lambdas and SumRecord; each lambda reads
      // whichever row is current when its cell renders.
      var dataOut = svr.dataOut();

      // Phones get stacked chunk blocks and desktops get a column grid; both show the same fields
      // from dataOut.
      if (this.getClient().isPhone()) {
        var chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);
        var chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();

        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getIt());
        // The customer name links to CusInfo with the row's customer code and opens in a new tab.
        // The name is escaped first, so characters such as < or quotes show as text inside the
        // anchor.
        block.slot1(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "CusName_", () -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("CusCode_"));
          return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
        }));

        var block1 = new VuiBlock3201(chunk);
        block1.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
        // getTBlinkField builds the document-number cell from TBNo_ and It_ of the current row.
        block1.slot1(chunkStyle2.getCustomString(Lang.as("单据编号"), "TBNo_",
            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
        block1.slot2(chunkStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + ""));

        var block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle2.getCustomString(Lang.as("赠品"), "SpareNum_",
            () -> dataOut.getDouble("SpareNum_", -2) + ""));
        // Price, discount and amount cells become empty strings when showOutUP is off, so the
        // slots remain but show nothing.
        block2.slot1(chunkStyle2.getCustomString(Lang.as("标准价"), "GoodUP_",
            () -> showOutUP ? dataOut.getDouble("GoodUP_", -2) + "" : ""));
        block2.slot2(chunkStyle2.getCustomString(Lang.as("折数"), "Discount_",
            () -> showOutUP ? dataOut.getDouble("Discount_", -2) + "" : ""));

        var block3 = new VuiBlock2201(chunk);
        block3.slot0(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_",
            () -> showOutUP ? dataOut.getDouble("OriUP_", -2) + "" : ""));
        block3.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_",
            () -> showOutUP ? dataOut.getDouble("OriAmount_", -2) + "" : ""));
        // The second slot of this two-slot block gets twice the width of the first.
        block3.ratio(1, 2);

        var block4 = new VuiBlock1101(chunk);
        block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
      } else {
        var grid = new VuiGrid(jspPage.getContent());
        grid.dataSet(dataOut);
        // The grid template id is per page, so each breakdown keeps its own column layout.
        grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
        grid.strict(false);
        var gridStyle = grid.defaultStyle();
        var gridStyle2 = new SsrGridStyleCommon();
        grid.addBlock(gridStyle.getIt());
        grid.addBlock(gridStyle.getString(Lang.as("单据日期"), "TBDate_", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("单据编号"), "TBNo_",
            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("客户简称"), "CusName_", () -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("CusCode_"));
          return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
        }, 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("赠品"), "SpareNum_",
            () -> dataOut.getDouble("SpareNum_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("标准价"), "GoodUP_",
            () -> showOutUP ? dataOut.getDouble("GoodUP_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("折数"), "Discount_",
            () -> showOutUP ? dataOut.getDouble("Discount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("单价"), "OriUP_",
            () -> showOutUP ? dataOut.getDouble("OriUP_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("金额"), "OriAmount_",
            () -> showOutUP ? dataOut.getDouble("OriAmount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 8));
        // Grid config is loaded only after all columns are added.
        grid.loadConfig(this);
      }

      UIToolbar toolbar = jspPage.getToolBar(this);

      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("单品销售明细"));

      UISheetUrl section2 = new UISheetUrl(toolbar);
      UrlRecord url1 = section2.addUrl();
      url1.setSite("TSchProductAnalysis.area");
      url1.setName(Lang.as("按地区统计"));
      // Each breakdown link carries the product code and the dates as the fields now hold them, so
      // the target page opens on the same product and period. Currency is not passed; those pages
      // read it from the main buffer instead.
      url1.putParam("partCode", partCode);
      url1.putParam("dateFrom", fdDateFrom.getString());
      url1.putParam("dateTo", fdDateTo.getString());

      UrlRecord url2 = section2.addUrl();
      url2.setSite("TSchProductAnalysis.sales");
      url2.setName(Lang.as("按业务人员统计"));
      url2.putParam("partCode", partCode);
      url2.putParam("dateFrom", fdDateFrom.getString());
      url2.putParam("dateTo", fdDateTo.getString());

      UrlRecord url3 = section2.addUrl();
      url3.setSite("TSchProductAnalysis.partType");
      url3.setName(Lang.as("按商品类型统计"));
      url3.putParam("partCode", partCode);
      url3.putParam("dateFrom", fdDateFrom.getString());
      url3.putParam("dateTo", fdDateTo.getString());

      UrlRecord url5 = section2.addUrl();
      url5.setSite("TSchProductAnalysis.cus");
      url5.setName(Lang.as("按客户统计"));
      url5.putParam("partCode", partCode);
      url5.putParam("dateFrom", fdDateFrom.getString());
      url5.putParam("dateTo", fdDateTo.getString());

      UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
      UrlRecord url4 = section3.addUrl();
      url4.setName(Lang.as("导出XLS"));
      url4.setSite("TSchProductAnalysis.exportDetails");
      // The export link carries this call's service id and export key so exportDetails exports the
      // rows of this query.
      url4.putParam("service", svr.id());
      url4.putParam("exportKey", svr.getExportKey());
      // Totals are summed over every row of dataOut, e.g. rows with Num_ 3 and 5 give a total
      // quantity of 8.
      SumRecord sumRecord = new SumRecord(dataOut);
      sumRecord.addField("Num_", "SpareNum_", "OriAmount_").run();

      UISheetLine section4 = new UISheetLine(toolbar);
      section4.setCaption(Lang.as("数据合计"));
      new StrongItem(section4).setName(Lang.as("总数量")).setValue(sumRecord.getDouble("Num_"));
      new StrongItem(section4).setName(Lang.as("总赠品")).setValue(sumRecord.getDouble("SpareNum_"));
      // The amount total is hidden together with the price columns, so hidden amounts cannot be
      // read from the totals line.
      if (showOutUP) {
        new StrongItem(section4).setName(Lang.as("总金额")).setValue(sumRecord.getDouble("OriAmount_"));
      }

      // A pending msg in the buffer is shown once and then blanked so it does not appear again on
      // the next load.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  /**
   * Takes the detail service key, the form name and the detail export template.
   */
  public IPage exportDetails() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.detail",
        "TSchProductAnalysis", "TSchProductAnalysis.exportDetails");
  }

  /**
   * Breaks one product's sales down by sales area. Currency is read from the main form's buffer,
   * which is opened and closed in its own block first. The product code and dates come from this
   * page's own buffer, filled from the link on the detail page.
   */
  public IPage area() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
    header.addLeftMenu("TSchProductAnalysis.detail", Lang.as("销售明细"));
    header.setPageTitle(Lang.as("按地区统计"));

    String currency;
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
      currency = jspPage.getValue(buff, "Currency_");
    }
    // Each breakdown page has its own buffer key, so its date range is remembered apart from the
    // main search and the other breakdowns.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TSchProductAnalysis.area")) {
      String partCode = jspPage.getValue(buff, "partCode");
      if ("".equals(partCode)) {
        jspPage.setMessage(Lang.as("商品编号不允许为空！"));
        return jspPage;
      }

      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.println("trPosition();");
      });

      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TSchProductAnalysis.area");

      String dateFrom = jspPage.getValue(buff, "dateFrom");
      String dateTo = jspPage.getValue(buff, "dateTo");

      DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateFrom.getField(), dateFrom);

      DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), dateTo);

      new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
      search.readAll();

      // Only product code, dates and currency go to this service; the brand, customer and class
      // filters that detail sends are not passed.
      ServiceSign svr = FinanceServices.TAppProductAnalyse.download_AreaList.callLocal(this,
          DataRow.of("PartCode_", partCode, "TBDate_From", fdDateFrom.getDate(), "TBDate_To", fdDateTo.getDate(),
              "Currency_", currency));
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      var dataOut = svr.dataOut();

      // Read after the query. When false, cost, profit and margin cells render empty and their
      // totals are dropped, while quantity and amount are shown regardless.
      var allowViewProfit = AllowViewProfit.isOn(this);

      if (this.getClient().isPhone()) {
        var chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);
        var chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();

        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getIt());
        // The area name fills the full-width second slot next to the row number.
        block.slot1(chunkStyle.getRowString(Lang.as("区域"), "SalesArea_"));

        var block1 = new VuiBlock3201(chunk);
        block1.slot0(chunkStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + ""));
        block1.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + ""));
        block1.slot2(chunkStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : ""));

        var block2 = new VuiBlock2201(chunk);
        block2.slot0(chunkStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : ""));
        // The percent sign is appended to the number as returned, with no scaling: a value of 25.0
        // shows as 25.0%.
        block2.slot1(chunkStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : ""));
        block2.ratio(1, 2);

        var block3 = new VuiBlock1101(chunk);
        block3.slot0(chunkStyle.getRowString(Lang.as("描述"), "AreaRemark_"));
      } else {
        var grid = new VuiGrid(jspPage.getContent());
        grid.dataSet(dataOut);
        // Desktop grid for area rows with a wider description column at the end.
        grid.templateId(this.getClass().getSimpleName() + "_area_grid");
        grid.strict(false);
        var gridStyle = grid.defaultStyle();
        var gridStyle2 = new SsrGridStyleCommon();
        grid.addBlock(gridStyle.getIt());
        grid.addBlock(gridStyle.getString(Lang.as("区域"), "SalesArea_", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : "", 4));
        grid.addBlock(gridStyle.getString(Lang.as("描述"), "AreaRemark_", 8));
        grid.loadConfig(this);
      }

      UIToolbar toolbar = jspPage.getToolBar(this);

      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("单品销售明细（按销售区域统计）"));

      UISheetLine section2 = new UISheetLine(toolbar);
      section2.setCaption(Lang.as("数据合计"));
      SumRecord sum = new SumRecord(dataOut);
      // ProfitRate_ is left out of the sums because rates cannot be added across rows.
      sum.addField("Num_", "Amount_", "CostAmount_", "Profit_").run();
      new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
      new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
      if (allowViewProfit) {
        new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
        new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));
      }

      UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
      UrlRecord url5 = section5.addUrl();
      url5.setName(Lang.as("导出XLS"));
      // exportArea pairs with this page's service id and export key.
      url5.setSite("TSchProductAnalysis.exportArea");
      url5.putParam("service", svr.id());
      url5.putParam("exportKey", svr.getExportKey());

      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage exportArea() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.area",
        "TSchProductAnalysis.exportArea");
  }

  /**
   * Breaks one product's sales down by salesperson, with wholesale, retail and total amounts. The
   * flow follows area, with its own buffer key and the download_SalesList service.
   */
  public IPage sales() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
    header.addLeftMenu("TSchProductAnalysis.detail", Lang.as("销售明细"));
    header.setPageTitle(Lang.as("按业务人员统计"));

    String currency;
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
      currency = jspPage.getValue(buff, "Currency_");
    }

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TSchProductAnalysis.sales")) {
      String partCode = jspPage.getValue(buff, "partCode");
      if ("".equals(partCode)) {
        jspPage.setMessage(Lang.as("商品编号不允许为空！"));
        return jspPage;
      }
      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.println("trPosition();");
      });

      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TSchProductAnalysis.sales");

      String dateFrom = jspPage.getValue(buff, "dateFrom");
      String dateTo = jspPage.getValue(buff, "dateTo");

      DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateFrom.getField(), dateFrom);

      DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), dateTo);

      new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
      search.readAll();

      ServiceSign svr = FinanceServices.TAppProductAnalyse.download_SalesList.callLocal(this,
          DataRow.of("PartCode_", partCode, "TBDate_From", fdDateFrom.getDate(), "TBDate_To", fdDateTo.getDate(),
              "Currency_", currency));
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      var dataOut = svr.dataOut();

      var allowViewProfit = AllowViewProfit.isOn(this);

      if (this.getClient().isPhone()) {
        var chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);
        var chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();

        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getIt());
        // The salesperson name links to UserInfo only when SalesCode_ is non-empty and does not
        // end in 0000; a code such as X0000, or an empty code, renders the escaped name as plain
        // text. The phone slot has no title.
        block.slot1(chunkStyle2.getCustomString("", "SalesName", () -> {
          var userCode = dataOut.getString("SalesCode_");
          if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
            UrlRecord url = new UrlRecord();
            url.setSite("UserInfo");
            url.putParam("code", userCode);
            // The new-tab target is set on the record and also written into the anchor markup
            // returned below.
            url.setTarget("_blank");
            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                escapeHtml(dataOut.getString("SalesName")));
          }
          return escapeHtml(dataOut.getString("SalesName"));
        }));

        var block1 = new VuiBlock3201(chunk);
        block1.slot0(chunkStyle2.getCustomString(Lang.as("总数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + ""));
        // Wholesale and retail amounts sit beside the total amount so all three can be compared
        // per salesperson.
        block1.slot1(chunkStyle2.getCustomString(Lang.as("批发金额"), "OutAmount_",
            () -> dataOut.getDouble("OutAmount_", -2) + ""));
        block1.slot2(chunkStyle2.getCustomString(Lang.as("零售金额"), "ListAmount_",
            () -> dataOut.getDouble("ListAmount_", -2) + ""));

        var block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle2.getCustomString(Lang.as("总金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + ""));
        block4.slot1(chunkStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : ""));
        block4.slot2(chunkStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : ""));

        var block2 = new VuiBlock1201(chunk);
        block2.slot0(chunkStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : ""));
      } else {
        var grid = new VuiGrid(jspPage.getContent());
        grid.dataSet(dataOut);
        grid.templateId(this.getClass().getSimpleName() + "_area_grid");
        grid.strict(false);
        var gridStyle = grid.defaultStyle();
        var gridStyle2 = new SsrGridStyleCommon();
        grid.addBlock(gridStyle.getIt());
        // Same link rule as the phone layout: empty codes and codes ending in 0000 get plain
        // escaped text.
        grid.addBlock(gridStyle2.getCustomString(Lang.as("业务名称"), "SalesName", () -> {
          var userCode = dataOut.getString("SalesCode_");
          if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
            UrlRecord url = new UrlRecord();
            url.setSite("UserInfo");
            url.putParam("code", userCode);
            url.setTarget("_blank");
            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                escapeHtml(dataOut.getString("SalesName")));
          }
          return escapeHtml(dataOut.getString("SalesName"));
        }, 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("总数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("批发金额"), "OutAmount_",
            () -> dataOut.getDouble("OutAmount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("零售金额"), "ListAmount_",
            () -> dataOut.getDouble("ListAmount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("总金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : "", 4));
        grid.loadConfig(this);
      }

      UIToolbar toolbar = jspPage.getToolBar(this);

      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("单品销售明细（按销售区域统计）"));

      UISheetLine section2 = new UISheetLine(toolbar);
      section2.setCaption(Lang.as("数据合计"));
      SumRecord sum = new SumRecord(dataOut);
      // Besides quantity, amount, cost and profit, this page also totals the wholesale and retail
      // amounts.
      sum.addField("Num_", "OutAmount_", "ListAmount_", "Amount_", "CostAmount_", "Profit_").run();
      new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
      new StrongItem(section2).setName(Lang.as("批发金额")).setValue(sum.getDouble("OutAmount_"));
      new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("ListAmount_"));
      new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
      if (allowViewProfit) {
        new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
        new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));
      }

      UISheetExportUrl section6 = new UISheetExportUrl(toolbar);
      UrlRecord url6 = section6.addUrl();
      url6.setName(Lang.as("导出XLS"));
      // exportPerson is the export target for this salesperson page.
      url6.setSite("TSchProductAnalysis.exportPerson");
      url6.putParam("service", svr.id());
      url6.putParam("exportKey", svr.getExportKey());

      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage exportPerson() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.sales",
        "TSchProductAnalysis.exportPerson");
  }

  /**
   * Breaks one product's sales down by product type. The service returns quantity, amount, cost
   * and profit under T-prefixed names (TNum_, TAmount_, TCostAmount_, TProfit_), while margin
   * stays ProfitRate_.
   */
  public IPage partType() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
    header.addLeftMenu("TSchProductAnalysis.detail", Lang.as("销售明细"));
    header.setPageTitle(Lang.as("按商品类型统计"));

    String currency;
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TSchProductAnalysis")) {
      currency = jspPage.getValue(buff, "Currency_");
    }

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TSchProductAnalysis.partType")) {
      String partCode = jspPage.getValue(buff, "partCode");
      if ("".equals(partCode)) {
        jspPage.setMessage(Lang.as("商品编号不允许为空！"));
        return jspPage;
      }

      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.println("trPosition();");
      });

      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TSchProductAnalysis.partType");

      String dateFrom = jspPage.getValue(buff, "dateFrom");
      String dateTo = jspPage.getValue(buff, "dateTo");

      DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateFrom.getField(), dateFrom);

      DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), dateTo);

      new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
      search.readAll();

      ServiceSign svr = FinanceServices.TAppProductAnalyse.download_PartType.callLocal(this,
          DataRow.of("PartCode_", partCode, "TBDate_From", fdDateFrom.getDate(), "TBDate_To", fdDateTo.getDate(),
              "Currency_", currency));
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      var dataOut = svr.dataOut();

      var allowViewProfit = AllowViewProfit.isOn(this);

      if (this.getClient().isPhone()) {
        var chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);
        var chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();

        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getIt());
        // The product type is shown without its title in the phone header block.
        block.slot1(chunkStyle.getString(Lang.as("商品类型"), "PartType_").hideTitle(true));

        var block1 = new VuiBlock3201(chunk);
        block1.slot0(chunkStyle2.getCustomString(Lang.as("数量"), "TNum_",
            () -> dataOut.getDouble("TNum_", -2) + ""));
        block1.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "TAmount_",
            () -> dataOut.getDouble("TAmount_", -2) + ""));
        block1.slot2(chunkStyle2.getCustomString(Lang.as("成本"), "TCostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("TCostAmount_", -2) + "" : ""));

        var block2 = new VuiBlock2201(chunk);
        block2.slot0(chunkStyle2.getCustomString(Lang.as("毛利"), "TProfit_",
            () -> allowViewProfit ? dataOut.getDouble("TProfit_", -2) + "" : ""));
        block2.slot1(chunkStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : ""));
        block2.ratio(1, 2);

      } else {
        var grid = new VuiGrid(jspPage.getContent());
        grid.dataSet(dataOut);
        grid.templateId(this.getClass().getSimpleName() + "_partType_grid");
        grid.strict(false);
        var gridStyle = grid.defaultStyle();
        var gridStyle2 = new SsrGridStyleCommon();
        grid.addBlock(gridStyle.getIt());
        // The product-type column is six units wide, wider than the four-unit figure columns.
        grid.addBlock(gridStyle.getString(Lang.as("商品类型"), "PartType_", 6));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("数量"), "TNum_",
            () -> dataOut.getDouble("TNum_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("金额"), "TAmount_",
            () -> dataOut.getDouble("TAmount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("成本"), "TCostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("TCostAmount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利"), "TProfit_",
            () -> allowViewProfit ? dataOut.getDouble("TProfit_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : "", 4));
        grid.loadConfig(this);
      }


      UIToolbar toolbar = jspPage.getToolBar(this);

      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("单品销售明细（按销售区域统计）"));

      UISheetLine section2 = new UISheetLine(toolbar);
      section2.setCaption(Lang.as("数据合计"));
      SumRecord sum = new SumRecord(dataOut);
      // Sums use the T-prefixed fields; the margin is not summed.
      sum.addField("TNum_", "TAmount_", "TCostAmount_", "TProfit_").run();
      new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("TNum_"));
      new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("TAmount_"));
      if (allowViewProfit) {
        new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("TCostAmount_"));
        new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("TProfit_"));
      }

      UISheetExportUrl section7 = new UISheetExportUrl(toolbar);
      UrlRecord url7 = section7.addUrl();
      url7.setName(Lang.as("导出XLS"));
      // exportType is the export target for this product-type page.
      url7.setSite("TSchProductAnalysis.exportType");
      url7.putParam("service", svr.id());
      url7.putParam("exportKey", svr.getExportKey());

      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage exportType() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.partType",
        "TSchProductAnalysis.exportType");
  }

  /**
   * Breaks one product's sales down by customer. Unlike the other breakdowns it fills an empty
   * date with today, so a visit without dates queries only the current day.
   */
  public IPage cus() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TSchProductAnalysis", Lang.as("单品销售分析"));
    header.addLeftMenu("TSchProductAnalysis.detail", Lang.as("销售明细"));
    header.setPageTitle(Lang.as("按客户统计"));

    String currency;
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
      currency = jspPage.getValue(buff, "Currency_");
    }
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TSchProductAnalysis.cus")) {
      String partCode = jspPage.getValue(buff, "partCode");
      if ("".equals(partCode)) {
        jspPage.setMessage(Lang.as("商品编号不允许为空！"));
        return jspPage;
      }
      jspPage.addScriptCode(html -> {
        html.println("clearNearHidden();");
        html.println("trPosition();");
      });

      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setAction("TSchProductAnalysis.cus");

      String dateFrom = jspPage.getValue(buff, "dateFrom");
      // With no dateFrom in request or buffer, both ends become today's date, e.g. a range of one
      // day.
      if (Utils.isEmpty(dateFrom)) {
        dateFrom = new Datetime().getDate();
      }
      String dateTo = jspPage.getValue(buff, "dateTo");
      if (Utils.isEmpty(dateTo)) {
        dateTo = new Datetime().getDate();
      }

      DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "dateFrom");
      fdDateFrom.setPlaceholder("yyyy-MM-dd");
      fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateFrom.getField(), dateFrom);

      DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "dateTo");
      fdDateTo.setPlaceholder("yyyy-MM-dd");
      fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
      search.current().setValue(fdDateTo.getField(), dateTo);

      new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
      search.readAll();

      // The service takes the same four inputs as the other breakdowns.
      ServiceSign svr = FinanceServices.TAppProductAnalyse.download_cus.callLocal(this,
          DataRow.of("PartCode_", partCode, "TBDate_From", fdDateFrom.getDate(), "TBDate_To", fdDateTo.getDate(),
              "Currency_", currency));
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      var dataOut = svr.dataOut();

      var allowViewProfit = AllowViewProfit.isOn(this);

      if (this.getClient().isPhone()) {
        var chunk = new VuiChunk(jspPage.getContent());
        chunk.dataSet(dataOut);
        chunk.strict(false);
        var chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();

        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getIt());
        // Customer names link to CusInfo in a new tab, escaped the same way as on the detail page.
        block.slot1(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "CusName_", () -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("CusCode_"));
          return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
        }));

        var block1 = new VuiBlock3201(chunk);
        block1.slot0(chunkStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + ""));
        block1.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + ""));
        block1.slot2(chunkStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : ""));

        var block2 = new VuiBlock2201(chunk);
        block2.slot0(chunkStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : ""));
        block2.slot1(chunkStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : ""));
        block2.ratio(1, 2);
      } else {
        var grid = new VuiGrid(jspPage.getContent());
        grid.dataSet(dataOut);
        grid.templateId(this.getClass().getSimpleName() + "_cus_grid");
        grid.strict(false);
        var gridStyle = grid.defaultStyle();
        var gridStyle2 = new SsrGridStyleCommon();
        grid.addBlock(gridStyle.getIt());
        // The desktop customer column is six units wide, as the product-type column is on
        // partType.
        grid.addBlock(gridStyle2.getCustomString(Lang.as("客户简称"), "CusName_", () -> {
          UrlRecord url = new UrlRecord();
          url.setSite("CusInfo");
          url.putParam("code", dataOut.getString("CusCode_"));
          return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
        }, 6));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("数量"), "Num_",
            () -> dataOut.getDouble("Num_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("金额"), "Amount_",
            () -> dataOut.getDouble("Amount_", -2) + "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("成本"), "CostAmount_",
            () -> allowViewProfit ? dataOut.getDouble("CostAmount_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利"), "Profit_",
            () -> allowViewProfit ? dataOut.getDouble("Profit_", -2) + "" : "", 4));
        grid.addBlock(gridStyle2.getCustomString(Lang.as("毛利率"), "ProfitRate_",
            () -> allowViewProfit ? dataOut.getDouble("ProfitRate_", -2) + "%" : "", 4));
        grid.loadConfig(this);
      }

      UIToolbar toolbar = jspPage.getToolBar(this);

      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("单品销售明细（按客户统计）"));

      UISheetLine section2 = new UISheetLine(toolbar);
      section2.setCaption(Lang.as("数据合计"));
      SumRecord sum = new SumRecord(dataOut);
      // Only additive fields are summed; the margin column is excluded.
      sum.addField("Num_", "Amount_", "CostAmount_", "Profit_").run();
      new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
      new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
      if (allowViewProfit) {
        new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
        new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));
      }

      UISheetExportUrl section7 = new UISheetExportUrl(toolbar);
      UrlRecord url7 = section7.addUrl();
      url7.setName(Lang.as("导出XLS"));
      // exportCus is the export target for this customer page.
      url7.setSite("TSchProductAnalysis.exportCus");
      url7.putParam("service", svr.id());
      url7.putParam("exportKey", svr.getExportKey());

      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage exportCus() throws WorkingException {
    return new ExportExcelQueue(this).export("TSchProductAnalysis.cus",
        "TSchProductAnalysis.exportCus");
  }

  /**
   * Makes text usable inside HTML built with String.format, returning an empty string for null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return "";
    }
    // & is replaced first so the ampersands of entities added by later replaces are not escaped
    // again; e.g. <a&b> becomes &lt;a&amp;b&gt;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * True only when the current corp number is one of the six listed. It decides whether the
   * sales-status filter is shown and is also sent to the React component. A List.of list throws
   * NullPointerException from contains(null), so getCorpNo must not return null here.
   */
  private boolean isCustomer() {
    var customerList = List.of(
        "171003", "173022", "212021", "240058", "240059", "911001"
    );
    return customerList.contains(this.getCorpNo());
  }

  /**
   * Hands funcId to the inherited callDefault and returns its result unchanged; any exception it
   * throws propagates to the caller.
   */
  public String _call(String funcId) throws Exception {
    return super.callDefault(funcId);
  }

}
