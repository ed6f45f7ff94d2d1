/*
 * Serves the web pages for inquiry documents, from list through editing, backed by the SvrTranXJ
 * service. execute lists documents with a search form, and selectSup lists suppliers as checkboxes
 * that post to appendHead. appendHead creates a document head and redirects to modify, which shows
 * the head and body and handles status buttons. saveData, deleteBody and appendBody take the
 * document number from the per-user "FrmTranXJ.modify" buffer. Each of them downloads the whole
 * document, edits the DataSet in memory and sends it back through modify. Messages for the list
 * page travel under the "msg" key of the "FrmTranXJ" buffer and are cleared once shown.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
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

import com.sytenix.ord.services.SvrTranXJ;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in module TPur and gated by a permission. Prototype scope gives each
 * bean lookup its own instance, so no two lookups share one. Implementing ShoppingForm is what
 * requires the appendBody override further down.
 */
@Webform(module = "TPur", name = "询价单", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmTranXJ extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: the search form, then a call to SvrTranXJ.search with the form's row,
     * then a grid whose document numbers link to modify. A failed search returns the page with
     * only its message and no grid.
     */
    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);
        var header = page.<UIHeader>getHeader();
        header.setPageTitle(Lang.as("询价单"));
        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmTranXJ.selectSup");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品询价单登记"));

        // This buffer key is also written by appendHead, so an error raised there shows up as this
        // page's message after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ")) {
            page.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 查询条件
            var search = new VuiForm(page.getContent());
            search.buffer(buff).action("FrmTranXJ").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault theme = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(theme.getSearchTextButton().field("SearchText_"));
            search.addBlock(theme.getCodeName(Lang.as("供应商简称"), "SupCode_", new String[]{DialogConfig.showSupDialog()})
                    .placeholder(Lang.as("请点击获取供应商")));
            search.addBlock(theme.getDateRange(Lang.as("日期范围"),
                            "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
            );
            // Defaults cover the current month, from its first day to today; they are set before
            // loadConfig and readAll so submitted or buffered values can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");

            // 读取外部请求
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataOut = SpringBean.get(SvrTranXJ.class).search(this, search.dataRow()).elseThrow(page);
            if (dataOut.isFail()) {
                page.setMessage(dataOut.message());
                return page;
            }

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
            col1.setShortName("");
            // Each number links to FrmTranXJ.modify with a tbNo parameter, which modify resolves
            // into its own buffer key.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranXJ.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("询价供应商"), "SupName", 10);

            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            // Extra grid lines are added only for phone clients, stacking the columns into rows.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col6);
            }
            // The message is shown once and then blanked in the buffer, so a reload does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Lists suppliers from the getSupList service with one checkbox per row. The footer's next
     * button submits form "form2" to appendHead, which reads the ticked codes.
     */
    public IPage selectSup() {
        var page = new UICustomPage(this);
        var header = page.<UIHeader>getHeader();
        header.addLeftMenu("FrmTranXJ", Lang.as("询价单"));
        header.setPageTitle(Lang.as("选择互联供应商"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可批次选择互联供应商登记询价单"));
        UIFooter footer = page.getFooter();
        // 'form2' must match the id given to form1 below, or the submit would not find the
        // checkboxes.
        footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2','1','FrmTranXJ.appendHead')");
        // The check-all control targets the same checkBoxName used by every row's checkbox.
        footer.setCheckAllTargetId("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.selectSup")) {
            page.addScriptCode((html) -> html.println("trCheck();"));

            // 查询条件
            var search = new VuiForm(page.getContent());
            search.buffer(buff).action("FrmTranXJ.selectSup").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSup_search");
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));

            // 读取外部请求
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取服务数据
            ServiceSign svr = TradeServices.SvrReviewSupXJ.getSupList.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            var form1 = new UIForm(page.getContent());
            form1.setId("form2");
            var grid = page.createGrid(form1, dataOut);
            ItField it = new ItField(grid);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The checkbox value is the supplier's Code_, and appendHead receives all ticked
            // values under the name checkBoxName.
            opera.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_")
                );
            });
            SupField col1 = new SupField(grid, Lang.as("供应商名称"), "Code_", "Name_");
            StringField col2 = new StringField(grid, Lang.as("企业编号"), "VineCorp_", 4);
            StringField col3 = new StringField(grid, Lang.as("主责人员"), "Contact_", 6);
            StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
            StringField col5 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Turns the ticked supplier codes into one new document and redirects to its edit page. Errors
     * are stored in the list page's buffer and the user is sent back to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ")) {
            String[] supCodes = this.getRequest().getParameterValues("checkBoxName");
            // Without any ticked box the browser sends no checkBoxName values, so the null or
            // empty case stops here before the trailing-comma cut below could fail on an empty
            // builder.
            if (supCodes == null || supCodes.length == 0) {
                buff.setValue("msg", Lang.as("请先选择供应商！"));
                return new RedirectPage(this, "FrmTranXJ");
            }
            StringBuilder supCode = new StringBuilder();
            for (String item : supCodes) {
                supCode.append(item).append(",");
            }

            // For ticked codes A and B the builder holds "A,B," and subSequence drops the last
            // character, sending SupCode_ as "A,B".
            DataSet dataOut = SpringBean.get(SvrTranXJ.class)
                    .append(this, new DataRow().setValue("SupCode_", supCode.subSequence(0, supCode.length() - 1)));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmTranXJ");
            }
            // The service returns the new document number in its head, and the redirect passes it
            // as tbNo to modify.
            String tbNo = dataOut.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranXJ.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Shows one document for editing or viewing, applies a status change if a submit button was
     * pressed, and keeps the shopping-cart count for this document in step with its state.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranXJ", Lang.as("询价单"));
        // 加载 js 文件
        page.addScriptFile("js/modifyDocument-7.js");
        page.addScriptFile("js/pur/FrmTranSA_modify-1.js");
        // 从缓存中读取内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranXJ.modify")) {
            // tbNo is resolved through the page and the "FrmTranXJ.modify" buffer; saveData,
            // deleteBody and appendBody later read it back from that buffer alone.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的询价单单号！"));
                return page;
            }

            // 创建表单
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            this.initHeadFields(search);

            // bt0 and bt2 are set to type button and act through script calls; bt1 and bt3 keep
            // their default type and carry status values "1" and "0".
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranXJ.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");
            // 读取rpc服务
            DataSet dataOut = SpringBean.get(SvrTranXJ.class).download(this, new DataRow().setValue("TBNo_", tbNo)).elseThrow(page);
            // 读取客户端发来的按钮操作
            ButtonField submit = search.readAll();
            if (submit != null) {
                // 执行修改单据状态的服务
                int updateStatus = Integer.parseInt(submit.getData());
                DataSet statusSvr = SpringBean.get(SvrTranXJ.class)
                        .update_status(this, new DataRow().setValue("Status_", updateStatus).setValue("TBNo_", tbNo));
                if (statusSvr.isFail()) {
                    // The button's name fills the first placeholder, so the message reads as that
                    // action failing or succeeding.
                    page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), statusSvr.message()));
                } else {
                    page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新读取rpc服务
            dataOut = SpringBean.get(SvrTranXJ.class).download(this, new DataRow().setValue("TBNo_", tbNo)).elseThrow(page);
            search.setRecord(dataOut.head());   // 须在状态修改之后设置，否则状态修改无法反馈到界面上
            // Status decides the title, the buttons left, the editability of the body and whether
            // products can be added: 0 means editable.
            int status = dataOut.head().getInt("Status_");
            // The script receives the status and the auto-save interval from the user's
            // TranAutoSave option.
            page.addScriptCode((html) -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // In the editable state only revoke is removed. Otherwise save, activate and cancel
            // are removed, and status -1 also loses revoke, so revoke remains only for statuses
            // other than 0 and -1.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改询价单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看询价单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // 表体内容
            UIForm acform = new UIForm(page.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranXJ.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every body line on one page, so the grid and the total
            // cover the whole document.
            grid.getPages().setPageSize(10000);
            this.initBodyFields(grid, status);
            UIFooter footer = page.getFooter();

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护询价单的内容"));
            // SupCode_ holds the comma-joined codes written by appendHead. Each code is looked up
            // in one batch of supplier entities and the short names are joined with 、, so "A,B"
            // gives two names, each followed by 、.
            String supCode = dataOut.head().getString("SupCode_");
            if (!"".equals(supCode)) {
                var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String[] arr = supCode.split(",");
                StringBuilder supName = new StringBuilder();
                section.addLine(Lang.as("询价供应商："));
                for (String item : arr) {
                    supName.append(sl.getOrDefault(SupInfoEntity::getShortName_, item)).append("、");
                }
                section.addLine(supName.toString());
            }
            //数据合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                var sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                new StrongItem(section3)
                        .setName(Lang.as("数量汇总"))
                        .setValue(sum.getDouble("Num_"))
                        .setId("totalNum");
            }
            // Adding products is offered only while the document is editable.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranXJ.selectProduct");
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 获取购物车信息
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // While editable, the cart entry for this XJ document holds its line count; in any
            // other state the entry is deleted.
            if (status == 0) {
                // 填充单据商品数量信息
                shop.write(TBType.XJ, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.XJ, tbNo);
            }
        }
        return page;
    }

    /**
     * Saves edits sent as JSON in the data parameter: the head values and, per line, Num_ and
     * Remark_. It answers with a JsonPage; early errors are printed straight to the response and
     * null is returned.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranXJ.modify")) {
            // tbNo comes only from the buffer here, so it must already have been stored under
            // "FrmTranXJ.modify" for this user.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // 读取rpc服务
            DataSet dataOut = SpringBean.get(SvrTranXJ.class).download(this, new DataRow().setValue("TBNo_", tbNo)).elseThrow();
            if (dataOut.isFail()) {
                rm.setMessage(dataOut.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // Client head values are copied over the freshly downloaded head, so every other
            // server field stays as loaded.
            dataOut.head().copyValues(dataSet.head());
            // Only Num_ and Remark_ are copied into body lines; other columns keep the server's
            // values.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "Remark_")) {
                defs.add(code);
            }
            // The cursor is rewound so the fetch loop visits each submitted row in turn.
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are matched by It_. If the client sends It_ 3 and no server line has it,
                // the save stops here and nothing is sent to modify.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            DataSet modifyDataOut = SpringBean.get(SvrTranXJ.class).modify(this, dataOut).elseThrow();
            if (modifyDataOut.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(modifyDataOut.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Removes the body lines whose It_ values arrive as the it parameters, then saves the rest
     * through modify. The result is printed directly and null is returned, so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog page = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranXJ.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 读取rpc服务
            DataSet dataOut = SpringBean.get(SvrTranXJ.class).download(this, new DataRow().setValue("TBNo_", tbNo)).elseThrow();
            if (dataOut.isFail()) {
                rm.setMessage(dataOut.message());
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
            }
            // Values with no matching line are skipped, and no it parameter at all still leads to
            // a modify call with the lines unchanged.
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it)) {
                        dataOut.delete();
                    }
                }
            }
            DataSet modifyDataOut = SpringBean.get(SvrTranXJ.class).modify(this, dataOut).elseThrow();
            if (modifyDataOut.isFail()) {
                rm.setMessage(modifyDataOut.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result flag is true on both branches, and the message carries whether the save
            // worked.
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Delegates product picking to the SelectPage built by SelectPageFactory for this form and
     * action.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranXJ.selectProduct");
        return gather.exec();
    }

    /**
     * Merges shopping items into the document in the buffer and saves it through modify. An empty
     * item list returns without any message. Any exception is turned into a message on the handle
     * instead of being thrown.
     */
    @Override
    public void appendBody(JspPageDialog page, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranXJ.modify")) {
                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的进货单号！"));
                    return;
                }

                DataSet dataOut = SpringBean.get(SvrTranXJ.class).download(this, new DataRow().setValue("TBNo_", tbNo)).elseThrow();
                if (dataOut.isFail()) {
                    sh.addMessage(dataOut.message());
                    return;
                }
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    // Each part is looked up before the merge. One failed lookup returns before
                    // modify, so none of the items are saved.
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, new DataRow().setValue("PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // The arrays pair by index: the product's Code_ goes to PartCode_, and Desc_,
                    // Spec_ and Unit_ keep their names.
                    String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_"};
                    String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_"};
                    // A part already on the document has its quantity raised: a line with Num_ 2
                    // and an item with 3 becomes 5, and no new line is added.
                    if (dataOut.locate("PartCode_", item.getPartCode())) {
                        dataOut.setValue("Num_", dataOut.getDouble("Num_") + item.getNum());
                    } else {
                        dataOut.append();
                        dataOut.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // It_ takes the appended row's position, so a document with four lines
                        // gets It_ 5.
                        dataOut.setValue("It_", dataOut.recNo());
                        dataOut.setValue("TBNo_", tbNo);
                        dataOut.setValue("Num_", item.getNum());
                        // New lines start with zero prices and Final_ false; the inquiry has not
                        // been answered yet.
                        dataOut.setValue("MinUP_", 0);
                        dataOut.setValue("MaxUP_", 0);
                        dataOut.setValue("AvgUP_", 0);
                        dataOut.setValue("Final_", false);
                        dataOut.setValue("Remark_", "");
                    }
                }
                DataSet modifyDataOut = SpringBean.get(SvrTranXJ.class).modify(this, dataOut).elseThrow();
                if (modifyDataOut.isFail()) {
                    sh.addMessage(modifyDataOut.message());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // The count reported to the handle and written to the cart is the line count after
                // merging.
                sh.setNum(dataOut.size());
                // 填充单据商品数量信息
                Application.getBean(this, ShoppingImpl.class).write(TBType.XJ, tbNo, dataOut.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Builds the head form. The number and the two user fields are read-only, and the date is
     * required and must match yyyy-MM-dd.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setRequired(true);
        new StringField(search, Lang.as("管理编号"), "ManageNo_");
        new StringField(search, Lang.as("备注"), "Remark_");
        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
    }

    /**
     * Builds the body grid. Quantity and remark are editable, and the delete column exists, only
     * when status is 0. A second line per row holds the remark.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

        StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col2.setReadonly(true);
        DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        col3.getEditor().setOnUpdate("onGridEdit()");
        col3.setReadonly(status != 0);

        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // Each delete link passes the row's It_ to the deleteAlter script together with
                // the deleteBody action.
                url.setSite(String.format("javascript:deleteAlter('FrmTranXJ.deleteBody',%s)",
                        record.getInt("It_")));
            });
        }

        //第二行
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans the master line's field count minus one. With the delete column
        // that is five fields, giving 4; without it, four fields, giving 3.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // 手机状态下显示的内容
        if (getClient().isPhone()) {
            if (status == 0) {
                // fdDelete is null unless status is 0, which is why it is added only on that
                // branch.
                grid.addLine().addItem(it, col1, fdDelete);
            } else {
                grid.addLine().addItem(it, col1);
            }
            grid.addLine().addItem(col2, col3).setTable(true);
        }
    }

    /**
     * Routes a function id to the inherited default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
