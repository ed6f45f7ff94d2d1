package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    // ajax 条码
    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //商品条码
        String barcode = getRequest().getParameter("barcode");
        //缓存中单据的追加值
        String append = getRequest().getParameter("append");
        //是否赠品
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        //扫码串码
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();
        // Without the buffer suffix the request returns an empty JSON object, with no message and
        // no status.
        if (append == null || "".equals(append))
            return new JsonPage(this).setData(map);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the user buffer means the modify page's cache has expired.
            if ("".equals(tbNo)) {
                map.put("message", Lang.as("缓存出错，找不到零售单号，请重新查询！"));
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", Lang.as("商品条码不允许为空！"));
                return new JsonPage(this).setData(map);
            }
            // 打开单据
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");
            // 先定位条码商品
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // This company looks the scan up as free search text; everyone else matches on the
            // exact barcode field.
            if ("152025".equals(getCorpNo()))
                headIn.setValue("SearchText_", barcode);
            else
                headIn.setValue("Barcode_", barcode);
            ServiceSign svr2;
            // Serial-code scanning checks the code through the retail order service; otherwise the
            // barcode is resolved against part stock.
            if (!isPartSecurity)
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            else
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                map.put("message", String.format(Lang.as("找不到符合条码 %s 的商品！"), barcode));
                return new JsonPage(this).setData(map);
            }
            String partCode = dataOut.getString("Code_");
            // 如果启用了单据促销，则进一步判断
            if (EanbleSalesPromotion.isOn(this)) {
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    if (svr3.dataOut().size() == 1) {
                        if (!isPartSecurity) {
                            //只有单项打折的促销包才直接取促销包中的打折价
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format(Lang.as("商品条码【%s】的促销包不是单项打折，请手工选择！"), barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            // "exist" is taken before the line is added, so it tells the page
                            // whether this part and free flag were already on the order.
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            this.copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, isPartSecurity);
                        } else {
                            //串码模式需要读取促销包中的所有商品加入明细
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            String spNo = svr3.dataOut().getString("TBNo_");
                            DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                    DataRow.of("TBNo_", spNo)).elseThrow();
                            // The scanned part is skipped in this loop and copied last, so its
                            // promotion row is the one applied to that part's line.
                            dsSP.first();
                            while (dsSP.fetch()) {
                                if (!partCode.equals(dsSP.getString("PartCode_"))) {
                                    this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, isPartSecurity);
                                }
                            }
                            //最后赋值条码所在的明细行
                            this.copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, isPartSecurity);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format(Lang.as("商品条码【%s】有多个促销包，请手工选择！"), barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else {
                        // No promotion matched, so the plain single-part path runs, and it still
                        // refuses a barcode that resolves to more than one part.
                        if (dataOut.size() != 1) {
                            map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                            map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                            return new JsonPage(this).setData(map);
                        }

                        map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        ShopRecord item = new ShopRecord(partCode, 1, isFree);
                        items.add(item);
                        this.addPart(dsBE, items);
                    }
                }
            } else {
                if (dataOut.size() == 1) {
                    map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                    List<ShopRecord> items = new ArrayList<>();
                    ShopRecord item = new ShopRecord(partCode, 1, isFree);
                    items.add(item);
                    this.addPart(dsBE, items);
                } else {
                    map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
            }

            //合计金额及数量
            double totalAmount = 0, totalNum = 0;
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount += dsBE.getDouble("OriAmount_");
                totalNum += dsBE.getDouble("Num_");
            }
            if (isPartSecurity) {
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            // 修改单据
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
                map.put("message", svr3.message());
                return new JsonPage(this).setData(map);
            } else {
                // 加入商品到表体
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                if (!"".equals(spec))
                    desc = desc + "," + spec;
                // The line is found again by part code and free flag after saving, so the It_ and
                // amounts returned match the stored row.
                boolean b = dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree);
                if (b) {
                    //促销商品做明显提示，根据明细中是否有促销数量或促销单号
                    if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_")))
                        desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>促</span>" + desc;
                    map.put("It_", dsBE.recNo());
                    map.put("CurStock_", dataOut.getDouble("Stock_"));
                    map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                    map.put("CWCode_", dsBE.getString("CWCode_"));
                    map.put("Num_", dsBE.getInt("Num_"));
                    map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                    map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                    map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                    map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                    map.put("Integral_", dsBE.getString("Integral_"));
                    map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                    map.put("opera", String.format("<a href=\"TFrmTranBE.modifyBody?tbNo=%s\">%s</a>", tbNo, Lang.as("内容")));
                    map.put("fdDelete", String.format("<a href=\"javascript:deleteBody('TFrmTranBE.deleteBody',%s)\">%s</a>", dsBE.recNo(), Lang.as("删除")));
                }
                map.put("totalAmount", totalAmount);
                map.put("totalNum", totalNum);
                map.put("setTBSortAgain", SetTBSortAgain.isOn(this));

                map.put("message", String.format(Lang.as("商品 【%s】添加成功！"), desc));
                map.put("status", true);
                return new JsonPage(this).setData(map);
            }
        } catch (Exception e) {
            map.put("message", e.getMessage());
        }
        return new JsonPage(this).setData(map);
    }

    // 打印零售操作用的功能条码
    public String printBarcode() throws IOException, DocumentException {
        String pageWidth = getRequest().getParameter("pageWidth"); // 页大小
        String pageHeight = getRequest().getParameter("pageHeight");
        // 生成pdf
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");
        BarcodeTemplate bt = (BarcodeTemplate) export.getTemplate();
        bt.setPageWidth(Utils.strToIntDef(pageWidth, bt.getPageWidth()));
        bt.setPageHeight(Utils.strToIntDef(pageHeight, bt.getPageHeight()));
        // These fixed codes are the function barcodes that the retail scanning screen recognises
        // for switching to free items, switching member and checking out.
        bt.add("2222222220013", Lang.as("赠品切换条码"));
        bt.add("2222222220020", Lang.as("会员切换条码"));
        bt.add("2222222220037", Lang.as("单据结帐条码"));
        // Only the 50x40 and 30x20 label sizes get adjusted layouts; other sizes keep the template
        // defaults.
        if (bt.getPageWidth() == 50 && bt.getPageHeight() == 40) {
            bt.setFontSize(16);
        } else if (bt.getPageWidth() == 30 && bt.getPageHeight() == 20) {
            bt.setBarHeight(11);
            bt.setMarginTop(3);
            bt.setMarginBottom(3);
            bt.setMarginLeft(3);
            bt.setMarginRight(3);
        }
        export.export();
        // The PDF is written straight to the response, so no page is returned.
        return null;
    }

    //按会员价重新计算单价
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String cardNo = head.getString("CardNo_");
            GetVipProductPrice price = new GetVipProductPrice(this);
            double toriAmount = 0D;
            for (DataRow ds : dataOut) {
                double oriUP = price.get(cardNo, ds.getString("PartCode_"), ds.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                // OriUP_ is stored as a string formatted to at most four decimals, while GoodUP_
                // is stored as the raw double.
                ds.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                ds.setValue("GoodUP_", goodUP);
                // A zero price on either side would make the ratio zero or divide by zero, so the
                // discount falls back to 1 (no discount) in that case.
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0)
                    ds.setValue("Discount_", 1);
                else {
                    // Discount is the member price over the list price, e.g. 8 / 10 gives 0.8,
                    // kept to two decimals.
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                }
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                // Amount is charged on (Num_ - SpareNum_) units, rounded to two decimals, e.g.
                // Num_ 5, SpareNum_ 1, OriUP_ 2.345 gives 9.38; the header TOriAmount_ is the sum
                // of these rounded line amounts.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }
            dataOut.head().setValue("TOriAmount_", toriAmount);
            // 修改单据
            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "TFrmTranBE.modify");
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranBE", Lang.as("零售单"));
        page.setOwnerPage("TFrmTranBE");
        page.setAction("TFrmTranBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 自定义修改页的表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TFrmTranBE", Lang.as("零售单"));
        page.addMenuPath("TFrmTranBE.modify", Lang.as("修改零售单"));
        page.setOwnerPage("TFrmTranBE.modify");
        page.setAction("TFrmTranBE.setCustomGrid");
        page.call();
        return page;
    }

    //将促销包明细追加到零售单，多条
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BE = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_BE)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //促销包明细序号
                String[] its = getRequest().getParameterValues("its");
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                DataSet dsBE = obj.open(tbNo_BE);
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        // Sequence numbers that are not on the promotion are skipped silently.
                        if (dsSP.locate("It_", it)) {
                            // Serial-code mode is always off here.
                            this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                        }
                    }
                } else {
                    dsSP.first();
                    while (dsSP.fetch()) {
                        this.copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }

                // The order is saved once after all lines are copied, so a failure leaves none of
                // them stored.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //添加成功
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBE.size());
                ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                // The cart record is updated with the new line count only after a successful save.
                shoppingImpl.write(TBType.BE, tbNo_BE, dsBE.size());
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }
}
