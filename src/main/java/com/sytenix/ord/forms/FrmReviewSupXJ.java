/*
 * Builds the review pages for inquiry (询价) documents: a searchable list, a document view, a
 * per-supplier quote view, a per-item page that voids a quoted item, and an action that confirms a
 * supplier's quote. Each page keeps its request parameters in a per-user MemoryBuffer named after
 * the page, so that later requests and redirects can recover tbNo, supCode and partCode.
 * updateFinal shares the "FrmReviewSupXJ.detail" buffer with detail: it writes a "msg" value and
 * redirects, and detail shows that message once and then clears it. All data comes from the
 * SvrReviewSupXJ service entries and SvrTranXJ.download.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.ord.services.SvrTranXJ;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "询价单审核", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmReviewSupXJ extends CustomForm {

  // 查询界面BS
  @Override
  public IPage execute() throws Exception {
    // List page: it reads the search form, queries the search service and renders one row per
    // document, with links into modify and detail.
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.setPageTitle(Lang.as("询价单审核"));
    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine(Lang.as("点击内容对询价供应商进行的报价进行审核"));

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReviewSupXJ")) {
      jspPage.addScriptCode(html -> {
        html.print("clearNearHidden();");
        html.print("trPosition();");
      });
      VuiForm search = new VuiForm(jspPage.getContent());
      // strict(false) lets the form take a DataRow that has no predefined fields; the search
      // values are kept in the page's user buffer between requests.
      search.buffer(buff).action("FrmReviewSupXJ").dataRow(new DataRow()).strict(false);
      SsrFormStyleDefault style = search.defaultStyle();

      //TAB键页面跳转顺序设置（templateId）,若不设,会变成随输入框大小的顺序
      search.templateId(this.getClass().getSimpleName() + "_execute_search");
      // 查询项目设定
      search.addBlock(style.getSearchTextButton().field("SearchText_"));
      search.addBlock(style.getCodeName(Lang.as("供应商简称"), "SupCode_", DialogConfig.showSupDialog()).placeholder(Lang.as("请点击获取供应商")));
      search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

      // 初始化数据
      search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
      // The range defaults to the first day of the current month through today. loadConfig and
      // readAll run after this, so saved or submitted values override these defaults.
      search.dataRow().setValue("TBDate_To", new FastDate());

      // 读取配置
      search.loadConfig(this);
      // 读取用户提交过来的数据
      search.readAll(getRequest(), "submit");

      // 服务调用、检测
      DataRow headIn = new DataRow();
      // A copy is sent to the service, so adding Status_ does not put an extra value into the
      // form's own row.
      headIn.copyValues(search.dataRow());
      // Status_ is fixed at 1 for every search from this page, whatever the user enters.
      headIn.setValue("Status_", 1);
      // If the call fails, the page returns with only the service message and no grid.
      ServiceSign svr = TradeServices.SvrReviewSupXJ.search.callLocal(this, headIn);
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      DataSet dataOut = svr.dataOut();
      DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
      ItField it = new ItField(grid);
      StringField col1 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
      col1.setShortName("");
      // Links to modify with only the document number. The operation column below adds the row's
      // supplier code for detail.
      col1.createUrl((record, url) -> {
        url.setSite("FrmReviewSupXJ.modify");
        url.putParam("tbNo", record.getString("TBNo_"));
      });
      DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
      StringField col3 = new StringField(grid, Lang.as("询价供应商"), "SupName_", 10);
      BooleanField col7 = new BooleanField(grid, Lang.as("供应商确认"), "SupFinal_", 4);
      col7.setBooleanText(Lang.as("已确认"), Lang.as("未确认"));
      StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
      StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

      OperaField opera = new OperaField(grid);
      opera.setShortName("");
      opera.createUrl((record, url) -> {
        url.setSite("FrmReviewSupXJ.detail");
        url.putParam("tbNo", record.getString("TBNo_"));
        url.putParam("supCode", record.getString("SupCode_"));
      });
      // On phones the grid is rearranged into stacked lines. Fields not placed in these lines,
      // such as col3's partner col7 apart from the row shown, follow the grid's own phone
      // handling.
      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col1, opera);
        grid.addLine().addItem(col2, col5).setTable(true);
        grid.addLine().addItem(col3, col7).setTable(true);
        grid.addLine().addItem(col6);
      }

      // A message left in this buffer's "msg" key is shown once and cleared, so a page refresh
      // does not repeat it.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  /**
   * Shows one inquiry document with price statistics per item. tbNo must be present in this page's
   * buffer, otherwise only an error message is returned.
   */
  public IPage modify() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("FrmReviewSupXJ", Lang.as("询价单审核"));
    header.setPageTitle(Lang.as("查看询价单"));
    jspPage.addScriptFile("js/modifyDocument-7.js");
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReviewSupXJ.modify")) {
      // 获取缓存中的tbNo
      String tbNo = jspPage.getValue(buff, "tbNo");
      if ("".equals(tbNo)) {
        jspPage.setMessage(Lang.as("缓存出错，找不到要修改的询价单单号！"));
        return jspPage;

      }
      // The horizontal search form is bound to the same buffer and shows the document header as
      // read-only fields, except the date.
      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setCssClass("modify");
      search.setId("search");
      jspPage.setSearchWaitingId(search.getId());
      initHeadFields(search);

      // elseThrow(jspPage) ends the request with the service error instead of returning null data,
      // so the later code can rely on dataOut.
      DataSet dataOut = SpringBean.get(SvrTranXJ.class).download(this, DataRow.of("TBNo_", tbNo)).elseThrow(jspPage);

      search.setRecord(dataOut.head());
      // The header Status_ is passed to initBodyFields, where it decides whether item remarks can
      // be edited (only when it is 0).
      int status = dataOut.head().getInt("Status_");
      jspPage.addScriptCode(html -> {
        html.println("trPosition();");
      });
      // 主表
      UIForm acform = new UIForm(jspPage.getContent());
      acform.setId("deleteBody");
      // 明细_数据表格
      DataGrid grid = new DataGrid(acform);
      grid.setDataSet(dataOut);
      grid.setId("grid");
      // The page size is large so all items of a document appear on one page, which also keeps the
      // totals below consistent with what is visible.
      grid.getPages().setPageSize(10000);
      initBodyFields(grid, status);

      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp section = new UISheetHelp(toolbar);
      section.addLine(Lang.as("维护询价单的内容，生效前请先选择供应商"));

      // SupCode_ may hold several codes joined by commas. Each code is looked up in the supplier
      // cache and its short name is appended with "、". For example, "S1,S2" gives "name1、name2、",
      // with a trailing separator.
      String supCode = dataOut.head().getString("SupCode_");
      if (!"".equals(supCode)) {
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String arr[] = supCode.split(",");

        String supName = "";
        section.addLine(Lang.as("询价供应商："));
        for (String item : arr) {
          supName += sl.getOrDefault(SupInfoEntity::getShortName_, item) + "、";
        }

        section.addLine(supName);
      }

      // The quantity total is shown only when the document has items; with an empty DataSet the
      // section is left out.
      if (dataOut.size() > 0) {
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(Lang.as("数据合计"));
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();
        new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
      }

      // Shows and clears a pending message the same way as the list page, but from the modify
      // buffer.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }

    }
    return jspPage;
  }

  /**
   * Shows one supplier's quote for a document. tbNo and supCode come from the
   * "FrmReviewSupXJ.detail" buffer, which updateFinal also reads and writes. An empty supCode is
   * not rejected here; only tbNo is checked.
   */
  public IPage detail() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("FrmReviewSupXJ", Lang.as("询价单审核"));
    header.setPageTitle(Lang.as("查看询价详情"));
    jspPage.addScriptFile("js/modifyDocument-7.js");
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReviewSupXJ.detail")) {
      // 获取缓存中的tbNo、supCode
      String tbNo = jspPage.getValue(buff, "tbNo");
      String supCode = jspPage.getValue(buff, "supCode");
      if ("".equals(tbNo)) {
        jspPage.setMessage(Lang.as("缓存出错，找不到要修改的询价单单号！"));
        return jspPage;

      }
      UIFormHorizontal search = jspPage.createSearch(buff);
      search.setCssClass("modify");
      search.setId("search");
      jspPage.setSearchWaitingId(search.getId());

      // 主表字段
      new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
      new DateField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
      new StringField(search, Lang.as("询价供应商"), "SupName_").setReadonly(true);
      new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
      new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
      new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
      new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

      //查询询价主表、子表
      // 服务调用、检测
      LocalService svr = new LocalService(this, TradeServices.SvrReviewSupXJ.download.id());
      DataRow headIn = svr.dataIn().head();
      headIn.setValue("TBNo_", tbNo);
      headIn.setValue("SupCode_", supCode);
      if (!svr.exec()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }

      // 明细表字段
      DataSet dataOut = svr.dataOut();
      search.setRecord(dataOut.head());
      jspPage.addScriptCode(html -> {
        html.println("trPosition();");
      });
      // 主表
      UIForm acform = new UIForm(jspPage.getContent());
      acform.setId("form1");
      // 明细_数据表格
      DataGrid grid = new DataGrid(acform);
      grid.setDataSet(dataOut);
      grid.setId("grid");
      grid.getPages().setPageSize(10000);

      StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
      it.setAlign("center");
      it.setShortName("");
      DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
      StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
      col2.setReadonly(true);
      DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
      col3.setReadonly(true);
      DoubleField col4 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
      col4.setReadonly(true);
      BooleanField col5 = new BooleanField(grid, Lang.as("供应商确认"), "SupFinal_", 4);
      col5.setBooleanText(Lang.as("已确认"), Lang.as("未确认"));
      StringField col6 = new StringField(grid, Lang.as("状态"), "Status_", 4);
      // Status_ codes are shown as text: -1 as voided, 0 as unconfirmed, 1 as confirmed. Any other
      // value is printed as its raw number.
      col6.createText((record, html) -> {
        int status = record.getInt("Status_");
        switch (status) {
          case -1:
            html.println(Lang.as("作废"));
            break;
          case 0:
            html.println(Lang.as("未确认"));
            break;
          case 1:
            html.println(Lang.as("确认"));
            break;
          default:
            html.println(status + "");
        }
      });
      OperaField opera = new OperaField(grid);
      opera.setName(Lang.as("查看"));
      opera.setShortName("");
      // The supplier code comes from the buffer value captured by the lambda, not from the row, so
      // every item links to modifyBody with the same supplier.
      opera.createUrl((record, url) -> {
        url.setSite("FrmReviewSupXJ.modifyBody");
        url.putParam("tbNo", record.getString("TBNo_"));
        url.putParam("supCode", supCode);
        url.putParam("partCode", record.getString("PartCode_"));
      });
      // The grid's second line holds a blank cell followed by the remark. The remark's span is the
      // master line's field count minus one, so the remark fills every column after the first.
      AbstractGridLine line1 = grid.getLine(1);
      new StringField(line1, "", "blank");
      StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
      col12.setReadonly(true);
      line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
      // The phone layout replaces the wide table with stacked lines holding the sequence,
      // description and operation on top, then unit and quantity, then price and confirmation.
      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col1, opera);
        grid.addLine().addItem(col2, col3).setTable(true);
        grid.addLine().addItem(col4, col5).setTable(true);
      }

      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp section = new UISheetHelp(toolbar);
      section.addLine(Lang.as("对上游的报价进行确认"));
      UIFooter footer = jspPage.getFooter();
      // The confirm button appears only when the head's CusFinal flag is false. It submits form1
      // to updateFinal, which then redirects back here.
      boolean fnl = dataOut.head().getBoolean("CusFinal");
      if (!fnl) {
        footer.addButton(Lang.as("确认"), "javascript:submitForm('form1', '0', 'FrmReviewSupXJ.updateFinal')");
      }

      // The total is computed as on the modify page, over all items returned for this supplier.
      if (dataOut.size() > 0) {
        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption(Lang.as("数据合计"));
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();
        new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
      }

      // This is where the result message left by updateFinal in the shared detail buffer is
      // displayed and then cleared.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }

    }
    return jspPage;
  }

  /**
   * Shows one quoted item and lets the user void it. The same method both renders the page and
   * handles the form's own submit, which posts back to modifyBody.
   */
  public IPage modifyBody() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("FrmReviewSupXJ", Lang.as("询价单审核"));
    header.addLeftMenu("FrmReviewSupXJ.detail", Lang.as("查看询价详情"));
    header.setPageTitle(Lang.as("作废询价商品"));
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReviewSupXJ.modifyBody")) {
      // 获取缓存中的tbNo
      String tbNo = jspPage.getValue(buff, "tbNo");
      String supCode = jspPage.getValue(buff, "supCode");
      String partCode = jspPage.getValue(buff, "partCode");
      UIFormVertical search = new UIFormVertical(jspPage.getContent());
      search.setId("search");
      search.setAction("FrmReviewSupXJ.modifyBody");

      //查询询价主表、子表
      // 服务调用、检测
      ServiceSign svr = TradeServices.SvrReviewSupXJ.downloadSingle.callLocal(this, DataRow.of("TBNo_", tbNo, "SupCode_", supCode, "PartCode_", partCode));
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }
      DataRow headOut = svr.dataOut().head();
      search.setRecord(headOut);

      // 明细表字段
      new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
      // Shows "Desc_,Spec_" when a spec exists and only Desc_ otherwise, for example "Bolt,M8" or
      // "Bolt".
      new StringField(search, Lang.as("品名规格"), "desc").setReadonly(true).createText((record, html) -> {
        if (!"".equals(record.getString("Spec_"))) {
          html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
        } else {
          html.println(record.getString("Desc_"));
        }
      });
      new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
      new DoubleField(search, Lang.as("数量"), "Num_").setReadonly(true);
      new DoubleField(search, Lang.as("单价"), "OriUP_").setReadonly(true);
      BooleanField col5 = new BooleanField(search, Lang.as("供应商确认"), "SupFinal_");
      col5.setBooleanText(Lang.as("已确认"), Lang.as("未确认")).setReadonly(true);

      // readAll returns non-null only when the form was submitted, so cancelPart runs only after
      // the void button was pressed and never on the first view.
      if (search.readAll() != null) {
        ServiceSign svr2 = TradeServices.SvrReviewSupXJ.cancelPart
                .callLocal(this, DataRow.of("TBNo_", tbNo, "SupCode_", supCode, "PartCode_", partCode));
        if (svr2.isFail()) {
          jspPage.setMessage(svr2.message());
        } else {
          jspPage.setMessage(Lang.as("该商品已作废"));
          // After a successful void, the local head is marked -1 so the void button check below
          // hides the button without reloading the item. SupFinal_ is also set on the form's
          // current record for display.
          headOut.setValue("Status_", -1);
          search.current().setValue("SupFinal_", true);
        }
      }
      UIFooter footer = jspPage.getFooter();
      // The void button is offered only for items whose Status_ is 0, the unconfirmed state shown
      // on the detail page.
      if (headOut.getInt("Status_") == 0) {
        footer.addButton(Lang.as("作废"),
                String.format("javascript:submitForm('%s','modify')", search.getId()));
      }

      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp section = new UISheetHelp(toolbar);
      section.addLine(Lang.as("可在此对报价商品进行作废"));

    }
    return jspPage;
  }

  //更新供应商询价确认
  public IPage updateFinal() {
    // Confirms the current supplier's quote. It writes the outcome to the detail buffer's "msg"
    // and always redirects to detail, where the message is shown.
    JspPageDialog jspPage = new JspPageDialog(this);
    // The detail buffer is reused on purpose: it already holds the tbNo and supCode that detail
    // stored, and detail reads "msg" from the same buffer.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmReviewSupXJ.detail")) {
      String tbNo = jspPage.getValue(buff, "tbNo");
      String supCode = jspPage.getValue(buff, "supCode");
      ServiceSign svr = TradeServices.SvrReviewSupXJ.updateFinal
              .callLocal(this, DataRow.of("TBNo_", tbNo, "SupCode_", supCode));
      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
      } else {
        // On success the returned TBNo_ is the number of the generated supplier quote document. It
        // is placed both in the link's query string and in its text, for example
        // ".../TFrmPartSupply.modify?tbNo=X" with the visible text X.
        String sdNo = svr.dataOut().head().getString("TBNo_");

        String msgInfo = svr.dataOut().head().getString("MsgInfo");
        String msg = String.format("%s<a href=\"TFrmPartSupply.modify?tbNo=%s\">%s</a>！",
                Lang.as("供应商报价已确认，并已生成该供应商的采购报价单："), sdNo, sdNo);
        // Any extra MsgInfo from the service is appended after the link text; an empty MsgInfo
        // adds nothing.
        if (!"".equals(msgInfo)) {

          msg += msgInfo;
        }

        buff.setValue("msg", msg);

      }
      return new RedirectPage(this, "FrmReviewSupXJ.detail");
    }
  }

  /**
   * Header fields for the modify page. Only the document date is editable and required, and it
   * must match the yyyy-MM-dd pattern; the other fields are read-only.
   */
  private void initHeadFields(UIFormHorizontal search) {
    new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
    new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
            .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
    new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
    new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
    new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
    new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
  }

  /**
   * Builds the item grid with minimum, maximum and average price columns. The remark line is
   * editable only when the header status is 0. For the seven master columns added here, the remark
   * cell spans six columns, after a blank first cell.
   */
  private void initBodyFields(DataGrid grid, int status) {
    StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
    it.setAlign("center");
    it.setShortName("");
    DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
    StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
    col2.setReadonly(true);
    DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
    col3.setReadonly(true);
    DoubleField col4 = new DoubleField(grid, Lang.as("最低价"), "MinUP_", 3);
    col4.setReadonly(true);
    DoubleField col5 = new DoubleField(grid, Lang.as("最高价"), "MaxUP_", 3);
    col5.setReadonly(true);
    DoubleField col6 = new DoubleField(grid, Lang.as("平均价"), "AvgUP_", 3);
    col6.setReadonly(true);
    AbstractGridLine line1 = grid.getLine(1);
    new StringField(line1, "", "blank");
    StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
    col12.setReadonly(status != 0);
    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
    if (getClient().isPhone()) {
      grid.addLine().addItem(it, col1);
      grid.addLine().addItem(col2, col3).setTable(true);
      grid.addLine().addItem(col4, col5).setTable(true);
      grid.addLine().addItem(col6).setTable(true);
    }
  }


  @Override
  public String _call(String funcId) throws Exception {
    return super.callDefault(funcId);
  }
}
