/*
 * Serves the forecast-order screens: a searchable list, a document editor driven by status
 * buttons, product appends from the shopping flow, a material analysis that turns checked rows
 * into purchase documents, a forecast-versus-sales report and an Excel import. Most page actions
 * read inputs from the request and from per-user MemoryBuffer keys, call a TradeServices.SvrTranFO
 * or StockServices method, and either render the returned DataSet into a grid or write a
 * ResultMessage. The buffer keys tie the actions together: modify stores tbNo and cwCode under
 * "FrmTranFO.modify", which saveData, appendBody and deleteBody then read, so modify must have run
 * for a document before those calls. Messages cross redirects by being written as "msg" into the
 * target page's buffer, where the target shows them once and blanks them. The Excel import keeps a
 * map from manage number to the returned head, so rows sharing a manage number land in one
 * document.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Prototype scope means each lookup of this bean yields a fresh instance, so the tbNoMap field is
 * not shared between instances.
 */
@Webform(module = "TOrd", name = "预测订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTranFO extends CustomForm implements ShoppingForm, IimportExcel {

    /**
     * Builds the list page: a search row whose defaults are seeded here, a call to
     * SvrTranFO.search with that row, and a grid over the returned documents. The "FrmTranFO"
     * buffer used here is the same key where appendHead leaves a failure message, which is shown
     * near the end of this method and then cleared.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("预测订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UIFooter footer = jspPage.getFooter();
        // Append rights gate both the footer's add button, which leads to appendHead, and the
        // Excel import link.
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "FrmTranFO.appendHead");
            section.addUrl().setSite("FrmTranFO.importExcel").setName(Lang.as("Excel导入"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO")) {

            // 生成搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranFO").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the optional search blocks start hidden and use one template id; other
            // clients get the selectable display mode and a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The document-number field and the MaxRecord_ limit share one custom search block;
            // the values below seed "FO" and a 500-row limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("预测单号"), "tb_no_"), "MaxRecord_"));
            search.dataRow().setValue("tb_no_", "FO");
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "tb_date_from", "tb_date_to")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both date bounds default to today, so a first visit lists only documents dated today
            // until the range is widened.
            search.dataRow().setValue("tb_date_from", new FastDate()).setValue("tb_date_to", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("管理编号"), "manage_no_"));

            search.addBlock(formStyle.getString(Lang.as("仓别查询"), "wh_code_")
                    .dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("请点击获取仓别")))
                    .display(display);
            search.addBlock(StatusField.get("status_"));
            // The status filter starts at "-2"; the defaults in this method are written before
            // readAll so that submitted request values can take their place.
            search.dataRow().setValue("status_", "-2");
            // Creator and updater filters are offered only when the user's ShowAllCus option is
            // on.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "create_user_", DialogConfig.showUserDialog())
                        .placeholder(Lang.as("请点击获取制单人员"))).display(display);
                search.addBlock(formStyle
                        .getCodeName(Lang.as("更新人员"), "update_user_", DialogConfig.showUserDialog())
                        .placeholder(Lang.as("请点击获取更新人员"))).display(display);
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // A failed search ends the page with the service message instead of a grid.
            ServiceSign svr = TradeServices.SvrTranFO.search.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Each document number links to modify with tbNo as a URL parameter, which is how
            // modify learns which document to load.
            TBNoField col1 = new TBNoField(grid, Lang.as("预测单号"), "tb_no_", "status_");// 预测单号
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranFO.modify");
                url.putParam("tbNo", record.getString("tb_no_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");// 单据日期
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "sum_num_", 4);
            StringField col4 = new StringField(grid, Lang.as("仓别"), "wh_code_", 4);
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
            UserField col6 = new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
            UserField col7 = new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
            DateTimeField col8 = new DateTimeField(grid, Lang.as("更新时间"), "update_time_", 7);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "remark_");

            // Phones get a stacked layout of paired cells; other clients get a table whose columns
            // can be customised.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // 显示表格自定义
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("表格自定义"));
                url.setSite("FrmTranFO.setExecuteCustomGrid");
                List<AbstractField> items = new ArrayList<>();
                items.add(col4);
                items.add(col6);
                items.add(col7);
                items.add(col8);
                // The column manager loads the saved layout under the "FrmTranFO" key with col4,
                // col6, col7 and col8 passed in its list; the last argument reports whether any
                // rows came back.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranFO", items, grid.dataSet().size() > 0);
                // The remark row is hidden for any record whose remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
                // 合并表格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            jspPage.add("grid", grid);

            // The forecast achievement report link is added for phones and other clients alike.
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("预测达成分析"));
            url.setSite("FrmTranFO.searchPredictiveAnalysis");

            // 提示优化
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer, such as a failed appendHead's, is shown once and then
            // blanked so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Opens the shared column-customisation page for the list grid, using "FrmTranFO" as owner,
     * the same key execute loads the layout from.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("FrmTranFO", Lang.as("预测订单"));
        page.setOwnerPage("FrmTranFO");
        page.setAction("FrmTranFO.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 预测选商品
    public IPage selectProduct() throws TBNotSupportException {
        // The cw_code_ filter for the product picker comes from the cwCode value stored in the
        // buffer of the select page's owner page.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranFO.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(),
                gather.getOwnerPage()));
        return gather.exec("cw_code_", buff.getString("cwCode"));
    }

    /**
     * Creates an empty document and redirects straight into modify for it. The warehouse comes
     * from the user's local outbound warehouse setting, or from the company default warehouse when
     * that setting is blank or only whitespace.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.appendHead");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // trim is used only for the emptiness test; a non-blank local value is passed on
            // exactly as stored.
            String def = Utils.isEmpty(localWHCode.trim()) ? DefaultCWCode.getString(this) : localWHCode;
            DataRow headIn = new DataRow();
            headIn.setValue("wh_code_", def);
            ServiceSign svr = TradeServices.SvrTranFO.append.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranFO");
            }

            String tbNo = svr.dataOut().head().getString("tb_no_");
            // The new number is handed to modify as the tbNo URL parameter.
            return new RedirectPage(this, String.format("FrmTranFO.modify?tbNo=%s", tbNo));
        }

    }

    /**
     * Renders one document for editing or viewing. It loads the document by the tbNo resolved
     * through the "FrmTranFO.modify" buffer, applies any status button the user submitted, then
     * picks from the resulting status which buttons, editable columns and toolbar links to show.
     * Before returning it records warehouse, department and status in the same buffer for the
     * append and product-selection flows.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFO", Lang.as("预测订单"));
        header.setPageTitle(Lang.as("修改预测订单"));
        // 是否使用仓位自动区分数量
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.modify")) {

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo stops the page with a cache-error message, since every later service
            // call needs the document number.
            if ("".equals(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到要修改的预测单号！"));
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/fo/FrmTranFO.js");

            // 生成搜索条件
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setCssClass("modify");
            form.setId("search");
            jspPage.setSearchWaitingId(form.getId());

            // The download result supplies both the head shown in the form and the lines for the
            // grid.
            ServiceSign downloadSvr = TradeServices.SvrTranFO.download
                    .callLocal(this, DataRow.of("tb_no_", tbNo));
            if (downloadSvr.isFail())
                return jspPage.setMessage(downloadSvr.dataOut().message());
            DataSet dataOut = downloadSvr.dataOut();

            new StringField(form, Lang.as("预测单号"), "tb_no_").setReadonly(true);
            new DateField(form, Lang.as("单据日期"), "tb_date_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            new StringField(form, Lang.as("发货仓别"), "wh_code_").setDialog(DialogConfig.showPartStockDialog())
                    .setReadonly(true);
            new StringField(form, Lang.as("管理编号"), "manage_no_");
            new StringField(form, Lang.as("备注"), "remark_");
            new UserField(form, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(form, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);

            // 生成按钮，根据状态来显示表格是否可编辑
            ButtonField bt0 = new ButtonField(form.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranFO.saveData',this)");
            ButtonField bt1 = new ButtonField(form.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(form.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(form.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");

            // 撤销，作废，生效，数据改变
            ButtonField submit = form.readAll();
            // Stays 0 when nothing was submitted, so an ordinary load falls into the same branch
            // below as a revoke.
            int updateStatus = 0;
            if (submit != null) {
                updateStatus = Integer.parseInt(submit.getData());
                ServiceSign statusSvr = TradeServices.SvrTranFO.update_status.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // On failure updateStatus is reset to the stored status so the layout matches the
                // document as it is; on success only the in-memory head gets the new status,
                // without reloading.
                if (statusSvr.isFail()) {
                    updateStatus = dataOut.head().getInt("status_");
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(),
                            statusSvr.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("status_", updateStatus);
                }
            }

            form.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            // A draft (status 0) stays editable after an ordinary load or a revoke, losing only
            // the revoke button; every other case is view mode. Example: pressing the 1 button
            // succeeds, so status and updateStatus are both 1; the else branch writes 1 into the
            // form and removes save, 生效 and 作废, leaving revoke. A successful -1 removes revoke
            // too.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) { // 保存，撤单
                header.setPageTitle(Lang.as("修改预测订单"));
                form.getButtons().remove(bt3);
            } else {
                // The form's status is overwritten by the submitted value only when something was
                // submitted and the stored status is not 2.
                if (updateStatus != 0 && status != 2) {
                    status = updateStatus;
                    form.current().setValue("status_", status);
                }

                header.setPageTitle(Lang.as("查看预测订单"));
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                if (status == -1)
                    form.getButtons().remove(bt3);
            }
            // The status is read after the changes above so the page script starts in the matching
            // mode; the auto-save interval comes from the user's TranAutoSave setting.
            String status1 = form.current().getString("status_");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 表格部分
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranFO.deleteBody");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(500);

            // 添加表格数据
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center").setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            StringField col3;
            if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                col3 = new StringField(grid, Lang.as("仓别"), "cw_code_", 4);
                // readonly is true only when warehouse control is at detail level and the document
                // is a draft; the column receives its negation, so the warehouse cell is editable
                // in that one case and locked otherwise.
                boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(!readonly);
            } else {
                col3 = new StringField(grid, Lang.as("仓别"), "cw_code_", 0);
            }
            DoubleField col4 = new DoubleField(grid, Lang.as("当前库存"), "cur_stock_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("预测数量"), "num_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // The three quantity columns are editable only in draft status and call onGridEdit
            // when a value changes.
            col5.setReadonly(status != 0);
            DoubleField col6 = new DoubleField(grid, Lang.as("下月预测数量"), "next_num_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0);
            DoubleField col7 = new DoubleField(grid, Lang.as("下下月预测数量"), "nnext_num_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);
            // The delete column exists only for drafts, so fdDelete stays null otherwise; the
            // phone layout below checks the same status before placing it.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranFO.deleteBody',%s)",
                            record.getInt("it_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            // The remark link toggles the hidden second row whose id comes from the record number;
            // for record 3 it targets tr3_1.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            // An empty placeholder cell comes first so the remark sits under the data columns;
            // here the span uses the full master field count.
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                // 占位字段
            });
            new StringField(grid.getLine(1), Lang.as("备注"), "remark_", 2).setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones the quantity cells are drawn as raw inputs that report edits to
            // onGridEdit_phone with the field name and the company number; other clients hide the
            // remark row when remark_ is empty.
            if (this.getClient().isPhone()) {
                if (status == 0)
                    grid.addLine().addItem(it, col1, fdDelete);
                else
                    grid.addLine().addItem(it, col1);
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col5.getField(), record.getString(col5.getField()), getCorpNo());
                });
                col6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col6.getField(), record.getString(col6.getField()), getCorpNo());
                });
                col7.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                });
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // 提示优化
            String msg = jspPage.getValue(buff, "msg");
            // Messages left in this buffer, for example by searchMateriel when a document has no
            // BOM, are shown once and then blanked.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            // Adding lines from the product picker is offered only for drafts and only to users
            // with append rights.
            if (status == 0) {
                PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");
                if (ps.isAppend()) {
                    footer.addButton(Lang.as("增加"), "FrmTranFO.selectProduct");
                }

            }
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护预测订单"));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Sums num_ over every returned line, not only the visible page; three lines of 10, 5
            // and 2.5 give 17.5.
            double totalNum = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalNum += dataOut.getDouble("num_");
            }
            new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");

            // 建档/修改/作废 状态写购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.FO, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FO, tbNo);
            }

            // 生产预测分析
            if (status == 1) {
                boolean hasBom = false;
                List<DataRow> list = dataOut.records().stream().filter(item -> item.getInt("BomLevel_") > 0).toList();
                if (list.size() > 0) {
                    hasBom = true;
                }
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName(Lang.as("物料分析"));
                url1.setSite("FrmTranFO.searchMateriel");
                url1.putParam("tbNo", tbNo);
                url1.putParam("hasBom", String.valueOf(hasBom));
            }
            // cwCode stored here is read back by appendBody for each stock lookup.
            DataRow head = dataOut.head();
            buff.setValue("cwCode", head.getString("wh_code_"));
            buff.setValue("deptCode", head.getString("DeptCode_"));
            buff.setValue("deptName", head.getString("DeptName"));
            buff.setValue("status", head.getInt("status_"));
        }

        return jspPage;
    }

    // 保存修改内容
    @SuppressWarnings("deprecation")
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.modify")) {
            String tbNo = dataSet.head().getString("tb_no_");
            // Validation stops at the first problem and nothing is saved: a missing number, a date
            // not shaped like yyyy-MM-dd, or any bad line.
            if ("".equals(tbNo)) { // 单号无值
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataSet.head().getString("tb_date_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = TradeServices.SvrTranFO.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            // When the stored copy cannot be loaded, the service message is printed as plain text
            // instead of a ResultMessage.
            if (svr1.isFail()) { // 无法获取预测单资料
                getResponse().getWriter().print(svr1.message());
                return null;
            }

            DataSet dbData = svr1.dataOut();
            // Any head field the client sends replaces the stored head value.
            dbData.head().copyValues(dataSet.head());

            // 表体操作
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("it_", "num_", "next_num_", "nnext_num_", "remark_"))
                defs.add(code);
            dataSet.first();
            while (dataSet.fetch()) {
                // Each line needs a numeric num_ and an it_ present in the stored document; a line
                // with it_ 7 that the stored copy lacks stops the save with 7 in the message, and
                // lines already checked are not saved either.
                if (Utils.isNotNumeric(dataSet.getString("num_"))) {
                    rm.setMessage(
                            String.format(Lang.as("数量%s传入错误,请检查并输入数字"), dataSet.getString("num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (!dbData.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // locate left dbData on the matching line, so copyRecord overwrites that line with
                // only the fields listed in defs.
                dbData.copyRecord(dataSet.current(), defs);
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                if (cwCtrl) {
                    // cw_code_ is taken from the client only when detail warehouses are enabled
                    // and the JSON actually has that column.
                    if (dataSet.fields().exists("cw_code_")) {
                        dbData.setValue("cw_code_", dataSet.getString("cw_code_"));
                    }
                }
            }
            ServiceSign svr = TradeServices.SvrTranFO.modify.callLocal(this, dbData);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else
                rm.setMessage(svr.message());
            // Writes cwCode even when the save failed, reading wh_code_ from the head;
            // selectProduct later reads this cwCode from the same buffer key.
            buff.setValue("cwCode", dbData.head().getString("wh_code_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 添加表体内容
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty pick list is rejected before any service call.
            if (items.size() <= 0) {
                sh.addMessage(Lang.as("请选择商品再添加"));
                return;
            }
            ServiceSign tranFO = TradeServices.SvrTranFO.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (tranFO.isFail()) {
                sh.addMessage(tranFO.message());
                return;
            }

            DataSet dsTranFO = tranFO.dataOut();
            ServiceSign cwSvr = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (cwSvr.isFail()) {
                sh.addMessage(cwSvr.message());
                return;
            }
            // The head's warehouse must appear in the default part warehouse list, otherwise
            // nothing is added.
            if (!cwSvr.dataOut().locate("CWCode_", dsTranFO.head().getString("wh_code_"))) {
                sh.addMessage(Lang.as("仓别不存在"));
                return;
            }

            // 是否使用仓位自动区分数量
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                ServiceSign partSvr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.FO.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (partSvr.isFail()) {
                    sh.addMessage(partSvr.message());
                    // A failed lookup abandons the whole batch, including products already merged
                    // in memory, since the save below is never reached.
                    return;
                }
                DataSet partData = partSvr.dataOut();
                // Merge example: a line for part A with num_ 5 plus a pick of A with 2 becomes 7.
                // locate also moves the cursor, which is why setValue then writes to that line.
                if (dsTranFO.locate("part_code_", partCode)) {
                    dsTranFO.setValue("num_", dsTranFO.getDouble("num_") + num);
                } else {
                    // A part for which the lookup returns no row is skipped without a message.
                    if (!partData.eof()) {
                        dsTranFO.append();
                        dsTranFO.copyRecord(partData.current(), new String[]{"Desc_", "Spec_", "Unit_", "Stock_"}, new String[]{"desc_", "spec_", "unit_", "cur_stock_"});
                        // After append the record number equals the new row count, so with three
                        // existing lines the new line gets it_ 4; final_ starts false.
                        dsTranFO.setValue("it_", dsTranFO.recNo()).setValue("part_code_", partCode).
                                setValue("tb_no_", tbNo).setValue("num_", num).setValue("final_", false);
                        // With detail warehouses on, the line takes the warehouse the lookup
                        // returned; otherwise it inherits the head warehouse.
                        if(cwctrl) {
                            dsTranFO.setValue("cw_code_", partData.getString("CWCode_"));
                        } else {
                            dsTranFO.setValue("cw_code_", dsTranFO.head().getString("wh_code_"));
                        }
                    }
                }
            }
            ServiceSign svr = TradeServices.SvrTranFO.modify.callLocal(this, dsTranFO);
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsTranFO.size());
            // The cart entry is rewritten with the new line count, the same figure modify writes
            // for drafts.
            Application.getBean(this, ShoppingImpl.class).write(TBType.FO, tbNo, dsTranFO.size());
        }
    }

    // 删除表体
    public IPage deleteBody() throws IOException {
        ResultMessage rm = new ResultMessage();
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            ServiceSign svr = TradeServices.SvrTranFO.deleteBody.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                rm.setResult(false);
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }

        this.getResponse().getWriter().print(rm);
        return null;
    }

    // 物料分析
    public IPage searchMateriel() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/fo/FrmTranFO_searchMateriel.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();"); // 勾选修改行背景颜色
            html.print("trPosition();"); // 更新表格序号
        });
        // The injected copyReqNumToReqNum_ starts at row index 1 on other clients and 0 on phones;
        // only rows whose purchase status text is 待转采购 get the suggested ReqNum copied into their
        // ReqNum_ input and are marked for editing.
        jspPage.addScriptFunction(html -> {
            html.print("function copyReqNumToReqNum_() {");
            html.print("    showMsg('');"); // 清除提示
            html.print("    var rows;");
            html.print("    var i = 1;");
            html.print("    if(isPhone()){");
            html.print("        rows = $('.scrollArea li');");
            html.print("        i=0;");
            html.print("    } else {");
            html.print("        rows = $('.dbgrid tr');");
            html.print("    }");
            html.print("    for (i; i < rows.length; i++) {");
            html.print("        var row = new GridRow(rows[i]);");
            html.print("        if (row.get('pur_status_') == '待转采购'){");
            html.print("            $(rows[i]).attr('role', 'edit');");
            html.print("            $(rows[i]).find('input[name=ReqNum_]').val(row.get('ReqNum'));");
            html.print("        }");
            html.print("    }");
            html.print("    showMsg('%s');", Lang.as("建议采购复制到请购数量,操作成功！"));
            html.print("}");
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("物料分析"));
        // The modify buffer is opened only so a message can be left there when this page refuses
        // to run and redirects back.
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmTranFO.searchMateriel")) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                // 判断是否有BOM
                String hasBom = jspPage.getValue(buff, "hasBom");
                // Only the exact text true passes, after trimming; anything else returns to modify
                // with the no-BOM message.
                if (!"true".equals(hasBom.trim())) {
                    modifyBuff.setValue("msg", Lang.as("产品没有BOM,不能做物料分析！"));
                    return new RedirectPage(this, "FrmTranFO.modify");
                }
                // 获取数据
                String pid = this.getRequest().getParameter("pid");
                String PartCode = this.getRequest().getParameter("part_code_");

                // 生成搜索条件
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmTranFO.searchMateriel").buffer(buff).dataRow(new DataRow()).strict(false);
                // For a drill-down the search row is seeded with the part and the three quantities
                // that the + link put in the num, nextNum and nnextNum parameters.
                if (!Utils.isEmpty(PartCode)) {
                    search.dataRow().setValue("part_code_", PartCode).setValue("num_", jspPage.getValue(buff, "num"))
                            .setValue("next_num_", jspPage.getValue(buff, "nextNum"))
                            .setValue("nnext_num_", jspPage.getValue(buff, "nnextNum"));
                }
                search.templateId(this.getClass().getSimpleName() + "_searchMateriel_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("材料类别"), "levelStatus_")
                                .toMap("0", Lang.as("所有类别")).toMap("1", Lang.as("原料")).toMap("2", Lang.as("半成品"))));
                // The category defaults to 1, the 原料 entry of the map.
                search.dataRow().setValue("levelStatus_", "1");

                search.addBlock(formStyle.getString(Lang.as("预测单号"), "tbNo").readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                search.dataRow().setValue("tbNo", tbNo);
                if (this.getClient().isPhone()) {
                    // The phone flag is sent to the service inside the search row.
                    search.dataRow().setValue("IsPhone_", true);
                }
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                DataSet dataOut = new DataSet();
                ServiceSign svr = TradeServices.SvrTranFO.searchMaterials.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();

                // 添加表格数据
                UIForm formGrid = new UIForm(jspPage.getContent());
                formGrid.setId("formGrid");
                DataGrid grid = jspPage.createGrid(formGrid, dataOut);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                // The checkbox value joins part code and requested quantity with a backtick, which
                // createDA splits apart.
                select.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print(
                            "<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s' />",
                            record.getString("part_code_"), record.getString("ReqNum_"));
                });

                OperaField col0 = new OperaField(grid);
                col0.setWidth(2);
                col0.setField("opera2");
                col0.setName("");
                // Rows with IsPartCode_ set get a + link that opens their components; the link id
                // nests under pid when pid consists only of digits and hyphens, so pid 2 and
                // record 3 give 2-3, while a top-level page gives just 3.
                col0.createUrl((record, url) -> {
                    if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                        col0.setValue("+");
                        UrlRecord ur1 = new UrlRecord();
                        ur1.setSite("FrmTranFO.searchMateriel");
                        ur1.putParam("part_code_", record.getString("part_code_"));
                        ur1.putParam("num", record.getString("num_"));
                        ur1.putParam("nextNum", record.getString("next_num_"));
                        ur1.putParam("nnextNum", record.getString("nnext_num_"));
                        String url1 = ur1.getUrl();

                        String it = (pid == null || !pid.matches("[\\d-]+") ? "" : pid + "-")
                                + record.dataSet().recNo();
                        url.setSite(String.format("javascript:showBillDetailed('%s','%s')", it, url1))
                                .setCssStyle("font-size: 1.6rem");
                    } else {
                        col0.setValue("");
                    }
                });

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("料号"), "part_code_", 4);
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("单位"), "unit_", 2);
                DoubleField col4 = new DoubleField(grid, Lang.as("预测数量"), "num_", 4);
                AbstractField col5 = new DoubleField(grid, Lang.as("建议采购"), "ReqNum", 4);
                col5.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                DoubleField col6 = new DoubleField(grid, Lang.as("请购数量"), "ReqNum_", 4);
                col6.setReadonly(false);
                col6.getEditor().setOnUpdate("onGridEdit(this)");
                DoubleField col7 = new DoubleField(grid, Lang.as("下月预测数量"), "next_num_", 4);
                AbstractField col8 = new DoubleField(grid, Lang.as("下月建议采购"), "nextReqNum", 4);
                col8.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                DoubleField col9 = new DoubleField(grid, Lang.as("下下月预测数量"), "nnext_num_", 4);
                AbstractField col10 = new DoubleField(grid, Lang.as("下下月建议采购"), "NnextReqNum", 4);
                col10.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                StringField col11 = new StringField(grid, Lang.as("采购状态"), "pur_status_", 5);
                // Status 0 shows 待转采购, 1 shows 已转采购, and any other value 不需采购; the first text is
                // what copyReqNumToReqNum_ compares against.
                col11.createText((record, html) -> {
                    String text = "";
                    int purStatus = record.getInt("pur_status_");
                    if (purStatus == 0)
                        text = Lang.as("待转采购");
                    else if (purStatus == 1)
                        text = Lang.as("已转采购");
                    else
                        text = Lang.as("不需采购");
                    html.println("%s", text);
                });

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                }

                // 生成采购单
                UIFooter footer = jspPage.getFooter();
                // The grid form posts checked rows to createDA, while the save button posts edited
                // ReqNum_ values to updateData through the page script.
                footer.setCheckAllTargetId("checkBoxName");
                formGrid.setAction("FrmTranFO.createDA");
                footer.addButton(Lang.as("生成采购单"), String.format("javascript:submitForm('%s')", formGrid.getId()));
                footer.addButton(Lang.as("保存"), "javascript:updateData('FrmTranFO.updateData')");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("建议采购->请购数量")).setSite("javascript:copyReqNumToReqNum_()")
                        .setTitle(Lang.as("将建议采购栏位的值赋到请购数量栏位的值"));
                // 提示优化
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    // 生成采购单
    public IPage createDA() {
        try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchMateriel")) {
            // 获取单号
            String foNo = buffDetail.getString("tbNo");
            // 获取勾选的数据
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With no checked rows it returns to the analysis with a prompt and calls no service.
            if (items == null || items.length == 0) {
                buffDetail.setValue("msg", Lang.as("请选择要生成采购订单的记录！"));
                return new RedirectPage(this, "FrmTranFO.searchMateriel");
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Example: P001`12 gives part P001 with 12; P001` splits to one element because
                // split drops trailing empty strings, so ReqNum_ becomes 0.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                if (arr.length > 1)
                    dataIn.setValue("ReqNum_", arr[1]);
                else
                    dataIn.setValue("ReqNum_", 0);
            }
            dataIn.head().setValue("foNo", foNo);

            ServiceSign svr = TradeServices.SvrTranFO.appendDA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffDetail.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranFO.searchMateriel");
            }

            // 提示优化
            StringBuilder msg = new StringBuilder(Lang.as("生成订单成功，订单单号为："));
            DataSet dataOut = svr.dataOut();
            for (DataRow rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                // Numbers starting with the DA type name link to the TFrmTranDA editor; every
                // other returned number links to FrmTranDB.
                if (tbNo.startsWith(TBType.DA.name()))
                    msg.append(
                            String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                else
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo,
                            tbNo));
            }
            buffDetail.setValue("msg", msg.toString());
            return new RedirectPage(this, "FrmTranFO.searchMateriel");
        }
    }

    // 保存请购数据
    @SuppressWarnings("deprecation")
    public Object updateData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchMateriel")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) { // 预测单号无值
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("part_code_", "ReqNum_"))
            defs.add(code);

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = TradeServices.SvrTranFO.updateReqNum.callLocal(this, dataIn);

        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else
            rm.setMessage(svr.message());

        return new JsonPage(this).setData(rm);
    }

    // 预测达成分析
    public IPage searchPredictiveAnalysis() throws ServiceExecuteException {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFO", Lang.as("预测订单"));
        header.setPageTitle(Lang.as("预测达成分析"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchPredictiveAnalysis")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranFO.searchPredictiveAnalysis");
            new StringField(search, Lang.as("商品搜索"), "SearchText_");
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "tb_date_from");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof());
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "tb_date_to");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof());
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            ButtonField btnSubmit = new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The whole search row, including SearchText_ and the date bounds, is sent to the
            // service.
            ServiceSign svr = TradeServices.SvrTranFO.searchPredictiveAnalysis.callLocal(this, search.current());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            DoubleField col2 = new DoubleField(grid, Lang.as("预测数量"), "forecastNum", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("订单数量"), "ordNum", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("出货数量"), "tranNum", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            // 提示优化
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Maps a manage number to the head row the import service returned for it, so later Excel rows
     * with the same manage number reuse that document number instead of creating a new one.
     */
    private Map<String, DataRow> tbNoMap = new HashMap<>();

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);

        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addUrl().setSite("FrmTranFO").setName(Lang.as("预测订单"));
        page.addColumn("manage_no_", Lang.as("管理编号*"));
        page.addColumn("tb_date_", Lang.as("单据日期"));
        page.addColumn("HRemark_", Lang.as("单头备注"));
        page.addColumn("wh_code_", Lang.as("仓库"));
        page.addColumn("part_code_", Lang.as("料号*"));
        page.addColumn("num_", Lang.as("预测数量*"));
        page.addColumn("next_num_", Lang.as("下月预测数量"));
        page.addColumn("nnext_num_", Lang.as("下下月预测数量"));
        page.addColumn("BRemark_", Lang.as("单身备注"));

        return page.show();
    }

    /**
     * No preparation is done before rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Imports one spreadsheet row. The lock key joins company, file id and manage number with
     * dots, e.g. C1.F9.M1, so rows of one manage number in one file are handled one at a time. Any
     * exception becomes a failed result carrying its message; success reports the head's UID_.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            String lockKey = String.join(".", handle.getCorpNo(), current.getString("file_id_"),
                    current.getString("manage_no_"));
            DataRow dataOut = importData(handle, current, lockKey);
            return ImportResult.succeed(dataOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * Takes the Redis lock, then either reuses the document number cached for this manage number
     * or creates a new FO number, and hands the row to the import service. The returned head
     * replaces the cached entry, and the lock key is deleted in finally whether the import
     * succeeded or not.
     */
    private DataRow importData(IHandle handle, DataRow current, String lockKey) throws Exception {
        String manageNo = current.getString("manage_no_");
        try (Jedis redis = JedisFactory.getJedis()) {
            // 同一管理编号加锁，未取得锁时重试
            Long lock = redis.setnx(lockKey, "lock");
            // setnx returns 0 when another row already holds the key. The retry waits briefly on
            // the same connection, with no retry limit, until the holder
            // deletes the key or the 5-second expiry clears it.
            while (lock == 0) {
                Thread.sleep(100);
                lock = redis.setnx(lockKey, "lock");
            }
            // The expiry is set only after the lock is won, bounding how long a holder that never
            // deletes the key can block other rows.
            redis.expire(lockKey, 5);
            try {
                String tbNo = "";
                // 缓存存在
                if (tbNoMap.containsKey(manageNo)) {
                    tbNo = tbNoMap.get(manageNo).getString("tb_no_");
                } else {
                    // 新单号
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.FO);
                }
                current.setValue("tb_no_", tbNo);
                var svr = TradeServices.SvrTranFO.importTranFO.callLocal(handle, current);
                // A failed call throws here, so the cache is not updated and importExecute turns
                // the exception into a failed result.
                DataRow headOut = svr.getHeadOutElseThrow();
                tbNoMap.put(manageNo, headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                redis.del(lockKey);
            }
        }
    }

    /**
     * No follow-up runs after the rows are imported.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
                            ResultMessage result) throws Exception {
    }

}
