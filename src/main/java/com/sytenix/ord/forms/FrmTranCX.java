/*
 * Runs the pages for customer inquiry sheets (TranCX): a searchable list, a two-step create flow
 * through customer selection, header editing with status changes and workflow signing, editing of
 * single lines, printing, and Excel import of lines. All reads and writes go to SvrTranCX or
 * SvrMyWorkFlow. The form only builds the UI, reads request parameters and turns service results
 * into messages and redirects. State between requests is kept in per-user MemoryBuffer entries
 * named after pages: "FrmTranCX" for the list, "FrmTranCX.modify" for the open sheet number and
 * its messages, and "FrmTranCX.modifyBody" for the open line. So appendBody, saveData and
 * importExecute expect modify to have run first, and a redirecting method leaves its outcome as a
 * "msg" value that the target page shows once and then blanks.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.entity.TranCXBEntity;
import com.sytenix.ord.report.TranSTD_CX24_A4_01_Report;
import com.sytenix.ord.services.SvrTranCX;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.SvrMyWorkFlow;

/**
 * Registered under module TOrd and guarded by the base.product.manage permission. Prototype scope
 * gives each Spring lookup its own instance. Implementing IimportExcel ties importExcel,
 * importExecute and the two empty hooks into the shared Excel import page.
 */
