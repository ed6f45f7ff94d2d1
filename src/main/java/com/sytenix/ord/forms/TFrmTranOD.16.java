package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    public void ODDetailAppendBody() throws IOException, WorkingException, PartNotFindException, CusNotFindException,
            DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            //调用buff的临时数据
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranOD.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                StringBuilder str = new StringBuilder();
                String tbNo_CusOD = this.getRequest().getParameter("tbNo"); //获取客户订单号
                String tbNo_OD = buff.getString("tbNo"); //获取本订单号
                DataSet dsOD = obj.open(tbNo_OD); //打开本订单详细
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate"); //判断是否订购了汇率菜单
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String cusCode = dsOD.head().getString("CusCode_"); //客户编号
                String defCurrency = currencyRate.getDefaultCurrency(this); //默认币别
                //调用客户订单服务
                ServiceSign svr = TradeServices.TAppTranOD.CopyFromCusOD.callLocal(this, DataRow.of(
                        "TBNo_", tbNo_CusOD,
                        "CusCode_", dsOD.head().getString("CusCode_"),
                        "CWCode_", dsOD.head().getString("WHCode_")));
                // Every outcome of this method is a JSON object written straight to the response
                // with a msg key. Only success adds num and menu.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusOD = svr.dataOut();
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode); //获取客户产品报价
                price.setCcNo(dsOD.head().getString("CCNo_"));
                // All part codes are handed to the price lookup before the loop so the per-row
                // calls to price.of can answer without a separate query for each row.
                dsCusOD.forEach(row -> price.prepare(row.getString("Code_"))); //对客户订单内的所有商品进行提前询价处理

                // Rewinds the customer order after forEach so the fetch loop starts from the first
                // row.
                dsCusOD.first();

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsCusOD.fetch()) { //循环取客户的每一行
                    String descSpec = dsCusOD.getString("Desc_");
                    if (!"".equals(dsCusOD.getString("Spec_")))
                        descSpec = descSpec + "," + dsCusOD.getString("Spec_");
                    // A part code already on this order is never appended twice. Its description
                    // is collected in str and the whole batch is rejected after the loop.
                    if (dsOD.locate("PartCode_", dsCusOD.getString("Code_"))) {
                        str.append("【").append(descSpec).append("】");
                        continue;
                    }
                    dsOD.append();
                    dsOD.copyRecord(dsCusOD.current(), "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_",
                            "GoodUP_", "OriUP_", "Discount_", "Num_", "Num1_", "SpareNum_", "IsFree_",
                            "UPControl_", "CurStock_");
                    dsOD.setValue("PartCode_", dsCusOD.getString("Code_"));
                    ProductPrice productPrice = price.of(dsOD.getString("PartCode_"));

                    // 外币订单：依该币别的报价重置单价，且折扣为 1
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        //读取该商品在该客户位置的报价清单，若无则提示用户维护
                        double oriUP = productPrice.orGetCCPrice(currency, dsCusOD.getDouble("Num_")).get();
                        // A returned price of exactly zero is treated as "no quote for this
                        // currency" rather than as a free item.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                    descSpec, dsCusOD.getString("Code_"), cusCode, currency) + "<br/>");
                            // A part with no quote in the order currency is skipped and its reason
                            // is gathered in msg. Any entry in msg aborts the save after the loop,
                            // so one missing quote blocks the whole batch.
                            continue;
                        } else {
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            dsOD.setValue("Discount_", 1);
                            // The big-unit price prefers a quote made for Unit1_, e.g. a box quote
                            // of 118. Without one it is the single-unit quote times Rate1_, e.g.
                            // 10 × 12 = 120.
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        }
                    }
                    else {
                        /*
                            若是对大单位存在定制的报价则直接依该定制报价取得大单位单价，
                            若不存在则依原币单价乘以单位比率计算取得大单位单价
                         */
                        dsOD.setValue("BoxOriUP_",
                                price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                        .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                    }

                    dsOD.setValue("CCNo_", productPrice.getCCNo());
                    dsOD.setValue("CCIt_", productPrice.getCCIt());

                    dsOD.setValue("MakeNum_", 0);
                    dsOD.setValue("InNum_", 0);
                    // The line number equals the record position after append, so new rows
                    // continue the existing numbering.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    if (cwCtrl)
                        dsOD.setValue("CWCode_", dsCusOD.getString("CWCode_"));
                    else
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("Status_", 0);
                    // This overwrites the sale price copied from the customer order with GoodUP_
                    // times the customer-order row's Discount_. In the foreign-currency branch
                    // GoodUP_ was reset to the quote, so with a quote of 12.5 and a customer
                    // discount of 0.8 the line ends at 10. The Discount_ field on this row is
                    // still the 1 set above, not the factor used here.
                    dsOD.setValue("OriUP_", dsOD.getDouble("GoodUP_") * dsCusOD.getDouble("Discount_"));
                    // Delivery date defaults to the order's document date plus three days, e.g. a
                    // document dated on the 10th gets an out date of the 13th.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Only lines without spare quantity carry an amount. Rows with SpareNum_ set
                    // get zero amounts in both units.
                    if (dsCusOD.getDouble("SpareNum_") == 0) {
                        // With the exchange-rate menu ordered, amounts are rounded by currency.
                        // Otherwise the raw product is stored unrounded.
                        if (isOrderMenu) {
                            dsOD.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_",
                                        currencyRate.formatAmount(this, currency,
                                                dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                            }
                        } else {
                            // Quantity here is read from the customer-order row, while the rounded
                            // branch reads Num_ from this order's row. Both hold the copied value.
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsCusOD.getDouble("Num_"));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_",
                                        dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }

                // Validation errors are checked before anything is saved. Nothing reaches
                // obj.modify unless every customer-order row was either appended or had no
                // currency problem.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!"".equals(str.toString())) {
                    map.put("msg", String.format(Lang.as("品名规格%s已经存在，请选择其他商品！"), str.toString()));
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Shopping-cart count is only updated after a successful save. It is written as
                // the total row count of the order, not the number of rows just added.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    // 复查销售价
    public IPage checkODUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("复查订单销售价"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("系统最多支持最近100天的记录检查哦"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.checkODUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.checkODUP").buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_checkODUP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)));
            // Defaults run from the first day of the current month to today. readAll below
            // replaces them with the submitted values.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The limit is measured from the end date to now. A range whose end date falls within
            // the last 100 days passes even if its start date is older.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage(Lang.as("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！"));
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOD.CheckODUP.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".checkODUP");
            });
            DateField col9 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位 "), "Unit_", 2); // 记录单位
            DoubleField col6 = new DoubleField(grid, Lang.as("数量 "), "Num_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("订单单价 "), "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售标准价 "), "OutUP_", 4);

            // Only the phone layout groups columns into lines. Other clients use the grid's
            // default layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage updateODProcess() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            ServiceSign svr = TradeServices.TAppTranOD.UpdateODProcess
                    .callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buff, "tbNo"), "CorpNo_", getCorpNo()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("进度更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('append','append')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("说明：   此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify"); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {

            // Without this user option the page stores a message and sends the user back to the
            // order page before anything is opened.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            // 从缓存中取得订单单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stops with an exception, not a page message, when no order number is buffered.
            DataValidateException.stopRun(Lang.as("订单单号未找到，请确认是否存在！"), "".equals(tbNo));
            // 约定使用{03}代表优惠品号
            ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon
                    .callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.tempPreferential");
            search.setId("append");

            DataSet dsOD = obj.open(tbNo);
            search.setRecord(dsOD.head());
            new StringField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, Lang.as("优惠扣减"), "preferentialAmount");
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();

            String cwCode = this.getRequest().getParameter("localWHStock");
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String subject = fdSubject.getString();
            String submit = this.getRequest().getParameter("opera");

            // The first visit only renders the form. The coupon append and the row insert happen
            // only when opera equals append, which the footer's save button submits.
            if (!"append".equals(submit)) {
                return jspPage;
            }

            // Any non-numeric input parses to 0 and is rejected here along with a real zero.
            // Negative input is accepted and becomes a surcharge line.
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额"));
                return jspPage;
            }

            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填选优惠原因"));
                return jspPage;
            }

            // The coupon record is created before the order row is saved. A later failure in
            // obj.modify does not undo it.
            ServiceSign svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // When no warehouse is posted, the company default is used. If that is also empty, the
            // fallback on the CWCode_ line below uses the order head's WHCode_.
            if (cwCode == null || "".equals(cwCode)) {
                cwCode = DefaultCWCode.getString(this);
            }

            // The discount is stored as one order line with quantity 1 and a negative price and
            // amount, e.g. entering 5 gives OriUP_ −5 and OriAmount_ −5. This lowers the order
            // total by that amount.
            dsOD.append();
            dsOD.setValue("Desc_", Lang.as("减：优惠金额"));
            dsOD.setValue("Spec_", "");//规格
            dsOD.setValue("GoodUP_", -amount);//商品单价
            dsOD.setValue("OriUP_", -amount);//销售单价
            dsOD.setValue("Discount_", 1);//折扣
            dsOD.setValue("Unit_", Lang.as("元"));//单位
            dsOD.setValue("SpareNum_", 0);
            dsOD.setValue("Num_", 1);//数量
            dsOD.setValue("UPControl_", -3);//单价控制模式
            dsOD.setValue("Remark_", subject);
            dsOD.setValue("MakeNum_", 0);
            dsOD.setValue("InNum_", 0);//入库数量
            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));//帐套号
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("TBNo_", buff.getString("tbNo"));
            dsOD.setValue("PartCode_", "{03}");
            dsOD.setValue("CWCode_", cwCode != null && !"".equals(cwCode) ? cwCode : dsOD.head().getString("WHCode_")); //仓别
            dsOD.setValue("Final_", false);
            dsOD.setValue("IsFree_", false);//是否免费
            dsOD.setValue("CurStock_", 0);//可用库存
            dsOD.setValue("OriAmount_", -amount);//原币未税
            dsOD.setValue("Rate1_", 1);//大单位换算率
            dsOD.setValue("Num1_", 1);//大单位量
            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));//交货日期
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

}
