package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.OperaField;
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
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    @Autowired
    public CurrencyRate currencyRate;

    /* 以下为其他单据加入订单方法 */
    public void ABDetailAppendBody() throws IOException, PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            // The supplier code is read from the buffer filled by the AB selection page; if that
            // buffer is empty the service receives an empty SupCode_.
            try (MemoryBuffer supBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.selectABToOD")) {
                Map<String, Object> map = new HashMap<>();
                String tbNo_AB = this.getRequest().getParameter("tbNo");
                // The target order number comes from the user's modify buffer, not the request, so
                // this only works after the order edit page has been opened.
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsOD = obj.open(tbNo_OD);
                // 检查当前币种是否开启单价币种
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 判断是否启用单身仓别
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                // 获取订单当前币种
                String currency = dsOD.head().getString("Currency_");
                // 获取订单客户编号
                String cusCode = dsOD.head().getString("CusCode_");
                // 获取默认币种
                String defCurrency = currencyRate.getDefaultCurrency(this);

                ServiceSign svr = TradeServices.TAppTranOD.ImportFromAB.callLocal(this,
                        DataRow.of(
                                "ABNo_", tbNo_AB,
                                "CusCode_", dsOD.head().getString("CusCode_"),
                                "CWCode_", dsOD.head().getString("WHCode_"),
                                "SupCode_", supBuff.getString("supCode")
                        ));
                // On failure the service message is written as JSON and nothing on the order
                // changes.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsAB = svr.dataOut();

                // 获取客户通用客户编号
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class,
                                cusCode)
                        .get()
                        .getCommonCusCode_();
                // A customer with no common customer code uses its own code, so the common-quote
                // fallback still has a key.
                if (Utils.isEmpty(commonCusCode)) commonCusCode = cusCode;

                // 预取客户商品报价
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                price.setCcNo(dsOD.head().getString("CCNo_"));
                // All part codes are registered before the loop so the price lookups can be
                // fetched together instead of once per line.
                dsAB.forEach(row -> price.prepare(row.getString("Code_")));

                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();

                dsAB.first();
                // 判断是否启用双单位报价模式
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                while (dsAB.fetch()) {
                    String descSpec = dsAB.getString("Desc_");
                    if (!"".equals(dsAB.getString("Spec_")))
                        descSpec = descSpec + "," + dsAB.getString("Spec_");
                    // A part already on the order is skipped and only reported, so each PartCode_
                    // appears at most once per order and importing the same document twice adds
                    // nothing new.
                    if (dsOD.locate("PartCode_", dsAB.getString("Code_"))) {
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        continue;
                    }
                    // 获取商品报价
                    ProductPrice productPrice = price.of(dsAB.getString("Code_"));
                    dsOD.append();
                    dsOD.copyRecord(dsAB.current());
                    dsOD.setValue("PartCode_", dsAB.getString("Code_"));
                    // 判断是否当前订单币别不為默认币别并且是启用外币金额的情况下
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // Num_ here comes from the copied source row, so quantity-break prices
                        // match the imported quantity.
                        double oriUP = productPrice.orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                .get();
                        if (oriUP == 0) {
                            msg2.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), descSpec, dsAB.getString("Code_"), cusCode, currency) + "<br/>");
                            // The row was already appended above, so a skipped line stays in dsOD;
                            // this is harmless only because any msg2 text returns before
                            // obj.modify() saves.
                            continue;
                        }
                        dsOD.setValue("GoodUP_", oriUP);
                        dsOD.setValue("OriUP_", oriUP);
                        dsOD.setValue("Discount_", 1);
                        // The box price falls back to the unit price times Rate1_, e.g. 2.5 per
                        // unit with 12 units per box gives 30.
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(oriUP * dsOD.getDouble("Rate1_"))
                        );
                    } else {
                        dsOD.setValue("OriUP_", productPrice.orGetCCPrice(dsOD.getDouble("Num_"))
                                .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAB.getDouble("GoodUP_"))
                        ); // 写入原售价，依次取：报价单价、通用报价单价、最后销售价、基准价、来源单价
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_"))
                        );
                        // Discount_ is OriUP_/GoodUP_ rounded to two places, e.g. 8.5 / 10 gives
                        // 0.85; a zero on either side forces 1 so the division never yields zero,
                        // infinity or NaN.
                        if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0)
                            dsOD.setValue("Discount_", 1);
                        else
                            dsOD.setValue("Discount_", Utils.formatFloat("0.##", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_")));
                    }

                    dsOD.setValue("CCNo_", productPrice.getCCNo());
                    dsOD.setValue("CCIt_", productPrice.getCCIt());
                    dsOD.setValue("MakeNum_", 0);
                    dsOD.setValue("InNum_", 0);
                    // It_ follows the record position, so the new lines are numbered after the
                    // existing body lines.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    if (cwCtrl) {
                        dsOD.setValue("CWCode_", dsAB.getString("CWCode_"));
                    } else {
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    }
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    // The second write wins: the due date is three days after the order's TBDate_,
                    // not after today, so the line above has no lasting effect.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Lines with a spare quantity are priced at zero amount while keeping their
                    // unit price.
                    if (dsAB.getDouble("SpareNum_") == 0) {
                        if (isOrderMenu) {
                            // 根据不同币种四舍五入计算原金额
                            dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip)
                                dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                        } else {
                            // Without the currency menu the amount is not rounded per currency and
                            // uses the source Num_ directly.
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                            if (salesSlip)
                                dsOD.setValue("BoxOriAmount_", dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }
                // Currency errors are reported ahead of duplicate warnings, and either one stops
                // the save, so a partial import is never written.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                //保存单据
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The shopping record is updated only after a successful save, with the new line
                // count.
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                shopping.write(TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Lists the customer's purchase orders (DA) so one can be picked and its lines brought into
     * the order being edited.
     */
    public IPage selectDAToOD() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从采购订单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmTranOD")) {
                jspPage.addScriptCode((html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                }));
                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code is cached by the order page; if it has expired the user is
                // sent back with a message instead of searching every customer.
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", Lang.as("缓存失效，请重新进入进入此单据页面"));
                    return new RedirectPage(this, "TFrmTranOD");
                }

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectDAToOD").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDAToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true))
                );
                search.addBlock(
                        formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                                .placeholder("yyyy-MM-dd")
                                .pattern("\\d{4}-\\d{2}-\\d{2}")
                );

                // The default range is the current month; loadConfig and readAll run afterwards so
                // saved settings and submitted values override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                        .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 加载默认配置
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The customer filter is added after the form values are copied, so a request
                // field cannot replace it.
                headIn.setValue("CusCode", cusCode);
                ServiceSign svr = TradeServices.TAppCusDAToOD.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("客户单号"), "TBNo_");
                col1.setShortName("");

                DateField col2 = new DateField(grid, Lang.as("采购日期"), "TBDate_");
                DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.getDADetail");
                    url.putParam("tbNo_DA", record.getString("TBNo_"));
                    url.putParam("cusCode", cusCode);
                });

                // Only phones get the grouped line layout; other clients show the grid columns as
                // declared.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("查询客户采购订单"));

                // A pending message is shown once and then cleared from the buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

}
