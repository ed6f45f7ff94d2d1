/*
 * Serves the supplier side of sale documents raised against one downstream customer corp. It lists
 * and exports them, shows the customer's purchase-order progress, creates and edits documents,
 * imports purchase-order lines, changes status and prints. Nearly every read or write is a
 * TradeServices remote call whose RemoteToken is built for the customer corp number that
 * getCusCorpNo returns. The editing endpoints (saveData, deleteBody, modifyBody, copyDAToSA and
 * copyItem) each download the whole document, change it in memory and send the head plus all lines
 * back through SvrTranSA.modify. Requests share state through per-user MemoryBuffer entries:
 * "tbNo" under the "FrmTranSA.modify" key names the document that modify last opened, "msg"
 * carries a one-shot message across a redirect, and ExportKey buffers hold the query that a later
 * export replays.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.write.WriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelFile;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.SADefaultCusCorpNo;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a web form that needs the "users" permission. Because of prototype scope, each
 * lookup of the bean yields a new instance, so the only state kept between calls is in the two
 * injected helpers and in the per-user buffers.
 */
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("users")
@Description("销售单（普及版）")
@Component
@Scope("prototype")
public class FrmTranSA extends CustomForm {

    /**
     * Turns a corp number into its short name for the read-only customer field on the list,
     * progress and import pages.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the default left icon for each customer block in changeCus; a logo found through
     * MyOss replaces it for that block.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the sale document list. It sets up a search form whose values are kept in the
     * per-user buffer, makes one remote search call and shows the result as cards on phones or as
     * a grid on PC. It then adds links to progress, customer switching and the export of all
     * lines.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售单"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmTranSA.appendHead");

        // 右侧工具列表
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择下游的采购订单登记销售单。"));
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("切换客户（下游）")).setSite("FrmTranSA.changeCus");
        ReportOptions report = new ReportOptions(this);
        // Prices and amounts are shown unless the user's price-control option equals upHide. The
        // same test recurs in modify, modifyBody and impFromDA, and each of them hides the price
        // fields on its own.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        // The buffer key "FrmTranSA" is the same key that appendHead writes "msg" into when
        // creating a document fails. That is why this page checks "msg" before it returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA")) {
            // 打印清除不必要内容
            jspPage.addScriptCode(html -> {
                // The script emitted here calls page-side functions after the page renders. It is
                // added before any early return, so the calls are present even when the search
                // fails.
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // A DataQueryException from getCusCorpNo is not caught here. It leaves execute, which
            // declares throws Exception, so no page is built for that request.
            String cusCorpNo = this.getCusCorpNo();
            String cusName = ourInfoList.getShortName(cusCorpNo);

            // 查询表单
            DataRow dataRow = new DataRow();
            // These defaults apply when neither the request nor the buffer supplies a value. The
            // dates run from the first day of the current month to today. The status filter starts
            // at "-2", whose meaning is set by StatusField and the search service.
            dataRow.setValue("cusName", cusName);
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmTranSA").strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 手机端查询条件默认隐藏，PC端可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();

            // Phone and PC use different template ids, so loadConfig keeps a separate saved layout
            // for each. On PC the purchase-order filter also switches from hidden by default to
            // optional display.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The customer name is read-only and uses display(0). It is also written into the
            // form's buffer so that the buffered value matches the customer currently selected,
            // not one buffered under an earlier choice.
            search.addBlock(style.getString(Lang.as("下游简称"), "cusName").readonly(true)).display(0);
            search.buffer().setValue("cusName", cusName);
            // The date range accepts only a four-digit year, a two-digit month and a two-digit
            // day, separated by hyphens.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString(Lang.as("采购订单"), "PurNo_")).display(display);
            search.loadConfig(this);
            // readAll runs after every block is added and the config is loaded. It takes the
            // submitted values from the request, with "submit" as the name of the submit field.
            search.readAll(this.getRequest(), "submit");

            // SupCorpNo_ is set first and the search values are copied over it. No search block
            // uses that field name, so the supplier stays this corp.
            DataRow headIn = new DataRow();
            headIn.setValue("SupCorpNo_", this.getCorpNo());
            headIn.copyValues(search.dataRow());

            // 获取资源
            ServiceSign svr = TradeServices.SvrTranSA.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            // The search runs with a token for the customer corp and passes this corp as supplier.
            // On failure only the message is shown; the cards or grid, the progress link and the
            // export link are not added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 手机端
            if (this.getClient().isPhone()) {
                // The phone layout uses one chunk with rows of slots per document, not a grid.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 序号和单号
                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The link builder reads TBNo_ from dataOut's current record, not from a record
                // argument. The link therefore follows whichever row dataOut is positioned on
                // while the chunk renders.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("FrmTranSA.modify");
                    url1.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url1.getUrl();
                }));

                // 日期和下游
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("下游简称"), "CorpName_"));
                // On phones the total-amount slot is left out when prices are hidden. The PC grid
                // instead keeps the column at width zero.
                if (showInUP) {
                    block11.slot2(chunkStyle.getNumber(Lang.as("总金额"), "TOriAmount_"));
                }

                // 印数和管理编号
                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
                block21.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // The 1:2 ratio gives the management number twice the width of the print count.
                block21.ratio(1, 2);

                // 备注
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                // PC端
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Adds the running row-number column ahead of the data columns.
                new ItField(grid);

                TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                // Each document number links to modify, with tbNo set to that row's number.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmTranSA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("下游简称"), "CorpName_", 6);
                DoubleField col4 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);
                // A width of zero hides the total column while the field stays in the grid.
                if (!showInUP) {
                    col4.setWidth(0);
                }
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 3);
                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }

            // Appended to the section that already holds the customer switch link, after that
            // link.
            section1.addUrl().setSite("FrmTranSA.searchProcess").setName(Lang.as("进度查询"));
            // 补充右侧工具栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            // The link opens in a new window. exportList reads only "exportKey"; the "service"
            // parameter is carried in the URL but not read by exportList.
            url.setName(Lang.as("导出所有销售单明细")).setSite("FrmTranSA.exportList").setTarget("_blank");
            url.putParam("service", "SvrTranSA.exportList");
            // Stores svr.dataIn(), the exact request the search service received. exportList then
            // replays the same filters, supplier corp included.
            url.putParam("exportKey", getExportKey(svr.dataIn()));

            // The message is shown once and cleared in the buffer, so a later visit does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Rebuilds the list query stored by getExportKey and calls the export service for the current
     * customer. It then writes an Excel file from the template registered as
     * "FrmTranSA.exportList" and redirects to a download URL that expires five minutes after now.
     */
    public IPage exportList() throws WorkingException, WriteException, IOException, AccreditException, DataQueryException {
        String exportKey = getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            // The stored JSON is the DataSet that execute sent to the search service. It becomes
            // the export request unchanged.
            dataIn.setJson(buff.getString("data"));
        }