@Webform(module = "TOrd", name = "客户询价单", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmTranCX extends CustomForm implements IimportExcel {

    /**
     * Icon settings, used only to give the PC list grid's templates their template-config icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page. The current row is seeded with defaults, given to the search form,
     * filled from the buffer and the request by readAll, and then passed as the query input to
     * SvrTranCX.search. A failed search returns the page with only the message. Otherwise rows are
     * shown as cards on phones and as a grid elsewhere.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户询价单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("客户询价单可用于计算产品利润"));

        UIFooter footer = jspPage.getFooter();
        // Starts the create flow, which goes appendStep, then SelectCusInfo, then appendHead, then
        // modify.
        footer.addButton(Lang.as("增加单据"), "FrmTranCX.appendStep");

        // The "FrmTranCX" buffer holds this user's search values. It is also where appendHead
        // leaves failure messages for this page, which are read at the end of the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 搜索区域保存预设值
            DataRow current = new DataRow();
            // Both ends of the date range default to today, so a first visit with nothing cached
            // covers only today's sheets.
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            // Default value for the MaxRecord_ field, which the sheet-number block below is paired
            // with.
            current.setValue("MaxRecord_", 500);

            // 搜索区域
            VuiForm search = new VuiForm(jspPage.getContent()); // 创建搜索元件
            search.buffer(buff); // 保存至缓存
            search.dataRow(current); // 传入预设值
            search.strict(false); // false，可略过必填、数字时效验
            // On phones the customer and status blocks start hidden (默认隐藏) and the _execute_search
            // template is used. On other clients they are shown by choice (选择显示) under a separate
            // _pc template id, so the two layouts keep separate configs.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            {// 询价单号
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("询价单号"), "TBNo_"),
                        "MaxRecord_"));
            }
            {// 单据日期
                // display(0) passes the first ViewDisplay ordinal directly, so unlike the customer
                // and status blocks this block does not follow the phone/PC choice above.
                search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")).display(0);
            }
            {// 客户
                search.addBlock(style.getCodeName(Lang.as("询价客户"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            }
            {// 单据状态
                var tbOptions = SpringBean.get(TAppTBOptions.class);
                // Asks whether workflow is enabled for the CX sheet type. Only then does the
                // status filter get the extra option "2" for signing status.
                DataSet tbData = tbOptions.workflowEnabled(this, DataRow.of("tb", TBType.CX.name()));
                var status = search.addBlock(StatusField.get("Status_"));
                status.display(display);
                boolean workFlowEnabled = tbData.head().getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    status.toMap("2", Lang.as("签核状态"));
                }
            }

            // 重新整理资料
            search.loadConfig(this);
            // 读取用户输入的资料
            search.readAll(getRequest(), "submit");

            // 取得资料
            DataSet dataOut = SpringBean.get(SvrTranCX.class).search(this, current);
            // Returns early with the service message. The try block still closes the buffer.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            // 输出表格
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // Phones get a card per row built from three blocks. Other clients get a column grid.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(aform);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                {// 第1组件
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // 第1栏位
                    block.slot0(chunkStyle.getIt());
                    // 第2栏位
                    {
                        block.slot1(chunkStyle2.getNewTBNo(dataOut, "",
                                "tb_no_", "status_", () -> {
                                    // The link target comes from each row's own tb_ type, not from
                                    // a fixed page, and tbNo is that row's tb_no_. Both values are
                                    // read from the current record of dataOut.
                                    String detailUrl = TBType.of(dataOut.getString("tb_")).detailUrl();
                                    var url = new UrlRecord();
                                    url.setSite(detailUrl).putParam("tbNo", dataOut.getString("tb_no_"));
                                    return url.getUrl();
                                }));
                    }
                }
                {// 第2组件
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // 第1栏位
                    {
                        block.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "tb_date_"));
                    }
                    // 第2栏位
                    {
                        block.slot1(chunkStyle.getRowString(Lang.as("询价客户"), "cus_name_"));
                    }
                }
                {// 第3组件
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    // 第1栏位
                    block.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(aform);
                // Grid column settings are stored per template id, so this id separates them from
                // other grids.
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var style2 = grid.defaultStyle();
                var style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt()).display(0); // 序号
                {// 询价单号
                    // The sheet-number column gets width 8 and the same per-row detail link that
                    // the phone cards use.
                    var block = style3.getTBNoNew(dataOut, Lang.as("询价单号"), "tb_no_", "status_", 8, () -> {
                        String detailUrl = TBType.of(dataOut.getString("tb_")).detailUrl();
                        var url = new UrlRecord();
                        url.setSite(detailUrl).putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    });
                    grid.addBlock(block);
                }
                grid.addBlock(style2.getDate(Lang.as("单据日期"), "tb_date_"));
                grid.addBlock(style2.getString(Lang.as("询价客户"), "cus_name_", 6));
                grid.addBlock(style2.getString(Lang.as("备注"), "remark_", 6));
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Loads the saved grid config after all blocks exist, so the config can apply to
                // them.
                grid.loadConfig(this);
            }

            // 跳转页面时给提示
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message left by another page is shown once. It is then blanked in the
            // buffer so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加询价单第一步
    public IPage appendStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.appendHead")) {
            var localWH = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = localWH.getValue(this);
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // Boolean.valueOf(null) is false, so a request without the shopping parameter stores
            // false.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            // After the user picks a customer, SelectCusInfo goes to this target, which is how
            // appendHead receives the customer code.
            buff.setValue("selectTarget", "FrmTranCX.appendHead");
            buff.setValue("proirPage", "FrmTranCX");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    // 添加询价单第二步
    public IPage appendHead() throws DataException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX")) {
            // 客户编码
            String cusCode = getRequest().getParameter("code");
            var svr = SpringBean.get(SvrTranCX.class);
            DataSet dataOut = svr.appendHead(this, DataRow.of("cus_code_", cusCode));
            if (dataOut.isFail()) {
                // On failure the reason is written to the list page's buffer, because the redirect
                // lands on execute, which reads "msg" from there.
                buffSearch.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmTranCX");
            }
            // 若成功，则询价单号
            String tbNo = dataOut.head().getString("tb_no_");
            // The new number travels in the query string, where modify's getValue picks it up.
            return new RedirectPage(this, String.format("FrmTranCX.modify?tbNo=%s", tbNo));
        }
    }

    // 修改询价单主表
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看和修改客户询价单明细"));
        // These formula lines are help text only. Every cost, loss, rate and profit value below is
        // read-only data from SvrTranCX, and nothing is computed in this form.
        section.addLine(Lang.as("材料损耗 = 材料成本*损耗率"));
        section.addLine(Lang.as("材料加损耗 = 材料成本+材料损耗+其他成本"));
        section.addLine(Lang.as("总成本 = 材料加损耗+人工成本+管理费用+出口费"));
        section.addLine(Lang.as("所有占比 = 对应成本/销售金额"));

        // 暂存预设值
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify");
        try {
            // Comes from the request or this buffer. Redirects back here without a tbNo parameter,
            // such as the one after a status change, rely on the buffered value.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到要修改的单据编号！"));
            }

            DataSet dataOut = SpringBean.get(SvrTranCX.class).download(this, DataRow.of("tb_no_", tbNo));
            if (dataOut.isFail()) {
                return jspPage.setMessage(dataOut.message());
            }

            // The page layout branches on this status: which buttons stay, the page title, the
            // import link and the signing tools.
            TBStatusEnum status = dataOut.head().getEnum("status_", TBStatusEnum.class);

            UIFormHorizontal search = jspPage.createSearch();
            search.setRecord(dataOut.head());

            // 单别(隐藏)
            new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
            // Hidden fields that carry the sheet type CX and the current status into the rendered
            // form.
            search.current().setValue("TB_", TBType.CX.name());
            // 状态(隐藏)
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            search.current().setValue("Status_", status);
            // 询价单号
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new DoubleField(search, Lang.as("材料成本"), "material_cost_").setReadonly(true);
            new DoubleField(search, Lang.as("人工成本"), "labor_cost_").setReadonly(true);
            new DoubleField(search, Lang.as("总成本"), "total_cost_").setReadonly(true);

            new DateField(search, Lang.as("单据日期"), "tb_date_");
            {
                var fdRate = new StringField(search, Lang.as("材料占比"), "materialRate");
                fdRate.setReadonly(true);
                // Prints the stored value with "%" appended, so the service must return
                // percentages. For example, 12.5 shows as "12.5%", and a whole number such as 12
                // shows as "12.0%" because Java formats doubles that way.
                fdRate.createText((record, html) -> html.print(record.getDouble("material_rate_") + "%"));
            }
            {
                var fdRate = new StringField(search, Lang.as("人工占比"), "laborRate");
                fdRate.setReadonly(true);
                fdRate.createText((record, html) -> html.print(record.getDouble("labor_rate_") + "%"));
            }

            new DoubleField(search, Lang.as("销售单价"), "sale_ori_up_");

            var cusField = new CodeNameField(search, Lang.as("客户简称"), "cus_code_");
            cusField.setNameField("cus_name_");
            cusField.setDialog(DialogConfig.showCusDialog());

            new DoubleField(search, Lang.as("损耗率"), "lose_rate_");
            new DoubleField(search, Lang.as("管理费用"), "manage_cost_");

            new DoubleField(search, Lang.as("销售汇率"), "sale_ex_rate_");
            new StringField(search, Lang.as("产品型号"), "model_code_");
            new DoubleField(search, Lang.as("材料损耗"), "loss_").setReadonly(true);
            {
                var fdRate = new StringField(search, Lang.as("管理费用占比"), "manageRate");
                fdRate.setReadonly(true);
                fdRate.createText((record, html) -> html.print(record.getDouble("manage_rate_") + "%"));
            }

            new DoubleField(search, Lang.as("销售金额"), "sale_amount_").setReadonly(true);

            new StringField(search, Lang.as("报价版本号"), "quote_version_");

            new DoubleField(search, Lang.as("其他成本"), "other_cost_").setReadonly(true);
            new DoubleField(search, Lang.as("出口费"), "out_cost_");
            new DoubleField(search, Lang.as("利润"), "profit_").setReadonly(true);

            new DoubleField(search, Lang.as("年订单量"), "year_ord_num_");
            new DoubleField(search, Lang.as("材料加损耗"), "material_loss_cost_").setReadonly(true);
            {
                var fdRate = new StringField(search, Lang.as("出口费占比"), "outRate");
                fdRate.setReadonly(true);
                fdRate.createText((record, html) -> html.print(record.getDouble("out_rate_") + "%"));
            }
            {
                var fdRate = new StringField(search, Lang.as("利润率"), "profitRate");
                fdRate.setReadonly(true);
                fdRate.createText((record, html) -> html.print(record.getDouble("profit_rate_") + "%"));
            }

            new StringField(search, Lang.as("备注"), "remark_");
            {
                var fdRate = new StringField(search, Lang.as("材料加损耗占比"), "materialLossRate");
                fdRate.setReadonly(true);
                fdRate.createText((record, html) -> html.print(record.getDouble("material_loss_rate_") + "%"));
            }

            new ExpendField(search, Lang.as("其他内容"), "other");
            new StringField(search.getExpender(), Lang.as("更新人员"), "update_name_").setReadonly(true);
            new StringField(search.getExpender(), Lang.as("制单人员"), "create_name_").setReadonly(true);

            // A plain button, so a click runs client-side saveTran, which posts the header to
            // saveData instead of submitting this form. Phones use the saveTran_phone variant.
            var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran_phone('FrmTranCX.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran('FrmTranCX.saveData',this)");
            }
            // The submitted value of each status button is the target status ordinal, read back
            // through submit.getData() below.
            var bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            // Unlike save and void, no button type is set here, so this button can submit the form
            // read by readAll.
            bt1.setOnclick("updateStatus()");
            var bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // Revoke carries the 已送签 ordinal when the sheet is under signing, so the handler below
            // routes it to updateFlowH_B. Otherwise it carries the 未生效 ordinal and goes through
            // updateStatus, which returns an effective sheet to draft.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the button that submitted the form, or null on a plain view. Its data is the
            // status ordinal as a string.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The 已送签 ordinal goes to updateFlowH_B. Every other value, such as effective,
                // void or draft, goes to updateStatus together with the sheet number.
                int updateStatus = Integer.parseInt(submit.getData());
                // 送签、生效、取消：立即保存
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    // 送签
                    DataSet svr = SpringBean.get(SvrTranCX.class).updateFlowH_B(this, DataRow.of("tb_no_", tbNo));

                    // A failure here is shown on this page directly, without redirecting.
                    if (svr.isFail()) {
                        return jspPage.setMessage(svr.message());
                    }
                    if (svr.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // 生效、作废、撤销
                    DataSet svr = SpringBean.get(SvrTranCX.class).updateStatus(this,
                            DataRow.of(
                                    "tb_no_", tbNo,
                                    "status_", updateStatus));
                    // The message uses the button label. For example, a failed click on 生效 gives
                    // "单据生效失败，原因：" followed by the service text.
                    if (svr.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // When the service returns WorkFlow_, the change was routed into signing
                        // rather than applied, so the message reports a submission for signing.
                        if (svr.head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                        } else {
                            buff.setValue("msg", String.format(Lang.as("单据%s成功"), submit.getName()));
                        }
                    }
                }
                // No tbNo parameter is given, so the reloaded page takes the number from the
                // buffer and shows the message stored above.
                return new RedirectPage(this, "FrmTranCX.modify");
            }

            // 重新整理资料
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/FrmTranCX.js");
            jspPage.addScriptCode(html -> {
                // Passes the status ordinal to the page script, and passes the user's autosave
                // interval to initTran.
                html.println("page_main(%s);", status.ordinal());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden block used as the sign-remark dialog. Its confirm button posts to check.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCX.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // When workFlowAltert returns a page, that page is shown instead of the sheet.
            var workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            UIHeader header = jspPage.getHeader();
            // Draft sheets stay editable: revoke is removed and a footer button adds lines. Any
            // other status becomes a read-only view without save, effective or void. A void sheet
            // also loses revoke, so it has no status buttons at all.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改询价单"));
                // 将"撤销"按钮移除，只加一个"新增"
                search.getButtons().remove(bt3);
                footer.addButton(Lang.as("新增"), "FrmTranCX.appendBody");
            } else {
                header.setPageTitle(Lang.as("查看询价单"));
                // 将"保存、生效、作废"按钮移除
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    // 将"撤销"按钮移除
                    search.getButtons().remove(bt3);
                }
            }

            // The hidden fields isAgree, flowRemark, flowIt and flowTBNo match the parameters
            // check reads, so the signing buttons bound to this form post straight into check.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("deleteBody");
            form.addHidden("isAgree", "");
            form.addHidden("flowRemark", "");
            form.addHidden("flowIt", "");
            form.addHidden("flowTBNo", "");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField itField = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");
            var col1 = new StringField(grid, Lang.as("制程"), "proc_name_", 4);
            // Options come from TranCXBEntity.TypeEnum, the same list the line editor uses.
            var col12 = new RadioField(grid, Lang.as("类别"), "type_", 4);
            col12.add(TranCXBEntity.TypeEnum.values());
            var col2 = new StringField(grid, Lang.as("品名"), "desc_", 6);
            var col3 = new StringField(grid, Lang.as("规格"), "spec_", 6);
            var col4 = new StringField(grid, Lang.as("单位"), "unit_", 4);
            var col5 = new StringField(grid, Lang.as("币别"), "currency_", 4);
            var col6 = new DoubleField(grid, Lang.as("单位用量"), "ass_num_");
            var col7 = new DoubleField(grid, Lang.as("单价"), "ori_up_");
            var col8 = new DoubleField(grid, Lang.as("进口税率"), "tax_rate_"); // 进口税率
            var col9 = new DoubleField(grid, Lang.as("汇率"), "ex_rate_"); // 汇率
            var col10 = new DoubleField(grid, Lang.as("成本金额"), "amount_");
            var opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            // Toggles the remark line of the row it sits on. For example, record number 3 toggles
            // the element with id tr3_1.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            // 第二行显示备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col11 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col11.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
            // The remark line is rendered only for rows with a non-empty remark_.
            grid.setBeforeOutput(line -> line.setVisible(Utils.isNotEmpty(line.dataSet().getString("remark_"))));

            var opera = new OperaField(grid);
            opera.setField("opera").setShortName("");
            // Each row links to the line editor, with its sheet number and line number it_.
            opera.createUrl((record, url) -> {
                url.setSite("FrmTranCX.modifyBody");
                url.putParam("tbNo", record.getString("tb_no_"));
                url.putParam("it", record.getString("it_"));
            });

            // On phones the columns are regrouped two per line, with the line number and edit link
            // on the first line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
            }

            UISheetUrl sheet = new UISheetUrl(toolbar);
            if (status == TBStatusEnum.未生效) {
                // Import is offered only for drafts, the same status in which lines can be added.
                sheet.addUrl().setName(Lang.as("从Excel导入")).setSite("FrmTranCX.importExcel");
            }

            // The pending signing step, if any, is passed on so the workflow buttons act on that
            // step.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                sheet.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecordCX('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // Adds the signing buttons to the footer, bound to the deleteBody form and posting
                // to check.
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, form, "FrmTranCX.check");
            }
            UISheetUrl sections1 = new UISheetUrl(toolbar);
            sections1.setCaption("打印报表");
            // The print link sends the current status to sendPrint, which uses it to apply the
            // draft printing rules.
            sections1.addUrl().setSite("FrmTranCX.sendPrint")
                    .putParam("status", String.valueOf(status.ordinal()))
                    .putParam("tbNo", tbNo).putParam("class", "TExportTranCX")
                    .putParam("printClassName", "TRptTranCX")
                    .putParam("type", "TranCX").setName(Lang.as("打印客户询价单"));

            // Messages left by status changes, appendBody, modifyBody's delete, sendPrint or check
            // are shown once and then blanked.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 修改表身 - 新增
    public IPage appendBody() throws DataException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify")) {
            String tbNo = buff.getString("tbNo");
            SvrTranCX svr = SpringBean.get(SvrTranCX.class);
            DataSet dataOut = svr.appendBody(this, DataRow.of("tb_no_", tbNo));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmTranCX.modify");
            }
            // This message goes to the modify buffer, so it appears when the user returns to
            // modify, not on modifyBody, which reads its own buffer.
            buff.setValue("msg", Lang.as("新增成功"));
            return new RedirectPage(this, "FrmTranCX.modifyBody").put("tbNo", tbNo).put("it", dataOut.head().getString("it_"));
        }
    }

    // 表单明细打印
    public void exportPdf_STD_CX24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        // 询价单号
        String tbNo = getRequest().getParameter("tbNo");

        SvrTranCX svrTranCX = SpringBean.get(SvrTranCX.class);
        DataSet tranData = svrTranCX.getReportData(this, DataRow.of("tb_no_", tbNo));
        if (!tranData.isFail()) {
            TranSTD_CX24_A4_01_Report report = new TranSTD_CX24_A4_01_Report(getResponse());
            report.export(tranData);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(tranData.message());
        }
    }

    /**
     * Checks whether the sheet may be printed, then fills the "FrmSendPrint" buffer with the print
     * command, sheet data and a JSON parameter block, and hands over to FrmSendPrint. lastUrl lets
     * that page return to this sheet.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCX.modify?tbNo=%s", tbNo);

            // Only a status equal to the 未生效 ordinal is checked. Any other value, or a missing
            // status parameter, skips the draft checks.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // 未生效的单据需检查是否允许打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify")) {
                    // With corporate report security on, drafts cannot be printed, whatever the
                    // per-type setting says.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    var tbOptions = SpringBean.get(TAppTBOptions.class);
                    // Otherwise the CX type's own AllowDraftPrint_ setting decides.
                    DataSet dataOut = tbOptions.GetAllowDraftPrint(this, DataRow.of("TB_", TBType.CX.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }

                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.CX.name());
            buff.setValue("tableName", "trancxh");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The printClassName value becomes a key holding the type. From modify's link this
            // gives "TRptTranCX": "TranCX". Jackson stores missing parameters such as service and
            // key as JSON null.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);

            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 修改表身 - 修改
    public IPage modifyBody() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCX.modify", Lang.as("修改询价单"));
        header.setPageTitle(Lang.as("修改询价单单身"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改询价单单身"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modifyBody");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            // Both keys are required. Without them there is nothing to locate.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单据编号不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("单序不允许为空！"));
                return jspPage;
            }

            SvrTranCX svr = SpringBean.get(SvrTranCX.class);
            DataSet dataOut = svr.download(this, DataRow.of("tb_no_", tbNo));
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // Moves dataOut onto the requested line, so dataOut.current() below is that line. A
            // missing it_ ends with an error page.
            if (!dataOut.locate("it_", it)) {
                jspPage.setMessage(String.format(Lang.as("没能找到it=%s的单身数据"), it));
                return jspPage;
            }

            TBStatusEnum status = dataOut.head().getEnum("status_", TBStatusEnum.class);
            jspPage.addScriptFile("js/ord/FrmTranCX.js");
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status.ordinal()));

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());
            // Save and delete appear only for drafts. They submit the form with opera set to
            // modify or delete.
            if (status == TBStatusEnum.未生效) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", form.getId()));
            }
            // 制程
            var fdProc = new CodeNameField(form, Lang.as("制程"), "proc_code_");
            fdProc.setNameField("proc_name_");
            fdProc.setDialog(DialogConfig.showBOMProcessDialogDialog());
            // 类别
            var fdType = new OptionField(form, Lang.as("类别"), "type_");
            fdType.copyValues(TranCXBEntity.TypeEnum.values());
            // 品名
            new StringField(form, Lang.as("品名"), "desc_");
            // 规格
            new StringField(form, Lang.as("规格"), "spec_");
            // 单位
            new StringField(form, Lang.as("单位"), "unit_");
            // 币别
            OptionField fdCurrency = new OptionField(form, Lang.as("币别"), "currency_");
            // Currency choices come from CurrencyRate for the current user's context.
            Map<String, String> currencyMap = SpringBean.get(CurrencyRate.class).getCurrencyMap(this);
            fdCurrency.copyValues(currencyMap);
            // 单位用量
            new DoubleField(form, Lang.as("单位用量"), "ass_num_");
            // 单价
            new DoubleField(form, Lang.as("单价"), "ori_up_");
            // 进口税率
            new DoubleField(form, Lang.as("进口税率"), "tax_rate_");
            // 汇率
            new DoubleField(form, Lang.as("汇率"), "ex_rate_");
            // 成本金额
            new DoubleField(form, Lang.as("成本金额"), "amount_").setReadonly(true);
            // 备注
            new StringField(form, Lang.as("备注"), "remark_");
            // 重新整理资料
            form.readAll();

            // 读取用户输入的资料
            String submit = getRequest().getParameter("opera");
            // With no opera parameter the page only displays the line.
            if (Utils.isNotEmpty(submit)) {
                if ("modify".equals(submit)) {
                    // form.current() holds the posted values after readAll. tb_no_ and it_ are
                    // overwritten with this page's keys, so the service updates the line being
                    // shown whatever was posted.
                    DataSet svr1 = svr.modifyBody(this, form.current().setValue("tb_no_", tbNo).setValue("it_", it));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    } else {
                        buff.setValue("msg", Lang.as("修改成功"));
                        return new RedirectPage(this, "FrmTranCX.modifyBody");
                    }
                } else if ("delete".equals(submit)) {
                    DataSet svr1 = svr.deleteBody(this, form.current().setValue("tb_no_", tbNo).setValue("it_", it));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    } else {
                        // After a delete the line no longer exists, so the message goes to the
                        // modify buffer and the user returns to the sheet.
                        buffM.setValue("msg", Lang.as("刪除成功"));
                        return new RedirectPage(this, "FrmTranCX.modify");
                    }
                }
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 保存主表资料
    public Object saveData() throws IOException, DataException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(Lang.as("单据编号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            SvrTranCX svr = SpringBean.get(SvrTranCX.class);
            DataSet svr1 = svr.modifyHead(this, dataSet.head());
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
            } else {
                // On success the client gets result true and the data "reload". A failure leaves
                // result unset and carries only the service message.
                rm.setData("reload");
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 签核
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCX.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            String url = "FrmTranCX.modify";
            // A rejection is isAgree "0", and it must carry a remark.
            if ("0".equals(isAgree) && Utils.isEmpty(remark)) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // IsAgree_ is true for any isAgree other than "0", including a missing one. TB_ is the
            // first two characters of the number, so a number starting with CX gives "CX".
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // Signature data is required and sent only when the corporate signing option is on.
            if (EnableWorkFlowSign.isOn(this)) {
                String life = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // Reusing a signature requires a number of days to keep it.
                if ("true".equals(isReuse) && Utils.isEmpty(life)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                // Only isAgree "1" requires a signature. Rejections pass without one.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                headIn.setValue("expiration_time_", life);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            SvrMyWorkFlow svr = SpringBean.get(SvrMyWorkFlow.class);
            DataSet dataOut = svr.check(this, dataIn);
            // A failure keeps flowIt in the redirect so the signing buttons for that step
            // reappear. Success drops it.
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            } else {
                buff.setValue("msg", Lang.as("签核处理完成！"));
                return new RedirectPage(this, url).put("tbNo", tbNo);
            }
        }
    }

    /**
     * Renders the signing record for the TBNo parameter as a bare page with the header hidden,
     * used by the "查看签核记录" link on modify.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入询价单号！"));
            return jspPage;
        }

        SvrMyWorkFlow svr = SpringBean.get(SvrMyWorkFlow.class);
        DataSet dataOut = svr.download(this, DataRow.of("TBNo_", tbNo));
        if (dataOut.isFail()) {
            jspPage.setMessage(dataOut.message());
            return jspPage;
        }
        // 单头无资料时:显示暂无签核记录
        DataRow cdsTranH = dataOut.head();
        // An empty head means no flow record exists for this number.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        //显示签核内容
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        //询价单号、主题、备注和签核记录
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("询价单号：%s"), tbNo));
        UIComponent line2 = new UIComponent(section);
        // Subject and remark are user text, so they are HTML-escaped before being placed in the
        // page.
        new UIText(line2).setText(String.format("%s", HtmlUtils.htmlEscape(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), HtmlUtils.htmlEscape(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The history is escaped, and then only "&lt;br&gt;" is turned back into <br>. For
        // example, "a<br>b<i>" renders as a line break followed by the literal text "b<i>".
        new UIText(line4).setText(HtmlUtils.htmlEscape(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Shows the shared Excel import page with one column per line field. The type_ column header
     * lists the numeric type codes 0, 1 and 2 that the file must use. The page returns to modify
     * when done.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setReturnPage("FrmTranCX.modify");
        page.setReturnPageName(Lang.as("修改询价单"));
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("proc_name_", Lang.as("制程"));
        page.addColumn("type_", Lang.as("类别(0、材料，1、人工，2、其他)"));
        page.addColumn("desc_", Lang.as("品名"));
        page.addColumn("spec_", Lang.as("规格"));
        page.addColumn("unit_", Lang.as("单位"));
        page.addColumn("currency_", Lang.as("币别"));
        page.addColumn("ass_num_", Lang.as("用量"));
        page.addColumn("ori_up_", Lang.as("单价"));
        page.addColumn("tax_rate_", Lang.as("进口税率"));
        page.addColumn("ex_rate_", Lang.as("汇率"));
        page.addColumn("remark_", Lang.as("备注"));
        return page.show();
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmTranCX.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataOut = SpringBean.get(SvrTranCX.class).importBody(handle,
                    current.setValue("tb_no_", tbNo));
            return new ImportResult(true, dataOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
