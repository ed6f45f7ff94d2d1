/*
 * Lets the current corp, acting as supplier, quote prices on inquiry sheets raised by one of its
 * downstream customer corps. The customer corp always comes from the FrmTranSA bean, and
 * MySupCorpInfo turns it into this corp's supplier code in that customer's books; every remote
 * ApiTranXJ call is sent to the customer's server filtered by that code. execute lists the sheets
 * and links each to modify, which loads one sheet, handles confirm and revoke, and renders
 * editable lines. saveData reads the sheet number only from the same per-user buffer that modify
 * uses, so modify must have run for that sheet first. changeCus lists linked customers and
 * selectCus stores the chosen one before returning to the list.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranXJ;

/**
 * Prototype scope gives each request its own form instance, so the autowired helpers and request
 * state are not shared between users.
 */
@Webform(module = "TPur", name = "协力商报价", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Component
@Scope("prototype")
public class FrmCheckCusXJ extends CustomForm {
    /**
     * Maps corp numbers to short names, used for the customer name in the list search form and in
     * the sheet header.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the default left icon for each customer block in changeCus, used when the customer
     * has no uploaded icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("协力商报价"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("点击单号对下游询价商品进行报价"));
        }
        //切换客户菜单区块
        {
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("切换客户（下游）"))
                    .setSite("FrmCheckCusXJ.changeCus");
        }
        // The buffer is keyed by user code and form name, so each user's search criteria and
        // pending message survive between requests to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmCheckCusXJ"})) {
            FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            // supCode is the code under which the customer's books know this corp; it filters the
            // list and is passed on in every sheet link.
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());
            String cusName = ourInfoList.getShortName(cusCorpNo);

            // 表单区块
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCheckCusXJ").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("下游简称"), "cusName").readonly(true)));
            search.dataRow().setValue("cusName", cusName);
            search.dataRow().setValue("cusName", cusName);

            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Defaults the range to the first day of the current month through today; these are
            // set before loadConfig and readAll so saved or submitted values can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            // Reads request values into the form row only when the submit field is present,
            // otherwise keeping the defaults or buffered values.
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            // Status_ 1 asks the remote search for sheets in that status; copyValues runs
            // afterwards, so any same-named key in the form row would overwrite these two.
            headIn.setValue("Status_", 1);
            headIn.copyValues(search.dataRow());
            // The search runs on the customer's server through ErpServer.target, not on this
            // corp's own data.
            DataSet dataOut = ErpServer.target(ApiTranXJ.class, cusCorpNo)
                    .search(this, headIn).elseThrow(jspPage);
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
            col1.setShortName("");
            // Each sheet number links to modify with the sheet number and supplier code as
            // parameters.
            col1.createUrl((record, url) -> {
                url.setSite("FrmCheckCusXJ.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCode", supCode);
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("询价供应商"), "SupName", 10);
            var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The cell text comes from the batch lookup of supplier entities for supCode, so every
            // row shows the same name rather than its own SupName value.
            col3.createText((item, html) -> {
                html.print(sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
            });
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            // On phones the columns are regrouped into stacked lines; desktop uses the grid's
            // default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col6);
            }
            String msg = jspPage.getValue(buff, "msg");
            // A pending message is shown once and then cleared from the buffer so it does not
            // reappear on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one inquiry sheet for quoting, applies a confirm or revoke status change if one was
     * submitted, and then reloads the sheet so the page reflects the server's state.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusXJ", Lang.as("协力商报价"));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");

        // 是否允许查看价格
        var report = new ReportOptions(this);
        // Prices are hidden only when the user's price control is upHide; the flag is passed to
        // initBodyFields, which collapses the price column.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmCheckCusXJ.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a sheet number the page returns with an error message and makes no remote
            // calls.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的询价单单号！"));
                return jspPage;
            }

            FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());

            var search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            initHeadFields(search);
            // 保存按钮
            var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button handled by page script that posts the lines to saveData,
            // while confirm and revoke submit the form with status 1 or 0.
            bt0.setType("button").setOnclick("saveTran('FrmCheckCusXJ.saveData',this)");
            // 确认按钮
            var bt1 = new ButtonField(search.getButtons(), Lang.as("确认"), "status", "1");
            // 撤销按钮
            var bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");

            DataRow headIn1 = new DataRow();
            headIn1.setValue("TBNo_", tbNo);
            headIn1.setValue("SupCode_", supCode);
            DataSet dataOut = ErpServer.target(ApiTranXJ.class, cusCorpNo)
                    .downloadSupXJ(this, headIn1).elseThrow(jspPage);

            // 确认操作
            var submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                DataRow headIn3 = new DataRow();
                headIn3.setValue("Status_", updateStatus);
                headIn3.setValue("TBNo_", tbNo);
                headIn3.setValue("SupCode_", supCode);
                DataSet svr3 = ErpServer.target(ApiTranXJ.class, cusCorpNo)
                        .updateSupXJ_status(this, headIn3);
                // On failure the reason is shown and the status is left unchanged.
                if (svr3.isFail())
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr3.message()));
                else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            DataRow headIn4 = new DataRow();
            headIn4.setValue("TBNo_", tbNo);
            headIn4.setValue("SupCode_", supCode);
            // The sheet is downloaded again after any status change so the header, buttons and
            // lines below use the server's current values.
            dataOut = ErpServer.target(ApiTranXJ.class, cusCorpNo).downloadSupXJ(this, headIn4).elseThrow(jspPage);

            search.setRecord(dataOut.head());
            boolean supFnl = dataOut.head().getBoolean("SupFinal");
            // SupFinal decides whether the sheet is still editable; page_main receives it as 1 or
            // 0.
            int status = supFnl ? 1 : 0;
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // An unconfirmed sheet offers save and confirm but no revoke; a confirmed sheet offers
            // only revoke.
            if (!supFnl) {
                header.setPageTitle(Lang.as("修改询价单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看询价单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of a sheet up to that count on one page.
            grid.getPages().setPageSize(10000);
            initBodyFields(grid, supFnl, showInUP);
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("对下游询价商品进行报价并生效"));
                }
                // Totals appear only when the sheet has lines; SumRecord adds up Num_, e.g. lines
                // of 3 and 5 give a total of 8.
                if (dataOut.size() > 0) {
                    {
                        UISheetLine section = new UISheetLine(toolbar);
                        section.setCaption(Lang.as("数据合计"));
                        SumRecord sum = new SumRecord(dataOut);
                        sum.addField("Num_");
                        sum.run();
                        new StrongItem(section)
                                .setName(Lang.as("数量汇总"))
                                .setValue(sum.getDouble("Num_"))
                                .setId("totalNum");
                    }
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (DataQueryException e) {
            // Any data query failure inside the block replaces the page content with its message.
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    //保存js
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted data is a JSON data set of lines, each identified by its It_ sequence number.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmCheckCusXJ.modify"})) {
            // The sheet number comes only from modify's buffer, not from the request, so it is the
            // sheet last opened in modify.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());

            // The current sheet is downloaded fresh so unposted lines and fields are sent back
            // with their server values.
            DataSet dataOut = ErpServer.target(ApiTranXJ.class, cusCorpNo)
                    .downloadSupXJ(this, DataRow.of("TBNo_", tbNo, "SupCode_", supCode)).elseThrow();
            if (dataOut.isFail()) {
                rm.setMessage(dataOut.message());
                getResponse().getWriter().print(rm);
                return null;
            }//end dataOut

            // Only OriUP_ and Remark_ are copied from the posted lines, matching the two columns
            // that initBodyFields leaves editable; any other posted field is ignored.
            FieldDefs defs = new FieldDefs();
            for (var code : Arrays.asList("OriUP_", "Remark_"))
                defs.add(code);

            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    // Error replies are written directly to the response as the ResultMessage and
                    // null is returned, while success and service failure return a JsonPage.
                    getResponse().getWriter().print(rm);
                    return null;
                }//是否查询成功
                dataOut.copyRecord(dataSet.current(), defs);
            }//遍历dataSet

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            // The head carries the sheet number and supplier code, and the body is the whole
            // merged sheet, so unposted lines are sent back unchanged.
            dataIn.appendDataSet(dataOut);

            DataSet svr = ErpServer.target(ApiTranXJ.class, cusCorpNo)
                    .modifySupXJ(this, dataIn).elseThrow();
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        } catch (DataQueryException e) {
            // A data query failure returns the bare message as the JSON data instead of a
            // ResultMessage.
            return new JsonPage(this).setData(e.getMessage());
        }
    }

    //切换下游
    public IPage changeCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckCusXJ", Lang.as("协力商报价"));
        header.setPageTitle(Lang.as("选择下游"));

        DataSet dataSet = this.getCusInfo();
        dataSet.first();

        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");
        while (dataSet.fetch()) {
            String cusCorpNo = dataSet.getString("CusCode_");
            var block = new Block301(ui);
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());

            // The main-products text comes from the customer's book info in Mongo and falls back
            // to 未设置 when none is found or it is empty.
            String readme = "";
            var mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            if (!mongo.eof())
                readme = mongo.getString("readme_");
            MyOss myOss = new MyOss(this);
            // The corp's uploaded icon replaces the default icon only when a link exists and its
            // url is not empty.
            DataSet setCorpFile = myOss.getFileLinkList(
                    cusCorpNo, null, cusCorpNo, null, "iconImage", true, null, null, "", null);
            if (!setCorpFile.eof()) {
                String iconImage = setCorpFile.getString("url_");
                if (Utils.isNotEmpty(iconImage))
                    block.getLeftIcon().setSrc(iconImage);
            }
            block.setTitle("%s", dataSet.getString("ShortName_"));
            block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);
            // The block's operator link selects this customer through selectCus.
            var url = block.getOperator();
            url.setSite("FrmCheckCusXJ.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }//end dataSet.fetch()
        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("若有多个下游可在此进行切换"));
        }
        return jspPage;
    }

    /**
     * Saves the chosen customer corp through the local SvrTranSA.saveOptions service and returns
     * to the list; a service failure is raised as a WorkingException.
     */
    public IPage selectCus() throws WorkingException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this,
                DataRow.of("CusCorpNo_", cusCorpNo));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return new RedirectPage(this, "FrmCheckCusXJ");
    }

    /**
     * Builds the sheet header fields; all are read-only except the sheet date, which requires a
     * yyyy-MM-dd value.
     */
    private void initHeadFields(UIFormHorizontal search) throws DataQueryException {
        new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setRequired(true);
        FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
        // The customer name is looked up from the current customer corp and printed in place of
        // the record's CorpName_ value.
        String cusName = ourInfoList.getShortName(obj.getCusCorpNo());
        new StringField(search, Lang.as("下游简称"), "CorpName_").setReadonly(true)
                .createText((item, html) -> {
                    html.print(cusName);
                });
        new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
        new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
    }

    /**
     * Builds the line columns; fnl makes price and remark read-only, and shoInUP false keeps the
     * price column but sets its width to 0.
     */
    private void initBodyFields(DataGrid grid, boolean fnl, boolean shoInUP) {
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col2.setReadonly(true);
        DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        col3.setReadonly(true);
        DoubleField col4 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        col4.setReadonly(fnl);
        if (!shoInUP)
            col4.setWidth(0);
        BooleanField col5 = new BooleanField(grid, Lang.as("确认否"), "SupFinal_", 4);
        col5.setBooleanText( Lang.as("已确认"),  Lang.as("未确认"));

        // Each record gets a second grid line: a blank cell, then the remark cell spanning all
        // master columns but one, e.g. six master fields give the remark a span of 5.
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        col12.setReadonly(fnl);
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
        // Phones stack the columns into three lines; the remark line set above applies on both
        // layouts.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
    }

    /**
     * Returns the linked customers from the local SvrTranSA.getCusLink service, each row giving
     * CusCode_ and ShortName_; a failed call is raised as a WorkingException.
     */
    private DataSet getCusInfo() throws WorkingException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the default handler of the base class.
        return super.callDefault(funcId);
    }
}
