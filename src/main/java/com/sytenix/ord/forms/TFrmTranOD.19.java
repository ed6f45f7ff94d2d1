package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.enclosure.ApiEnclosure;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage logisticsDelete() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".getLogisticsNumber")) {
            String uid = this.getRequest().getParameter("uid");
            String objCode = this.getRequest().getParameter("objCode");
            // 获取物流面单管理工具
            ApiEnclosure service = DplServer.target(ApiEnclosure.class);
            // 进行物流面单删除工作
            DataSet dataOut = service.delete(this, DataRow.of("UID_", uid, "obj_code_", objCode).toDataSet());
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("该图片已删除！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber");
    }

    /** 把物流信息回写到销售订单中，仅草稿状态的订单允许修改 */
    private DataSet updateTranODLogisticsInfo(DataRow head) {
        String tbNo = head.getString("tb_no_");
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();
            headOD.setValue("Logistics_", head.getString("logistics_name_"));
            headOD.setValue("FastMail_", head.getString("arrange_no_"));
            headOD.setValue("FreightWay_", head.getString("carry_type_"));
            headOD.setValue("AddressCode_", head.getString("receive_address_code_"));
            headOD.setValue("AddressName_", head.getString("address_"));
            headOD.setValue("contact_", head.getString("receive_name_"));
            headOD.setValue("mobile_", head.getString("receive_phone_"));
            if ("0".equals(headOD.getString("Status_"))) {
                if (!obj.modify()) {
                    return new DataSet().setMessage(obj.getMessage());
                } else {
                    return new DataSet().setOk();
                }
            } else {
                return new DataSet()
                        .setMessage(String.format(Lang.as("当前销售订单【%s】不是草稿状态，不允许做任何修改！"), tbNo));
            }
        }
    }

    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的销售订单！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                ServiceSign svr2 = TradeServices.TAppTranOD.updateOrdBCurStock.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOD.modify");
                } else {
                    buff.setValue("msg", Lang.as("重取账面库存已完成！"));
                    return new RedirectPage(this, "TFrmTranOD.modify");
                }
            }
        }
    }

    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            ServiceSign svr1 = TradeServices.TAppTranOD.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                DataRow head = svr1.dataOut().head();
                DataSet dataOut = svr1.dataOut();
                String cusCode = head.getString("CusCode_");
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                price.setCcNo(head.getString("CCNo_"));
                dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String currency = head.getString("Currency_");
                // 获取本位币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 取得产品原价与最终价格
                for (DataRow ds : dataOut) {
                    String partCode = ds.getString("PartCode_");
                    ProductPrice productPrice = price.of(partCode);

                    final double oriUP; // 原单价
                    double num = ds.getDouble("Num_");
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        oriUP = productPrice.orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(ds.getDouble("OriUP_"));

                        ds.setValue("GoodUP_", productPrice.getGoodPrice());
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }

                    // 公式： 售价 / 公版价 = 折扣率
                    if ((oriUP != 0) && (ds.getDouble("GoodUP_") != 0)) {
                        ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                    } else {
                        ds.setValue("Discount_", 1);
                    }

                    // 设置最终使用的客户报价策略与明细
                    ds.setValue("CCNo_", productPrice.getCCNo());
                    ds.setValue("CCIt_", productPrice.getCCIt());

                    double spareNum = ds.getDouble("SpareNum_");
                    // 算折后总金额
                    final double oriAmount;
                    if (isOrderMenu) {
                        oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                    } else {
                        oriAmount = Utils.roundTo(((num - spareNum) * oriUP), -2);
                    }
                    ds.setValue("OriAmount_", oriAmount);

                    if (salesSlip) {
                        if (ds.getDouble("SpareNum_") != 0) {
                            ds.setValue("BoxOriAmount_", 0);
                        } else {
                            if (isOrderMenu) {
                                ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                            } else {
                                ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                            }
                        }
                    }
                }

                // 调修改API更新单身
                ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", Lang.as("单价更新成功！"));
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
    }

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    TFrmTranOD.class.getSimpleName() + ".modify")) {
                String tbNo_SP = this.getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_OD)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();
                DataSet dsOD = obj.open(tbNo_OD);

                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                // 获取本位币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String cusCode = dsOD.head().getString("CusCode_");
                String[] its = this.getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                if (its != null && its.length > 0) {
                    // 如有指定行，从新筛选
                    List<String> list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                    double num = Utils.strToIntDef(this.getRequest().getParameter("num"), 0);
                    if (num > 0) {
                        items.forEach(item -> item.setValue("Num_", num));
                    }
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                price.setCcNo(dsOD.head().getString("CCNo_"));
                items.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                items.forEach(item -> {
                    try {
                        String partCode = item.getString("PartCode_");
                        copySPtoOD(item, dsOD, partCode, currency, cusCode, defCurrency, isOrderMenu, cwCtrl, price.of(partCode));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e) {
                        msg.append(e.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 更新购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            this.getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranOD.modify?tbNo=%s", tbNo);
            // 判断是否允许草稿打印
            if ("0".equals(status) || "2".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        TFrmTranOD.class.getSimpleName() + ".modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.OD.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("销售订单内容"));
            // 需要打印的功能
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 显示单据流程记录
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(r -> r.print("$('header').hide();"));

        // 获取订单单号
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption(Lang.as("签核信息"));

            UIComponent line1 = new UIComponent(section);
            new UIText(line1)
                    .setText(String.format(Lang.as("订单单号：%s"), escapeHtml(tbNo)));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2)
                    .setText(String.format("%s", cdsTranH.getString("Subject_")));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3)
                    .setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4)
                    .setText("<hr>" + Lang.as("签核记录："));
            new UIText(line4)
                    .setText(cdsTranH.getString("Remark"));
            new UIText(line4)
                    .setText("<hr>");
            return jspPage;
        } else {
            jspPage.setMessage(Lang.as("调用错误，必须传入订单单号！"));
            return jspPage;
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
