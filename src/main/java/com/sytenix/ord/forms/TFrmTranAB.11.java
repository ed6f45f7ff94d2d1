package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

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

}
