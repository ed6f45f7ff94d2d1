package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiPartInfo;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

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
}
