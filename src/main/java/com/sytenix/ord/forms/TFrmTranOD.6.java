package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.LackODReport;
import com.sytenix.ord.report.NoticeODReport;
import com.sytenix.ord.report.TranODReport;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.custom.plugin.Plugin_TFrmTranOD_modify;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    /**
     * Builds the toolbar links and footer buttons for one order. The order head Status_ decides
     * which links appear: 0 gets the import and edit links, any other value gets the repair and
     * progress links, -1 hides the attachment link, 1 adds production planning and 2 adds the
     * sign-off record.
     */
    private void initLinkOpera(UIPage module, DataSet dataOut, boolean modifiable, UIFooter footer,
                               List<Plugin_TFrmTranOD_modify> pluginsList) throws WorkingException {
        UIToolbar right = module.getToolBar();

        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");

        UISheetUrl section3 = new UISheetUrl(right);
        // Only a status 0 order can still have its lines changed, so every link that imports,
        // reprices, sorts or deletes lines is offered only in this branch.
        if (status == 0) {
            section3.addUrl().setName(Lang.as("从历史销售订单导入"))
                    .setSite("TFrmTranOD.selectHistoryOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("从进货单导入"))
                    .setSite("TFrmTranOD.abToOdStep1");
            section3.addUrl().setName(Lang.as("从采购订单导入"))
                    .setSite("TFrmTranOD.selectDAToOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("从在线订货单导入"))
                    .setSite("TFrmTranOD.selectOEToOD")
                    .putParam("cusCode", cusCode);
            section3.addUrl().setName(Lang.as("临时优惠"))
                    .setSite("javascript:callForm('TFrmTranOD.tempPreferential');");
            section3.addUrl().setName(Lang.as("更新单价"))
                    .setSite("TFrmTranOD.updateOriUP");
            section3.addUrl().setName(Lang.as("批次删除"))
                    .setSite("TFrmTranOD.batchDeleteDetail")
                    .putParam("tbNo", tbNo);
            section3.addUrl().setName(Lang.as("按品名规格排序"))
                    .setSite("TFrmTranOD.setItByDesc");
            section3.addUrl().setName(Lang.as("按类别及品名规格排序"))
                    .setSite("TFrmTranOD.setSortByClassDesc");
            // This check is always true here because the outer branch already requires status 0.
            if (status == 0) {
                section3.addUrl().setName(Lang.as("从Excel导入"))
                        .setSite("TFrmTranOD.importExcel")
                        .putParam("tbNo", tbNo);
            }
            if (!this.getClient().isPhone()) {
                section3.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("TFrmTranOD.setCustomGrid");
            }
            if (CusMenus.isOrderMenu(this, "FrmCoupon"))
                section3.addUrl().setName(Lang.as("优惠券")).setSite("FrmCoupon.selectCoupon")
                        .putParam("cusCode", dataOut.head().getString("CusCode_"))
                        .putParam("tbNo", tbNo);
            // This lookup only decides which page the link opens. If the customer has no part
            // record (dataOut is at eof) the link opens append, otherwise it opens modify.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                ServiceSign svr = CustomServices.TApp164003CusPart.download
                        .callLocal(this,
                                DataRow.of("CusCode_", dataOut.head().getString("CusCode_"),
                                        "PartCode_", dataOut.head().getString("PartCode_")));
                String site =
                        svr.dataOut().eof() ? "TFrm164003CusPart.append" : "TFrm164003CusPart.modify";
                section3.addUrl().setName(Lang.as("包装规格维护")).setSite(site)
                        .setTarget("_blank")
                        .putParam("cusCode", dataOut.head().getString("CusCode_"))
                        .putParam("cusName", dataOut.head().getString("CusName_"))
                        .putParam("spec", dataOut.head().getString("Spec_"))
                        .putParam("desc", dataOut.head().getString("Desc_"))
                        .putParam("partCode", dataOut.head().getString("PartCode_"));
            }
            section3.addUrl().setName(Lang.as("从客诉单导入"))
                    .setSite("TFrmTranOD.importKS")
                    .putParam("cusCode", dataOut.head().getString("CusCode_"));
            // Plugins run after the built-in links, so any link they attach appears after them.
            pluginsList
                    .forEach(plugin -> plugin.modify_attachUrl(section3, dataOut));
        } else {
            // For an order that is no longer status 0, the footer edit button appears only when
            // checkCwCodeRepair allows it for the order's warehouse WHCode_.
            if (DitengCommon.checkCwCodeRepair(this, dataOut.head().getString("WHCode_"))) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranOD.modifyFromOW");
                url.putParam("tbNo", tbNo);
                footer.addButton(Lang.as("修改单据"), url.getUrl());
            }
            section3.addUrl().setName(Lang.as("更新出货进度")).setSite("javascript:callForm('TFrmTranOD.updateODProcess');");
        }

        // A status -1 order gets no attachment link. The status value is passed on so the upload
        // page knows the order's state.
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(module, Lang.as("夹带附档"),
                            "TFrmTranOD.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
        }

        if (status == 2) {
            section3.addUrl().setName(Lang.as("查看签核记录"))
                    .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }
        // 统计赠品数量
        section3.addUrl().setName(Lang.as("统计赠品数量"))
                .setSite("javascript:collectSpare('TFrmTranOD.collectSpare')");
        section3.addUrl().setName(Lang.as("重取库存")).setSite("javascript:callForm('TFrmTranOD.updateStock');");
        section3.addUrl().setName(Lang.as("更新商品资料品名规格"))
                .setSite("TFrmTranOD.updateDescSpec");
        section3.addUrl().setName(Lang.as("开下一张单")).setSite("TFrmTranOD.appendHead?code=%s", cusCode);

        if (status == 1) {
            section3.addUrl().setName(Lang.as("安排生产计划")).setSite("TFrmMakePlan");
        }

        // setTBNo must run before the equals check so the comparison covers the order number as
        // well as the ticket type from TB_.
        CredentialTicket sourceTicket = TicketFactory.create(dataOut.head().getString("TB_")); // 此页面关联的票据
        CredentialTicket currentTicket = TicketFactory.load(this); // 当前票据
        sourceTicket.setTBNo(tbNo);
        // Copy and paste are offered only when the clipboard ticket is not this same order.
        // Pasting also needs status 0 and a ticket that exists, because getPasteUrl is called on
        // currentTicket.
        if (!sourceTicket.equals(currentTicket)) {
            {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("复制此单到内存"));
                url.setSite(String.format("javascript:saveTicket('%s','%s')", sourceTicket.getTB(), tbNo));
            }
            if (status == 0 && currentTicket != null) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("粘贴"));
                url.setSite(currentTicket.getPasteUrl("TFrmTranOD.modify", tbNo));
            }
        }
    }

    // 打印报表
    private void initPrintReport(UISheetUrl section, DataRow headIn, String tbNo,
                                 ExportFile export) {
        String status = headIn.getString("Status_");

        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("出货通知单"));
        url1.setSite("TFrmTranOD.sendPrint");
        url1.putParam("service", export.getService());
        url1.putParam("key", export.getKey());
        url1.putParam("tbNo", tbNo);
        url1.putParam("status", status);
        url1.putParam("class", "TExportTranOD");
        url1.putParam("printClassName", "TRptStockCWOD");
        url1.putParam("type", "CWOD");

        UrlRecord url2 = section.addUrl();
        url2.setName(Lang.as("欠货单"));
        url2.setSite("TFrmTranOD.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranOD");
        url2.putParam("printClassName", "TRptTranBackOD");
        url2.putParam("type", "BackOD");

        UrlRecord url3 = section.addUrl();
        url3.setName(Lang.as("销售订单"));
        url3.setSite("TFrmTranOD.sendPrint");
        url3.putParam("service", export.getService());
        url3.putParam("key", export.getKey());
        url3.putParam("tbNo", tbNo);
        url3.putParam("status", status);
        url3.putParam("class", "TExportTranOD");
        url3.putParam("printClassName", "TRptTranOD");
        url3.putParam("type", "TranOD");

        List<Plugin_TFrmTranOD_modify> plugins =
                PluginFactory.getPlugins(this, Plugin_TFrmTranOD_modify.class);
        plugins.forEach(item -> {
            item.modify_attachPrintReport(section, headIn, export);
        });
    }

    /**
     * Shows the lines of the order stored in the modify page's buffer, each with a checkbox named
     * "it" that carries its It_ value. Submitting form2 posts the checked values to batchDelete.
     */
    public IPage batchDeleteDetail() throws CusNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("批次删除明细"));

        UIToolbar right = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("批次删除订单明细"));
        // 底部定义
        UIFooter footer = page.getFooter();
        // The check-all target "it" must match the checkbox name produced by the select column
        // below.
        footer.setCheckAllTargetId("it");
        // 添加删除按钮
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2');");

        // This opens the same buffer key that the modify page and batchDelete use. That is how
        // tbNo arrives here and how the result message comes back after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            page.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = page.getValue(buff, "tbNo");
            // Without an order number in the buffer there is nothing to download, so the page
            // returns with only a message.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("销售订单单号为空，请重新进入此页面！"));
                return page;
            }

            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions options = new ReportOptions(this);
            BatchCache<CusInfoEntity> customers = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusCode = dataOut.head().getString("CusCode_");
            Optional<CusInfoEntity> customerOpt = customers.get(cusCode);
            // A missing customer throws CusNotFindException instead of showing a message, because
            // the price-control level needs the customer record.
            var customer = customerOpt.orElseThrow(() -> new CusNotFindException(cusCode));
            UserPriceControlEnum upControl =
                    options.getUpControl(customer.getOutUPLevel_());

            UIForm form = new UIForm(page.getContent());
            form.setAction("TFrmTranOD.batchDelete");
            form.addHidden("tbNo", tbNo);
            form.setId("form2");
            DataGrid grid = page.createGrid(form, dataOut);

            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setShortName("").setAlign("center").createText((record, html) -> {
                html.print(String.format("<input type=\"checkbox\" name=\"it\" value=\"%s\" />",
                        record.getInt("It_")));
            });

            StringField col0_ = new StringField(grid, Lang.as("序"), "It_", 3);
            col0_.setShortName("");

            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((ds, output) -> {
                    String url1 = ds.getString("ImgUrl_");
                    if (!"".equals(url1)) {
                        UIImage img = new UIImage();
                        img.setSrc(url1).setWidth("100").setHeight("100");
                        img.output(output);
                    } else {
                        output.print("");
                    }
                });
            }

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            StringField cwCode = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
            // Setting the width to 0 hides the warehouse column when per-line warehouses are off.
            // The phone layout checks the same flag.
            if (!cwCtrl)
                cwCode.setWidth(0);
            DoubleField curStock = new DoubleField(grid, Lang.as("仓存量"), "CurStock_", 4);
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col2 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            // The package count is shown read-only unless package-number input is enabled.
            col2.setReadonly(!showNum1);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col12 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col13 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col15 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            BooleanField col11 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);

            // When the user's price level for this customer's OutUPLevel_ is upHide, the four
            // price and amount columns are hidden. The phone layout below also leaves out their
            // lines.
            if (upControl == UserPriceControlEnum.upHide) {
                col12.setWidth(0);
                col13.setWidth(0);
                col7.setWidth(0);
                col15.setWidth(0);
            }

            // The phone layout shows only the columns added here. The package rate and count are
            // never shown on phones.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, col0_, col1);
                PhoneLine line1 = grid.addLine();
                if (cwCtrl) {
                    line1.addItem(cwCode);
                }
                line1.addItem(curStock).setTable(true);
                if (upControl != UserPriceControlEnum.upHide) {
                    grid.addLine().addItem(col12, col13).setTable(true);

                    grid.addLine().addItem(col7, col15).setTable(true);
                }
                grid.addLine().addItem(col4, col11).setTable(true);

            }

            // A message left by a failed batchDelete is shown once and then cleared, so it does
            // not appear again on the next visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Deletes each posted It_ that is found in the order. Values with no match are skipped, and an
     * empty selection still calls modify with no changes. On success it returns to the modify
     * page; on failure it goes back to the selection page with the error.
     */
    public IPage batchDelete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            String tbNo = this.getRequest().getParameter("tbNo");
            DataSet dsOD = obj.open(tbNo);

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            if (!obj.modify()) {
                // The message is stored in the shared buffer because the redirect loses request
                // state. batchDeleteDetail reads and clears it.
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.batchDeleteDetail");
            }
            buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 下载销售订单
    public void exportTranOD() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranODReport export = new TranODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 下载欠货单
    public void exportLackOD() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData_BackOD.id());
        if (svr.exec("TBNo_", tbNo)) {
            LackODReport export = new LackODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 下载出货通知单
    public void exportNoticeOD() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            NoticeODReport export = new NoticeODReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }
}
