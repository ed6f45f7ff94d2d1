package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.stock.forms.IqcCreateTB;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@Webform(module = "TPur", group = MenuGroupEnum.日常操作, name = "进货单")
@Permission("purchase.stock.in")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private TradeTools tradeTools;

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进货单"));
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        ReportOptions report = new ReportOptions(this);

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmTranAB.appendStep1");

        // The buffer keeps this user's search form values between requests and carries the
        // one-shot "msg" that copy() writes; try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.println("setFocusSelect('TBNo_');");
            });


            // 进行查询条件        
            DataRow dataRow = new DataRow();
            // Defaults for the first visit: both prefix filters are "AB*", the date range is today
            // only, status "-2", and at most 500 rows. readAll then overrides these with submitted
            // or buffered values.
            dataRow.setValue("SearchText_", "AB*");
            dataRow.setValue("TBNo_", "AB*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmTranAB");
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones get the hidden-by-default layout and the plain template; other clients get
            // optional display and the "_pc" template, so both templateId and display change
            // together.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 添加查询条件块
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString(Lang.as("进货单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("日期"),
                    "TBDate_From",
                    "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal()); // 日期
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())).display(display); // 供应商
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
                search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", DialogConfig.showUserDialog())).display(display);
            }
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // Sign-off state is offered as a status filter only when workflow is enabled for AB
            // documents; getHeadOutElseThrow throws if the service returns no head, so the page
            // fails instead of guessing.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this,
                            DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");

            if (workFlowEnabled) {
                statusMap.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getString(Lang.as("采购单号"), "PurNo_")).display(display);
            search.addBlock(style.getString(Lang.as("销售单号"), "SupBCNo_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAB.search.callLocal(this,
                    search.dataRow());


            // 判断查询结果的有效性
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Amount columns, cash payment and the amount total are shown only when the user's
            // price control is not upHide; tax and quantity are always shown.
            boolean showInUP = (report.getShowInUP() != UserPriceControlEnum.upHide);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranAB.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("供应商"), "SupName_").url("_blank", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("SupCode_"));
                        return url.getUrl();
                    }));
                    block.slot1(chunkStyle.getString(Lang.as("入库日期"), "TBDate_"));
                    block.slot2(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("税金"), "Tax_"));
                    // With prices visible the row holds tax, amount and cash, and the user fields
                    // move to a second two-slot block; otherwise the user fields fill the two free
                    // slots.
                    if (showInUP) {//权限判断
                        block.slot1(chunkStyle.getNumber(Lang.as("金额"), "TOriAmount_"));
                        block.slot2(chunkStyle.getNumber(Lang.as("现金付款"), "CashAmount_"));
                        VuiBlock2201 block2 = new VuiBlock2201(chunk);
                        block2.slot0(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                        block2.slot1(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName"));
                        block2.ratio(1, 2);
                    } else {
                        block.slot1(chunkStyle2.getUserField(Lang.as("建档人员"), "AppUser_", "AppName"));
                        block.slot2(chunkStyle2.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName"));
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                TBNoField fieldTBNo = new TBNoField(grid, Lang.as("进货单号"), "TBNo_", "Status_");
                fieldTBNo.setShortName("");
                fieldTBNo.createText((dataRow2, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", dataRow2.getString("TBNo_"));
                    html.print("""
                            <a href="%s">%s</a>""", url.getUrl(), dataRow2.getString("TBNo_"));
                    // A document still being transferred gets a second link to the same modify
                    // page with the numeric ToBill_ value added; a failed transfer links to the
                    // failure list in a named window instead.
                    if (dataRow2.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.抛转中) {
                        url.putParam("toBill", "" + dataRow2.getInt("ToBill_"));
                        html.print("""
                                <a href="%s">(%s)</a>""", url.getUrl(), Lang.as("抛转中"));
                    } else if (dataRow2.getEnum("ToBill_", ToBillTypeEnum.class) == ToBillTypeEnum.异常单据) {
                        url = new UrlRecord();
                        url.setSite("FrmTaskFailedList");
                        url.putParam("order", dataRow2.getString("TBNo_"));
                        html.print("""
                                <a href="%s" target="%s">(%s)</a>""", url.getUrl(), "FrmTaskFailedList", Lang.as("抛转失败"));
                    }
                });
                new DateField(grid, Lang.as("入库日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商"), "SupCode_", "SupName_");
                if (showInUP) {
                    new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
                    new DoubleField(grid, Lang.as("现金付款"), "CashAmount_", 4);
                }

                new DoubleField(grid, Lang.as("税金"), "Tax_", 4);

                new StringField(grid, Lang.as("送货单号"), "SupBCNo_", 6);
                new StringField(grid, Lang.as("印数"), "PrintTimes_", 3).setAlign("center");

                DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                AbstractField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("合计数量"), "SumNum_", 4);
                AbstractField col12 = new StringField(grid, Lang.as("仓别"), "WHCode_", 4).setAlign("center");
                UserField col13 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                UserField col14 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                AbstractGridLine line3 = grid.getLine(2);
                new StringField(line3, "", "blank");
                new StringField(line3, Lang.as("签核进度"), "CheckRecord");


                // 加载表格字段选项
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col9);
                items.add(col10);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAB", items, grid.dataSet().size() > 0);
                
                // Lines 1 and 2 of each record hold Remark_ and CheckRecord; a line is hidden when
                // its field is an empty string, so records without a remark or sign-off progress
                // render only the master line.
                grid.setBeforeOutput(gridLine -> {
                    if (gridLine.getFields().toString().contains("Remark_")) {
                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_")));
                    } else {
                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("CheckRecord")));
                    }
                });
                // The remark cell spans every master column but one, because the first cell of
                // line 1 is the "blank" field; line 2 spans the full master column count instead.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            double totalToriAmount = 0;
            double totalNum = 0;
            double totalTax = 0;
            // Totals are summed over every returned row, on both phone and desktop, and shown only
            // when dataOut is non-empty; with 3 rows of TOriAmount_ 10, 20 and 5 the total amount
            // shows 35.
            dataOut.first();
            while (dataOut.fetch()) {
                totalToriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            // 工具栏设置
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("进货单可用于库存不足时补充库存。"));
            help.addLine(Lang.as("点击单号可进行单据维护。"));

            // 链接定义
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("采购订单")).setSite("TFrmTranDA");
            // Grid customisation applies only to the desktop grid, so the link is omitted on
            // phones.
            if (!getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setExecuteCustomGrid");
            }
            section1.addUrl().setName(Lang.as("从云仓进货导入")).setSite("TFrmTranAB.importFromCsm");

            // 统计数据设置                
            if (dataOut.size() > 0) {
                // Export links need both results and the output permission; the first two export
                // reuse this search's service id, while the new detail export uses GetDetailData2
                // with the same export key.
                if (ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("导出所有的进货单明细")).setSite("TFrmTranAB.exportDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());

                    url = section2.addUrl();
                    url.setName(Lang.as("导出所有的进货单清单")).setSite("TFrmTranAB.exportList");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());

                    url = section2.addUrl();
                    url.setName(Lang.as("导出所有的进货单明细(新)")).setSite("TFrmTranAB.exportDetailNew");
                    url.putParam("service", StockServices.TAppTranAB.GetDetailData2.id());
                    url.putParam("exportKey", svr.getExportKey());
                }

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                if (showInUP) {
                    new StrongItem(section3).setName(Lang.as("合计金额")).setValue(totalToriAmount);
                }
                new StrongItem(section3).setName(Lang.as("合计数量")).setValue(totalNum);
                new StrongItem(section3).setName(Lang.as("合计税金")).setValue(totalTax);
            }

            // Shows a message left by another action, such as copy(), once, then clears it so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(StockServices.TAppTranAB.GetDetailData1)
                .export("TFrmTranAB", "TFrmTranAB.exportDetail");
    }

    public IPage exportDetailNew() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAB", "TFrmTranAB.exportDetailNew");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranAB", "TFrmTranAB.exportList");
    }

    /**
     * Editing is delegated to a prototype document builder bound to the TAppTranAB download,
     * modify and status services.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranAB", Lang.as("进货单"));

        var build = Application.getBean(this, TFrmTranAB_modify_document.class);
        build.setOwner(this);
        build.setJspPage(jspPage);
        build.setServiceDownload("TAppTranAB.download");
        build.setServiceModify("TAppTranAB.modify");
        build.setServiceUpdateStatus("TAppTranAB.update_status");
        return build.execute();
    }

    /**
     * Uses the modify page's buffer, named "TFrmTranAB.modify", to find the document being edited;
     * copies the body line given by the "it" parameter.
     */
    public IPage copy() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAB.class.getSimpleName() + ".modify")) {
            String it = getRequest().getParameter("it");

            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.TAppTranAB.copyBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));

            // The result is stored under "msg" for the modify page to show after the redirect,
            // since a redirect cannot carry the message itself.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("复制成功"));
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Submission for the document in the "tbNo" parameter is handled by IqcCreateTB, with this
     * form's simple class name passed as its identity.
     */
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");

        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, TFrmTranAB.class.getSimpleName(), tbNo);
    }

    /**
     * 分箱数据维护
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranAB.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("TFrmTranAB.prodayDetail");
        page.setAction("TFrmTranAB.setExecuteProdayDetail");
        page.call();
        return page;
    }

}
