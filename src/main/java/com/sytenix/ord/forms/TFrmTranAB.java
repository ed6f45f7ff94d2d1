package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.RemoteHandle;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranABCustomReport;
import com.sytenix.ord.report.TranABReport;
import com.sytenix.ord.report.TranABSendQCReport;
import com.sytenix.stock.forms.IqcCreateTB;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableLotNoCanModify;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.other.BatchGetPDPrice;
import site.diteng.common.make.service.ISvrTranQC;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiPartInfo;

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


    public interface Plugin_TFrmTranAB_prodayDetail extends Plugin {

        void prodayDetail_attachSearch(IForm form, UIFormSearch uiSearch);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid dataGrid, int status);
    }

    public IPage prodayDetail() {
        var page = new UICustomPage(this);

        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        // All pages of this form share the "TFrmTranAB.modify" buffer for each user. tbNo, status
        // and title must already be stored there by the modify page, or this page shows only an
        // error message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            var value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            // parseInt throws if the buffered status is not numeric; only status 0 makes the
            // detail lines editable and adds the save, submit, copy and delete actions.
            var status = Integer.parseInt(value);
            var footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("保存"),
                        "javascript:updateData('TFrmTranAB.saveProdayDetail')");
                footer.addButton(Lang.as("生效"), "TFrmTranAB.prodayDetail?submit1=true");

                // 产品条码扫码框
                var bs = new BarcodeScan();
                bs.setOwner(footer);
                // The script selects the scan box text on load and on click, so each new scan
                // replaces the previous code, and auto-save posts to saveProdayDetail.
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print(
                            "$('#%s').click(function(){$(this).select();});",
                            bs.getId());
                    html.println(
                            "initAutoSave('TFrmTranAB.saveProdayDetail');");
                });
            }
            var header = page.getHeader();
            header.addLeftMenu("TFrmTranAB.modify?tbNo=" + tbNo,
                    Lang.as("修改进货单"));
            var title = page.getValue(buff, "title");
            header.setPageTitle(
                    Utils.isEmpty(title) ? Lang.as("分箱数据维护") : title);

            var section2 = new UISheetUrl(toolbar);
            var url1 = section2.addUrl();
            url1.setName(Lang.as("打印标签"));
            url1.setSite("javascript:submitForm('form2')");

            // 送检
            section2.addUrl().setSite("TFrmTranAB.submission")
                    .setName(Lang.as("送检")).putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode((html) -> html.print("trCheck();"));

            //插件
            var plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranAB_prodayDetail.class);


            var search = page.createSearch(buff);
            var fdTBNo = new StringField(search, Lang.as("进货单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);

            plugins.forEach(d -> d.prodayDetail_attachSearch(this, search));

            // Submitting sets the document status to 1. On failure it goes back to this page with
            // the message; on success it returns to the modify page of the same document.
            var submit = getRequest().getParameter("submit1");
            if (submit != null && "true".equals(submit)) {
                var headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                var svr = StockServices.TAppTranAB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "TFrmTranAB.modify").put("tbNo", tbNo);
                }
            }

            var headIn = search.current();
            var svr = StockServices.TAppTranAB.searchProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            var dataOut = svr.dataOut();

            var form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmTranAB.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            var grid = page.createGrid(form2, dataOut);

            // 选择
            var select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((row, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        row.getString("UID_"));
            });

            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            new StringField(grid, "UID_", "UID_", 0);

            var it = new ItField(grid);
            // 品名规格
            var fdPartCode = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            fdPartCode.setShortName("").setWidth(10);
            // 描述
            var fdEnDesc = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            fdEnDesc.setReadonly(status != 0);
            // 批号
            var fdLotNo = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            fdLotNo.setReadonly(!EnableLotNoCanModify.isOn(this));
            // 数量
            var fdNum = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            fdNum.setReadonly(status != 0);

            // 采购单号
            var fdOrdNo = new TBLinkField(grid, Lang.as("采购单号"), "OrdNo_",
                    "OrdIt_");

            List<AbstractField[]> colList = new ArrayList<AbstractField[]>();
            // Plugin columns are collected here but are laid out only in the phone layout below;
            // on desktop the column layout loaded from storage decides what is shown.
            plugins.forEach(d -> colList.addAll(d.prodayDetail_attachGrid(grid, status)));

            // 备注
            var fdRemark = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            fdRemark.setReadonly(status != 0);
            // 复制
            OperaField opera1 = null;
            // 删除
            OperaField opera2 = null;
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((row, url) -> {
                    url.setSite("TFrmTranAB.copyDetailItem");
                    url.putParam("uid", row.getString("UID_"));
                });

                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName(
                        "");
                opera2.createUrl((row, url) -> {
                    url.setSite("TFrmTranAB.deleteDetailItem");
                    url.putParam("uid", row.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                // opera1 and opera2 are null when the document is not editable; addItem receives
                // them as they are.
                grid.addLine().addItem(select, it, fdPartCode, opera1, opera2);
                grid.addLine().addItem(fdEnDesc, fdLotNo).setTable(true);
                grid.addLine().addItem(fdNum, fdOrdNo).setTable(true);
                colList.forEach(d -> grid.addLine().addItem(d));
                grid.addLine().addItem(fdRemark).setTable(true);
            } else {
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAB.prodayDetail", null, true);
            }

            var section3 = new UISheetUrl(toolbar);
            // 表格自定义
            section3.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("TFrmTranAB.setExecuteProdayDetail");

            // The message is cleared after it is shown once, so a message set before a redirect
            // appears on exactly one page load.
            var msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public void saveProdayDetail() throws IOException {
        var result = new ResultMessage();

        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or missing data payload is rejected before the buffer is opened, so nothing is
        // sent to the save service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = buff.getString("tbNo");
            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Client rows are copied in full under a head that carries the buffered tbNo, not a
            // document number sent by the client.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            var svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var uid = getRequest().getParameter("uid");
            var headIn = new DataRow();
            headIn.setValue("UID_", uid);
            var svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            // Copy and delete both send the result back through the buffer and redirect, so the
            // message appears on the reloaded list.
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var uid = getRequest().getParameter("uid");
            var headIn = new DataRow();
            headIn.setValue("UID_", uid);
            var svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    // 保存单据修改
    public Object saveData() throws IOException {
        var rm = new ResultMessage();
        // 获取前端传递来的data参数
        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = dataSet.head().getString("TBNo_");
            // Only an empty string is rejected here; any other number that does not exist is
            // stopped by the download service below.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取原单据资料
            var svr1 = new LocalService(this,
                    StockServices.TAppTranAB.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svr1.dataOut();
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            var currency = dataOut.head().getString("Currency_");
            // 表头数据复制
            dataOut.head().copyValues(dataSet.head());
            // 准备要复制的字段
            var cwctrl = EnableTranDetailCW.isOn(this);
            var multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AB);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "QCRetNum_", "Quality_", "Discount_",
                    "OriUP_", "OriAmount_", "Remark_", "IsFree_", "BoxOriUP_", "ProductionDate_",
                    "RDCode_", "DefaultCW_")) {
                defs.add(code);
            }
            // 按序号定位原记录并复制数据
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are checked one at a time, so an invalid row stops the save after earlier
                // rows were already copied into dataOut in memory; nothing is sent to the modify
                // service until every row passes.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(
                            String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(
                            String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Rows are matched to the stored document by It_, not by position, so the client
                // may send any subset of rows in any order; an It_ missing from the stored lines
                // rejects the whole save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Lines added by barcode scan are refused here before any of their fields are
                // copied, so such a line keeps its stored values.
                if (tradeTools.verifyScanAB(this, dataOut.getString("PurNo_"),
                        dataOut.getString("PurIt_"), tbNo)) {
                    rm.setMessage(
                            Lang.as("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Only the fields listed in defs are taken from the client row; other columns of
                // the stored line, such as PurNo_ and PurIt_, keep their downloaded values.
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                // roundTo takes a negative digit count, so oriUPPoint 4 rounds to four decimals,
                // for example 1.234567 becomes 1.2346. Prices are rounded before the amounts below
                // use them, so each amount matches the stored price.
                dataOut.setValue("OriUP_",
                        Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_",
                        Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
                // 如果是赠品数量所有的数量都会变成赠量
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    // 保存分箱的金额
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // SpareNum_ is reset here so a line that is switched off free does not keep
                    // the spare quantity from before.
                    dataOut.setValue("SpareNum_", 0);
                    // 更新金额
                    if (isOrderMenu) {
                        // Under these two corporate conditions OriAmount_ is not recalculated and
                        // keeps whatever value was copied from the client or stored before.
                        if (!"224005".equals(getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        // The box amount is recalculated only when multi-unit quoting is on;
                        // otherwise BoxOriAmount_ keeps its copied value.
                        if (multiQuote)
                            // 保存分箱的金额
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                    } else {
                        // Without the currency menu the amount is rounded to a fixed two decimals,
                        // for example 3 × 1.235 = 3.705 becomes 3.71 (subject to double rounding),
                        // instead of being formatted by currency.
                        if (!"224005".equals(getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (multiQuote)
                            // 保存分箱的金额
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }
            var svr = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // WHCode_ is stored in the buffer even when the save fails, so other pages of this
            // form see the warehouse that was submitted.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return new JsonPage(this).setData(rm);
        }
    }

    // 删除单身处理
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // The document is downloaded once and changed in memory. Nothing reaches the stored
            // bill until the modify call after the loop.
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAB = svr1.dataOut();

            // Several line numbers can come in one request. A value not found in the document is
            // skipped without any message.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAB.locate("It_", it)) {
                        // 通过采购单号、项次号判断是否是否通过扫描条码的方式进的货
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");

                        // Rows added by barcode scanning must be removed by scanning, so the whole
                        // request stops here. Rows already removed earlier in this loop are not
                        // saved, because the final modify call is never reached.
                        if (tradeTools.verifyScanAB(this, purNo, purIt, tbNo)) {
                            // 该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage(Lang.as("进货单号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (dsAB.isNull("PartCode_")) {
                            // This check runs before any service call for the row, so a row
                            // without a part code causes no side effects.
                            rm.setMessage(Lang.as("商品编号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        // Part security numbers are released for this line only when the
                        // FrmPartSecurity menu is ordered. isOkElseThrow stops the whole request
                        // with an exception instead of a printed message.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                                    .isOkElseThrow();
                        }

                        // The production-date details are keyed by bill number, part code and
                        // purchase order number, so they are removed before the row itself.
                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        ServiceSign delSvr = StockServices.TAppTranAB.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        // Only rows that came from a purchase order have a receipt line to roll
                        // back. A row with either value empty skips this step.
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) {
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                        }

                        // The row is deleted last because the steps above read PurNo_, PurIt_ and
                        // PartCode_ from the current record. If an earlier step fails, the method
                        // returns before this line and the row stays in the dataset.
                        dsAB.delete();
                    }
                }
            }
            // This saves every row removal collected in the loop in one call. It runs even when no
            // "it" parameter was sent, and then it saves the document unchanged.
            ServiceSign svr = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }


    // 修改单身处理
    public IPage modifyBody() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // 创建导航栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        // 设置标题
        header.setPageTitle(Lang.as("修改进货单单身"));

        // 实现判断单价字段的显示状态
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();

        // 单位1数量
        boolean showNum1 = EnablePackageNumInput.isOn(this);

        // 货币的格式化
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 包装开关
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // 获取系统参数设置的原币小数点
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AB);

        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // These values are printed straight into JavaScript without quotes, so they
                    // must be numeric text. The script uses them for the quantity and price
                    // recalculation handlers named in the fields below.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                // The original-currency decimal places follow the line's currency. If the currency
                // record is missing, 0 is used.
                if (isOrderMenu) { // 按币别记录原币小数位
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                            record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                // 附加一项包装量的字段
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(search, Lang.as("数量"), "Num_")
                        .setAutofocus(true)
                        .setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("件数"), "Num1_")
                        .setOninput("Num1_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(!showNum1);
                // When prices are hidden, none of the price fields are created. Discount, unit
                // price and package price stay read-only unless the user has read-write price
                // control.
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }

                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("单价"), "OriUP_")
                            .setOninput("OriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }

                // The package price fields are created even when prices are hidden. They are then
                // hidden here instead of being left out.
                if (multiQuote) {
                    StringField fdUnit1 = new StringField(search, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(search, Lang.as("包装单价"), "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, Lang.as("包装金额"), "BoxOriAmount_").setReadonly(true);
                    // When prices are hidden, the package price and package amount fields are
                    // hidden.
                    if(showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }

                }

                new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());

                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_")
                        .setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_")
                        .setReadonly(true);
                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("采序"), "PurIt_").setReadonly(true);
                new StringField(search, Lang.as("供应商销售单号"), "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, Lang.as("供应商销售单序"), "SupBCIt_").setReadonly(true).setId("");


                try {
                    // The production date field is shown only for parts tracked by lot number. A
                    // part that cannot be found is reported as a WorkingException, which stops
                    // building the form.
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, Lang.as("生产日期"), "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double TOriAmount = 0;
                // The cursor is moved to the first row so the fetch loop starts at the top,
                // whatever row the form left current.
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount = TOriAmount + dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAB.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAB", "TAppTranAB.download", "TAppTranAB.modify");
    }

    // 删除单身处理
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The bill number is read from the buffer that the modify page fills, so this works only
        // after that page has been opened for the bill.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataSet dataOut = svr1.dataOut();

            String it = getRequest().getParameter("it");
            // Only one line is removed per request. If the line is not found, the document is
            // still saved unchanged and "deleted" is reported.
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                            .isOkElseThrow();
                }
                dataOut.delete();
            }
            // Save failures are passed to the modify page through the buffer message, because the
            // result is a redirect.
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    // 新增单头处理
    public IPage appendStep1() {
        // The default incoming warehouse is stored under the appendHead key, so appendHead can
        // read it back after supplier selection.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            // SelectSupInfo reads these values to know where to go after a supplier is picked
            // (appendHead) and where to go back on cancel.
            buff.setValue("selectTarget", "TFrmTranAB.appendHead");
            buff.setValue("proirPage", "TFrmTranAB");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 新增单头处理
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.appendHead")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB")) {
                String supCode = jspPage.getValue(buff, "code");
                String localWH = jspPage.getValue(buff, "localWH");
                String corpCode = jspPage.getValue(buff, "corpCode");
                // A blank local warehouse falls back to the company default. trim() requires the
                // buffered value to be non-null.
                String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

                DataRow headIn = new DataRow();
                headIn.setValue("WHCode_", whCode);
                headIn.setValue("RecCode_", supCode);
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("PayType_", 1);
                // The bill cannot be created for a supplier code that has no record. The exception
                // leaves this method before any append call is made.
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                // The supplier's own currency is used only when multi-currency is ordered.
                // Otherwise every new bill gets the default currency.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // If the currency has no rate record, the exchange rate defaults to 1.0.
                headIn.setValue("ExRate_",
                        EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                headIn.setValue("CostCorpNo_", corpCode);
                // A new head starts as a draft with zero tax and amount. Body lines added later
                // fill in the totals.
                headIn.setValue("Tax_", 0);
                headIn.setValue("TOriAmount_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // Append errors are shown on the list page through its buffer message.
                    buffSearch.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAB");
                }
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // The new bill number comes from the append service, and the user is taken
                // straight to editing it.
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s", tbNo));
            }
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAB.selectProduct");

        // 在是否将价格信息展示出来的地方
        ReportOptions report = new ReportOptions(this);
        // Prices are hidden in the product picker under the same user price control that hides
        // them on the body form.
        if (report.getShowInUP() == UserPriceControlEnum.upHide) {
            gather.setShowPrice(false);
        }
        // Supplier and warehouse filters are read from the buffer owned by the selector's owner
        // page. A missing key yields whatever getString returns for it.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }

        // 将记录插入新单据
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.modify"); TranABRecord obj = new TranABRecord(this)) {
                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的进货单号！"));
                    return;
                }

                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();

                String cwCode = headAB.getString("WHCode_");
                String supCode = headAB.getString("SupCode_");

                // 判断是否订购助手菜单
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

                // 缺省的账套币别
                String currency = headAB.getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);

                // 不能找到当前供应商对应的币别，就不能添加！
                StringBuilder msg = new StringBuilder();

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // 获取产品供货价
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                items.forEach(item -> {
                    price.prepare(item.getPartCode());
                });

                for (var item : items) {
                    boolean isSpare = item.isSpare();
                    // 获取供应商的单价
                    String partCode = item.getPartCode();

                    ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_",
                            "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                    String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_",
                            "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                    // 判断购物车中是否存在与采购单中一样的商品
                    if (dsAB.locate("PartCode_;IsFree_", item.getPartCode(), isSpare)) {
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + item.getNum());
                        dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    } else {
                        dsAB.append();
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);

                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            //以供应商的用户输入的币别 去获取报价单里面的外币单价
                            double oriUP = price.of(partCode).orGetCDPrice(currency, item.getNum())
                                    .get();
                            if (oriUP == 0) {
                                msg.append(String.format(
                                                Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), partCode,
                                                currency)
                                        + "<br/>");
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);//外币未税单价
                                dsAB.setValue("OriUP_", oriUP);//外币价税单价
                                dsAB.setValue("Discount_", 1);
                                dsAB.setValue("BoxOriUP_", price.of(partCode)
                                        .orGetCDPrice(currency, item.getNum(), dsAB.getString("Unit1_"))
                                        .orElse(oriUP * dsAB.getDouble("Rate1_")));
                            }
                        } else {
                            dsAB.setValue("OriUP_", price.of(partCode).orGetCDPrice(item.getNum())
                                    .orGetBasePrice().orElse(dsAB.getDouble("OriUP_")));
                            dsAB.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(item.getNum(), dsAB.getString("Unit1_"))
                                    .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                        }

                        if (item.getOriup() > 0) {
                            dsAB.setValue("OriUP_", item.getOriup());
                        }

                        if (dsAB.getDouble("OriUP_") == 0 || dsAB.getDouble("GoodUP_") == 0) {
                            dsAB.setValue("Discount_", 1);
                        } else {
                            dsAB.setValue("Discount_",
                                    Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                        }
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        dsAB.setValue("Num_", item.getNum());//记录客户填写进货数量
                        dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                        if (cwctrl) {
                            dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                        } else {
                            dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);//标记是否为结案商品
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    }
                    // 购物备注是否为空
                    if (!Utils.isEmpty(item.getRemark())) {
                        dsAB.setValue("Remark_", item.getRemark());
                    }
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                    // 赠品金额为零
                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                    } else {
                        // 订购助手按币别格式化金额，否则保留两位小数
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            }
                        } else {
                            dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"), -2));
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_", Utils.roundTo(dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"), -2));
                            }
                        }
                    }
                }
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg.toString());
                    return;
                }
                // 进行保存
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAB.size());

                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                impl.write(TBType.AB, tbNo, dsAB.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    public IPage selectHistoryAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从历史进货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            // 防止点查询后面还有明细数据
            jspPage.addScriptCode((html) -> html.print("clearNearHidden();"));

            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAB.selectHistoryAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // 默认隐藏内容
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryAB_search");
            if (!isPhone()) {
                // 选择 电脑浏览自带的隐藏配置
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryAB_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 查询按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // 供应商名称
            String supCode = jspPage.getValue(buff, "supCode");
            search.addBlock(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", new String[]{DialogConfig.showSupDialog()}).placeholder(Lang.as("请点击获取供应商"))).display(display);
            search.dataRow().setValue("SupCode_", supCode);
            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}).placeholder(Lang.as("请点击获取制单人员")).readonly(true)).display(display);
            search.dataRow().setValue("AppUser_", getUserCode());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAB.Search_SupAB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var colDate = new DateField(grid, Lang.as("入库日期"), "TBDate_");
            var col20 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_");
            col20.setShortName("").setAlign("center");
            var col21 = new SupField(grid, Lang.as("供应商名称 "), "SupCode_", "SupName_");
            col21.setAlign("center");
            var col22 = new DoubleField(grid, Lang.as("金额 "), "TOriAmount_");
            var col23 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            var col24 = new StringField(grid, Lang.as("币别 "), "Currency_");
            var col25 = new DoubleField(grid, Lang.as("汇率 "), "ExRate_");

            OperaField opera = new OperaField(grid);
            opera.setShortName(Lang.as("操作 "));
            opera.createText((dr, html) -> {
                var op1 = String.format("<a href=\"TFrmTranAB.selectABDetail?tbNo=%s\">%s</a>", dr.getString("TBNo_"), Lang.as("明细"));
                String op2 = "";
                if (!getClient().isPhone()) {
                    op2 = String.format(" | <a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", dr.dataSet().recNo(), Lang.as("展开"));
                }
                html.print(op1 + op2);
            });

            if (!ShowInUP) {
                col22.setWidth(0);
            }

            var col26 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            col26.createText((dr, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", dr.getString("UpdateUser_"),
                        dr.getString("UpdateName"), dr.getString("UpdateDate_")));
            });
            var col27 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col27.createText((dr, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", dr.getString("AppUser_"),
                        dr.getString("AppName"), dr.getString("AppDate_")));
            });
            var col28 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            // 是否需要折叠表头字段
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col20, opera, expend);
                grid.addLine().addItem(colDate, col21).setTable(true);
                if (ShowInUP) {
                    grid.addLine().addItem(col22, col23).setTable(true);
                } else {
                    grid.addLine().addItem(col23).setTable(true);
                }

                grid.addLine().addItem(col24, col25).setTable(true);
                grid.addLine().addItem(col26).setTable(true).setExpender(expend);
                grid.addLine().addItem(col27).setTable(true).setExpender(expend);
                grid.addLine().addItem(col28).setTable(true).setExpender(expend);
            } else {
                // 备注为空时隐藏展开行
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    // 历史进货单明细 查询
    public IPage selectABDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.addLeftMenu("TFrmTranAB.selectHistoryAB", Lang.as("从历史进货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectHistoryAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的进货单号，请确认是否存在！"), "".equals(tbNo));

            header.setPageTitle(String.format(Lang.as("进货单【%s】明细"), tbNo));

            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页面说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format(Lang.as("进货单【%s】明细。"), tbNo));

            ServiceSign svr = StockServices.TAppTranAB.Download_ABDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var col11 = new StringField(grid, Lang.as("序"), "It_", 1);
            col11.setAlign("center").setShortName("");
            var col12 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col12.setWidth(8).setShortName("");
            var col13 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col13.setAlign("center");
            var col14 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            var col15 = new DoubleField(grid, Lang.as("备品数量 "), "SpareNum_", 2);
            var col16 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            var col17 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            var col18 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 4);
            col18.setAlign("center");
            var col19 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            if (!ShowInUP) {
                col16.setWidth(0);
                col17.setWidth(0);
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();

            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.AB.name());
            params.put("tbNo", tbNo);
            var json = JsonTool.toJson(params);
            json = json.replace("'", "\\u0027")
                    .replace("&", "\\u0026")
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e");
            json = json.replaceAll("\"", "'");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 是否需要折叠表头字段
            if (getClient().isPhone()) {
                grid.addLine().addItem(col11, col12);
                grid.addLine().addItem(col13, col14).setTable(true);
                if (ShowInUP) {
                    grid.addLine().addItem(col16, col17).setTable(true);
                }

                grid.addLine().addItem(col18, col15).setTable(true);
                grid.addLine().addItem(col19).setTable(true);
            } else {
                // 备注为空时隐藏备注行
                grid.setBeforeOutput((line) -> {

                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
            }
        }

        return jspPage;
    }

    public void ABDetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        try (TranABRecord obj = new TranABRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
                Map<String, Object> map = new HashMap<String, Object>();
                String tbNo_SupAB = getRequest().getParameter("tbNo");
                // The request tbNo is the source bill that gets copied; the bill being edited is
                // always the one stored in the modify buffer, not taken from the request.
                String tbNo_AB = buff.getString("tbNo");
                DataSet dsAB = obj.open(tbNo_AB);
                String supCode = dsAB.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");// 是否开启了外销模式
                boolean cwctrl = EnableTranDetailCW.isOn(this); // 是否开启进货单据的仓别字段
                String currency = dsAB.head().getString("Currency_");// 当前进货单币别
                String defCurrency = currencyRate.getDefaultCurrency(this);// 默认币别
                StringBuilder msg = new StringBuilder();

                ServiceSign svr = StockServices.TAppTranAB.CopyFromHistoryAB.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SupAB));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSupAB = svr.dataOut();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // Every part code is passed to prepare before any price.of lookup below, so the
                // prices are gathered before the loop asks for one per row; the cursor is then
                // reset with first because forEach leaves it at the end.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();
                // The loop body reads the current dsSupAB row through getString/getDouble, so
                // dsAB.locate moves dsAB's cursor; in the merge branch the Num_ update, the amount
                // and the Num1_ lines all act on the located dsAB row, not on a new one.
                while (dsSupAB.fetch()) {
                    // 如果已有商品，累加数量
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        // Merging keeps one line per part code: an existing line with Num_ 3 plus
                        // an incoming Num_ 2 becomes 5, and its price fields are left unchanged.
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    }
                    // 如果没有商品，插入新记录
                    else {
                        dsAB.append();
                        dsAB.copyRecord(dsSupAB.current());
                        // Foreign-currency pricing applies only to newly added parts; for merged
                        // parts the existing unit price is kept.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 货币报价单的单价，通过获取供应商商品对应外币报价，且
                            // 初始汇率折扣为1
                            double oriUP = price.of(dsAB.getString("PartCode_")).orGetCDPrice(currency,
                                            dsAB.getDouble("Num_")).get();
                            if (oriUP == 0) {
                                msg.append(
                                        String.format(
                                                Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！%s"),
                                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                                dsAB.getString("PartCode_"), currency, "<br/>"));
                                // The row has already been appended and copied before this
                                // continue, so it stays in dsAB without It_, TBNo_, CWCode_ or
                                // Final_ set; the non-empty msg check after the loop returns
                                // before modify, so such a row is never saved here.
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                dsAB.setValue("Discount_", 1);
                            }
                        }

                        // It_ takes the record number after append, so it assumes the lines
                        // already in dsAB are numbered in record order with no gaps.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        // 如果开启了进货单据的仓别字段开关，将来源单据的仓别写到进货单的仓别字段
                        if (cwctrl) {
                            // The copy from the source row is written again on purpose, because
                            // without the option the line must follow the head warehouse WHCode_
                            // instead.
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));                            
                        }else {
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }

                    // The amount is recomputed from OriUP_ times Num_ for both merged and new
                    // lines, e.g. 2.5 times 4 gives 10; this customer plugin keeps whatever
                    // OriAmount_ the row already has.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) { // 定制客户不进入此分支
                        // 按币别格式化金额
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Num1_ is Num_ divided by Rate1_, e.g. 12 over 6 gives 2; a zero rate sets 0
                    // instead of dividing by zero.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                // Any part that has no quote in the foreign currency makes the whole import fail,
                // so the bill is saved only when every copied line has a price.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // Only a successful modify reaches the cart write below, so the cart count always
                // matches a saved bill.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The line count of the whole bill is sent, including lines that were already on
                // it before this import.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * The buffer names and values written below are read by the pages it redirects to, so they
     * have to match the names those pages expect.
     */
    public IPage append() {
        String supCode = getRequest().getParameter("code");
        // With no supplier code the user is first sent to pick a supplier, and selectTarget brings
        // them back here with code set.
        if (supCode == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAB.append");
                buff.setValue("proirPage", "TFrmTranAB");
                buff.setValue("selectTitle", Lang.as("选择供应商"));
            }
            return new RedirectPage(this, "SelectSupInfo");
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.appendHead")) {
                buff.setValue("ownerPage", "TFrmTranAB");
                buff.setValue("priorPage", "TFrmTranAB.append");
                buff.setValue("code", supCode);
            }
            return new RedirectPage(this, "TFrmTranAB.appendHead");
        }
    }

    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), "javascript:addTBNo()");

        // 右侧帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从采购订单导入"));

        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.selectDA")) {

                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");

                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });

                VuiForm search = new VuiForm(jspPage.getContent()).action("TFrmTranAB.selectDA").buffer(buff)
                        .dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);

                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

                // The supplier comes from the modify buffer, so this page only works after a bill
                // has been opened for modification.
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
                // The default bill number pattern DA* limits the search to purchase orders.
                search.dataRow().setValue("TBNo_", "DA*");
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // 特定帐套：使用品名规格搜索需要订货商品
                if ("224005".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }

                search.loadConfig(this);
                // readAll runs after all the defaults are set, so values sent with the request
                // replace them, and when there is no submit the defaults stay in place.
                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                // TB_ is forced after the copy, so a TB_ value in the form cannot change which
                // bill type is searched.
                head.setValue("TB_", TBType.DA.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                // The checkbox value joins bill number, line number and part code with backticks;
                // the page script has to split it the same way.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_")));

                var col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                var col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;// 用于输出发货单位
                if ("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                var col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                var col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                var col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_")
                        .setShortName(Lang.as("采购数量"));
                var col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_")
                        .setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                var col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_")
                        .setShortName(Lang.as("已入库数"));
                var col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                var col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                var col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                var col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                var col16 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                if (!ShowInUP) {
                    // Width zero hides unit price and amount from users whose price setting is
                    // upHide while keeping the columns in the grid.
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                // 行设定
                AbstractGridLine line1 = grid.getLine(1);
                // 备注字段
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    // col15 is null for every corp except 184022, so this phone line is given a
                    // null item for the others.
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 当备注字段值为空时，不显示该行
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // On desktop the column layout comes from saved user settings under this page
                    // key; col4 and col16 are the extra columns passed along with the grid.
                    gcm.loadFromMongo("TFrmTranAB.selectDA", items, true);
                }

                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setCustomGridByDA");
                }
            }
            return jspPage;
        }
    }

    public IPage selectDB () {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从委外采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从委外采购订单导入"));

        // The modify buffer supplies the supplier code of the receipt being edited, and the
        // selectDB buffer keeps this page's search fields between requests.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.selectDB")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.selectDB")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();

                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));

                // Caps the rows returned by the search at 500 unless the user changes the value.
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                // 供应商简称
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // Shows the supplier's short name for the receipt's supplier. The field is
                // read-only because the search is always limited to this supplier through SupCode_
                // below.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_"));
                // The default pattern limits the search to DB orders, matching the TB_ set on the
                // query head.
                search.dataRow().setValue("TBNo_", "DB*");

                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                if ("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                // The query head copies every search field and then forces supplier and order
                // type, so user input cannot change either.
                head.setValue("TB_", TBType.DB.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 勾选
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center")
                        .setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // The checkbox value joins order number, line number and part code with
                    // backticks. copyDAToAB splits on the same character, so the two formats must
                    // stay in step.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
                });

                // 委外单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                // 商品编号、品名规格
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");

                // 委外交期
                AbstractField col5 = new DateField(grid, Lang.as("委外交期"), "ReceiveDate_");

                // 委外数量
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("委外%s数量"), "<br/>"), "Num_").setShortName(Lang.as("委外数量"));

                // 赠品数量
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_").setShortName(Lang.as("赠品数量"));

                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // 已入库数
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_").setShortName(Lang.as("已入库数"));
                // 未入库数
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                // 委外单价
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                // 金额
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");

                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);

                if (!ShowInUP) {
                    // Hidden price columns stay in the grid at zero width rather than being
                    // removed.
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                // 备注说明字段
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                AbstractField col100 = new StringField(line, Lang.as("备注"), "Remark_", 12);
                col100.setReadonly(true);
                // The remark cell spans every master-line column, so it must run after all columns
                // above have been created.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // 行设置
                if (getClient().isPhone()) {
                    // 勾选、品名规格
                    grid.addLine().addItem(select, col3);
                    // 单号、单序
                    grid.addLine().addItem(col1, col2).setTable(true);
                    // 委外交期、仓别
                    grid.addLine().addItem(col5, col13).setTable(true);
                    // 委外数量、赠品数量
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // 已入库数、未入库数
                    grid.addLine().addItem(col8, col9).setTable(true);
                    // 单价、金额
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    // 管理编号
                    grid.addLine().addItem(col14).setTable(true);
                    // 发货单位
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // On desktop the remark line is drawn only when the row has a non-empty
                    // remark.
                    grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAB.selectDB", items, true);
                }

                // 表格自定义设置
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setCustomGridByDB");
                }
            }
            return jspPage;
        }
    }

    public void copyDAToAB () throws IOException {

        Map<String, Object> map = new HashMap<>();

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (TranABRecord obj = new TranABRecord(this)) {

                // 读取当前的单号
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();
                // 供应商代码
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");

                // 准备要添加产品的单号、单序、编号
                String[] products = getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // getParameterValues returns null when no checkbox was submitted, so the loop is
                // never entered without a selection.
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                StringBuilder msg = new StringBuilder();
                // 当前委外单；如果当前选择的委外单与上次选择的委外单不一致，则禁止复制，只允许同一个委单下商品
                String oldTbNoDA = "";
                for (String item : products) {
                    // 委外单号
                    String tbNoDA = item.split("`")[0];
                    // 委外单序
                    String tbNoDA_it = item.split("`")[1];
                    // 商品编号
                    String partCode = item.split("`")[2];

                    // 水杯专用：1、单据必须是同一批
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                        // With && binding tighter than ||, the check fails when an earlier item in
                        // this request came from a different order, or when the receipt already
                        // has rows and none of them has this order as PurNo_. An empty receipt
                        // passes the second test.
                        if (!"".equals(oldTbNoDA) && !oldTbNoDA.equals(tbNoDA) || !dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA)) {
                            map.put("msg", String.format(Lang.as("只允许添加同一%s单内容！"), tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                    }

                    // 查询采购委外单
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", tbNoDA, "It_", tbNoDA_it, "PartCode_", partCode));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    if (dataSource.eof()) {
                        map.put("msg", String.format(Lang.as("采购单%s-%s不存在，复制失败！"), tbNoDA, tbNoDA_it));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    // Pairs up index for index with sourceFields, so both arrays must keep the
                    // same length and order. The source NotFNum, the quantity not yet stocked in,
                    // lands in Num_, so an import brings in only the outstanding quantity.
                    String[] targetFields = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    // If the same part, order number and order line are already on this receipt,
                    // that row is overwritten in place instead of a second row being appended, so
                    // picking the same line twice leaves one row.
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                        dsAB.append();
                    }
                    // 货币不一致时，不予复制
                    if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                        // A currency mismatch only records a message and skips the copy. The loop
                        // goes on, and the whole batch is rejected after the loop, before anything
                        // is saved.
                        msg.append(String.format(Lang.as("%s订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"), tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), tbNoDA, tbNoDA_it) + "<br/>");
                    } else {
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // It_ is set to the current record number, so an appended row gets the
                        // next line number and an overwritten row keeps its position.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        // Any gift quantity above zero marks the whole line as free, and the
                        // branch below then zeroes both amounts.
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Num1_ is Num_ divided by Rate1_, the units per box, e.g. Num_ 120 with
                        // Rate1_ 12 gives 10. When Rate1_ is 0 the division is skipped and Num_ is
                        // used unchanged, so a zero rate never yields Infinity or NaN.
                        dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // 启用该客户插件时，在数量一致时不重新计算原币金额
                            boolean isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    // With the currency-rate menu on, amounts go through
                                    // currencyRate.formatAmount for the receipt's currency.
                                    // Otherwise the raw product of price and quantity is stored.
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                }
                                if (multiQuote) {
                                    // The box amount is computed only when multi-unit quoting is
                                    // on, as BoxOriUP_ times the box count Num1_.
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                                }
                            }
                        }
                        dsAB.setValue("Final_", false);
                        // 水杯专用：将订单管理编号赋值到进货单备注
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "212017".equals(getCorpNo())) {
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }
                        // 专用：将发货单位赋值到进货单主档
                        if ("184022".equals(getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dataSource.getString("RecCode_"));
                        }
                        // 赋值前一个订单的编号
                        oldTbNoDA = tbNoDA;
                    }
                }
                // Any collected mismatch message aborts the request before modify(), so a partly
                // valid selection saves nothing.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // Runs only after modify() succeeds and passes the new row count, so the figure
                // written always matches the saved receipt.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());

                map.put("msg", Lang.as("添加成功！"));
                // 写入成功后返回数量
                map.put("num", dsAB.size());
                IMenuBar menus = Application.getBean(IMenuBar.class);
                map.put("menu", menus.buildMenusBar(this));

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    // 查询上游的销售单
    public IPage searchBCToAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader pageHeader = jspPage.getHeader();
        pageHeader.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        pageHeader.setPageTitle(Lang.as("导入上游销售单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("$('form.search ul li input[type=checkbox] + label').css('max-width','16em');");
            });
            //客户端输入页
            VuiForm search = new VuiForm(jspPage.getContent());
            // Starts from an empty row with strict(false), so values come from the buffer and the
            // request and do not need to match declared fields.
            search.action("TFrmTranAB.searchBCToAB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAB_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
            // The order number defaults to "BC*", which narrows the search to sales orders. The
            // date range defaults to the current calendar month.
            search.dataRow().setValue("TBNo_", "BC*");
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString(Lang.as("运单号码"), "FastMail_"));
            search.addBlock(formStyle.getBoolean(Lang.as("含已收货单(谨慎使用否则重复入库) "), "IsReturn_"));
            search.loadConfig(this);
            // Request values read here override the defaults set above and are stored in buff for
            // the next visit.
            search.readAll(getRequest(), "submit");
            // 对服务进行调用，取出上游的销售单
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            String supCode = this.getSupCode();
            // The supplier code is required by both service calls. Without it the page shows a
            // message instead of querying.
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            headIn.setValue("SupCode_", supCode);
            ServiceSign svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 显示页面内容，列出上游的销售单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("销售单号"), "TBNo_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
            StringField col4 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
            StringField col5 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.getBCDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // Grouped rows are set up only for phones. On other clients the grid keeps its default
            // one-row-per-record columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIToolbar bottom = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bottom);
            help.addLine(Lang.as("查询上游的销售单"));

            // Shows a message left by another page, such as getBCDetail's redirect, then clears it
            // so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 选择上游销售单后显示明细
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader pageHeader = jspPage.getHeader();
        pageHeader.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.searchBCToAB", Lang.as("上游销售单"));
        pageHeader.setPageTitle(Lang.as("上游销售明细"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");
        footer.addButton(Lang.as("整单导入"), "javascript:submitForm('form2','importBC')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");
        // This uses the same buffer key as searchBCToAB, so the search fields saved there (such as
        // IsReturn_) and the "msg" value are shared between the two pages. The tbNo from the grid
        // link is read through this buffer as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // A missing order number sends the user back to the search page, with the message left
            // in the shared buffer for that page to show.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游销售单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAB.searchBCToAB");
            }
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            // 对服务进行调用，取出上游销售单明细
            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            // The "include received orders" box from the search page is passed on as UnChecked_,
            // so the detail query can also return lines that were already received.
            boolean isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            ServiceSign svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar bottom = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bottom);
            help.addLine(Lang.as("上游销售单明细"));

            // Totals of quantity and amount cover every returned line, not just the checked ones.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine sl = new UISheetLine(bottom);
            sl.setCaption(Lang.as("数据合计"));
            new StrongItem(sl).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(sl).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
            // 显示页面内容，列出上游销售单明细
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox value joins supplier part, part code, source order number and line
            // number with backticks, in that order, and importBC rebuilds the same order. Every
            // text part is escaped because it lands inside an HTML attribute. A backtick inside a
            // part code would shift the split fields.
            select.createText((dataRow, html) -> html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\""
                    + " value=\"%s`%s`%s`%s\"/>", escapeHtml(dataRow.getString("SupPart_")),
                    escapeHtml(dataRow.getString("PartCode_")), escapeHtml(dataRow.getString("TBNo_")),
                    dataRow.getInt("It_")));
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("").createText((dataRow, html) -> {
                if (!"".equals(dataRow.getString("Spec_"))) {
                    html.println(escapeHtml(dataRow.getString("Desc_")) + "," + escapeHtml(dataRow.getString("Spec_")));
                } else {
                    html.println(escapeHtml(dataRow.getString("Desc_")));
                }
            });
            StringField col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((dataRow, html) -> {
                String supPart = dataRow.getString("SupPart_");
                String partCode = dataRow.getString("PartCode_");
                String name;
                // A line counts as mapped only when both the supplier part and our part code are
                // present. Either side being blank marks it unmapped in red, with a link to the
                // mapping page.
                if ("".equals(supPart) || "".equals(partCode)) {
                    name = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                } else {
                    name = Lang.as("已对照");
                }
                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart);
                // The URL is escaped because its parameters come from data. The name is printed
                // raw because it is either a fixed label or the fixed red font markup built above.
                html.print(String.format("<a href='%s'>%s</a>", escapeHtml(url.getUrl()), url.getName()));
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // 处理操作
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                if ("importBC".equals(submit)) {
                    // Rewinds to the first row before looping; the grid and the SumRecord above
                    // have already read dataOut, and fetch() starts from the current position.
                    dataOut.first();
                    // Walks every row the service returned and builds the same
                    // "SupPart`PartCode`TBNo`It" strings the checkboxes post, so appendBC receives
                    // whole-order import and hand-picked rows in one format.
                    List<String> items = new ArrayList<>();
                    while (dataOut.fetch()) {
                        String partCode = dataOut.getString("PartCode_");
                        String supPart = dataOut.getString("SupPart_");
                        String supBCNo = dataOut.getString("TBNo_");
                        String supBCIt = dataOut.getString("It_");
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    // Whole-order import skips the "nothing selected" check below, so it runs even
                    // when no checkbox was ticked; an empty detail list yields an empty array.
                    return appendBC(jspPage, items.toArray(new String[0]));
                }
                // Only reached for operations other than importBC. An empty selection stores a
                // message and redirects back to this page, where the message block at the end
                // shows it once.
                String[] partCodes = getRequest().getParameterValues("supPart");
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的上游商品！"));
                    return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                } else if ("appendBC".equals(submit)) {
                    return appendBC(jspPage, partCodes);
                } else if ("pushToCW".equals(submit)) {
                    return pushToCW(partCodes);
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
     * Null becomes an empty string. The five characters that are special in HTML text and in
     * quoted attributes are replaced by entities. For example, a"<b> becomes a&quot;&lt;b&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Imports the chosen lines of an upstream sales bill into the purchase bill currently being
     * edited. Errors go back to the search page through the searchBCToAB buffer, and success goes
     * to the edit page through the modify buffer.
     */
    private IPage appendBC(AbstractPage jspPage, String[] partCodes)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB");
             TranABRecord obj = new TranABRecord(this);) {
            // The upstream bill number is read from the page or the search buffer. The purchase
            // bill number comes from the edit buffer, with any "{}" stripped out.
            String tbNo_BC = jspPage.getValue(buff2, "tbNo");
            if (tbNo_BC.trim().isEmpty()) {
                buff2.setValue("msg", Lang.as("找不到上游销售单号，无法导入上游销售单！"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            String tbNo_AB = buff1.getString("tbNo").replace("{}", "");
            if ("".equals(tbNo_AB)) {
                buff2.setValue("msg", Lang.as("缓存出错，进货单号为空！"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            DataSet dsAB = obj.open(tbNo_AB);
            DataRow headAB = dsAB.head();
            String supCode = headAB.getString("SupCode_");

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            String currency = headAB.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            StringBuilder msg = new StringBuilder();
            String supCorpNo = getSupCorpNo(supCode);
            ServiceSign svr1 = StockServices.TAppTranAB.Search_ImportFromSupBC.callLocal(this,
                    DataRow.of("SupCode_", supCode, "CorpNo_", supCorpNo, "TBNo_", tbNo_BC));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            DataSet dsBC = svr1.dataOut();
            String partError = dsBC.head().getString("PartError");
            if (!partError.trim().isEmpty()) {
                buff2.setValue("msg", partError.replaceAll("\r\n", "<br/>"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            // Sets dsBC to its first row before the locate calls below.
            dsBC.first();

            DataSet cdsTmp = new DataSet();
            // Each entry is a backtick-joined string: upstream part, own part code, upstream bill
            // number, upstream line number. Fewer than four fields throws out of the array access.
            // An empty own part code, or a line not found in the upstream result, aborts the whole
            // import before any row is copied.
            for (String item : partCodes) {
                String[] arr = item.split("`");
                String supPart = arr[0];
                String partCode = arr[1];
                String supBCNo = arr[2];
                String supBCIt = arr[3];
                // 存在未对照商品，不允许直接到单
                if (!dsBC.locate("SupBCPartCode_;SupBCNo_;SupBCIt_", supPart, supBCNo, supBCIt)
                        || "".equals(partCode)) {
                    buff2.setValue("msg", Lang.as("存在未对照商品，不允许直接添加"));
                    return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                }
                cdsTmp.append();
                cdsTmp.copyRecord(dsBC.current());
            }

            // The two arrays are matched by position. The upstream SupBCPartCode_ lands in
            // SupPart_, and every other field keeps its name, so both arrays must stay the same
            // length and order.
            String[] sourceFiles = new String[] { "PartCode_", "SupBCPartCode_", "Desc_", "Spec_", "Unit_", "Num_",
                    "SpareNum_", "Rate1_", "Num1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "Remark_",
                    "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_" };
            String[] targetFiles = new String[] { "PartCode_", "SupPart_", "Desc_", "Spec_", "Unit_", "Num_",
                    "SpareNum_", "Rate1_", "Num1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "Remark_",
                    "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_" };

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // All part codes are handed to the price helper before the loop, so their prices can
            // be looked up together instead of one at a time.
            cdsTmp.forEach(row -> price.prepare(row.getString("PartCode_")));
            DataSet dataBC = new DataSet();
            dataBC.head().setValue("TBNo_", tbNo_AB);
            dataBC.head().setValue("SupBCNo_", tbNo_BC);
            dataBC.head().setValue("SupCorpNo_", supCorpNo);
            cdsTmp.first();
            // Each picked line is merged into dsAB by part code plus upstream bill number and line
            // number. A match is overwritten in place, so re-importing the same line never
            // duplicates it. Only new lines are also queued in dataBC for the lot-number import
            // further down.
            while (cdsTmp.fetch()) {
                if (!dsAB.locate("PartCode_;SupBCNo_;SupBCIt_", cdsTmp.getString("PartCode_"),
                        cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_"))) {
                    dsAB.append();
                    dataBC.append().setValue("SupBCIt_", cdsTmp.getInt("SupBCIt_"));
                }
                dsAB.copyRecord(cdsTmp.current(), sourceFiles, targetFiles);

                // 若为国外采购
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    double oriUP = price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(currency, dsAB.getDouble("Num_")) //
                            .get();
                    if (oriUP == 0.0) {
                        msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"), //
                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), //
                                dsAB.getString("PartCode_"), //
                                currency) + "<br/>");
                        continue;
                    } else {
                        dsAB.setValue("GoodUP_", oriUP);
                        dsAB.setValue("OriUP_", oriUP);
                        // The quoted price is taken as final, so the discount is reset to 1 and
                        // GoodUP_ equals OriUP_.
                        dsAB.setValue("Discount_", 1);
                        dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_")).orGetCDPrice(currency,
                                dsAB.getDouble("Num_"), dsAB.getString("Unit1_")) //
                                .orElse(oriUP * dsAB.getDouble("Rate1_")));
                    }
                } else {
                    dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_")).orGetCDPrice(dsAB.getDouble("Num_"),
                            dsAB.getString("Unit1_")) //
                            .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                }
                dsAB.setValue("TBNo_", tbNo_AB);
                // The line number follows the row's position in dsAB. A row updated in place is
                // renumbered to its current position.
                dsAB.setValue("It_", dsAB.recNo());
                // Any spare quantity marks the whole line as free, and a free line's amount is
                // forced to 0 whatever its quantity.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                if (dsAB.getBoolean("IsFree_"))
                    dsAB.setValue("OriAmount_", 0);
                else if (isOrderMenu)
                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                            dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                else
                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));

                // 启用明细仓别时取明细的，否则取表头的
                if (cwctrl) {
                    dsAB.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                }

                dsAB.setValue("Final_", false);
            }

            // Any quote failure collected above blocks the whole import, so no partial bill is
            // saved.
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 将上游物流信息导入下单
            ServiceSign svr2 = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo_BC));
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            DataSet dsBCofHead = svr2.dataOut();
            if (!dsBCofHead.eof()) {
                headAB.setValue("SupBCNo_", tbNo_BC);
                headAB.setValue("FastMail_", dsBCofHead.getString("FastMail_"));
                headAB.setValue("Logistics_", dsBCofHead.getString("Logistics_"));
            }

            // Lot numbers are imported only after the bill is saved and only if new lines were
            // appended. Lines that only updated existing rows add nothing to dataBC.
            if (obj.modify()) {
                buff1.setValue("msg", Lang.as("添加成功！"));
                if (!dataBC.eof()) {
                    StockServices.TAppTranAB.importSupBCLotNo.callLocal(this, dataBC);
                }
                return new RedirectPage(this, "TFrmTranAB.modify");
            } else {
                buff2.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
        }
    }

    /**
     * Sends the chosen upstream part codes to the part service to create local part records. Only
     * the first backtick field of each entry is used, and the page always returns to the search
     * view with the result message.
     */
    private IPage pushToCW(String[] partCodes) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            DataSet dataIn = new DataSet();
            String supCode = getSupCode();
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码为空，请重新进入此页面！"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            dataIn.head().setValue("SupCode_", supCode);
            for (String supPart : partCodes) {
                String[] arr = supPart.split("`");
                dataIn.append();
                dataIn.setValue("Code_", arr[0]);// 供应商商品代码
            }
            ApiPartInfo api = SpringBean.get(ApiPartInfo.class);
            DataSet svr = api.AppendFromSup(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
            return new RedirectPage(this, "TFrmTranAB.getBCDetail");
        }
    }

    /**
     * Builds the barcode print page for one purchase bill. The page is aborted when no bill number
     * is found in the request or the print buffer.
     */
    public IPage printPartBarCode() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader uiHeader = jspPage.getHeader();
        uiHeader.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        uiHeader.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        uiHeader.setPageTitle(Lang.as("打印商品及外箱条码"));

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.print")) {
            jspPage.addScriptFile("js/TFrmTranAB_printPartBarCode.js");
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('.dbgrid td input').css('border','1px solid #eeeeee');");
            });

            // 获得进货单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的单号，请确认是否存在！"), "".equals(tbNo));
            // 获取商品资料
            ServiceSign svr = StockServices.TAppTranAB.PrintPartBarCode.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranAB.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            DataGrid grid = jspPage.createGrid(form2, dataSet);
            // 选择
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">", record.getString("PartCode_")));
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);

            // 内部条码
            StringField col3 = new StringField(grid, Lang.as("内部条码"), "IDCode_", 4);
            col3.setAlign("center");

            // 条码数量
            StringField col4 = new StringField(grid, Lang.as("条码数量"), "Num_", 4);
            // For this customer plugin, each barcode count starts at 1. Otherwise it starts at the
            // line quantity.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col4.createText(
                        (record, html) -> html.print(
                                "<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), 1));
            } else {
                col4.createText(
                        (record, html) -> html.print(
                                "<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), record.getString("Num_")));
            }

            // 外箱条码
            StringField col5 = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 4);
            col5.setAlign("center");

            // 外箱数量
            StringField col6 = new StringField(grid, Lang.as("外箱数量"), "Num_", 4);
            col6.createText(
                    (record, html) -> {
                        // 外箱数量=数量除以包装量并向上取整
                        double boxCodeNum = Math.ceil( //
                                record.getDouble("Num_") //
                                        / record.getDouble("BoxNum_"));
                        html.print(
                                "<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
                    });

            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 2);

            // 统一售价
            StringField col8 = new StringField(grid, Lang.as("统一售价"), "ListUP_", 4);
            col8.createText(
                    (record, html) -> html.print(
                            "<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                            record.getString("PartCode_"), record.getString("ListUP_")));

            // The print call passes the service id, the export key and the client device, so the
            // script can fetch this same result set.
            footer.addButton(Lang.as("打印"), String.format("javascript:printF('%s', '%s', '%s');",
                    svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton(Lang.as("重置"), "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // 合计显示信息
            double totalNum = 0, totalBoxCodeNum = 0;
            // Totals are summed with the same round-up per line as the grid, so the box total
            // equals the sum of the shown box counts.
            while (dataSet.fetch()) {
                // 合计数量
                totalNum = totalNum + dataSet.getDouble("Num_");
                // 外箱数量=数量除以包装量并向上取整
                totalBoxCodeNum = totalBoxCodeNum + Math.ceil( //
                        dataSet.getDouble("Num_") //
                                / dataSet.getDouble("BoxNum_"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("请选择要打印的条码："));
            section.addLine(String.format(
                    "<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">%s</label>%s：%s",
                    Lang.as("内盒条码清单"), Lang.as("合计数量"), totalNum));
            section.addLine(String.format(
                    "<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">%s</label>%s：%s",
                    Lang.as("外箱条码清单"), Lang.as("合计数量"), totalBoxCodeNum));
        }
        return jspPage;
    }

    public IPage searchABOutUP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("查询进货价格表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询进货单商品价格表"));

        // This page reads tbNo from its own buffer, separate from the one the modify page uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchABOutUP")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), "".equals(tbNo));

            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
            boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
            boolean showBottomUP = report.getShowBottomUP() != UserPriceControlEnum.upHide;

            ServiceSign svr = StockServices.TAppTranAB.Search_ABOutUP.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序号"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");

            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");

            DoubleField col3 = new DoubleField(grid, Lang.as("进货价 "), "InUP_", 2);

            DoubleField col4 = new DoubleField(grid, Lang.as("本次进价 "), "OriUP_", 2);

            DoubleField col6 = new DoubleField(grid, Lang.as("出厂价 "), "OutUP_", 2);

            DoubleField col7 = new DoubleField(grid, Lang.as("批发价 "), "OutUP2_", 2);

            DoubleField col8 = new DoubleField(grid, Lang.as("零售价 "), "ListUP_", 2);

            StringField col9 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);

            // Hidden price columns get width 0 instead of being left out, so the phone layout
            // below can still reference them.
            if (!showInUP) {
                col3.setWidth(0);
                col4.setWidth(0);
            }

            if (!showBottomUP) {
                col6.setWidth(0);
            }

            if (!showWholesaleUP) {
                col7.setWidth(0);
            }

            if (!showOutUP) {
                col8.setWidth(0);
            }

            // Only the phone layout groups the columns into lines; other clients use the grid's
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }


    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        // Uses the modify page's buffer, so tbNo is the document currently open for editing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            // Users without coupon-input permission are sent back to the modify page with the
            // notice kept in the shared modify buffer.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());

            search.setAction("TFrmTranAB.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));

             ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsAB = svr1.dataOut();
            DataRow record = svr1.dataOut().head();
            search.setRecord(record);

            // The {03} coupon item must be available before the form is shown; if that call fails
            // the page only shows its message.
            ServiceSign svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
                    DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DoubleField fdAmount = new DoubleField(search, Lang.as("当前金额"), "TOriAmount_");
            fdAmount.setReadonly(true);

            StringField fdPreferential = new StringField(search, Lang.as("优惠减扣"), "preferentialAmount");

            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));
            String subject = fdSubject.getString();
            // Unparseable input turns into 0 and is then rejected like an explicit zero.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);

            String submit = getRequest().getParameter("opera");
            // Saving happens only when the form was posted with opera=append; any other request
            // just renders the form and shows any pending message.
            if ("append".equals(submit)) {
                if (amount == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的金额！"));
                    return jspPage;
                }

                if ("".equals(subject)) {
                    jspPage.setMessage(Lang.as("请填写优惠原因！"));
                    return jspPage;
                }

                // 记录优惠原因
                ServiceSign svr3 = PdmServices.TAppCoupon.append.callLocal(this,
                        DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                // The discount is stored as a one-unit line under the special code {03} with
                // negative prices, so it lowers the document total like any other line.
                dsAB.append();
                // Numbering the new line with its record position puts it after the existing
                // lines.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", Lang.as("减：优惠金额"));
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", Lang.as("元"));
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                dsAB.setValue("GoodUP_", -amount);
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                // UPControl_ -3 is the value this form gives the discount line; keep it matching
                // whatever the stock service expects for {03}.
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                // The line's warehouse is taken from the head's WHCode_.
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);
                // 计算
                SumRecord sum = new SumRecord(dsAB);
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
                ServiceSign svr4 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAB.modify");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is cleared once shown so it does not appear again on the next
                    // visit.
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // 预先缓存所有商品的价格数据
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered before any lookup so the price helper can fetch all
            // supplier prices for the document together instead of once per row.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 遍历更新每一行的数据
            double oriUP;
            // The iterator walks from the current record, so rewind first; the lookup loop above
            // can leave the cursor at the end and then no row would be repriced.
            dataOut.first();
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                oriUP = ds.getDouble("OriUP_");
                // Only lines not copied from a purchase order are repriced; lines with a PurNo_
                // keep their stored OriUP_, and the discount and amount below are still recomputed
                // from it.
                if ("".equals(ds.getString("PurNo_"))) {
                    // 跨币别
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // 按数量取外币报价
                        oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_")).get();
                        // 当外币报价不存在时，不更新价格
                        if (oriUP != 0) {
                            // 更新价格
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        // 更新最小包装单价
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // Fallback order is quantity-tiered quote, then base price, then the
                        // line's current OriUP_, so a part with no supplier price keeps its price.
                        oriUP = price.of(partCode)
                                .orGetCDPrice(ds.getDouble("Num_"))
                                .orGetBasePrice()
                                .orElse(ds.getDouble("OriUP_"));
                        // 更新本次进价
                        ds.setValue("OriUP_", oriUP);
                        // 更新进价
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // 更新最小包装单价
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                }
                // 计算折扣
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0) {
                    ds.setValue("Discount_", 1);
                } else {
                    // Ratio rounded to two decimals; for example OriUP_ 9 over GoodUP_ 12 stores
                    // 0.75.
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                }
                // 计算金额，扣除备品数量
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                // With the currency-rate menu the amount is rounded by the document currency's
                // rules; otherwise a fixed two decimals.
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(
                            this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                // 计算最小包装小计
                if (multiQuote) {
                    // A line with spare units gets a box subtotal of 0, and the loop skips to the
                    // next row.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                        continue;
                    }
                    if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(
                                this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // The whole document, head and all lines, is written back in one call; the message is
            // left in the buffer for the modify page to show after the redirect.
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("单价更新成功！"));
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Imports every item with negative stock into the open document and passes the service's
     * message, or a default one, to the modify page.
     */
    public IPage incNegative() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，进货单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

             ServiceSign svr = StockServices.TAppTranAB.incNegative.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String message = svr.dataOut().head().getString("Message_");
                message = "".equals(message) ? Lang.as("已全部导入所有库存为负的商品") : message;
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    // 重新导入负库存
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，进货单号不允许为空"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            // 找到当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            DataRow record1 = svr1.dataOut().head();

            // 录入新的进货单并提交服务
            DataRow headIn2 = new DataRow();
            headIn2.setValue("WHCode_", record1.getString("WHCode_"));
            headIn2.setValue("RecCode_", record1.getString("RecCode_"));
            headIn2.setValue("SupCode_", record1.getString("SupCode_"));
            // The new document starts with zero totals, tax and status 0, dated today, and is not
            // a return.
            headIn2.setValue("PayType_", 1);

            // 启用汇率菜单时取供应商币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                String supCode = record1.getString("SupCode_");
                SupInfoEntity supInfo = EntityQuery.findOne(
                                this,
                                SupInfoEntity.class,
                                supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                headIn2.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            // The exchange rate is the currency's newest rate, or 1.0 when the currency has no
            // rate record.
            headIn2.setValue("ExRate_", EntityQuery.findOne(this,
                            CurrencyHeadEntity.class,
                            headIn2.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0)
            );

            headIn2.setValue("Tax_", 0);
            headIn2.setValue("TOriAmount_", 0);
	    headIn2.setValue("Status_", 0);
	    headIn2.setValue("TBDate_", new FastDate());
	    headIn2.setValue("IsReturn_", false);
	    headIn2.setValue("Final_", false);
	    ServiceSign svr2 = StockServices.TAppTranAB.append.callLocal(this, headIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            tbNo = svr2.dataOut().head().getString("TBNo_");

            // 跳转至incNegative方法
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }
        return new RedirectPage(this, "TFrmTranAB.incNegative");
    }

    /**
     * 订制进货单列表表格
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.setOwnerPage("TFrmTranAB");
        page.setAction("TFrmTranAB.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 订制表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.setOwnerPage("TFrmTranAB.modify");
        page.setAction("TFrmTranAB.setCustomGrid");
        page.call();
        return page;
    }
    public IPage setCustomGridByDA() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.addMenuPath("TFrmTranAB.selectDA", Lang.as("从采购订单导入"));
        // Owner page and action tie this grid-layout setup to the purchase-order import view, so
        // the saved layout applies there.
        page.setOwnerPage("TFrmTranAB.selectDA");
        page.setAction("TFrmTranAB.setCustomGridByDA");
        page.call();
        return page;
    }

    public IPage setCustomGridByDB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        page.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        page.addMenuPath("TFrmTranAB.selectDB", Lang.as("从委外采购订单导入"));
        // Same as the DA variant, but bound to the outsourced purchase-order import view.
        page.setOwnerPage("TFrmTranAB.selectDB");
        page.setAction("TFrmTranAB.setCustomGridByDB");
        page.call();
        return page;
    }

    // 取出当前进货单的供应商代码
    private String getSupCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            String val = buff.getString("tbNo");
            // The buffer value may hold "{}" when no bill has been loaded; stripping it lets that
            // case fall into the empty-string return below.
            String tbNo = val.replace("{}", "");
            if ("".equals(tbNo)) {
                return "";
            }
            // Any failure to download the bill yields "" rather than an exception, so callers must
            // treat an empty supplier code as "unknown".
            ServiceSign svr = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                return "";
            } else {
                DataSet dataOut = svr.dataOut();
                return dataOut.head().getString("SupCode_");
            }
        }
    }

    // 根据供应商代码取出供应商公司代码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    // 取出供应商物料报价，赋值给入库单
    public IPage getSupplyOriUP()
            throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        String supCode = getRequest().getParameter("supCode");
        String partCode = getRequest().getParameter("partCode");
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        supPrice.prepare(partCode);
        BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this, supCode);
        batcGetPDPrice.prepare(partCode);
        // 取多币种单价
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        //检查采购报价
        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)) {
            if (!currency.equals(defCurrency)) {
                // When the currency-rate menu is ordered and the bill currency differs from the
                // default currency, the price is replaced by the currency-specific quote. Unlike
                // the line above, this path has no fallback to oriUP, so get() decides what
                // happens when no quote exists.
                price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
            }
        }
        return new JsonPage(this).setData(price);
    }

    // 导出PDF文件
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // A non-empty reportRptHead overrides the company name printed in the report header;
            // if it is null or empty, the name from the service is used.
            if(!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport export = new TranABReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // Returns null because the PDF has already been written directly to the response.
        return null;
    }

    // 导出送检验报告PDF文件
    public IPage exportSendQCPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if(!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABSendQCReport export = new TranABSendQCReport(getResponse());
            
            //过滤明细删除免检型号
            DataSet dataOut = svr.dataOut();
            // Each row whose QCType_ equals the ordinal of QCType.免检 is deleted while iterating,
            // so the inspection report lists only items that need inspection. This relies on
            // fetch() continuing correctly after delete(); if every row is exempt, an empty detail
            // set is exported.
            while (dataOut.fetch()){
                if(dataOut.getInt("QCType_") == QCType.免检.ordinal()){
                    dataOut.delete();
                }
            }
            
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 入库单定制打印
    public void printCustomPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranABCustomReport export = new TranABCustomReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 送交打印序列服务
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
            String printClassName = getRequest().getParameter("printClassName");
            // Draft bills (status "0") are checked before printing, except for the TRptTranABToQC
            // class, which can always be queued regardless of status. When report security is on,
            // draft printing is refused outright; otherwise the per-bill-type AllowDraftPrint_
            // option for AB decides.
            if ("0".equals(status) && !"TRptTranABToQC".equals(printClassName)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url1);
                } else {
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AB.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url1);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url1);
                    }
                }
            }
            // These buffer values tell FrmSendPrint what to print and where to return: the modify
            // page of this bill.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AB.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url1);
            buff.setValue("lastName", Lang.as("进货单内容"));

            String printLabel = getRequest().getParameter("printLabel");
            // 打印标签
            if (!Utils.isEmpty(printLabel)) {
                buff.setValue("printLabel", printLabel);
            } else {
                buff.setValue("printLabel", "");
            }
            //是否为进货单明细表
            if ("TRptTranOPDetail".equals(printClassName)) {
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                    // An empty selection sends the user back to the detail page with a prompt
                    // instead of queuing an empty print.
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                }
                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                // Selected detail ids are joined with commas and the trailing comma is cut off.
                // For example, checked ids 3 and 7 give "3,7". The empty-selection check above
                // must stay first, because an empty builder would make substring(0, -1) throw.
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request becomes a JSON key whose value is the
            // request's type. This mirrors sendPrintBarcode, where the chosen class name is keyed
            // to its type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            // Only the type "idCode" selects inner-box labels with idCode1; any other value,
            // including null, falls back to outer-box labels with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The code list is sent with a "List:" prefix in params, while codeAndNum keeps the
            // raw request value.
            params.put("code", "List:" + getRequest().getParameter("code"));

            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranAB.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 条码扫描页面
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("条码扫描"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加入库产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAB.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            // The last scanned barcode is restored from the buffer so it can be selected and
            // replaced on the next scan.
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            // Message and sound flags are cleared after being shown once, so a page refresh does
            // not repeat them.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode");) {
            // The quantity comes from the buffered num field and defaults to 1 when it is absent
            // or unparsable; the page offers +1 for stock-in and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                appendToAB(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }

        }
        return new RedirectPage(this, "TFrmTranAB.scanBarcode");
    }

    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle((Lang.as("商品防伪码扫描")));
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }
        // All scan actions share this buffer key. Values such as tbNo, status, msg, warn and
        // success pass between requests through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", num);
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAB.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("PartCode_", partCode);
            svr.dataIn().head().setValue("Sort_", true);
            // On a failed download the warn flag is set before returning early. The sound code
            // below does not run on this path, so the warning plays on a later render instead.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // This field is only added for one specific account set, the one whose code is
            // compared here. The same check governs the grid column and the phone layout line
            // below.
            if ("212025".equals(getCorpNo())) {//指定帐套专用
                new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // With nothing scanned yet, the remembered last code is cleared so the read-only "last
            // scan" field starts empty.
            if (dataOut.eof()) {
                buff.setValue("SecurityCode_", "");
            }
            StringField col = new StringField(form, Lang.as("上次扫描"), "ABLastSecurityCode");
            col.setReadonly(true);
            form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));
            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");
            // A status of 1 locks the page. The code input becomes read-only, the direction radios
            // are disabled, and the delete column is not built.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode((html) -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // The large page size keeps a full set of scanned codes on one grid page.
                grid.getPages().setPageSize(1000);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col9 = null;

                if ("212025".equals(getCorpNo())) {//指定帐套专用
                    col9 = new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                }

                StringField col7 = new StringField(grid, Lang.as("进货单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                OperaField opera = null;
                // opera stays null in the locked state. It is still passed to the phone layout,
                // which then has no delete item.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAB.deleteSecurityAB");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    if ("212025".equals(getCorpNo())) {//指定帐套专用
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                // Export is offered only off phones. The URL carries the service and its export
                // key so the queued export can rerun the same query.
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.exportSecurityCode").
                            putParam("service", svr.service()).
                            putParam("exportKey", svr.getExportKey()).
                            putParam("tbNo", tbNo).
                            putParam("it", it);
                    footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }
            // Import is offered only while status is exactly "0" and not on a phone.
            if ("0".equals(status) && !getClient().isPhone()) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranAB.importSecurityCode").
                        putParam("tbNo", tbNo).
                        putParam("it", it).
                        putParam("partCode", partCode);
                footer.addButton(Lang.as("从Excel导入"), url.getUrl());
            }
            // The warn and success flags are one-shot. Each plays its sound once and is reset so a
            // page refresh does not replay it.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
            // The message is likewise shown once and then cleared from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAB.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));
        form.addHidden("partCode", this.getRequest().getParameter("partCode"));
        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);
            // The hidden import flag is only "true" when the import button posted the form. On a
            // plain page visit the form is returned without reading any file.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {
                // 将客户文件内容读进来，以便后续分析
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode);
            }
            // The completion message is stored in the shared scan buffer so the redirected scan
            // page shows it once and then clears it.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Row and column indexes from the validator are zero-based and are shown one-based,
            // e.g. row 0, column 2 is displayed as row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    private void excelAppend(DataSet data, String tbNo, String it, String partCode) throws WorkingException {
        data.first();
        // Each row is appended through its own service call. The first failure stops the loop with
        // that row's message, and rows already appended before it stay recorded.
        while (data.fetch()) {
            ServiceSign svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, DataRow.of(
                    "SecurityCode_", data.getString("SecurityCode_"),
                    "PartCode_", partCode, "ABNo_", tbNo, "ABIt_", it));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
    }

    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            // When no direction is stored, the default of 1 treats the scan as an addition. Any
            // value of zero or below takes the return path in securityGoods.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String partCode = jspPage.getValue(buff, "partCode");
            String abNo = jspPage.getValue(buff, "tbNo");
            String abIt = jspPage.getValue(buff, "it");

            // A scan that carries only an outer box code and no security code just confirms the
            // box. Nothing is sent to the service.
            if (!Utils.isEmpty(outBoxCode) && Utils.isEmpty(securityCode)) {
                buff.setValue("msg", Lang.as("外箱箱号扫描成功！"));
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }

            // Codes scanned as a URL are reduced to their "c" query parameter before use. Plain
            // codes pass through unchanged.
            if (securityCode.startsWith("http")) {
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            headIn.setValue("PartCode_", partCode);
            ServiceSign svr;
            // Only additions bind the code to the order number and line. Deletion is keyed by
            // security code, box code and part code alone.
            if (num > 0) {
                headIn.setValue("ABNo_", abNo);
                headIn.setValue("ABIt_", abIt);
                svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, headIn);
            } else {
                svr = StockServices.TAppTranAB.deleteSecurityAB.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    public IPage deleteSecurityAB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            String securityCode = this.getRequest().getParameter("securityCode");
            String partCode = this.getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, StockServices.TAppTranAB.deleteSecurityAB.id());
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    // 按扫描的条码增减进货单明细
    private void appendToAB(double num, String barcode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (TranABRecord obj = new TranABRecord(this)) {
                String abNo = buff.getString("tbNo");
                // The original sign is kept here because num is overwritten by the accumulated
                // quantity when an existing line is found. The later choice between saving and
                // deleting the barcode must follow the scan direction, not the new total.
                double oldNum = num;

                LocalService svr1 = new LocalService(this, ManufactureServices.SvrPartBarcode.searchBarcode.id());
                if (!svr1.exec("Barcode_", barcode)) {
                    throw new WorkingException(svr1.message());
                }
                String purNo = svr1.dataOut().getString("TBNo_");//采购订单号
                int purIt = svr1.dataOut().getInt("It_");//采购订单序
                String partCode = svr1.dataOut().getString("PartCode_");//商品代码
                ///校验扫描的条码
                LocalService svr2 = new LocalService(this, ManufactureServices.SvrPartBarcode.checkBarcode.id());
                // A failed check means the barcode is not yet recorded. That blocks adding it but
                // is the expected state for a return. A passing check means it was already
                // scanned, which is required before a return is accepted.
                if (!svr2.exec("Barcode_", barcode)) {
                    if (num > 0)
                        throw new WorkingException(svr2.message());
                } else {
                    if (num < 0) {
                        throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
                    }
                }
                ///写入进货单明细
                DataSet dsAB = obj.open(abNo);//按单号打开进货单
                String supCode = dsAB.head().getString("SupCode_");
                String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                        "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                        "UPControl_", "SpareNum_", "CWCode_", "Remark_",};
                String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_",
                        "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                        "UPControl_", "SpareNum_", "CWCode_", "Remark_",};
                ServiceSign svr3 = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", purNo, "It_", purIt, "PartCode_", partCode));
                if (svr3.isFail()) {
                    throw new WorkingException(svr3.message());
                }
                DataSet data = svr3.dataOut();//对应的采购订单明细
                if (data.eof()) {
                    throw new WorkingException(Lang.as("未找到该条码对应的订单记录，无法添加！"));
                }
                // Lines are matched on part code plus purchase order number and sequence. A
                // barcode for the same part from a different order line therefore gets its own
                // detail row.
                if (dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, purNo, purIt)) {//已有该订单明细则累加数量
                    dsAB.edit();
                    num += dsAB.getDouble("Num_");
                    dsAB.setValue("Num_", num);
                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                } else {
                    dsAB.append();
                    dsAB.copyRecord(data.current(), sourceFields, targetFields);
                    // A new row's sequence number is its record position in the dataset, so it
                    // follows the current row count.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", abNo);
                    dsAB.setValue("Num_", num);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Free lines, those with a spare quantity above zero, carry no amount.
                    // Otherwise the amount is quantity times the original unit price, e.g. 5 × 2.4
                    // = 12.
                    dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                    // Guards against dividing by a zero conversion rate. With no rate the
                    // secondary quantity is set to 0.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                    dsAB.setValue("Final_", false);
                }
                // The quantity is capped at the order's unfinished amount from the matched
                // purchase-order line, so repeated scans cannot receive more than is still open.
                // This cap is applied after both the accumulate and the append branch.
                if (dsAB.getDouble("Num_") > data.getDouble("NotFNum")) {
                    dsAB.edit();
                    dsAB.setValue("Num_", data.getDouble("NotFNum"));
                }
                // getInt truncates, so a quantity that falls to zero or below, or to a fraction
                // under one, removes the detail line entirely instead of keeping an empty row.
                if (dsAB.getInt("Num_") <= 0) {
                    dsAB.delete();
                }
                // The order still being built is saved first. The barcode is only saved or
                // released after the save succeeds, so a failed save leaves the barcode state
                // untouched.
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                DataRow headIn = DataRow.of("TBNo_", purNo, "It_", purIt, "Barcode_", barcode, "ABNo_", abNo);
                ServiceSign svr4;
                if (oldNum > 0) {
                    svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
                } else {
                    svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
                }
                if (svr4.isFail()) {
                    throw new WorkingException(svr4.message());
                }
                ShoppingImpl reg = Application.getBean(this, ShoppingImpl.class);
                // The current number of detail rows is registered under this order number.
                reg.write(TBType.AB, abNo, dsAB.size());
            }
        }
    }

    //进货单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage page = new UICustomPage(this);
        // js文件
        page.addScriptFile("js/TFrmTranAB.js");
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("进货单结账"));

        UIToolbar sheetBar = page.getToolBar(this);
        var nearLine = new UISheetHelp(sheetBar);
        nearLine.addLine(Lang.as("现金付款金额必须输入，若为0，则全部记入应付账款！"));

        var footer = page.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        // The buffer key "TFrmTranAB.modify" is shared with the modify page, so the sheet number
        // it selected and the "msg" written here reach that page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            try (TranABRecord obj = new TranABRecord(this)) {
                var dataSet = obj.open(tbNo);
                //单号不能为空
                DataValidateException.stopRun(Lang.as("进货单单号未找到，请确认是否存在！"), "".equals(tbNo));
                // The empty-number check runs only after open(tbNo) has already been called, so
                // open must tolerate an empty number.
                var head = dataSet.head();
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String sCurrency = head.getString("Currency_");
                String defaultCurrency = currencyRate.getDefaultCurrency(this);
                // Settlement is blocked only when the currency-rate menu is enabled for this
                // account and the sheet currency differs from the default; without that menu, any
                // currency is accepted.
                if (isOrderMenu && (!sCurrency.equals(defaultCurrency))) {
                    buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                    return new RedirectPage(this, "TFrmTranAB.modify");
                }

                var form = new UIFormVertical(page.getContent());
                form.setAction("TFrmTranAB.accounts");
                form.setId("accFrom");
                form.setRecord(head);

                var origAmount = new StringField(form, Lang.as("本单金额"), "TOriAmount_");
                origAmount.setReadonly(true);

                var PayAmount = new DoubleField(form, Lang.as("现金付款"), "PayAmount_");
                PayAmount.setOninput("payAmount(this);");

                var GiveAmount = new DoubleField(form, Lang.as("找零金额"), "GiveAmount_");

                // readAll must run before the fields are read below, so that the posted values
                // override the record shown in the form.
                form.readAll();

                // The first visit only renders the form; the values are written back only when the
                // Save button posts opera=modify through submitForm('accFrom','modify').
                String opera = getRequest().getParameter("opera");

                if (!"modify".equals(opera))
                    return page;

                head.setValue("PayAmount_", PayAmount.getDouble());
                head.setValue("GiveAmount_", GiveAmount.getDouble());
                // The cash amount is payment minus change, e.g. 1000 paid with 50 given back
                // stores 950; a payment of 0 leaves the whole amount as payable, as the help line
                // says.
                head.setValue("CashAmount_",
                        (PayAmount.getDouble() - GiveAmount.getDouble()));
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranAB.modify");
                }
                
                // Both outcomes redirect to the modify page, where the message stored in the
                // shared buffer is displayed.
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
        }
    }

    /**
     * 显示流程记录
     */
    public IPage showFlowRecord() {
        var page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage(Lang.as("调用错误，必须传入进货单号！"));
            return page;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        DataRow cdsTranHHead = svr.dataIn().head();
        cdsTranHHead.setValue("TBNo_", tbNo);

        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }

        DataRow cdsTranH = svr.dataOut().head();
        // An empty head row means the sheet has no sign-off history yet, which is not treated as
        // an error.
        if (cdsTranH.size() == 0) {
            page.setMessage(Lang.as("暂无签核记录"));
            return page;
        }

        var card = new UISheetLine(page.getContent());
        card.setCaption(Lang.as("签核信息"));

        var lineTbNo = new UIComponent(card);
        new UIText(lineTbNo).setText(String.format(Lang.as("进货单号：%s"), tbNo));

        var lineSubject = new UIComponent(card);
        new UIText(lineSubject)
                .setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        var lineRemark = new UIComponent(card);
        new UIText(lineRemark)
                .setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        var lineFlowMemo = new UIComponent(card);
        new UIText(lineFlowMemo).setText("<hr>" + Lang.as("签核记录："));
        // The history text is read from "Remark", which is a different field from the "Remark_"
        // shown above.
        new UIText(lineFlowMemo).setText(escapeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(lineFlowMemo).setText("<hr>");

        return page;
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // Only a refusal (isAgree "0") needs a remark; any other value, including a missing
            // one, counts as approval.
            if ("0".equals(isAgree) && ((remark == null) || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // On failure the flow step is passed back so the modify page reopens the same
                // sign-off entry.
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            DataRow flowHead = dataIn.head();
            flowHead.setValue("IsAgree_", !"0".equals(isAgree));
            flowHead.setValue("CheckRemark_", remark);
            // The sheet type is taken from the first two characters of the number, so the number
            // must have at least two characters; a missing flowTBNo fails here.
            flowHead.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign handle = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (handle.isFail()) {
                buff.setValue("msg", handle.message());
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The work_flow_ flag tells the modify page that a sign-off step has just been done.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAB.modify?tbNo=" + tbNo);
        }
    }

    //更新附件
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.addMenuPath("TPur", Lang.as("进货管理"));
        form.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        form.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.execute();
    }

    //上传附件
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.upload();
    }

    //删除附件
    public IPage deleteFile() {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.deleteFile();
    }

    /**
     * 入库申请单
     */
    public IPage searchIW() {
        var page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("查看进货单"));
        header.setPageTitle(Lang.as("入库申请单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {

            String tbNo = page.getValue(buff, "tbNo");
            // This page depends on the number that the modify page cached; opening it directly
            // without that number stops here.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到进货单号！"));
                return page;
            }

            var handle1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (handle1.isFail(page::setMessage))
                return page;

            // Only a cloud-warehouse access in status 2 for the sheet's warehouse code is
            // accepted; its corp number is the target of the remote call below.
            var csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    e -> e.eq("status_", 2)
                            .eq("wh_code_", handle1.dataOut().head().getString("WHCode_")));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }

            // The lookup runs on the warehouse company's side and is keyed by this sheet number as
            // the source number together with our corp number.
            var handle = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", getCorpNo()));
            if (handle.isFail(page::setMessage))
                return page;

            var tool = page.getToolBar();

            var dsFormHead = handle.dataOut();

            // 表头布局
            var form = page.createSearch();
            form.setId("search");

            // 单据编号
            var vTbNo = new StringField(form, Lang.as("单据编号"), "tb_no_");
            vTbNo.setReadonly(true);

            // 状态
            var vStatus = new StringField(form, Lang.as("单据状态"), "status_");
            vStatus.setHidden(true);

            // 托管企业
            var vEntrust = new CodeNameField(form, Lang.as("托管企业"), "entrust_code_");
            vEntrust.setNameField("entrustName");
            vEntrust.setReadonly(true);

            // 供应商
            var vCustCode = new CodeNameField(form, Lang.as("供应商"), "sup_code_");
            vCustCode.setNameField("supName");
            vCustCode.setReadonly(true);

            // 日期
            var vTbDate = new StringField(form, Lang.as("单据日期"), "tb_date_");
            vTbDate.setReadonly(true);

            // 数量
            var vNum = new StringField(form, Lang.as("数量"), "num_", 3);
            vNum.setReadonly(true);

            // 理货费用
            var vAmount = new StringField(form, Lang.as("理货费用"), "amount_", 3);
            vAmount.setReadonly(true);

            // 备注
            var vRemark = new StringField(form, Lang.as("备注"), "remark_");
            vRemark.setReadonly(true);

            form.setRecord(dsFormHead.head());

            // 表体布局
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trPosition();"));
            var content = page.getDocument().getContent();
            var acform = new UIForm(content);
            var grid = new DataGrid(acform);
            grid.setDataSet(dsFormHead);
            grid.setId("grid");
            // A very large page size keeps all lines on one page.
            grid.getPages().setPageSize(10000);// 界面显示限制个数

            var vIt = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            vIt.setShortName("");

            // 品名规格
            var vBodyDesc = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            vBodyDesc.createText((ds, html) -> {
                // The spec is appended only when present, e.g. "Bolt" and "M6" give "Bolt-M6",
                // while an empty spec gives just "Bolt".
                var spec = Utils.isEmpty(ds.getString("spec_")) ? "" : new StringBuffer("-").append(ds.getString("spec_")).toString();
                html.print(ds.getString("desc_") + spec);
            });

            // 数量
            var vBodyNum = new DoubleField(grid, Lang.as("数量"), "num_", 3);

            // 单位
            var vBodyUn = new StringField(grid, Lang.as("单位"), "unit_", 3);

            // 理货价
            var vBodyPrice = new DoubleField(grid, Lang.as("理货价"), "price_", 3);

            // 理货费用
            var vBodyAmount = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);

            // 打印报表
            var section = new UISheetUrl(tool);
            section.setCaption(Lang.as("打印报表"));
            var aIwPrint = section.addUrl();
            aIwPrint.setName(Lang.as("入库申请单"));
            aIwPrint.setSite("TFrmTranAB.sendIWPrint");
            aIwPrint.putParam("service", csmEntity.get().getCsm_corp_no_());
            // The export key comes from the local download call, not from the remote one.
            aIwPrint.putParam("key", handle1.getExportKey());
            aIwPrint.putParam("tbNo", dsFormHead.head().getString("tb_no_"));
            aIwPrint.putParam("status", dsFormHead.head().getString("status_"));
            aIwPrint.putParam("type", "TranIW");
            aIwPrint.putParam("class", "TExportTranIW");
            aIwPrint.putParam("printClassName", "TRptTranIW");
            aIwPrint.setTarget("_blank");

            // On phones each line is split into three rows; on other clients the grid keeps its
            // default layout.
            if (getClient().isPhone()) {
                // 序号
                grid.addLine().addItem(vIt, vBodyDesc);
                // 数量和单位
                grid.addLine().addItem(vBodyNum, vBodyUn).setTable(true);
                // 理货价 理货费用
                grid.addLine().addItem(vBodyPrice, vBodyAmount).setTable(true);
            }
        }

        return page;
    }

    /**
     * 发送打印到FrmSendPrint
     */
    public IPage sendIWPrint() {
        // The values are passed to FrmSendPrint through its own user buffer, so they must be
        // written before the redirect at the end.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            var status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            // After printing, the user returns to the inbound application sheet, not to this
            // purchase sheet.
            String lastUrl = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", lastUrl);
            buff.setValue("service", getRequest().getParameter("service"));

            var mapper = new ObjectMapper();

            var params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key whose value is the document type, e.g.
            // {"TRptTranIW": "TranIW"} for the link built in searchIW.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");

    }

    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {
            // The purchase sheet number comes only from the cache, while the department and the
            // receive/dispatch code come from the request.
            String tbNo = buff.getString("tbNo");

            String RDCode = getRequest().getParameter("RDCode");
            String deptCode = getRequest().getParameter("deptCode");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到进货单单号！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // Only the department is required; an empty RDCode is passed on to the service as it
            // is.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("选择的领料部门不能为空！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            var handle = StockServices.TAppTranAB.createBA.callLocal(this, DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (handle.isFail()) {
                // On failure the message is read from the service's output data.
                buff.setValue("msg", handle.dataOut().message());
            } else {
                String BANo = handle.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder(Lang.as("领料单生成成功，单号为："));
                // On success the message carries a link that opens the new picking sheet in a new
                // window.
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    public interface Plugin_TFrmTranAB_selectRN extends Plugin {
        Collection<? extends AbstractField> selectRN(DataGrid dataGrid);
    }

    // 获取暂收单，为选择采购暂收单添加至进货单时使用
    public IPage selectRN() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从采购暂收单导入"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'checkBoxName'))", TBType.RN.name(), TBType.AB.name()));

        jspPage.addScriptCode(html -> html.println("trCheck();"));

        List<Plugin_TFrmTranAB_selectRN> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmTranAB_selectRN.class);
        // This buffer keeps the search values and any message between visits to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.selectRN")) {
            // 该buff为上个form传过来
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.modify")) {
                // The supplier comes from the receipt being edited, so the search is tied to that
                // supplier and its name is read-only.
                String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                // 查询的条件初始值
                DataRow dataRow = new DataRow();
                dataRow.setValue("SupName", supName);
                dataRow.setValue("sup_code_", supCode);
                // The default range is the current month, from its first day to its last.
                dataRow.setValue("start_date_", new FastDate().toMonthBof());
                dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
                // status_ 1 is the starting search value sent to searchBySup.
                dataRow.setValue("status_", 1);

                // 页面查询条件框
                var form = new VuiForm(jspPage.getContent());
                form.buffer(buff);
                form.dataRow(dataRow);
                form.templateId(TFrmTranAB.class.getSimpleName() + "selectRN_search");
                form.strict(false);
                var style = form.defaultStyle();
                form.addBlock(style.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                form.addBlock(style.getDate(Lang.as("单号起始"), "start_date_"));
                form.addBlock(style.getDate(Lang.as("单号截止"), "end_date_"));
                form.addBlock(style.getString(Lang.as("查询条件"), "search_text_"));
                form.addBlock(style.getString(Lang.as("采购单号"), "src_no_"));
                form.addBlock(style.getSubmitButton());
                form.loadConfig(this);
                // Request values override the defaults in dataRow only when the form was
                // submitted.
                form.readAll(getRequest(), "submit");

                // 查询结果
                ServiceSign svr = StockServices.SvrTranRN.searchBySup.callLocal(this, dataRow);
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet dataOut = svr.dataOut();
                UIForm uiForm = new UIForm(jspPage.getContent());
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);

                // 选择框
                StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                    html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>",
                            ds.getString("tb_no_"), ds.getInt("it_"));
                });

                // 序号列
                ItField itField = new ItField(grid);

                // 单据编号
                var col1 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
                // 单据序号
                var col2 = new StringField(grid, Lang.as("单序"), "it_", 3);
                // 商品名称
                var col3 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");
                // 单据日期
                var col4 = new DateField(grid, Lang.as("单据日期"), "tb_date_");

                // 数量列
                var col5 = new DoubleField(grid, Lang.as("合格数量"), "231185".equals(getCorpNo()) ? "pass_num_" : "num_");

                // 插件扩展自定义栏位
                List<AbstractField> list = new ArrayList<>();
                // Plugin columns are added after the quantity column, so they sit in that place on
                // a desktop grid.
                pluginsList.forEach(item -> list.addAll(item.selectRN(grid)));
                // 采购单号
                var col7 = new StringField(grid, Lang.as("采购单号"), "src_it_", 6);
                col7.setAlign("center");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmTranDA.modify").putParam("tbNo", ds.getString("src_no_"));
                });
                // 管理编号
                var col6 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 5);

                // On phones the grid is laid out by hand in lines; the desktop keeps column order.
                if (getClient().isPhone()) {
                    var line = grid.addLine();
                    line.addItem(fdSelect, itField);
                    line = grid.addLine();
                    line.addItem(col1, col2).setTable(true);
                    line = grid.addLine();
                    line.addItem(col3, col4).setTable(true);
                    line = grid.addLine();
                    line.addItem(col5, col6).setTable(true);
                    // Plugin columns go two to a line; an odd last column gets a line of its own.
                    for (int i = 0; i < list.size(); i += 2) {
                        if (i == list.size() - 1) {
                            line = grid.addLine();
                            line.addItem(list.get(i));
                        } else {
                            line = grid.addLine();
                            line.addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }
                    }

                }
                // The message is shown once and then cleared so it is not shown again on reload.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 进货单复制采购暂收单到自己的进货单中
    public void copyRNToAB() throws IOException {
        var map = new HashMap<String, Object>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");
            // products comes from the checked boxes named checkBoxName on the selectRN page.
            String[] products = getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // Nothing checked means nothing to copy, so the reply is a message only and the
            // receipt is not opened for change.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            StringBuilder msg = new StringBuilder();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                // 单号
                var tbNoRN = item.split(",")[0];
                // 单序
                var tbNoRN_it = item.split(",")[1];

                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);
                ServiceSign svr = StockServices.SvrTranRN.searchRNToAB.callLocal(this,
                        DataRow.of("tb_no_", tbNoRN, "it_", tbNoRN_it));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dataSource = svr.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");
                // Only the eof check below stops a missing line; the three reads above it run
                // first and must not be used when the set is empty.
                if (dataSource.eof()) {
                    map.put("msg", String.format(Lang.as("采购暂收单%s-%s不存在，复制失败！"), tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 被复制的字段
                String[] sourceFields = { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_",
                        "BoxOriUP_", "OriAmount_" };

                // 复制到的指定字段名称
                String[] targetFields = { "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_",
                        "BoxOriUP_", "OriAmount_" };

                // An existing line with the same part, purchase number and purchase line is
                // overwritten rather than duplicated, so importing the same line twice keeps one
                // row.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", new Object[] { partCode, tbDANo, tbDANo_it }))
                    dsAB.append();
                // A currency mismatch only adds a message and skips the copy; the row appended
                // above stays in dsAB, but the early return after the loop keeps it from being
                // saved.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("采购暂收单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"), tbNoRN, tbNoRN_it) + "<br/>");
                } else {
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // The line number follows the position in dsAB, so an appended row gets the
                    // next recNo and an overwritten row keeps its place.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    // Any spare quantity marks the whole line as free, which zeroes both amounts
                    // below.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Num1_ is the quantity in the second unit: 120 at Rate1_ 12 gives 10; a zero
                    // rate leaves Num_ unchanged to avoid dividing by zero.
                    dsAB.setValue("Num1_",
                            dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_")
                                    : dsAB.getDouble("Num_"));
                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else {
                        // BoxOriAmount_ is only set when multi-unit quoting is on; otherwise the
                        // copied OriAmount_ is kept as is.
                        if (multiQuote) {
                            if (isOrderMenu) {
                                // With the rate menu ordered, the amount is rounded by currency
                                // rules, e.g. box price 3.333 times 10 boxes gives 33.33 before
                                // formatting.
                                dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                        dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            } else {
                                dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                            }
                        }
                    }
                    dsAB.setValue("Final_", false);
                }
            }
            // Every mismatch is gathered first, so one reply lists all rejected lines and nothing
            // is saved if any line failed.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // The receipt is saved before the source lines are marked; if saving fails,
            // appendProdayDetail is never called.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 记录采购暂收采购明细上本单号与序
            ServiceSign svr = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 写入购物车记录
            var impl = Application.getBean(this, ShoppingImpl.class);
            // The cart count is the total line count of the receipt, not the number just added.
            impl.write(TBType.AB, tbNo, dsAB.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsAB.size());
            map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 从云仓导入进货单数据
    public IPage importFromCsm() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.setPageTitle(Lang.as("从云仓进货导入"));

        // 工具栏
        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询云仓供应商的委托销售明细，添加到进货单中，导入时，会自动生成所属企业的供应商"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB");) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // Only enabled cloud-warehouse suppliers that have a linked company can be queried.
            Set<SupInfoEntity> findMany = EntityQuery.findMany(this, SupInfoEntity.class, (where) -> {
                where.eq("Disable_", false);
                where.eq("SupType_", SupInfoEntity.SupType.云仓供应商);
                where.neq("VineCorp_", "").isNull("VineCorp_", false);
            });
            // With no such supplier the user is sent back to the receipt list, and the message
            // goes into that page's buffer.
            if (findMany.isEmpty()) {
                buffS.setValue("msg", Lang.as("您当前还未对接云仓供应商，请使用进货单导入上游出货单功能"));
                return new RedirectPage(this, "TFrmTranAB");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAB.importFromCsm");
            // 供应商
            OptionField fdCorp = new OptionField(search, Lang.as("云仓供应商"), "RemoteCorpNo_");
            // Each option value is "code`linked company" so the service gets both parts from one
            // field.
            findMany.forEach(entity ->
                    fdCorp.put(entity.getCode_() + "`" + entity.getVineCorp_(), entity.getShortName_()));
            // 默认选中第一个供应商
            SupInfoEntity supInfo = findMany.stream().toList().get(0);
            search.getBuffer().setValue(fdCorp.getField(), supInfo.getCode_() + "`" + supInfo.getVineCorp_());
            // 单据编号
            var fdTBNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            // The default number pattern matches any number starting with OS.
            search.current().setValue(fdTBNo.getField(), "OS*");
            fdTBNo.setAutofocus(true);
            // 单号起始
            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            // 单号截止
            var fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            // 运单号码
            new StringField(search, Lang.as("运单号码"), "FastMail_");

            // 是否包含已收货单
            new BooleanField(search, Lang.as("含已收货单(谨慎使用否则重复入库) "), "IsReturn_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll runs after the defaults are set, so submitted values take their place.
            search.readAll();

            ServiceSign svr = StockServices.TAppTranAB.searchOSToAB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号列
            ItField it = new ItField(grid);

            // 单据编号
            var col1 = new StringField(grid, Lang.as("委托销售单号"), "TBNo_", 6);
            col1.setShortName("");

            // 单据日期
            var col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            // 总金额
            var col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);

            // 物流信息
            var col4 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
            var col5 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);
            var col6 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            // 操作
            var opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            // Each row links to the detail page for its order number.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.importCsmDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            if (getClient().isPhone()) {
                var line = grid.addLine();
                line.addItem(it, col1, opera);
                line = grid.addLine();
                line.addItem(col2, col3).setTable(true);
                line = grid.addLine();
                line.addItem(col4, col5).setTable(true);
                line = grid.addLine();
                line.addItem(col6).setTable(true);
            }

            // The message is shown once and then cleared from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage importCsmDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.importFromCsm", Lang.as("从云仓进货导入"));
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("生成进货单"), "javascript:submitForm('form2','appendOS')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");

        // The buffer is keyed by user and by "TFrmTranAB.importFromCsm", so it shares tbNo,
        // RemoteCorpNo_ and msg with that page. Messages set here survive the redirects below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an upstream order number there is nothing to search, so the user is sent
            // back to the entry page with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
            }

            UISheetHelp section2 = new UISheetHelp(toolBar);
            section2.addLine(Lang.as("上游委托销售单明细"));
            section2.addLine(Lang.as("单号：%s"), tbNo);

            DataRow headIn = DataRow.of("TBNo_", tbNo, "RemoteCorpNo_", jspPage.getValue(buff, "RemoteCorpNo_"), "IsReturn_", jspPage.getValue(buff, "IsReturn_"));
            var svr = StockServices.TAppTranAB.searchOSDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // The totals cover every row returned by the search, not just the checked ones.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            var section3 = new UISheetLine(toolBar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

            // 配置数据表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> {
                // The checkbox value packs five fields joined by backticks, in the order SupPart_,
                // PartCode_, TBNo_, It_, CorpNo_. Both submit branches split on the backtick and
                // read by index, so changing this order breaks them.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                        ds.getString("SupPart_"),
                        ds.getString("PartCode_"),
                        ds.getString("TBNo_"),
                        ds.getInt("It_"),
                        ds.getString("CorpNo_")
                );
            });
            var it = new ItField(grid);

            var col = new StringField(grid, Lang.as("单号"), "TBNo_", 5);
            col.createText((ds, html) -> {
                // The number is shown as "TBNo-It", for example "AB001-3".
                String result = String.join("-", ds.getString("TBNo_"), ds.getString("It_"));
                html.print(result);
            });

            var col0 = new StringField(grid, Lang.as("所属企业"), "EntrustName_", 6);

            var col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("");
            col1.createText((ds, html) -> {
                if (!"".equals(ds.getString("Spec_"))) {
                    html.println(escapeHtml(ds.getString("Desc_")) + "," + escapeHtml(ds.getString("Spec_")));
                } else {
                    html.println(escapeHtml(ds.getString("Desc_")));
                }
            });

            var col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((ds, html) -> {
                String SupPart_ = ds.getString("SupPart_");
                String PartCode_ = ds.getString("PartCode_");
                String msg;
                // A row counts as mapped only when both the upstream and the local part code are
                // non-empty.
                if (!"".equals(SupPart_) && !"".equals(PartCode_)) {
                    msg = Lang.as("已对照");
                } else {
                    msg = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                }
                html.print(msg);
            });
            var col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            var col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 3);
            var col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            var col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            var col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // On phones the columns are stacked into several lines. Other clients use the grid's
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col0, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            }

            // opera is filled by submitForm with appendOS or pushToCW. Any other non-null value
            // takes the import branch.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {

                String[] partCodes = getRequest().getParameterValues("checkBoxName");
                // A submit with nothing checked sends the user back instead of calling a service
                // with an empty dataset.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的商品！"));
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                }

                DataSet dataIn = new DataSet();
                // Only the part of RemoteCorpNo_ before the first backtick is used as the supplier
                // code.
                dataIn.head().setValue("SupCode_", headIn.getString("RemoteCorpNo_").split("`")[0]);

                if ("appendOS".equals(submit)) { // 生成进货单
                    String oldBCNo = "";
                    for (String supPart : partCodes) {
                        // Indexes follow the checkbox layout: 0 SupPart_, 1 PartCode_, 2 upstream
                        // order number, 3 line number, 4 CorpNo_.
                        String[] arr = supPart.split("`");
                        // oldBCNo holds the order number of the previous checked row. A row from a
                        // different upstream order stops the whole batch, so one created document
                        // never mixes upstream orders.
                        if (!"".equals(oldBCNo) && !oldBCNo.equals(arr[2])) {
                            buff.setValue("msg", Lang.as("一次只能勾选同一张委托销售单的明细生成进货单"));
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        }
                        // An empty PartCode_ means the upstream part has no local mapping. Such
                        // rows must first go through the add-to-stock action.
                        if (Utils.isEmpty(arr[1])) {
                            buff.setValue("msg", Lang.as("未对照产品不允许生成进货单，请先加入库存"));
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        }
                        dataIn.append();
                        dataIn.setValue("SupPart_", arr[0]);
                        dataIn.setValue("PartCode_", arr[1]);
                        dataIn.setValue("SupBCNo_", arr[2]);
                        dataIn.setValue("SupBCIt_", arr[3]);
                        dataIn.setValue("CorpNo_", arr[4]);
                        // Quantity, spare quantity, remark and shipping fields are read from the
                        // search result found by order number and line, not from the posted form.
                        // A row that is no longer in the result gets no quantities.
                        if (dataOut.locate("TBNo_;It_", arr[2], arr[3])) {
                            dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                            dataIn.setValue("SpareNum_", dataOut.getDouble("SpareNum_"));
                            dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                            dataIn.head().setValue("SupBCNo_", oldBCNo);
                            dataIn.head().setValue("FastMail_", dataOut.getString("FastMail_"));
                            dataIn.head().setValue("Logistics_", dataOut.getString("Logistics_"));
                        }
                        oldBCNo = arr[2];
                    }
                    var svr2 = StockServices.TAppTranAB.createABFromOS.callLocal(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        StringBuilder str = new StringBuilder();
                        str.append(Lang.as("生成成功，单号为："));
                        var data = svr2.dataOut();
                        // Each created document number becomes a link to its modify page. Several
                        // numbers appear when the service returns more than one row.
                        while (data.fetch()) {
                            str.append(String.format("<a href=\"TFrmTranAB.modify?tbNo=%s\" target=\"_blank\">%s</a>", data.getString("ABNo_"), data.getString("ABNo_"))).append("，");
                        }
                        buff.setValue("msg", str.toString());
                    }
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");

                } else { // 导入商品资料
                    // Only the upstream part code is sent. The service creates local part records
                    // from it.
                    for (String supPart : partCodes) {
                        String[] arr = supPart.split("`");
                        dataIn.append();
                        dataIn.setValue("Code_", arr[0]);
                    }
                    var svr2 = SpringBean.get(ApiPartInfo.class).AppendFromSup(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
                    }
                    // The user returns to this detail page, so newly mapped parts can be checked
                    // and turned into a document.
                    return new RedirectPage(this, "TFrmTranAB.importCsmDetail");
                }
            } else {
                // A pending message is shown once and then cleared, so it does not appear again on
                // a reload.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Every company that has an inspection standard for AB documents is processed inside one
     * transaction, which is committed only after all of them finish.
     */
    public IPage dataForwardPrinciple() {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select DISTINCT corp_no_ from qc_check_standard");
            ds.addWhere().eq("tb_", TBType.AB.name()).build();
            ds.open();
            if (ds.size() > 0) {
                ds.forEach(item -> {
                    forwardH2(item.getString("corp_no_"));
                });
            }
            tx.commit();
        }
        return new JsonPage(this).setResultMessage(true, "数据结转完成");
    }

    private void forwardH2(String corpNo) {
        // Queries run under a handle for the target company, not the current session's company.
        IHandle handle = new RemoteHandle(this, corpNo);
        //取得状态为0的单据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.SupCode_ from %s b", "TranA2B");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        ds.addWhere().eq("h.CorpNo_", corpNo).eq("h.Status_", 0).build();
        // Grouping by TBNo_ reduces the join to one row per document. Without it each body line
        // would repeat the document.
        ds.add("group by TBNo_");
        ds.open();
        // Only documents whose header status is 0 have their body lines updated.
        while (ds.fetch()) {
            String supCode = ds.getString("SupCode_");
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s ", "TranA2B");
            body.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", ds.getString("TBNo_")).build();
            body.open();
            while (body.fetch()) {
                //获取检验类型
                DataSet checkStanderd = SpringBean.get(ISvrTranQC.class).getStanderdQCType(handle, body.getString("PartCode_"), TBType.AB.name(), supCode);
                //更新检验类型

                body.edit();
                // When no standard is found, the line is set to the exemption type's ordinal.
                body.setValue("QCType_", checkStanderd.isOk() ? checkStanderd.head().getInt("QCType_") : QCType.免检.ordinal());
                body.post();
            }
        }
    }

    public IPage appendDAToAB() {
        // 定义 UI
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        {
            // 标题区域
            header.addLeftMenu("TFrmTranDA.modify", Lang.as("查看采购订单"));
            header.setPageTitle(Lang.as("生成进货单"));
        }
        UIFooter footer = jspPage.getFooter();
        {
            // 表尾区域
            footer.setCheckAllTargetId("chkPartCode");
        }
        {
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("从采购订单导入"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.appendDAToAB")) {
            try (TranDARecord obj = new TranDARecord(this)) {

                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                // 验证参数
                String purNo = jspPage.getValue(buff, "purNo");
                footer.addButton(Lang.as("生成进货单"), String.format("javascript:addTBNo('%s')", purNo));
                // 进行查询
                DataSet dsDA = obj.open(purNo);
                String supCode = dsDA.head().getString("SupCode_");
                buff.setValue("supCode", supCode);
                // 编制搜索区 UI
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.appendDAToAB").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_appendDAToAB_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 判断是否显示进货单价
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

                // 输出表头数据
                // 供应商简称
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);
                // 单据编号
                search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_DA").readonly(true));
                search.dataRow().setValue("tbNo_DA", purNo);
                search.buffer().setValue("tbNo_DA", purNo);
                // 上传检索条件
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                DataRow head = new DataRow();
                if (Utils.isNotEmpty(purNo)) {
                    head.setValue("TBNo_", purNo);
                }
                if (Utils.isNotEmpty(supCode)) {
                    head.setValue("SupCode_", supCode);
                }
                head.setValue("TB_", TBType.DA.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 输出 grid 数据
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((ds, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", ds.getString("TBNo_"),
                        ds.getInt("It_"), ds.getString("PartCode_")));
                // 采购单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_")
                        .setShortName(Lang.as("采购数量"));
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_")
                        .setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_")
                        .setShortName(Lang.as("已入库数"));
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum")
                        .setShortName(Lang.as("未入库数"));
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                @SuppressWarnings("unused")
                AbstractField col17 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);

                //根据权限开启关闭
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());


                /* 移动设备单独处理 **********************/
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    });
                }
            }
            return jspPage;
        }
    }

    public void appendBodyByDA() throws IOException, SupNotFindException, DataValidateException {
        //定义返回消息
        Map<String, Object> map = new HashMap<>();
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buffAB = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranAB.appendDAToAB")) {
                try (TranABRecord obj = new TranABRecord(this);) {
                    // 验证参数
                    String purNo = jspPage.getValue(buff, "purNo");
                    // 供应商代码
                    String supCode = jspPage.getValue(buff, "supCode");
                    String[] products = this.getRequest().getParameterValues("products");
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    //判断是否允许多单位报价
                    boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                    if (products == null || products.length == 0) {
                        map.put("msg", Lang.as("请选择采购订单记录，再执行加入操作"));
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataRow headIn = new DataRow();
                    if (Utils.isNotEmpty(purNo)) {
                        headIn.setValue("TBNo_", purNo);
                    }
                    if (Utils.isNotEmpty(supCode)) {
                        headIn.setValue("SupCode_", supCode);
                    }
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, headIn);
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dsDA = svr.dataOut();
                    DataSet dsAB = obj.dataSet;

                    String currency = dsDA.getString("Currency_");
                    StringBuilder msg = new StringBuilder();
                    for (String item : products) {
                        String tbNoDA = item.split("`")[0];
                        String tbNoDA_it = item.split("`")[1];
                        String partCode = item.split("`")[2];
                        if (!dsDA.locate("TBNo_;It_", tbNoDA, tbNoDA_it)) {
                            msg.append(String.format(Lang.as("采购订单%s单序%s不存在。"), escapeHtml(tbNoDA),
                                    escapeHtml(tbNoDA_it)) + "<br/>");
                            continue;
                        }
                        String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                                "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum",
                                "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                        String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                                "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_",
                                "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                        if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                            dsAB.append();
                        }

                        if (isOrderMenu && !currency.equals(dsDA.getString("Currency_"))) {
                            msg.append(String.format(Lang.as("采购订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"),
                                    escapeHtml(tbNoDA), escapeHtml(tbNoDA_it)) + "<br/>");
                            continue;
                        }

                        dsAB.copyRecord(dsDA.current(), sourceFields, targetFields);
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        dsAB.setValue("Num1_",
                                dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            //指定客户插件启用且数量未变时，保留采购订单的金额
                            boolean isCorpNo = !(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && dsDA.getDouble("Num_") == dsAB.getDouble("Num_"));
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));//单价*数量
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));//箱单价*装箱数量
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));//单价*数量
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));//箱单价*装箱数量
                                }
                            }
                        }
                        //默认都是未结案
                        dsAB.setValue("Final_", false);
                        //指定帐套将采购订单的管理编号写入备注及表头
                        if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                            dsAB.setValue("Remark_", dsDA.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dsDA.getString("ManageNo_"));
                        }
                        if ("184022".equals(this.getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dsDA.getString("RecCode_"));
                        }
                    }
                    // 将采购订单的供应商、付款方式等写入表头
                    dsAB.head().copyValues(dsDA.current(),
                            new String[]{"SupCode_", "PayType_", "RecCode_", "WHCode_", "CostCorpNo_", "OrderNo_"});
                    dsAB.head().setValue("DAToAB", true);
                    // 重置表头字段
                    dsAB.head().setValue("RecCode_", supCode);
                    // 记录供应商代码
                    dsAB.head().setValue("SupCode_", supCode);
                    dsAB.head().setValue("TB_", TBType.AB.name());
                    dsAB.head().setValue("TBDate_", new FastDate());
                    dsAB.head().setValue("Status_", 0);
                    dsAB.head().setValue("TOriAmount_", 0);
                    if (isOrderMenu) {
                        dsAB.head().setValue("Currency_", currency);
                    } else {
                        dsAB.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }

                    // 采用供应商资料表单中的税率
                    SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
                    dsAB.head().setValue("TaxRate_", supInfo.getTaxRate_());
                    //获取币别对应的当前汇率，创建单据时加入到ab单里面
                    dsAB.head().setValue("ExRate_",
                            EntityQuery.findOne(this, CurrencyHeadEntity.class, dsAB.head().getString("Currency_"))
                                    .map(CurrencyHeadEntity::getNewRate_)
                                    .orElse(1.0));
                    dsAB.head().setValue("Tax_", 0);
                    dsAB.head().setValue("CorpNo_", this.getCorpNo());
                    dsAB.head().setValue("IsReturn_", false);
                    dsAB.head().setValue("Final_", false);
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    if (!obj.append()) {
                        map.put("msg", obj.getMessage());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    String tbNo_AB = dsAB.head().getString("TBNo_");
                    buffAB.setValue("tbNo", tbNo_AB);

                    // 行拷贝(结束) //
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // 加入(结束) //
                    map.put("msg", Lang.as("添加成功!"));
                    buffAB.setValue("msg", Lang.as("采购订单成功转成进货单"));
                    {
                        Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                    }
                    map.put("msg", Lang.as("添加成功") + " <script>callForm('TFrmTranAB.modify');</script>");
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));

                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
