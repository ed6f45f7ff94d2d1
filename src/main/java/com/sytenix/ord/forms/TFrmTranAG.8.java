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
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.mvc.IMenuBar;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Webform(module = "TOrd", group = MenuGroupEnum.日常操作, name = "销售退货单")
@Permission("sell.stock.return")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Imports the selected sales-order lines into the return order held in the user's modify
     * buffer, and answers with JSON. Every exit writes a "msg"; only a full success also adds ok,
     * num and menu.
     */
    public void copyBCToAG() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchBCToAG"); TranAGRecord obj = new TranAGRecord(this)) {
            Map<String, Object> map = new HashMap<>();
            String tbNo = buff1.getString("tbNo");
            // An empty order number in the buffer means the return form was not opened first, so
            // nothing can be appended to.
            if ("".equals(tbNo)) {
                map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 当前退货单数据
            DataSet dataAG = obj.open(tbNo);
            // The appendBC flag is set on the head before the lines are appended and the record is
            // saved.
            dataAG.head().setValue("appendBC", true);
            // 获取当前退货单币别
            String currency = dataAG.head().getString("Currency_");

            //判断是否启用汇率菜单
            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 循环导入的商品数据
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", Lang.as("请选择需要退货的商品"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }


            // 指定需要 copy 的数据
            String[] sourceFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "RetreatNum", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_", "OriAmount_"};
            String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_", "OriAmount_"};

            ServiceSign svr;
            DataSet dataBC;
            StringBuilder msg = new StringBuilder();
            StringBuilder build = new StringBuilder();

            //是否多计量单位
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (String item : products) {
                // 准备用于查询的数据
                DataRow headIn = new DataRow();
                // The date range and customer come from the search buffer and are repeated for
                // every product, so each lookup uses the same filter as the list the user chose
                // from.
                headIn.setValue("TBDate_From", jspPage.getValue(buff2, "TBDate_From"));
                headIn.setValue("TBDate_To", jspPage.getValue(buff2, "TBDate_To"));
                headIn.setValue("CusCode_", jspPage.getValue(buff2, "cusCode"));


                // 商品参数格式：单号`商品编号`单序
                headIn.setValue("TBNo_", item.split("`")[0]);
                // Each product entry must hold three backtick-separated parts (order number, part
                // code, line number); an entry with fewer parts throws
                // ArrayIndexOutOfBoundsException here or on the next line.
                headIn.setValue("PartCode_", item.split("`")[1]);
                headIn.setValue("It_", item.split("`")[2]);

                // 根据商品信息查询销售单据
                svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                dataBC = svr.dataOut();
                // 判断是否出现重复添加的情况
                if (dataAG.locate("PartCode_;BCNo_;BCIt_", dataBC.getString("PartCode_"), dataBC.getString("TBNo_"), dataBC.getString("It_"))) {
                    String desc = dataAG.getString("Desc_");
                    String spec = dataAG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc = desc + "，" + spec;
                    }
                    build.append(String.format(Lang.as("商品 %s 已存在列表中，无需重复添加"), desc) + "<br />");
                    continue;
                } else if (isOrdermenu && !currency.equals(dataBC.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("销售单 %s 单序 %s 对应币别与当前退货单币别不一致，不允许导入！"), dataBC.getString("TBNo_"), dataBC.getString("It_")) + "<br/>");
                    continue;
                }
                // 向列表中新增一笔退货明细
                dataAG.append();
                dataAG.copyRecord(dataBC.current(), sourceFiles, targetFiles);
                // The line number follows the record position after the append, so new lines
                // continue the existing numbering.
                dataAG.setValue("It_", dataAG.recNo());
                dataAG.setValue("BCNo_", dataBC.getString("TBNo_"));
                dataAG.setValue("BCIt_", dataBC.getInt("It_"));
                dataAG.setValue("CWCode_", dataBC.getString("CWCode_"));
                dataAG.setValue("SalesScale_", dataBC.getDouble("SalesScale_"));
                if (dataAG.getDouble("Rate1_") == 0) {
                    dataAG.setValue("Rate1_", 1);
                }
                // Rate1_ was forced to 1 above when the copied value was 0, so this division never
                // divides by zero. Example: Num_ 12 with Rate1_ 6 gives Num1_ 2.
                dataAG.setValue("Num1_", dataAG.getDouble("Num_") / dataAG.getDouble("Rate1_"));
                dataAG.setValue("BoxOriUP_", dataBC.getDouble("BoxOriUP_"));
                // A line with spare (free) quantity is treated as free, and its amounts are zeroed
                // instead of being recomputed.
                dataAG.setValue("IsFree_", dataAG.getDouble("SpareNum_") > 0);
                if (dataAG.getBoolean("IsFree_")) {
                    dataAG.setValue("OriAmount_", 0);
                    dataAG.setValue("BoxOriAmount_", 0);
                } else {
                    // 启用定制插件且销售数量与退货数量相同时，不重新计算金额
                    boolean isCorpNo = !(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && dataBC.getDouble("Num_") == dataBC.getDouble("RetreatNum"));
                    // With the exchange-rate menu enabled, amounts are formatted for the return's
                    // currency; otherwise the raw product is stored.
                    if (isOrdermenu) {
                        if (isCorpNo) {
                            dataAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_")));
                        }
                        if (salesSlip) {
                            dataAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if (isCorpNo) {
                            dataAG.setValue("OriAmount_", dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_"));
                        }
                        if (salesSlip) {
                            dataAG.setValue("BoxOriAmount_", dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_"));
                        }
                    }
                }
                dataAG.setValue("Final_", false);
            }

            // Currency mismatches are reported before duplicates, and any message at all stops the
            // save, so nothing from this request is written unless every selected line was
            // accepted.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            if (build.length() > 0) {
                map.put("msg", build.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 保存退货单
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 更新购物单记录
            Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dataAG.size());

            // 构建服务返回结果
            map.put("msg", Lang.as("成功导入销售单数据"));
            map.put("ok", true);
            map.put("num", dataAG.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Adds a whole-order discount line to the current return order, after both the user option and
     * the coupon service allow it, then goes back to the modify page.
     */
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName(), Lang.as("销售退货单"));
        header.addLeftMenu(TFrmTranAG.class.getSimpleName() + ".modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('append','append')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("说明：   此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.modify"); TranAGRecord obj = new TranAGRecord(this)) {
            // 检查用户是否允许输入优惠券
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            // 从缓存读取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("订单单号未找到，请确认是否存在！"), "".equals(tbNo));

            // 业务层还是要判断一次
            ServiceSign svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.tempPreferential");
            search.setId("append");

            // 读取当前销售退货单
            DataSet dsAG = obj.open(tbNo);
            search.setRecord(dsAG.head());
            new StringField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, Lang.as("优惠扣减"), "preferentialAmount");
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "Subject_");
            fdSubject.setDialog("showTempPrefererntialDialog");
            search.readAll();

            String subject = fdSubject.getString();
            // Non-numeric input falls back to 0 and is then rejected as an invalid amount.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            // On a first visit, without opera=append, only the form is shown; a zero or unparsable
            // amount and an empty reason are both rejected.
            if (!"append".equals(submit)) {
                return jspPage;
            } else if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额！"));
                return jspPage;
            } else if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填选优惠原因！"));
                return jspPage;
            }

            // 记录优惠原因
            svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // The discount is stored as one line of quantity 1 whose price and amount are the
            // negated amount. Example: an amount of 5.5 gives OriUP_ and OriAmount_ of -5.5, which
            // lowers the order total.
            dsAG.append();
            dsAG.setValue("It_", dsAG.recNo());
            dsAG.setValue("PartCode_", "{03}");
            dsAG.setValue("Desc_", Lang.as("减：优惠金额"));
            dsAG.setValue("Spec_", "");
            dsAG.setValue("Unit_", Lang.as("元"));
            dsAG.setValue("Num_", 1);
            dsAG.setValue("SpareNum_", 0);
            dsAG.setValue("LastUP_", 0);
            dsAG.setValue("GoodUP_", (-amount));
            dsAG.setValue("Discount_", 1);
            dsAG.setValue("OriUP_", (-amount));
            dsAG.setValue("OriAmount_", (-amount));
            dsAG.setValue("UPControl_", -3);
            dsAG.setValue("Remark_", subject);
            // The discount line takes the warehouse from the order head.
            dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));
            dsAG.setValue("Rate1_", 1);
            dsAG.setValue("Num1_", 1);
            dsAG.setValue("Final_", false);
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }
}
