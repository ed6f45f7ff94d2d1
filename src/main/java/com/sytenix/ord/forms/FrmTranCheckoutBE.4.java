package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * Handles a barcode scan at the checkout: loads the cached retail slip, resolves the barcode
     * to a part, adds it (or its promotion package) to the slip, saves the slip and returns the
     * updated line and totals as JSON. The status flag is set only on success.
     */
    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = getRequest().getParameter("barcode");
        String append = getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();

        // Without the append parameter nothing is done and an empty result is returned.
        if (append == null || "".equals(append)) {
            return new JsonPage(this).setData(map);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(),
                "FrmTranCheckoutBE")
        ) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The slip number comes from this user's form cache; an empty value means the slip
            // must be queried again.
            if ("".equals(tbNo)) {
                map.put("message", Lang.as("缓存出错，找不到零售单号，请重新查询！"));
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", Lang.as("商品条码不允许为空！"));
                return new JsonPage(this).setData(map);
            }

            // 读取零售单
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");

            //搜索商品
            ServiceSign svr2;
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // For this corp the scanned text is searched as free text instead of being matched as
            // an exact barcode.
            if ("152025".equals(getCorpNo())) {
                headIn.setValue("SearchText_", barcode);
            } else {
                headIn.setValue("Barcode_", barcode);
            }
            // 非防串货时按库存查找商品，否则校验防串货码
            if (!isPartSecurity) {
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            } else {
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            }
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                map.put("message", String.format(Lang.as("找不到符合条码 %s 的商品！"), barcode));
                return new JsonPage(this).setData(map);
            }

            // 查找商品的促销包
            String partCode = dataOut.getString("Code_");
            if (EanbleSalesPromotion.isOn(this)) {
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    // Exactly one promotion package is applied automatically; several require a
                    // manual choice, and none falls through to adding the plain part.
                    if (svr3.dataOut().size() == 1) {
                        if (!isPartSecurity) {
                            // Outside security-code mode only single-item discount packages
                            // (SPType_ 0) are applied automatically.
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format(Lang.as("商品条码【%s】的促销包不是单项打折，请手工选择！"), barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, false);
                        } else {
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            String spNo = svr3.dataOut().getString("TBNo_");
                            DataSet dsSP = PdmServices.TAppTranSP.Download //
                                    .callLocal(this, DataRow.of("TBNo_", spNo)).elseThrow();
                            dsSP.first();
                            // In security-code mode every other part of the package is added first
                            // and the scanned part last, so the scanned part's row is current when
                            // the loop ends.
                            while (dsSP.fetch()) {
                                if (partCode.equals(dsSP.getString("PartCode_")))
                                    continue;
                                copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, true);
                            }
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, true);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format(Lang.as("商品条码【%s】有多个促销包，请手工选择！"), barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else {
                        // When there is no package and the barcode matches several parts, the user
                        // is sent to pick one. When it matches none, the earlier eof check has
                        // already returned.
                        if (dataOut.size() == 1) {
                            map.put("exist",
                                    dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            List<ShopRecord> items = new ArrayList<>();
                            ShopRecord item = new ShopRecord(partCode, 1, isFree);
                            items.add(item);
                            addPart(dsBE, items);
                        } else if (dataOut.size() > 1) {
                            map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                            map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                            return new JsonPage(this).setData(map);
                        }
                    }
                }
            } else {
                if (dataOut.size() != 1) {
                    map.put("message", String.format(Lang.as("商品条码【%s】有多个商品，请您选择正确的商品出售！"), barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
                map.put("exist", dsBE.locate("PartCode_;IsFree_",
                        partCode, isFree));
                List<ShopRecord> items = new ArrayList<>();
                ShopRecord item = new ShopRecord(partCode, 1, isFree);
                items.add(item);
                addPart(dsBE, items);
            }

            // 计算零售单总金额
            double totalAmount = 0;
            double totalNum = 0;
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount = totalAmount + dsBE.getDouble("OriAmount_");
                totalNum = totalNum + dsBE.getDouble("Num_");
            }
            if (isPartSecurity) {
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
            	map.put("message", svr3.message());
            	return new JsonPage(this).setData(map);
            }
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec))
                desc = desc + "," + spec;

            // This re-locates the scanned part so the line returned to the page is its row; the
            // promotion badge marks lines with sales_ or a package number.
            if (dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree)) {
                if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_"))) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>促</span>"
                            + desc;
                }

                map.put("It_", dsBE.recNo());
                map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                map.put("CWCode_", dsBE.getString("CWCode_"));
                map.put("Num_", dsBE.getInt("Num_"));
                map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                map.put("Integral_", dsBE.getString("Integral_"));
                map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                map.put("opera", String.format(
                        "<a href=\"FrmTranCheckoutBE.modifyBody?tbNo=%s\">%s</a>", tbNo, Lang.as("内容")));
                map.put("fdDelete",
                        String.format("<a href=\"javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)\">%s</a>",
                                dsBE.recNo(), Lang.as("删除")));

            }
            map.put("totalAmount", totalAmount);
            map.put("totalNum", totalNum);
            map.put("setTBSortAgain", SetTBSortAgain.isOn(this));
            map.put("message", String.format(Lang.as("商品 【%s】添加成功！"), desc));
            map.put("status", true);
            return new JsonPage(this).setData(map);
        } catch (Exception e) {
            map.put("message", e.getMessage());
            log.info(e.getMessage(), e);
        }

        return new JsonPage(this).setData(map);
    }

    /**
     * Adds or merges each item into the retail slip's detail lines in memory; the caller is
     * responsible for saving the slip.
     */
    private void addPart(DataSet dsBE, List<ShopRecord> items)
            throws DataValidateException, PartNotFindException, CusNotFindException, WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");

        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};

        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct virtual = new TVirtualProduct();
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        Optional<String> machineCode = getMachineCode();

        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                    "Code_", partCode,
                    "CusCode_", cusCode,
                    "CWCode_", headBE.getString("WHCode_"),
                    "TB_", "BE"));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // A part already on the slip is matched by part code and free flag together, so a free
            // and a paid line for the same part stay separate rows.
            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // 判断是否修改商品数量，而非追加
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }
                // On a free line the spare quantity always equals the whole line quantity; on a
                // paid line it is zero.
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0.0);
            } else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // 读取会员卡的折扣率
                dsBE.setValue("OriUP_",
                        Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));

                // A positive price carried by the item overrides the member card price; zero or
                // negative keeps the card price.
                if (item.getOriup() > 0) {
                    dsBE.setValue("OriUP_", item.getOriup());
                }
                // Discount is the ratio of selling price to list price, e.g. OriUP_ 8 and GoodUP_
                // 10 give 0.8; when either price is zero it falls back to 1 to avoid dividing by
                // zero.
                if (dsBE.getDouble("OriUP_") != 0 && dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_",
                            Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0.0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                // The free flag is derived from the spare quantity just set, so a new line is free
                // only when the item was marked spare and its quantity is above zero.
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            if (!Utils.isEmpty(item.getRemark())) {
                dsBE.setValue("Remark_", item.getRemark());
            }
            // Free lines carry no amount; paid lines are priced as unit price times quantity, e.g.
            // 2.5 x 4 = 10.
            if (dsBE.getBoolean("IsFree_")) {
                dsBE.setValue("OriAmount_", 0);
            } else {
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }
            // 更新换单位后数量
            if (dsBE.getDouble("Rate1_") == 0.0)
                dsBE.setValue("Rate1_", 1);
            // Num1_ is the quantity in the alternate unit; a zero rate is forced to 1 first so the
            // division cannot yield infinity or NaN.
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

            // 发送单价显示MQTT消息
            machineCode.ifPresent(mCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), mCode);
                String payload = MqttReportTopic.Display.单价.payload(dsBE.getDouble("OriUP_"));
                MqttReportTopic.publish(topic, payload);
            });

            // 加入时数量大于库存不允许加入
            if (enableStockLessControl && (dsBE.getDouble("Num_") > dataOut.getDouble("Stock_"))) {
                if (!virtual.IsVirtual(partCode)) {
                    String msg = String.format(
                            Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！"), dataOut.getString("Desc_"), dataOut.getString("Spec_"),
                            dsBE.getDouble("Num_"), dataOut.getDouble("Stock_"));
                    // Raises an exception that aborts adding the rest of the items; the caller
                    // turns it into the returned message and does not save the slip.
                    DataValidateException.stopRun(msg, true);
                }
            }
        }
    }
}
