/*
 * Lets a supplier look up return documents held by its currently selected downstream customer,
 * open one of them, and switch that customer. The customer corp number comes from
 * FrmTranSA.getCusCorpNo on each request, and every remote call runs under a RemoteToken for that
 * customer. execute searches through the customer's TAppTranBG.search service and links each
 * document number to modify, which loads one document through TAppTranBG.download. changeCus lists
 * the linked customers and sends each choice to FrmTranSA.selectCus. Price, discount and amount
 * fields and totals are hidden whenever the report options say upHide.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "退货查询", group = MenuGroupEnum.日常操作)
@Permission("users")
@Description("用于供应商普及版，查看客户退货记录")
@Component
@Scope("prototype")
public class FrmSearchBG extends CustomForm {
    /**
     * Resolves a customer corp number to the short name that this form prints in place of the
     * CorpName_ or SupCode_ values.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the default left icon for each customer card in changeCus, used when the customer
     * has no uploaded icon image.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Renders the search form and the result list. Phones get stacked blocks and other clients get
     * a grid. A remote failure returns the page with only the service message and no results.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 标题
        header.setPageTitle(Lang.as("退货查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine(Lang.as("查询下游的退货单"));

        UISheetUrl sectionLink = new UISheetUrl(toolbar);
        // Points to changeCus in this class, where the user can pick another customer.
        sectionLink.addUrl().setName(Lang.as("切换客户（下游）")).setSite("FrmSearchBG.changeCus");

        ReportOptions report = new ReportOptions(this);
        // Decides both whether the amount column or slot is shown and whether the total-amount
        // section is computed at all.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        // 获取缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchBG")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Every name lookup and the remote token below depend on this value, so switching
            // customers elsewhere changes what this page queries.
            String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");
            String cusName = ourInfoList.getShortName(cusCorpNo);
            // Defaults used when neither the request nor the buffer holds a value: today as both
            // ends of the date range and the number filter BG*.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BG*");
            dataRow.setValue("cusName", cusName);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmSearchBG").strict(false);
            search.templateId(FrmSearchBG.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("退货单号"), "TBNo_")));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getString(Lang.as("下游简称"), "cusName").readonly(true)).display(0);

            // Overwrites any buffered name so that the read-only field always shows the currently
            // selected customer, even if the buffer still holds an earlier customer's name.
            search.buffer().setValue("cusName", cusName);
            search.loadConfig(this);
            // Configuration is loaded first, then request values from a "submit" post are read
            // over the defaults and buffer. The resulting dataRow becomes the search input below.
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Adds this corp's supplier code as recorded by the customer, plus Status_ 1. Together
            // with the copied form values, these form the remote search filter.
            headIn.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, this.getCorpNo()));
            headIn.setValue("Status_", 1);

            // The search runs in the customer's corp, not in this one, because the token is built
            // from cusCorpNo.
            ServiceSign svr = TradeServices.TAppTranBG.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The URL supplier reads dataOut's current record, so it yields the number of the
                // row being rendered, e.g. tbNo=BG001 for that row's card.
                block2.slot1(commonStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSearchBG.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 amountBlock = new VuiBlock3201(chunk);
                amountBlock.slot0(chunkStyle.getString(Lang.as("退货日期"), "TBDate_"));
                if (showInUP) {
                    amountBlock.slot1(chunkStyle.getNumber(Lang.as("金额"), "TOriAmount_"));
                }
                amountBlock.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));

                VuiBlock1101 cusBlock = new VuiBlock1101(chunk);
                // Ignores the row's CorpName_ and always shows the selected customer's short name,
                // because every result belongs to that one customer.
                cusBlock.slot0(
                        commonStyle.getCustomRowString(Lang.as("下游简称"), "CorpName_", () -> cusName));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField noCol = new TBNoField(grid, Lang.as("退货单号"), "TBNo_", "Status_");
                noCol.createUrl((record, url) -> {
                    url.setSite("FrmSearchBG.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("退货日期"), "TBDate_");

                StringField cusCol = new StringField(grid, Lang.as("下游简称"), "CorpName_", 6);
                // Same override as the phone layout: each row's cell prints cusName instead of the
                // CorpName_ value.
                cusCol.createText((record, html) -> {
                    html.print(cusName);
                });
                DoubleField amountCol = new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                // A width of 0 hides the amount column while keeping it defined in the grid.
                if (!showInUP) {
                    amountCol.setWidth(0);
                }
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
            }

            // Walks every returned row from the first one. For example, amounts of 100 and 25.5
            // give a total of 125.5. An empty result still shows a total of 0.
            if (showInUP) {
                double sumTOriAmount = 0.0D;
                dataOut.first();
                while (dataOut.fetch()) {
                    sumTOriAmount += dataOut.getDouble("TOriAmount_");
                }

                UISheetLine sectionSum = new UISheetLine(toolbar);
                sectionSum.setCaption(Lang.as("数据合计"));
                new StrongItem(sectionSum).setName(Lang.as("总金额")).setValue(sumTOriAmount);
            }

            // One-shot message: it is shown once, then cleared in the buffer so it does not
            // reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one return document as read-only header fields plus detail lines. The document number
     * comes from the request or from this method's own buffer.
     */
    public IPage modify() throws NoSuchMethodException, SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ServletException, IOException, WorkingException,
            ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSearchBG", Lang.as("退货查询"));
        header.setPageTitle(Lang.as("查看退货单"));

        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/FrmTranSA_modify-1.js");

        String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        // Uses a buffer key separate from execute, so the last opened document number survives
        // reloads without mixing with the search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchBG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty value means neither the request nor the buffer supplied a number. The page
            // then shows an error and skips all remote calls.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到单号！"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Header fields are added before the record is attached, so that setRecord below can
            // fill them from the downloaded head.
            initHeadFields(search, showInUP);

            // Loads the head and detail lines of one document from the customer's corp, keyed by
            // TBNo_.
            ServiceSign downloadSvr = TradeServices.TAppTranBG.download.callRemote(new RemoteToken(this, cusCorpNo),
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            search.setRecord(dataOut.head());
            // The status drives the page_main script and also makes the remark cell read-only for
            // any status other than 0.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
            });

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Builds "Desc_,Spec_" when a spec exists and otherwise only Desc_. For example,
                // Bolt with M6 gives "Bolt,M6", and Bolt with an empty spec gives "Bolt".
                block.slot1(commonStyle.getCustomString("", "descSpec",
                        () -> {
                            if (!"".equals(dataOut.getString("Spec_"))) {
                                return dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                            } else {
                                return dataOut.getString("Desc_");
                            }
                        }));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getNumber(Lang.as("件数"), "Num1_"));
                block1.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                if (showInUP) {
                    block1.slot2(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                    block2.slot1(chunkStyle.getNumber(Lang.as("折数"), "Discount_").formatStyle("0.##"));
                    block2.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                }

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowBoolean(Lang.as("赠品"), "IsFree_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps a document's lines on a single grid page up to that
                // count.
                grid.getPages().setPageSize(10000);
                new StringField(grid, Lang.as("序"), "It_", 2).setReadonly(true);
                StringField nameCol = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                nameCol.setShortName("").createText((record, html) -> {
                    if (!"".equals(record.getString("Spec_")))
                        html.print(record.getString("Desc_") + "," + record.getString("Spec_"));
                    else
                        html.print(record.getString("Desc_"));
                });
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                DoubleField pieceCol = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                pieceCol.setReadonly(true);
                DoubleField qtyCol = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                qtyCol.setReadonly(true);
                DoubleField goodUpCol = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                DoubleField upCol = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                upCol.setReadonly(true);
                DoubleField discountCol = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                discountCol.setReadonly(true);
                discountCol.setFormat("0.##");
                DoubleField amountCol = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                if (!showInUP) {
                    goodUpCol.setWidth(0);
                    upCol.setWidth(0);
                    discountCol.setWidth(0);
                    amountCol.setWidth(0);
                }

                BooleanField freeCol = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
                freeCol.setReadonly(true);

                // A second grid line under each detail row holds its remark. The first cell prints
                // nothing, and the remark cell spans the width of the master line.
                AbstractGridLine line1 = grid.getLine(1);
                StringField str = new StringField(line1, "", "");
                str.createText((record, html) -> {
                });
                StringField remarkCol = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                remarkCol.setReadonly(status != 0);
                // The span is the master line's field count plus one, so the remark stretches
                // across all the columns above it.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

                // Hides a row's remark line when its Remark_ is empty, so only lines that have a
                // remark take up the extra row.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sectionHelp = new UISheetHelp(toolbar);
            sectionHelp.addLine(Lang.as("查看退货明细"));

            // Totals are shown only when the document has lines. SumRecord adds Num_ and
            // OriAmount_ over all rows; for example, quantities 3 and 2 give 5.
            if (dataOut.size() > 0) {
                UISheetLine sectionSum = new UISheetLine(toolbar);
                sectionSum.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(sectionSum).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                if (showInUP) {
                    new StrongItem(sectionSum).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_"))
                            .setId("totalAmount");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one card per linked customer, with its short name, a main-products text and an icon.
     * Each card links to FrmTranSA.selectCus with that customer's corp number.
     */
    public IPage changeCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranSA", Lang.as("出货申请"));
        header.setPageTitle(Lang.as("选择下游"));

        DataSet dataSet = getCusInfo();
        dataSet.first();
        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");
        while (dataSet.fetch()) {
            String cusCorpNo = dataSet.getString("CusCode_");

            Block301 block = new Block301(ui);
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
            String readme = "";

            // Runs one query per customer and takes readme_ from the first matching book-info
            // record. If nothing matches, readme stays empty.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            if (!mongo.eof()) {
                readme = mongo.getString("readme_");
            }
            MyOss myOss = new MyOss(this);
            // The first file link of type iconImage, when it has a non-empty url_, replaces the
            // default icon set above.
            DataSet setCorpFile = myOss.getFileLinkList(cusCorpNo, null, cusCorpNo, null, "iconImage", true, null,
                    null, "", null);
            if (!setCorpFile.eof()) {
                String iconImage = setCorpFile.getString("url_");
                if (Utils.isNotEmpty(iconImage)) {
                    block.getLeftIcon().setSrc(iconImage);
                }
            }
            block.setTitle("%s", dataSet.getString("ShortName_"));
            // Shows a "(not set)" label instead of an empty text when the customer has no readme.
            block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);
            UrlRecord url = block.getOperator();
            url.setSite("FrmTranSA.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine(Lang.as("若有多个下游可在此进行切换"));
        return jspPage;
    }

    /**
     * Saves the chosen customer as the CusCorpNo_ option through a local service, then redirects
     * to FrmTranSA. A failed save throws WorkingException instead of redirecting.
     */
    public IPage selectCus() throws WorkingException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_",
                cusCorpNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return new RedirectPage(this, "FrmTranSA");
    }

    /**
     * Declares the header fields of the document page; most of them are read-only. The customer
     * name is looked up again here, and the SupCode_ field prints that name instead of the code.
     */
    private void initHeadFields(UIFormHorizontal search, boolean showInUP)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, ServletException, IOException, ServiceExecuteException {

        String cusCorpNo = FormQuery.call(this, "FrmTranSA.getCusCorpNo");
        String cusName = ourInfoList.getShortName(cusCorpNo);

        new StringField(search, Lang.as("退货单号"), "TBNo_").setReadonly(true);
        new StringField(search, Lang.as("下游简称"), "SupCode_").setReadonly(true).createText((record, html) -> {
            html.print(cusName);
        });
        new DateField(search, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        if (showInUP) {
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
        }
        new StringField(search, Lang.as("备注"), "Remark_");
        new StringField(search, Lang.as("管理编号"), "ManageNo_");
        new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    /**
     * Returns the customer links, which have CusCode_ and ShortName_ per row, from a local
     * service. A failure is raised as WorkingException, so changeCus renders no partial list.
     */
    private DataSet getCusInfo() throws WorkingException {
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut();
    }

    /**
     * Passes function calls on to the base class's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
