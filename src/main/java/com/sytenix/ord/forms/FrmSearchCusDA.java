/*
 * Lets the current company, as supplier, review purchase orders that a chosen downstream customer
 * raised against it, and accept them or undo acceptance. execute lists the orders of the customer
 * that FrmTranSA reports as active, and each row links to modify with cusCorpNo and tbNo. modify
 * reads those values through the user buffer named "FrmSearchCusDA.modify". acceptDA, exportExcel
 * and partAccessory read them back from that same buffer, so they work only after modify has
 * stored them there. acceptDA and partAccessory report results by writing "msg" into that buffer
 * and redirecting; modify then shows the message once and clears it. changeCus lists the linked
 * customers, and selectCus saves the chosen one before returning to execute.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.forms.export.TranDAReport;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

/**
 * 接收客户订单
 */
@Webform(module = "TOrd", name = "接收客户订单", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSearchCusDA extends CustomForm {

    /**
     * Used only by execute, to turn the active customer's corp number into the short name shown in
     * the search form and in every list row.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Used only by changeCus, to supply the default left icon of each customer block; the icon is
     * replaced when the customer has uploaded an iconImage file.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the order list for the active customer. It reads the filter from a form buffered per
     * user, sends the search to the customer's side, and renders either a phone chunk or a desktop
     * grid. It adds an amount total when prices are visible and shows any pending message. If the
     * remote search fails, it returns early with only the service message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("在此接收下游客户的采购订单"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // Opens changeCus, where the user picks another downstream customer; execute itself never
        // changes the active customer.
        section2.addUrl().setName(Lang.as("切换客户（下游）")).setSite("FrmSearchCusDA.changeCus");

        ReportOptions report = new ReportOptions(this);
        // Prices count as hidden only when the option equals upHide; in that case the amount
        // column is narrowed to zero and the toolbar total is left out.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        // The buffer is keyed by user code and this form name, so filter choices persist across
        // requests of the same user; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA")) {
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // The active customer comes from the FrmTranSA bean, not from the request, so this
            // list follows whatever selection that bean holds.
            FrmTranSA obj = Application.getBean(this, FrmTranSA.class);
            String cusCorpNo = obj.getCusCorpNo();
            String cusName = ourInfoList.getShortName(cusCorpNo);

            // These are only starting values that search.readAll can overwrite with submitted or
            // buffered input; for example, on the 15th of a month the range runs from the 1st to
            // the 15th.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());   // 默认当月
            dataRow.setValue("TBDate_To", new FastDate());                  // 默认当天
            dataRow.setValue("TBNo_", "DA*");                   //默认查询张单号
            dataRow.setValue("IsReturn_", "0");            //默认查询未接收张单
            dataRow.setValue("cusName", cusName);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmSearchCusDA").strict(false);
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            //缓存接收状态
            String isReturn = jspPage.getValue(buff, "IsReturn_");
            // A missing or empty buffered status is treated as "0", and the row is updated to
            // match before the form reads the request.
            if (isReturn == null || isReturn.isEmpty()) {
                isReturn = "0";
            }
            dataRow.setValue("IsReturn_", isReturn);
            search.addBlock(style.getString(Lang.as("下游简称"), "cusName").readonly(true)).display(0);
            // Writes the current customer's short name into the form buffer, so the read-only
            // field does not keep a name buffered for an earlier customer.
            search.buffer().setValue("cusName", cusName);
            // The tabs bind IsReturn_ to three values: "" for all orders, "0" for orders not yet
            // accepted and "1" for accepted ones.
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("IsReturn_", "TBNo_")).toMap("", Lang.as("全部")).toMap("0", Lang.as("未接收")).toMap("1", Lang.as("已接收"));
            // Only dates with a four-digit year and two-digit month and day pass the pattern.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");    // 填入默认值

            // 查询数据
            DataRow headIn = new DataRow();
            // copyValues brings in every form field, including the display-only cusName. The fixed
            // conditions are set after the copy, so they override any form value with the same
            // name.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);        //默认1张单状态
            headIn.setValue("Approval_", 1);        //默认已同意张单
            // SupCode_ is looked up from the customer corp and our own corp, which limits the
            // search to orders the customer addressed to us.
            headIn.setValue("SupCode_", MySupCorpInfo.getSupCode(this, cusCorpNo, this.getCorpNo()));
            headIn.setValue("ERPControl_", 0);
            // The search goes out as a remote call with a RemoteToken for cusCorpNo, so it runs
            // against the customer's orders rather than our own.
            var svr = TradeServices.TAppTranDA.search.callRemote(new RemoteToken(this, cusCorpNo), headIn);
            // On failure the page shows only the service message: no list, no total and no pending
            // message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get stacked blocks per order; other clients get a table with a second
            // line for the remark.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The link lambda reads TBNo_ from dataOut's current row when it is called, so it
                // depends on the chunk positioning dataOut on each row as it renders.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmSearchCusDA.modify");
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("采购日期"), "TBDate_"));
                block11.slot1(chunkStyle.getNumber(Lang.as("总金额"), "TOriAmount_"));
                block11.slot2(chunkStyle.getBoolean(Lang.as("接收状态"), "IsReturn_").trueText(Lang.as("已接收")).falseText(Lang.as("未接收")));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Every row shows the active customer's short name here, whatever CorpName_ the
                // row carries.
                block4.slot0(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "CorpName_", () -> cusName));
                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The order number links to modify, passing cusCorpNo and tbNo, which modify then
                // keeps in its own buffer.
                AbstractField col1 = new TBNoField(grid, Lang.as("采购单号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmSearchCusDA.modify");
                    url.putParam("cusCorpNo", cusCorpNo);
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("采购日期"), "TBDate_").setAlign("center");
                AbstractField col3 = new StringField(grid, Lang.as("客户简称"), "CorpName_", 5);
                // Like the phone view, this prints the active customer's name in every row instead
                // of the row's CorpName_.
                col3.createText((record, html) -> {
                    html.print(cusName);
                });
                BooleanField col4 = new BooleanField(grid, Lang.as("接收状态"), "IsReturn_", 4);
                col4.setBooleanText(Lang.as("已接收"), Lang.as("未接收"));
                AbstractField col5 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                // A zero width hides the amount column while keeping it in the grid.
                if (!showInUP)
                    col5.setWidth(0);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                // The second line holds a blank first cell, then the remark spanning the rest.
                // With seven master fields (It, number, date, name, status, amount, manage
                // number), the remark spans 7 - 1 = 6 columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Only the line containing the Remark_ field is affected, so the master line
                // always shows; the remark line is hidden when the remark is empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // SumRecord adds TOriAmount_ over every returned order. For example, orders of 100 and
            // 250.5 give a total of 350.5 in the toolbar.
            if (showInUP) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("TOriAmount_");
                sum.run();

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                new StrongItem(section3).setName(Lang.as("总额")).setValue(sum.getDouble("TOriAmount_"));
            }

            // A message left under "msg" in this form's buffer is shown once and then cleared, so
            // it does not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one customer order with its lines, plus buttons to accept or undo acceptance, print,
     * and export to Excel. cusCorpNo and tbNo come through this method's buffer, so the other
     * actions that use that buffer see the same order.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSearchCusDA", Lang.as("客户订单"));
        header.setPageTitle(Lang.as("查看订单详情"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("查看客户订单明细，并进行接收操作"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify")) {
            // The value read here is what acceptDA, exportExcel and partAccessory later read from
            // the same buffer key.
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");

            //验证权限
            if (!"".equals(cusCorpNo) && cusCorpNo != null) {
                // The same service that selectCus uses to store the chosen customer is called here
                // for this customer; if it fails, the page shows only the failure message.
                ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
            }

            String tbNo = jspPage.getValue(buff, "tbNo");
            // Only an empty string is caught here; a null tbNo goes on to the remote download.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的采购单单号！"));
                return jspPage;
            }

            // The link card between our corp as supplier and this customer decides whether line
            // descriptions link to part attachments.
            DataSet linkCard = CspServer.target(ApiLinkCard.class).getLinkCard(this, DataRow.of("SupCorpNo_", getCorpNo(), "CusCorpNo_", cusCorpNo));
            if (linkCard.isFail(jspPage::setMessage))
                return jspPage;

            // With no link card record, attachments stay off; otherwise PartUpload_ of the first
            // record decides.
            boolean partUpload = false;
            if (linkCard.size() > 0) {
                partUpload = linkCard.getBoolean("PartUpload_");
            }

            // The header form is created on the same buffer, and every field added below is
            // read-only, so it only displays the order head.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            // The download is made with the customer's token, and its export key is reused later
            // by the Excel export link.
            ServiceSign svr = TradeServices.TAppTranDA.download.callRemote(new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo, "Finish_", 0));
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            // Builds the "descSpec" column by adding the spec to the description after a comma
            // when the spec is not empty; for example, Desc_ "Bolt" with Spec_ "M6" gives
            // "Bolt,M6", and with an empty spec just "Bolt".
            dataOut.forEach((item) -> {
                String descSpec = item.getString("Desc_");
                if (!"".equals(item.getString("Spec_")))
                    descSpec += "," + item.getString("Spec_");
                item.setValue("descSpec", descSpec);
            });

            new StringField(search, Lang.as("采购单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            new CodeNameField(search, Lang.as("收款供应商"), "SupCode_").setNameField("SupName_").setReadonly(true);
            if (showInUP)
                new DoubleField(search, Lang.as("订单金额"), "TOriAmount_").setReadonly(true);
            new DateField(search, Lang.as("订单交期"), "ReceiveDate_").setReadonly(true);
            new StringField(search, Lang.as("订单备注"), "Remark_").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            // Binds the header fields to the order head row returned by the download.
            search.setRecord(dataOut.head());

            // 按接收状态显示接收或撤销接收按钮
            boolean isReturn = dataOut.head().getBoolean("IsReturn_");

            // acceptDA passes fnl on as IsReturn_: "true" when the order is not yet accepted, so
            // the button accepts it, and "false" when it is, so the button undoes acceptance.
            var urlRecord = new UrlRecord().setSite("FrmSearchCusDA.acceptDA")
                    .putParam("cusCorpNo", cusCorpNo).putParam("tbNo", tbNo);
            if (!isReturn) {
                urlRecord.setName(Lang.as("接收订单"));
                urlRecord.putParam("fnl", "true");
            } else {
                urlRecord.setName(Lang.as("撤销接收"));
                urlRecord.putParam("fnl", "false");
            }
            footer.addButton(urlRecord.getName(), urlRecord.getUrl());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                //去掉表单中的图标
                html.println("$('form span img').remove();");
            });

            // Phone clients get one chunk per order line; the price blocks stay visible there even
            // when prices are hidden for the desktop grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                BlockStringField descSpecBlock = chunkStyle.getString("", "descSpec");
                if (partUpload) {
                    // The lambda reads PartCode_ and descSpec from dataOut's current row when
                    // called, so each line's link depends on the chunk positioning dataOut as it
                    // renders.
                    descSpecBlock.url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        url.putParam("descSpec", dataOut.getString("descSpec"));
                        url.putParam("lastUrl", "FrmSearchCusDA.modify");
                        return url.getUrl();
                    });
                }
                block.slot1(descSpecBlock);

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("料品编号"), "PartCode_"));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getNumber(Lang.as("件数"), "Num1_"));
                block1.slot1(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                block1.slot2(chunkStyle.getNumber(Lang.as("包装量"), "Rate1_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block2.slot1(chunkStyle.getNumber(Lang.as("标准价"), "GoodUP_"));
                block2.slot2(chunkStyle.getNumber(Lang.as("折数"), "Discount_").formatStyle("0.##"));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                block3.slot1(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                block3.slot2(chunkStyle.getBoolean(Lang.as("赠品"), "IsFree_"));

            } else {
                // A page size of 10000 keeps orders of up to 10000 lines on a single page, so the
                // totals and the grid cover the same lines.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
                StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                col1.setShortName("");
                // The description links to partAccessory only when the customer allows attachment
                // access; partAccessory checks this again before showing files.
                if (partUpload) {
                    col1.createUrl((record, url) -> {
                        url.setSite("FrmSearchCusDA.partAccessory");
                        url.putParam("partCode", record.getString("PartCode_"));
                        url.putParam("descSpec", record.getString("descSpec"));
                        url.putParam("lastUrl", "FrmSearchCusDA.modify");
                    });
                }
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col3.setReadonly(true);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col4.setReadonly(true);

                DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                col5.setReadonly(true);
                DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                col7.setReadonly(true);
                col7.setFormat("0.##");
                DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.setReadonly(true);
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                col8.setReadonly(true);

                // Standard price, discount, unit price and amount are narrowed to zero width,
                // while quantities stay visible.
                if (!showInUP) {
                    col5.setWidth(0);
                    col7.setWidth(0);
                    col6.setWidth(0);
                    col8.setWidth(0);
                }

                BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
                col9.setReadonly(true);
                RadioField col13 = new RadioField(grid, Lang.as("结案状态"), "Finish_", 5);
                col13.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案"));

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(true);
                // Zero-width columns still count toward the span: with thirteen master fields, the
                // remark spans 13 - 1 = 12 columns after the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            //数据合计数量和金额
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                // Quantity is always summed and shown, while the amount total appears only when
                // prices are visible; for example, lines of 3 and 5 pieces give a quantity total
                // of 8.
                double totalNum = 0; // 数量汇总
                double TOriAmount = 0; // 金额汇总
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                    TOriAmount += dataOut.getDouble("OriAmount_");
                }
                new StrongItem(section).setName(Lang.as("数量汇总")).setValue(totalNum).setId("totalNum");
                if (showInUP)
                    new StrongItem(section).setName(Lang.as("金额汇总")).setValue(TOriAmount).setId("totalAmount");

                UISheetUrl section2 = new UISheetUrl(toolbar);
                // The print link passes the head's UpdateUser_ as userCode and opens in a new
                // window; printPDF reads these from the request, not from the buffer.
                section2.addUrl().setName(Lang.as("打印")).setSite("FrmSearchCusDA.printPDF").putParam("cusCorpNo", cusCorpNo).putParam("tbNo", tbNo)
                        .putParam("userCode", dataOut.head().getString("UpdateUser_")).setTarget("_blank");

                UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
                UrlRecord url = section4.addUrl();
                url.setName(Lang.as("导出到excel"));
                url.setSite("FrmSearchCusDA.exportExcel");
                // The service id and the export key from the download tell the export which result
                // to write.
                url.putParam("service", TradeServices.TAppTranDA.searchCusDAModifyExport.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            // Shows, once, the message that acceptDA or partAccessory left in this buffer before
            // redirecting here, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @SuppressWarnings("resource")
    public void printPDF() throws DocumentException, IOException, DataQueryException {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        String tbNo = getRequest().getParameter("tbNo");
        String userCode = getRequest().getParameter("userCode");

        //验证权限
        if (!"".equals(cusCorpNo) && cusCorpNo != null) {
            ServiceSign options = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
            if (options.isFail()) {
                var export = new ExportPdf(this, getResponse());
                export.export(options.message());
                return;
            }
        }

        ServiceSign svr = TradeServices.TAppTranDA.GetDetailData.callRemote(new RemoteToken(this, cusCorpNo),
                DataRow.of("TBNo_", tbNo, "UserCode_", userCode));
        if (svr.isOk()) {
            var export = new TranDAReport(getResponse());

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            //不显示单价时清空单价与金额
            DataSet dataSet = svr.dataOut();
            // When prices are hidden, each line's unit price and amount are set to 0 before
            // export, so the PDF shows zeros rather than real prices.
            while (dataSet.fetch()) {
                if (!showInUP) {
                    dataSet.setValue("OriUP_", 0);
                    dataSet.setValue("OriAmount_", 0);
                }
            }

            export.export(dataSet);
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Reads the order number and customer straight from modify's buffer, with no request
     * parameters, so modify must have been opened first for the same user.
     */
    public IPage exportExcel() throws WorkingException, DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSearchCusDA.modify")) {
            String tbNo = buff.getString("tbNo");
            String cusCorpNo = buff.getString("cusCorpNo");

            // The input to the export carries only the order number and the customer, both in its
            // head row.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("cusCorpNo", cusCorpNo);

            return new ExportExcelQueue(this).setDataIn(dataIn).export("FrmSearchCusDA.modify", "FrmSearchCusDA.exportExcel");
        }
    }

    /**
     * Lists the attachment files of one part belonging to the customer, if the customer allows it.
     * It uses its own buffer for partCode, descSpec and lastUrl, and modify's buffer for cusCorpNo
     * and for reporting refusal.
     */
    public IPage partAccessory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // Both buffers are closed by try-with-resources, and every return happens inside the
        // block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSearchCusDA.partAccessory");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSearchCusDA.modify")) {
            String cusCorpNo = jspPage.getValue(buff2, "cusCorpNo");
            //返回按钮：有来源页面时返回来源页面，否则返回订单详情
            String lastUrl = jspPage.getValue(buff, "lastUrl");
            // The back link returns to lastUrl when one was passed, otherwise to the order detail
            // page.
            if (!Utils.isEmpty(lastUrl)) {
                header.addLeftMenu(lastUrl, Lang.as("返回上一级"));
            } else {
                header.addLeftMenu("FrmSearchCusDA.modify", Lang.as("修改"));
            }
            header.setPageTitle(Lang.as("料品附件"));

            DataSet linkCard = CspServer.target(ApiLinkCard.class).getLinkCard(this, DataRow.of("SupCorpNo_", getCorpNo(), "CusCorpNo_", cusCorpNo));
            if (linkCard.isFail(jspPage::setMessage))
                return jspPage;

            // Access is checked again here, so opening this page directly without permission still
            // leads back to modify.
            boolean partUpload = false;
            if (linkCard.size() > 0) {
                partUpload = linkCard.getBoolean("PartUpload_");
            }
            //校验下游客户是否给上游设置了商品附件权限
            if (!partUpload) {
                // The refusal message goes into modify's buffer, because modify is the page that
                // displays and clears it after the redirect.
                buff2.setValue("msg", Lang.as("下游客户没有向您开放商品附件权限！"));
                return new RedirectPage(this, "FrmSearchCusDA.modify");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("下游客户商品附件查看"));

            String partCode = jspPage.getValue(buff, "partCode");
            String descSpec = jspPage.getValue(buff, "descSpec");

            // Only an empty part code is rejected; the file lookup needs a part to search under.
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空"));
                return jspPage;
            }

            MyOss myOss = new MyOss(this);
            DataSet part = myOss.getFileLinkList(cusCorpNo, partCode, true);

            DataSet dataOut = new DataSet();
            // Each file record is copied, then renamed into the columns the grid uses. isImg is
            // set only for files whose key2_ is "mainImages" or "otherImages".
            while (part.fetch()) {
                String fileType = part.getString("key2_");
                dataOut.append();
                dataOut.copyRecord(part.current());
                dataOut.setValue("fileName_", part.getString("name_"));
                dataOut.setValue("fileSize_", part.getString("size_"));
                dataOut.setValue("uploadTime_", part.getString("create_time_"));
                if ("mainImages".equals(fileType) || "otherImages".equals(fileType)) {
                    dataOut.setValue("isImg", true);
                }
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // partCode and descSpec are shown in the form's current record, not read from the file
            // list.
            search.current().setValue("partCode", partCode);
            search.current().setValue("descSpec", descSpec);
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("料品编号"), "partCode").setReadonly(true);
            new TextAreaField(search, Lang.as("品名规格"), "descSpec").setReadonly(true);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("文件名"), "fileName_", 10);
            col1.createText((record, html) -> {
                UIUrl url = new UIUrl();
                // Images show as thumbnails 100 pixels high that open the file in a new window;
                // other files show their escaped name as a link that calls downloadUrl.
                if (record.getBoolean("isImg")) {
                    url.setText(String.format("<img src='%s' height='100'>", record.getString("url_")));
                    url.setSite(record.getString("url_"));
                    url.setTarget("_blank");
                    html.println(url.toString());
                } else {
                    url.setSite("javascript:void(0)");
                    // jsString makes both values safe inside the double-quoted script arguments,
                    // and htmlText escapes the visible name.
                    url.setOnclick(String.format("downloadUrl(\"%s\",\"%s\")", jsString(record.getString("url_")), jsString(record.getString("fileName_"))));
                    url.setText(htmlText(record.getString("fileName_")));
                    html.println(url.toString());
                }
            });
            DoubleField col2 = new DoubleField(grid, Lang.as("文件大小"), "fileSize_", 4);
            DateTimeField col3 = new DateTimeField(grid, Lang.as("上传时间"), "uploadTime_");

            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("").setValue(Lang.as("下载"));
            // Both branches produce the same downloadUrl link, so images and other files download
            // the same way from this column.
            opera1.createText((record, html) -> {
                UIUrl url = new UIUrl();
                url.setText(Lang.as("下载"));
                if (record.getBoolean("isImg")) {
                    url.setSite("javascript:void(0)");
                    url.setOnclick(String.format("downloadUrl(\"%s\",\"%s\")", jsString(record.getString("url_")), jsString(record.getString("fileName_"))));
                    html.println(url.toString());
                } else {
                    url.setSite("javascript:void(0)");
                    url.setOnclick(String.format("downloadUrl(\"%s\",\"%s\")", jsString(record.getString("url_")), jsString(record.getString("fileName_"))));
                    html.println(url.toString());
                }
            });

            // On phones each file takes two lines: the index, name and download link first, then
            // the size and upload time as a table row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Accepts an order or undoes acceptance, using cusCorpNo, tbNo and fnl read through modify's
     * buffer. It stores either the service error or a success text in "msg", then redirects to
     * modify, which shows it. With fnl "true" the text says the order was accepted; any other
     * value says acceptance was undone.
     */
    public IPage acceptDA() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSearchCusDA.modify")) {
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String fnl = jspPage.getValue(buff, "fnl");

            // The string fnl goes to the service unchanged as IsReturn_, and the call runs with
            // the customer's token.
            ServiceSign svr = TradeServices.SvrTranSA.acceptDA.callRemote(new RemoteToken(this, cusCorpNo), DataRow.of("TBNo_", tbNo, "IsReturn_", fnl));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format(Lang.as("客户订单%s已%s！"), tbNo, "true".equals(fnl) ? Lang.as("成功接收") : Lang.as("撤销接收")));

            return new RedirectPage(this, "FrmSearchCusDA.modify");
        }
    }

    /**
     * 切换客户
     *
     * @return 下游采购客户简称显示
     */
    public IPage changeCus() throws WorkingException {
        // Lists every linked downstream customer as a block showing its short name, its main goods
        // and an icon, with a link to selectCus. It makes one Mongo query and one file lookup per
        // customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSearchCusDA", Lang.as("客户订单"));
        header.setPageTitle(Lang.as("选择下游"));

        //获取下游企业信息CusCode_
        DataSet dataSet = getCusInfo();
        dataSet.first(); //确保光标在第一笔
        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");
        while (dataSet.fetch()) {
            String cusCorpNo = dataSet.getString("CusCode_");
            var block = new Block301(ui);
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
            // 获取主营商品
            String readme = "";
            // Reads readme_ from the first book-info record of this customer; if there is none,
            // readme stays empty and shows as "(not set)".
            var mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getBookInfo());
            mongo.add("where corpNo_='%s'", cusCorpNo);
            mongo.open();
            if (!mongo.eof())
                readme = mongo.getString("readme_");

            //如果在文件下载表中找到对应的记录使用对应的 URL，否则使用默认的 URL
            MyOss myOss = new MyOss(this);
            // The icon replaces the default only when a record exists and its url_ is not empty.
            DataSet setCorpFile = myOss.getFileLinkList(cusCorpNo, null, cusCorpNo, null, "iconImage", true, null, null, "", null);
            if (!setCorpFile.eof()) {
                String iconImage = setCorpFile.getString("url_");
                if (Utils.isNotEmpty(iconImage))
                    block.getLeftIcon().setSrc(iconImage);
            }
            // 设置 Block301 属性
            block.setTitle("%s", dataSet.getString("ShortName_"));
            block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);
            // Choosing a block calls selectCus with this customer's corp number.
            var url = block.getOperator();
            url.setSite("FrmSearchCusDA.selectCus");
            url.putParam("cusCorpNo", cusCorpNo);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("若有多个下游可在此进行切换"));
        return jspPage;
    }

    /**
     * 选择客户并保存
     */
    public IPage selectCus() throws WorkingException {
        // Saves the chosen customer as the active one, then returns to the list. A failed save
        // throws WorkingException instead of redirecting, so the list is not shown with the old
        // customer.
        String cusCorpNo = getRequest().getParameter("cusCorpNo");

        ServiceSign svr = TradeServices.SvrTranSA.saveOptions.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo));
        if (svr.isFail())
            throw new WorkingException(svr.message());

        return new RedirectPage(this, "FrmSearchCusDA");
    }

    /**
     * 获取下游客户信息
     */
    private DataSet getCusInfo() throws WorkingException {
        // Returns the customers linked to our corp. A failed call throws WorkingException, which
        // ends changeCus without a page.
        ServiceSign svr = TradeServices.SvrTranSA.getCusLink.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut();
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The ampersand is replaced first, so the entities added later are not escaped a second time;
     * for example, "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
     */
    private static String htmlText(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Passes funcId to the parent's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