        ServiceSign svr = new ServiceSign("SvrTranSA.exportList").callRemote(new RemoteToken(this, this.getCusCorpNo()), dataIn);
        // A failure is raised as WorkingException rather than shown on a page, because a success
        // ends in a redirect.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();

        ExportExcelFile export = new ExportExcelFile(this, "FrmTranSA.exportList");
        export.getTemplate().setDataSet(dataOut);
        String object = export.write();
        // The expiry is the current time plus five minutes; a request made at 10:00 gets a link
        // built to expire at 10:05.
        String ossUrl = ExportExcelFile.buildUrl(object,
                new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
        return new RedirectPage(this, ossUrl);
    }

    /**
     * Makes an export key from the current time in milliseconds and stores the DataSet's JSON
     * under it in the user's ExportKey buffer. Two keys made by the same user in the same
     * millisecond are equal, and the second write replaces the first.
     */
    private String getExportKey(DataSet dataIn) {
        String tmp = "" + System.currentTimeMillis();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), tmp)) {
            buff.setValue("data", dataIn.json());
        }
        return tmp;
    }

    /**
     * Shows, line by line, how far the customer's purchase orders have got on this supplier's
     * side, and offers an Excel export of the same query. When the customer link card allows part
     * uploads, each description also links to that part's attachments.
     */
    public IPage searchProcess() throws DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", Lang.as("销售单"));
        header.setPageTitle(Lang.as("进度查询"));

        // 右侧工具列表
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询下游采购单进度"));

        // Uses its own buffer key, so these search values are kept apart from the list page's
        // values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.searchProcess")) {
            // 打印清除不必要内容
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 获取当前供应商支持的拓展功能
            String cusCorpNo = this.getCusCorpNo();
            String cusName = ourInfoList.getShortName(cusCorpNo);
            // The link card is looked up for this supplier and customer pair. Its PartUpload_ flag
            // decides whether description cells get an attachment link.
            DataSet linkCard = ((ApiLinkCard) CspServer.target(ApiLinkCard.class)).getLinkCard(this, DataRow.of(
                    "SupCorpNo_", this.getCorpNo(),
                    "CusCorpNo_", cusCorpNo
            ));
            // isFail with a consumer puts the failure message on the page, and the method returns
            // before building the search form.
            if (linkCard.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            boolean partUpload = false;
            // When there is no link card row, partUpload stays false and no attachment links are
            // made.
            if (linkCard.size() > 0) {
                partUpload = linkCard.getBoolean("PartUpload_");
            }

            // 查询表单
            DataRow dataRow = new DataRow();
            dataRow.setValue("cusName", cusName);
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // Defaults to "0", the first of the finish states offered by the filter below.
            dataRow.setValue("Finish_", "0");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmTranSA.searchProcess");
            search.templateId(FrmTranSA.class.getSimpleName() + "searchProcess_search");

            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getString(Lang.as("下游简称"), "cusName").readonly(true)).display(0);
            search.buffer().setValue("cusName", cusName);
            // Both dates are required and must be a four-digit year and two-digit month and day,
            // separated by hyphens.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);

            search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("品名查询"), "Desc_"));
            search.addBlock(style.getString(Lang.as("规格查询"), "Spec_"));
            search.addBlock(style.getString(Lang.as("采购单号"), "TBNo_"));
            // The map gives the choices: the empty string for all states, then 0, 1 and 2. These
            // are the same codes the result columns label in the same order.
            search.addBlock(style.getString(Lang.as("是否完成"), "Finish_")
                    .toMap("", Lang.as("全部状态"))
                    .toMap("0", Lang.as("未完成"))
                    .toMap("1", Lang.as("已完成"))
                    .toMap("2", Lang.as("已结案")));

            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 开始查询数据
            DataRow dataIn = new DataRow();
            // Here the search values are copied first and SupCorpNo_ is set afterwards, so it
            // overrides any submitted value of the same name.
            dataIn.copyValues(search.dataRow());
            dataIn.setValue("SupCorpNo_", this.getCorpNo());

            // 获取资源
            ServiceSign svr = TradeServices.SvrTranSA.searchProcess.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
            // On failure the message is shown and no result section or export link is built.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 输出资源
            dataOut.forEach(item -> {
                // 组合品名和规格
                String descSpec = item.getString("Desc_");
                // descSpec joins description and spec with a comma: Desc_ "Bolt" with Spec_ "M6"
                // gives "Bolt,M6", while an empty spec leaves just "Bolt".
                if (!"".equals(item.getString("Spec_"))) {
                    descSpec += "," + item.getString("Spec_");
                }
                item.setValue("descSpec", descSpec);
            });

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                // 序号与品名规格
                VuiBlock310101 block6 = new VuiBlock310101(chunk);
                // The first slot shows the running row number and the second the combined
                // description.
                block6.slot0(chunkStyle.getIt());

                // The empty caption lets the combined description stand without a label.
                BlockStringField descSpecBlock = chunkStyle.getString("", "descSpec");
                if (partUpload) {
                    // The link target reads the part code and descSpec from dataOut's current
                    // record, and lastUrl brings the user back to this page.
                    descSpecBlock.url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmTranSA.searchProcess");
                        return url.getUrl();
                    });
                }
                block6.slot1(descSpecBlock);

                // 采序、单位与订单数量
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("采序"), "It_"));
                block11.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block11.slot2(chunkStyle.getNumber(Lang.as("订单数量"), "Num_"));

                // 欠货数量、已出数量与未出数量
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("欠货数量"), "NotFNum"));
                block21.slot1(chunkStyle.getNumber(Lang.as("已出数量"), "SAOutNum"));
                block21.slot2(chunkStyle.getNumber(Lang.as("未出数量"), "SANotFNum"));

                // 状态和单号
                VuiBlock2201 block31 = new VuiBlock2201(chunk);
                // The list order supplies the labels for Finish_ values 0, 1 and 2, the same codes
                // used in the finish filter.
                List<String> list = new ArrayList<>();
                list.add(Lang.as("未完成"));
                list.add(Lang.as("已完成"));
                list.add(Lang.as("已结案"));
                block31.slot0(chunkStyle.getNumber(Lang.as("结案状态"), "Finish_").toList(list));
                block31.slot1(chunkStyle.getString(Lang.as("采购单号"), "TBNo_"));
                // Gives the purchase-order number twice the width of the finish state.
                block31.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("采购单号"), "TBNo_", 6);
                new StringField(grid, Lang.as("采序"), "It_", 3);
                new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
                // Shows the combined descSpec built above, not the separate description and spec
                // fields.
                StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                if (partUpload) {
                    // The attachment link passes the row's part code and returns here through
                    // lastUrl.
                    col3.createUrl((record, url) -> {
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", record.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmTranSA.searchProcess");
                    });
                }
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 订单数量
                new DoubleField(grid, Lang.as("订单数量"), "Num_");
                // 欠货数量
                new DoubleField(grid, Lang.as("欠货数量"), "NotFNum");
                // 已出数量
                new DoubleField(grid, Lang.as("已出数量"), "SAOutNum");
                // 未出数量
                new DoubleField(grid, Lang.as("未出数量"), "SANotFNum");
                /* 结案状态 */
                RadioField col9 = new RadioField(grid, Lang.as("结案状态"), "Finish_", 5);
                // The radio labels follow the Finish_ codes 0, 1 and 2 in that order.
                col9.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案"));

                //  第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // Hides the second row when the remark is empty, so a record without a remark
                // takes a single row.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
                // The remark cell spans all master columns but one, leaving the first for the
                // blank cell. If the master line holds the 11 fields created above, the remark
                // spans 10 columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // 右侧工具列表
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The export link carries the search service id and a key for svr.dataIn(), which
            // already includes SupCorpNo_ because it was set before the call.
            section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmTranSA.exportProcess")
                    .putParam("service", svr.sign().id()).putParam("exportKey", getExportKey(svr.dataIn()));
        }
        return jspPage;
    }

    /**
     * Replays the progress query saved under the export key against the searchProcess service. It
     * then sends the result as an Excel download link valid for five minutes.
     */
    public IPage exportProcess() throws WorkingException, WriteException, IOException, AccreditException, DataQueryException {
        String exportKey = this.getRequest().getParameter("exportKey");
        String cusCorpNo = this.getCusCorpNo();

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("SupCorpNo_", this.getCorpNo());
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            // The DataSet is cleared and refilled from the stored JSON. That JSON is the request
            // searchProcess sent, so it already carries the supplier corp and the user's filters.
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        ServiceSign svr = TradeServices.SvrTranSA.searchProcess.callRemote(new RemoteToken(this, cusCorpNo), dataIn);
        // A failure is raised as WorkingException, because a success ends in a redirect and there
        // is no page to show a message on.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();

        ExportExcelFile export = new ExportExcelFile(this, "FrmTranSA.exportProcess");
        export.getTemplate().setDataSet(dataOut);
        String object = export.write();
        String ossUrl = ExportExcelFile.buildUrl(object,
                new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
        return new RedirectPage(this, ossUrl);
    }

    /**
     * Creates an empty sale document for the current customer, recording this corp as supplier and
     * this user as creator, then opens it in modify.
     */
    public IPage appendHead() throws DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA")) {
            String cusCorpNo = this.getCusCorpNo();
            ServiceSign svr = TradeServices.SvrTranSA.append.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "SupCorpNo_", this.getCorpNo(),
                            "SupUserCode_", this.getUserCode()));
            // The failure message goes under "msg" in the "FrmTranSA" buffer, which execute shows
            // once after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranSA");
            }

            // The new document number comes from the service's head row and is passed to modify as
            // the tbNo parameter.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranSA.modify?tbNo=%s", tbNo));
        }
    }


    /**
     * Edit or view page for one sale document. It downloads the document, applies a status change
     * if a status button was submitted, then downloads it again. Buttons, grid columns, totals and
     * toolbar are then shaped by the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", Lang.as("销售单"));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");

        String cusCorpNo;
        // modify declares no checked exceptions, so a failure to find the customer is shown as the
        // page message.
        try {
            cusCorpNo = this.getCusCorpNo();
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }
        // This buffer holds the tbNo that saveData, deleteBody, copyDAToSA and copyItem read, so
        // those actions work on the document last opened here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means neither the request nor the buffer named a document, and nothing
            // else can be loaded.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }

            // 查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the search form's id.
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            // Adds the head fields. The total amount appears only when prices are visible.
            this.initHeadFields(search, showInUP);

            // Each status button carries its target status as data: "1", "-1" or "0". Save runs
            // the page script saveTran, which posts to saveData, and void runs cancelAlter;
            // effective and revoke keep the default button type.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranSA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 获取资源
            ServiceSign svr = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            // This first download must succeed before a status change is tried. Its result is
            // later replaced by the second download.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 修改单据状态
            ButtonField submit = search.readAll();
            // readAll returns the status button that was submitted, or null on a plain page load.
            if (submit != null) {
                // The button data parses to the status code, for example "-1" gives -1, and that
                // code is sent with the document number.
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr3 = TradeServices.SvrTranSA.update_status.callRemote(
                        new RemoteToken(this, cusCorpNo),
                        DataRow.of(
                                "TBNo_", tbNo,
                                "Status_", updateStatus
                        )
                );
                // Either way the message names the pressed button, and the page goes on to render.
                if (svr3.isFail()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr3.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // This changes only the first download's head, which the second download
                    // replaces, so the page shows the status the server reports.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新获取资源
            ServiceSign svr4 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            // Downloading again after the status update makes the head, lines and status reflect
            // what the service stored.
            if (svr4.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            dataOut = svr4.dataOut();

            search.setRecord(dataOut.head());
            //  根据单据状态处理按钮
            final int status = dataOut.head().getInt("Status_");
            // The script receives the status and the auto-save interval from the TranAutoSave
            // option, and page_main uses the status on the client.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Status 0 keeps save, effective and void and drops revoke. Any other status drops
            // those three, and -1 also drops revoke. So status 1 leaves only revoke, and -1 leaves
            // no status button at all.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改销售单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看销售单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                // 已作废
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 表格
            UIForm acform = new UIForm(jspPage.getContent());
            // The grid sits inside a form whose id is "deleteBody" and whose action is the
            // deleteBody endpoint.
            acform.setId("deleteBody");
            acform.setAction("FrmTranSA.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all the lines of a document on one grid page, so the
            // totals and the grid cover the same rows.
            grid.getPages().setPageSize(10000);
            initBodyFields(grid, status, showInUP);

            // 底部工具栏
            UIFooter footer = jspPage.getFooter();

            // 右侧工具列表
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护销售单的内容，选择下游采购订单导入"));
            // 仅已生效的单据显示打印按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Only status 1 gets a print link. Its key stores svr4.dataIn() through getExportKey,
            // and sendPrint passes that key on as exportKey together with the TRptTranSA print
            // class.
            if (status == 1) {
                // 补充右侧工具栏
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("打印销售单"));
                url.setSite("FrmTranSA.sendPrint");
                url.putParam("service", svr4.sign().id());
                url.putParam("key", getExportKey(svr4.dataIn()));
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status));
                url.putParam("printClassName", "TRptTranSA");
            }
            // Totals are skipped for a document with no lines.
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                // SumRecord adds Num_ and OriAmount_ over every line; lines with Num_ 3 and 2 give
                // a quantity total of 5. The amount total is shown only when prices are visible.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                new StrongItem(section).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                if (showInUP) {
                    new StrongItem(section).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
                }
            }

            // Importing purchase-order lines is offered only while the document is in status 0.
            if (status == 0) {
                // 底部工具栏
                footer.addButton(Lang.as("导入采购单"), "FrmTranSA.impFromDA");
            }

            // Picks up a message that copyItem left in this same buffer before redirecting here,
            // and clears it after showing it once.
            final String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // While the document is editable, the shopping record for it keeps its line count; in
            // any other status the record is deleted. copyDAToSA also writes this record after an
            // import.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.SA, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.SA, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Saves edits posted as JSON in the "data" parameter. Each posted line is matched by It_, and
     * only its Num_ and Remark_ are taken over. Errors are written straight to the response and
     * null is returned; a success or a failed modify call returns a JSON page.
     */
    public Object saveData() throws IOException, DataQueryException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            // tbNo is read only from the buffer that modify fills, never from the request.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            String cusCorpNo = this.getCusCorpNo();

            // 获取资源
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // 处理数据
            dataOut.head().copyValues(dataSet.head());
            // All posted head values overwrite the downloaded head. For lines, the defs limit
            // copyRecord to Num_ and Remark_, so any other posted line field is ignored.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Num_", "Remark_")) {
                defs.add(code);
            }
            // Walks every posted line, starting from the first.
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ with no matching line stops the whole save before anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line amount is recomputed from the new quantity: Num_ 4 at OriUP_ 2.5 gives
                // 10.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"));
            }

            // 开始提交数据
            DataSet dataIn = new DataSet();
            // The request is the head plus all the downloaded lines, including lines the page did
            // not post.
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // 获取资源
            ServiceSign svr = TradeServices.SvrTranSA.modify.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    dataIn
            );
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the selected body lines (request parameter "it", may repeat) and rewrites the order.
     * Replies with JSON, whose result flag is true only when the order was saved.
     */
    public IPage deleteBody() throws IOException, DataQueryException {
        // The dialog page is used here only for getValue with the modify buffer; the reply is
        // printed JSON, not this page.
        JspPageDialog jspPage = new JspPageDialog(this);
        // 读取表格中用户选中的行号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // A failure to find the customer leaves this method as DataQueryException.
            String cusCorpNo = this.getCusCorpNo();

            // 获取资源
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsSA = svr1.dataOut();


            String[] its = getRequest().getParameterValues("it");
            // Without any "it" values no line is removed, but the document is still rewritten with
            // a recomputed total.
            if (its != null) {
                for (String it : its) {
                    // Each value is matched against It_, and values that match no line are
                    // skipped.
                    if (dsSA.locate("It_", it)) {
                        dsSA.delete();
                    }
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsSA.head());
            dataIn.appendDataSet(dsSA);
            // The head total is rebuilt from the OriAmount_ of the remaining lines: lines of 10, 5
            // and 7 with the 5 deleted give 17.
            double toriAmount = 0;
            dsSA.first();
            while (dsSA.fetch()) {
                toriAmount += dsSA.getDouble("OriAmount_");
            }
            dataIn.head().setValue("TOriAmount_", toriAmount);

            // 获取资源
            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    dataIn
            );
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }

            // The JSON is written directly and null is returned, so no page is rendered.
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Edit page for a single line, named by tbNo and it, which the view link in the modify grid
     * supplies. On submit it writes the line back through the full-document modify call and then
     * shows the stored line again.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", Lang.as("销售单"));
        header.addLeftMenu("FrmTranSA.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改销售单单身"));

        // The outer try turns a DataQueryException from getCusCorpNo into a page message.
        try {
            // Uses its own buffer key, separate from the one modify uses.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modifyBody")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                String it = jspPage.getValue(buff, "it");

                ReportOptions report = new ReportOptions(this);
                boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

                // 查询表单
                UIFormVertical search = new UIFormVertical(jspPage.getContent());
                search.setId("search");
                search.setAction("FrmTranSA.modifyBody");

                String cusCorpNo = this.getCusCorpNo();

                // 获取资源
                ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                        new RemoteToken(this, cusCorpNo),
                        DataRow.of(
                                "TBNo_", tbNo,
                                "SupCorpNo_", this.getCorpNo()
                        )
                );
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();

                // 底部工具栏
                UIFooter footer = jspPage.getFooter();
                // Save is offered only in status 0; in other states the quantity field is
                // read-only as well.
                if (dataOut.head().getInt("Status_") == 0) {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
                }

                // An it that matches no line stops the page with a message naming that it.
                if (!dataOut.locate("It_", it)) {
                    jspPage.setMessage(String.format(Lang.as("没能找到it=%s的单身数据"), it));
                    return jspPage;
                }
                // Copies the head status into the line, so the form record and the page_main call
                // below both see it.
                dataOut.setValue("Status_", dataOut.head().getString("Status_"));

                DataRow record = dataOut.current();
                search.setRecord(record);

                jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");
                jspPage.addScriptCode(html -> html.print("page_main(%s);", record.getInt("Status_")));

                new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
                // Shows description and spec joined by a full-width comma, unlike the plain comma
                // the grids use.
                StringField col2 = new StringField(search, Lang.as("品名规格"), "Desc_", 12);
                col2.setShortName("").setReadonly(true);
                col2.createText((rs, html) -> {
                    String desc = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        desc += "，" + spec;
                    }
                    html.println(desc);
                });
                new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
                // Num_ can be edited only in status 0. Num_oninput is a handler in the page script
                // loaded above.
                new DoubleField(search, Lang.as("数量"), "Num_").setReadonly(dataOut.head().getInt("Status_") != 0).setOninput("Num_oninput()");

                if (showInUP) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                    new DoubleField(search, Lang.as("折数"), "Discount_").setReadonly(true);
                    new DoubleField(search, Lang.as("单价"), "OriUP_").setReadonly(true);
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }

                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");

                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("单序"), "PurIt_").setReadonly(true);

                // readAll returns non-null only when the form was submitted. The form values then
                // replace the located line, and the whole document is sent.
                if (search.readAll() != null) {
                    dataOut.copyRecord(search.current());
                    DataSet dataIn = new DataSet();
                    dataIn.head().copyValues(dataOut.head());
                    dataIn.appendDataSet(dataOut);

                    // 获取资源
                    ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(
                            new RemoteToken(this, cusCorpNo),
                            dataIn
                    );
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                    } else {
                        // After a successful save the line is reloaded so the stored values
                        // appear. If the reload finds no such line, the submitted values stay on
                        // screen.
                        jspPage.setMessage(Lang.as("保存成功!"));

                        // 获取资源
                        ServiceSign svr3 = TradeServices.SvrTranSA.download.callRemote(
                                new RemoteToken(this, cusCorpNo),
                                DataRow.of(
                                        "TBNo_", tbNo,
                                        "SupCorpNo_", this.getCorpNo()
                                )
                        );
                        if (svr3.isFail()) {
                            jspPage.setMessage(svr3.message());
                            return jspPage;
                        }
                        DataSet dataOut3 = svr3.dataOut();
                        if (dataOut3.locate("It_", it)) {
                            search.setRecord(dataOut3.current());
                        }
                    }
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护销售单单身"));
            }
            return jspPage;
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * Lists the customer's purchase-order lines that this supplier can turn into sale lines. Each
     * row has a checkbox whose value feeds copyDAToSA.
     */
    public IPage impFromDA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", Lang.as("销售单"));
        header.addLeftMenu("FrmTranSA.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("从采购订单导入"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        // The footer check-all and the add button both target checkboxes named chkPartCode. The
        // button script gets the DA and SA type names as source and target.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(
                Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                        TBType.DA.name(), TBType.SA.name()));

        // 右侧工作备忘里
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从采购订单导入"));

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.impFromDA")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranSA.impFromDA");

            String cusCorpNo = this.getCusCorpNo();
            String cusName;
            cusName = ourInfoList.getShortName(cusCorpNo);
            // The customer name is set both in the form's record and in the buffer, so the
            // read-only field shows the current customer.
            AbstractField fdSupName = new StringField(search, Lang.as("下游简称"), "CusName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), cusName);
            buff.setValue(fdSupName.getField(), cusName);

            // 单号起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The default range covers the current month, from its first day to its last.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            // 采购单号
            StringField fdTBNo_DA = new StringField(search, Lang.as("采购单号"), "TBNo_");
            // "DA*" is the default filter for the purchase-order number.
            search.current().setValue(fdTBNo_DA.getField(), "DA*");
            // 商品搜索
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            // 最大载入笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // The load limit defaults to 500 records.
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询资源
            DataRow head = new DataRow();
            // The search values become the query head, and then the supplier code and the return
            // flag are added.
            head.copyValues(search.current());
            // SupCode_ is looked up from the customer corp number and this corp number.
            head.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, this.getCorpNo()));
            head.setValue("IsReturn_", true);

            // 发起调用
            ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callRemote(new RemoteToken(this, cusCorpNo), head);
            // A failure, which the service also reports for an empty result, is shown as the page
            // message.
            if (svr.isFail()) {
                // 查询数据为空
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 构造表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.setField("selectField");
            select.createText((record, html) -> {
                // The checkbox value joins TBNo_, It_ and PartCode_ with backquotes, for example
                // "DA01`3`P100". copyDAToSA splits on the same character and reads the parts in
                // that order.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
            });

            StringField col1 = new StringField(grid, Lang.as("采购单号"), "TBNo_", 6);
            AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            AbstractField col12 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
            // The column is bound to PartCode_ but prints the description and spec, joined by a
            // comma when a spec exists.
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "PartCode_", 12);
            col3.setShortName("").createText((record, html) -> {
                if (!"".equals(record.getString("Spec_"))) {
                    html.print(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.print(record.getString("Desc_"));
                }
            });
            AbstractField col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            // NotFNum is shown as the quantity to buy; copyDAToSA copies it into the sale line's
            // Num_.
            AbstractField col6 = new DoubleField(grid, Lang.as("采购数量"), "NotFNum");
            AbstractField col7 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_");
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            if (!showInUP) {
                col10.setWidth(0);
                col11.setWidth(0);
            }

            //  第二行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_", 12);
            // Here the remark cell spans the full master field count, not one less as in
            // searchProcess.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones the columns are regrouped into five lines. On PC the remark row appears
            // only when a remark exists.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    // 若第二行备注有内容才显示
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // Registers the grid with the page under the name "grid".
            jspPage.add("grid", grid);
            return jspPage;
        } catch (DataQueryException e) {
            return jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * Adds or updates sale lines from the checked purchase-order lines. For each "order`line`part"
     * value it fetches that order line and looks for a sale line with the same part code, order
     * number and order line, appending one if none exists. It copies the mapped fields, derives
     * the rest and finally sends the whole document. The reply is a JSON map with "msg", plus
     * "num" and "menu" on success.
     */
    public void copyDAToSA() throws IOException, DataQueryException, DataValidateException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = buff.getString("tbNo");
            String cusCorpNo = this.getCusCorpNo();
            // 获取资源
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            if (svr1.isFail()) {
                map.put("msg", svr1.message());
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dsSA = svr1.dataOut();

            String[] products = this.getRequest().getParameterValues("products");
            // No "products" parameter means nothing was checked; the reply says so and nothing is
            // sent.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            for (String item : products) {
                // The value splits into order number, order line and part code, in the order
                // impFromDA's checkbox writes them.
                String tbNoDA = item.split("`")[0];
                String tbNoDA_it = item.split("`")[1];
                String partCode = item.split("`")[2];

                DataRow head = new DataRow();
                head.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, this.getCorpNo()));
                head.setValue("TBNo_", tbNoDA);
                head.setValue("It_", tbNoDA_it);
                head.setValue("PartCode_", partCode);
                head.setValue("IsReturn_", true);

                // 发起调用
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callRemote(new RemoteToken(this, cusCorpNo), head);
                // Any failed lookup ends the request at once, and lines prepared earlier in the
                // loop are not sent.
                if (svr.isFail()) {
                    // 查询数据为空
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dataSource = svr.dataOut();
                // 拷贝并修改属性
                String[] sourceFields = new String[]{
                        // 源数据 需要的字段列表
                        "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "GoodUP_", "Discount_",
                        "OriUP_", "SpareNum_", "NotFNum", "Remark_"};
                // The fields pair by position: TBNo_ goes to PurNo_, It_ to PurIt_ and NotFNum to
                // Num_; the rest keep the same name.
                String[] targetFields = new String[]{
                        // 目标数据 需要的字段列表
                        "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "GoodUP_", "Discount_",
                        "OriUP_", "SpareNum_", "Num_", "Remark_"};
                // 原单据不存在则新增，存在则更新原数据
                if (!dsSA.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                    // Importing the same order line again updates the existing sale line instead
                    // of adding a second one.
                    dsSA.append();
                }
                // An empty source result ends the request with a message naming the order, and the
                // document is not sent.
                if (dataSource.eof()) {
                    map.put("msg", String.format(Lang.as("找不到单据 %s 的数据"), tbNoDA));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                dsSA.copyRecord(dataSource.current(), sourceFields, targetFields);
                // It_ is set to the line's record position in the document, and TBNo_ to this sale
                // document.
                dsSA.setValue("It_", dsSA.recNo());
                dsSA.setValue("TBNo_", tbNo);
                dsSA.setValue("IsFree_", dsSA.getDouble("SpareNum_") > 0);
                // A line with SpareNum_ above zero is marked free and gets amount 0. Other lines
                // get Num_ times OriUP_, so 6 at 1.5 gives 9.
                dsSA.setValue("OriAmount_", dsSA.getBoolean("IsFree_") ? 0 : dsSA.getDouble("Num_") * dsSA.getDouble("OriUP_"));
                // Num1_ is Num_ divided by Rate1_, so 12 over 6 gives 2. A zero rate gives 0
                // instead of a division by zero.
                if (dsSA.getDouble("Rate1_") != 0) {
                    dsSA.setValue("Num1_", dsSA.getDouble("Num_") / dsSA.getDouble("Rate1_"));
                } else {
                    dsSA.setValue("Num1_", 0);
                }
                // New or refreshed lines are stored as not final and not returns, whatever the
                // source line held.
                dsSA.setValue("Final_", false);
                dsSA.setValue("IsReturn_", false);
            }

            // 开始更新商品数据
            DataSet dataIn = new DataSet();
            // The request carries the document head and a copy of each line.
            dataIn.head().copyValues(dsSA.head());
            while (dsSA.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dsSA.current());
            }

            // 开始提交服务
            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    dataIn
            );
            // On failure nothing else changes: the shopping record keeps its old count.
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                this.getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 更新购物车数据
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping record is updated with the document's new line count.
            shop.write(TBType.SA, tbNo, dsSA.size());

            // 返回前台数据
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsSA.size());
            // The reply includes a rebuilt menu bar along with the message and the new line count.
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            this.getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Copies one line as a gift line of the same part and redirects to modify. The outcome is left
     * in the buffer's "msg", where modify shows it.
     */
    public IPage copyItem() throws IOException, DataQueryException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSA.modify")) {
            String tbNo = buff.getString("tbNo");
            // tbNo comes from the modify buffer and only the line number comes from the request.
            String it = this.getRequest().getParameter("it");
            String cusCorpNo = this.getCusCorpNo();

            // 获取资源
            ServiceSign svr1 = TradeServices.SvrTranSA.download.callRemote(
                    new RemoteToken(this, cusCorpNo),
                    DataRow.of(
                            "TBNo_", tbNo,
                            "SupCorpNo_", this.getCorpNo()
                    )
            );
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            DataSet dsSA = svr1.dataOut();

            // 查询料品编号
            if (!dsSA.locate("It_", it)) {
                // A line number that matches no line ends with a message and a redirect.
                buff.setValue("msg", Lang.as("没有找到对应的"));
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            // The part code found here decides whether the copy is allowed.
            String partCode = dsSA.getString("PartCode_");

            // 若料品编号存在赠品，则无法复制
            if (dsSA.locate("PartCode_;IsFree_", partCode, true)) {
                // The copy is refused when any line of the same part is already marked free.
                buff.setValue("msg", String.format(Lang.as("商品编号 %s 已存在赠品，复制失败"), partCode));
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            // 拷贝并修改属性
            String[] sourceFields = new String[]{"CorpNo_", "TBNo_", "PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "Num_", "SpareNum_", "OriUP_", "OriAmount_", "Remark_", "Final_", "IsReturn_", "Rate1_", "Num1_", "PurNo_"};
            DataRow item = new DataRow();
            // Copies only the listed fields from the located line; It_ and IsFree_ are not among
            // them.
            item.copyValues(dsSA.current(), sourceFields);
            // The copy first gets a number one past the current line count, before renumbering.
            item.setValue("It_", dsSA.size() + 1);
            // The copy's quantity becomes its SpareNum_ and its amount is 0: copying a line of 5
            // gives SpareNum_ 5.
            item.setValue("SpareNum_", item.getDouble("Num_"));
            item.setValue("OriAmount_", 0);
            dsSA.append().copyRecord(item);
            dsSA.setSort("PartCode_", "It_");
            dsSA.first();
            while (dsSA.fetch()) {
                dsSA.setValue("It_", dsSA.recNo());
            }
            // 保存数据
            ServiceSign svr2 = TradeServices.SvrTranSA.modify.callRemote(new RemoteToken(this, cusCorpNo), dsSA);
            // dsSA is sent as it stands, head included, to the same modify service the other
            // editors use.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranSA.modify");
            }
            // The success message goes through the buffer, like every failure above.
            buff.setValue("msg", Lang.as("复制成功！"));
            return new RedirectPage(this, "FrmTranSA.modify");
        }
    }

    // 获取默认的下游账套号
    public String getCusCorpNo() throws DataQueryException {
        // The customer saved in the SADefaultCusCorpNo option wins. Only an empty option falls
        // back to the local default service, and a failure there becomes DataQueryException.
        String cusCorpNo = Application.getBean(SADefaultCusCorpNo.class).getValue(this);
        if ("".equals(cusCorpNo)) {
            ServiceSign svr = TradeServices.SvrTranSA.getDefaultCusCorpNo.callLocal(this);
            if (svr.isFail()) {
                throw new DataQueryException(svr.message());
            }
            cusCorpNo = svr.dataOut().head().getString("CusCorpNo_");
        }
        return cusCorpNo;
    }

    /**
     * Shows every linked customer as a block with a logo, short name and main-products text. Each
     * block links to selectCus with that customer's corp number.
     */
    public IPage changeCus() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部工具栏
        UIHeader Header = jspPage.getHeader();
        Header.addLeftMenu("FrmTranSA", Lang.as("销售单"));
        Header.setPageTitle(Lang.as("选择下游"));

        // A failed link lookup leaves this method as DataValidateException.
        DataSet dataSet = getCusInfo();
        dataSet.first();
        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");
        while (dataSet.fetch()) {
            // CusCode_ of each link row is used as the customer corp number for the lookups and
            // for the selection link.
            String cusCorpNo = dataSet.getString("CusCode_"); // 下游账套号
            Block301 block = new Block301(ui);
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
            // 获取主营简介
            String readme = "";
            // Each customer costs one Mongo query and one MyOss lookup, so the work grows with the
            // number of linked customers.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            // Only the first matching record supplies readme. With no match, a placeholder is
            // shown instead of the main products.
            if (!mongo.eof()) {
                readme = mongo.getString("readme_");
            }
            // 读取Logo图标
            MyOss myOss = new MyOss(this);
            DataSet setCorpFile = myOss.getFileLinkList(cusCorpNo, null, cusCorpNo, null,
                    "iconImage", true, null, null, "", null);
            if (!setCorpFile.eof()) {
                // 图标
                String iconImage = setCorpFile.getString("url_");
                // A logo URL replaces the default icon only when it is not empty.
                if (Utils.isNotEmpty(iconImage)) {
                    block.getLeftIcon().setSrc(iconImage);
                }
            }
            block.setTitle("%s", dataSet.getString("ShortName_"));
            block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);
            UrlRecord url = block.getOperator();
            // Choosing a block calls selectCus with this customer's corp number.
            url.setSite("FrmTranSA.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }
        // 右侧备忘录
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("若有多个下游可在此进行切换"));
        return jspPage;
    }

    /**
     * Stores the chosen customer through saveOptions, and a failure is raised as
     * DataValidateException.
     */
    public IPage selectCus() throws DataValidateException {
        String cusCorpNo = this.getRequest().getParameter("cusCorpNo");
        // The list page that follows reads the customer again through getCusCorpNo.
        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return new RedirectPage(this, "FrmTranSA");
    }

    /**
     * Streams the document as a PDF through TranSAReport and records it as the last printed
     * transah report. A failed fetch produces a PDF that shows the failure message.
     */
    public void printPDF() throws IOException, DocumentException, DataQueryException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String type = this.getRequest().getParameter("type");
        String cusCorpNo = this.getCusCorpNo();
        // 获取资源
        ServiceSign svr = TradeServices.SvrTranSA.getDetailData.callRemote(
                new RemoteToken(this, cusCorpNo),
                DataRow.of(
                        "TBNo_", tbNo,
                        "SupCorpNo_", this.getCorpNo(),
                        "SupUserCode", this.getUserCode()
                )
        );
        if (svr.isOk()) {
            // 记录最近一次打印记录
            CspServer.target(ApiReport.class).SaveLastReport(this,
                    DataRow.of("Data_Table", "transah", "Data_TBNo", tbNo).toDataSet());
            TranSAReport export = new TranSAReport(this.getResponse());
            // A type of "A4" uses A4's 210 by 297 millimetres; any other type uses 216 by 139.
            if ("A4".equals(type)) {
                export.init(210, 297);
            } else {
                export.init(216, 139);
            }
            // PurIt_ values of 0 or less print blank, so 0 gives "" and 5 gives "5". Lines with a
            // gift quantity get a gift prefix on their remark.
            svr.dataOut().forEach(item -> {
                // 将序号为0的值修改为""
                item.setValue("PurIt_", item.getInt("PurIt_") > 0 ? item.getString("PurIt_") : "");
                // 如果有赠品则备注修改为赠品
                if (item.getDouble("SpareNum_") > 0) {
                    // 存在赠品要加上赠品标识
                    item.setValue("Remark_", Lang.as("赠品：") + item.getString("Remark_"));
                }
            });
            export.export(svr.dataOut());
        } else {
            // On failure ExportPdf writes the service message to the response instead of the
            // report.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Streams a QR code report for the document, using the same data fetch and the same line
     * preparation as printPDF.
     */
    public void printQRCodePDF() throws IOException, DocumentException, DataQueryException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String cusCorpNo = this.getCusCorpNo();
        ServiceSign svr = TradeServices.SvrTranSA.getDetailData.callRemote(
                new RemoteToken(this, cusCorpNo),
                DataRow.of(
                        "TBNo_", tbNo,
                        "SupCorpNo_", this.getCorpNo(),
                        "SupUserCode", this.getUserCode()
                )
        );
        if (svr.isOk()) {
            // 记录最近一次打印记录
            CspServer.target(ApiReport.class).SaveLastReport(this,
                    DataRow.of("Data_Table", "transah", "Data_TBNo", tbNo).toDataSet());
            TranSAQRCodeReport export = new TranSAQRCodeReport(this.getResponse());
            // The same preparation as printPDF: PurIt_ values of 0 or less print blank, and gift
            // lines get a remark prefix.
            svr.dataOut().forEach(item -> {
                // 将序号为0的值修改为""
                item.setValue("PurIt_", item.getInt("PurIt_") > 0 ? item.getString("PurIt_") : "");
                // 如果有赠品则备注修改为赠品
                if (item.getDouble("SpareNum_") > 0) {
                    // 存在赠品要加上赠品标识
                    item.setValue("Remark_", Lang.as("赠品：") + item.getString("Remark_"));
                }
            });
            // 子表
            DataSet dataSet = new DataSet();
            // 复制主表的表头
            dataSet.head().copyValues(svr.dataOut().head());
            // 将主表的当前行添加到子表中
            dataSet.append().copyRecord(svr.dataOut().current());
            // 设置子表
            export.setList(List.of(dataSet));
            // Only dataOut's current record, under a copy of the head, goes into the QR report,
            // both as its list entry and as the exported set.
            export.export(dataSet);
        } else {
            // On failure the service message is written as a PDF.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Returns the customers linked to this corp; a failure is raised as DataValidateException.
     */
    private DataSet getCusInfo() throws DataValidateException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Builds the head fields of modify. Only the management number, remark, document date and
     * delivery date can be edited.
     */
    private void initHeadFields(UIFormHorizontal search, boolean showInUP) {
        new StringField(search, Lang.as("下游简称"), "CorpName_").setReadonly(true);
        new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
        // The document date is required and uses the date dialog with a four-digit year and
        // two-digit month and day; the delivery date has the same format but is optional.
        new DateField(search, Lang.as("单据日期"), "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setRequired(true);
        new DateField(search, Lang.as("送货日期"), "DeliveryDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}");
        // The total amount field is added only when prices are visible.
        if (showInUP) {
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
        }

        new StringField(search, Lang.as("管理编号"), "ManageNo_");
        new StringField(search, Lang.as("备注"), "Remark_");
        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
    }

    /**
     * Builds the line columns of modify. Quantity and remark can be edited only in status 0, and
     * delete and copy links exist only then.
     */
    private void initBodyFields(DataGrid grid, int status, boolean showInUP) {
        // 序号
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        // 料品编号
        StringField col13 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
        // 品名规格
        StringField col1 = new StringField(grid, Lang.as("品名规格"), "PartCode_", 12);
        col1.setShortName("").createText((record, html) -> {
            if (!"".equals(record.getString("Spec_"))) {
                html.print(record.getString("Desc_") + "," + record.getString("Spec_"));
            } else {
                html.print(record.getString("Desc_"));
            }
        });
        // 数量
        DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        // The quantity is read-only outside status 0, and each edit calls the page script
        // onGridEdit.
        col2.setReadonly(status != 0);
        // onGridEdit is a function in the page script loaded by modify.
        col2.getEditor().setOnUpdate("onGridEdit()");
        // 标准价
        DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
        col3.setReadonly(true);
        // 折数
        DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
        col4.setReadonly(true);
        // 单价
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
        col5.setReadonly(true);
        // 金额
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
        col6.setReadonly(true);
        // Hidden prices keep their four columns at width zero rather than leaving them out.
        if (!showInUP) {
            col3.setWidth(0);
            col4.setWidth(0);
            col5.setWidth(0);
            col6.setWidth(0);
        }
        // 赠品
        BooleanField col7 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
        col7.setReadonly(true);
        // 备注
        StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 10);
        col12.setReadonly(status != 0);
        // 查看
        OperaField opera = new OperaField(grid);
        opera.setName(Lang.as("查看"));
        opera.setWidth(3);
        opera.setField("opera");
        opera.setShortName("");
        // The view link opens modifyBody with this row's document number and line number.
        opera.createUrl((record, url) -> {
            url.setSite("FrmTranSA.modifyBody");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.putParam("it", record.getString("It_"));
        });
        // Both links stay null outside status 0, which is why the phone layout below leaves them
        // out in that case.
        OperaField fdDelete = null, fdCopy = null;
        if (status == 0) {
            // 删除
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // Delete is a script call, deleteAlter, given the deleteBody action and the row's
                // It_.
                url.setSite(String.format("javascript:deleteAlter('FrmTranSA.deleteBody',%s)", record.getInt("It_")));
            });
            fdCopy = new OperaField(grid);
            fdCopy.setWidth(3);
            fdCopy.setField("fdDelete");
            fdCopy.setValue(Lang.as("复制"));
            fdCopy.setShortName("");
            fdCopy.createUrl((record, url) -> {
                // The copy link sends only the line number; copyItem takes tbNo from the modify
                // buffer.
                url.setSite("FrmTranSA.copyItem").putParam("it", record.getString("It_"));
            });
        }
        // On phones the columns are regrouped into five lines, and the first line gets delete and
        // copy only in status 0.
        if (this.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(it, col1, opera, fdDelete, fdCopy);
            } else {
                grid.addLine().addItem(it, col1, opera);
            }

            grid.addLine().addItem(col13).setTable(true);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }
    }

    /**
     * Stores a print command for the document in the "FrmSendPrint" buffer and redirects there.
     * The stored data holds the print class, table name, a way back to modify for this document,
     * and a JSON string of print parameters.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // This return address brings the user back to this document's modify page after
            // printing.
            String url = String.format("FrmTranSA.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.SA.name());
            buff.setValue("tableName", "transah");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("销售单内容"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            // The "key" parameter from the modify print link is stored as exportKey.
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a JSON key whose value is the requested type.
            params.put(getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            // The parameters are stored as a JSON string, not as separate buffer fields.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the default handling of the parent form.
        return super.callDefault(funcId);
    }
}
