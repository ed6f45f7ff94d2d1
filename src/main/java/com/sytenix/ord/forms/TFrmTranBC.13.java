package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.sytenix.admin.services.TAppLogistics;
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
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.AllowUpdateBCLogistics;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 修改物流信息说明
        UISheetHelp shHelp = new UISheetHelp(toolbar);
        shHelp.addLine(Lang.as("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址"));
        shHelp.addLine(Lang.as("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护"));

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {

            // The document number comes from the buffer written by TFrmTranBC.modify. An empty
            // value means that page was not opened first or the buffer has expired.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_logistics.js");

            DataRow head = obj.open(tbNo).head();
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.setLogistics");
            search.setId("logisticsForm");
            search.setRecord(head);

            boolean isCustomer = "171003".equals(this.getCorpNo());
            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

            int statusBC = head.getInt("Status_");
            // Status -1 returns early with every field read-only, so no save or waybill button is
            // added.
            if (statusBC == -1) { // 状态为 -1 时仅可查看
                new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                new StringField(search, Lang.as("货运方式"), "FreightWay_").setReadonly(true);
                new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                if ("212025".equals(this.getCorpNo())) {
                    new StringField(search, Lang.as("运费"), "OtherDiscount_").setReadonly(true);
                }
                return jspPage;
            }
            // 按钮：保存、获取运单号
            footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");

            // 获取运单号：按名称查询物流公司
            TAppLogistics services = SpringBean.get(TAppLogistics.class);
            DataSet logistcs = services.searchLogisticsForCheck(this,
                    DataRow.of("Name_", head.getString("Logistics_")));
            UrlRecord btn = new UrlRecord();
            // The waybill button is only wired up when the carrier name on the head matches a
            // logistics record. Its FastCode_ becomes supCode. Otherwise the button just shows an
            // error.
            if (logistcs.isOk()) {
                btn.setSite("TFrmTranBC.getLogisticsNumber");
                btn.putParam("cusCode", head.getString("RecCode_"));
                btn.putParam("tbNo", tbNo);
                btn.putParam("supCode", logistcs.getString("FastCode_"));
            } else {
                btn.setSite(String.format("javascript:showInfo('%s')", Lang.as("没有找到物流公司，取号失败！")));
            }
            footer.addButton(Lang.as("取号"), btn.getUrl());

            // 跳转客户资料修改
            UISheetUrl shUrl = new UISheetUrl(toolbar);
            UrlRecord url = shUrl.addUrl();
            url.setName(Lang.as("客户资料修改"));
            url.setSite("TFrmCusInfo.modify");
            url.putParam("code", head.getString("RecCode_"));

            StringField col1 = new StringField(search, Lang.as("物流公司"), "Logistics_");
            col1.setDialog("showLogisticsDialog");
            col1.setPlaceholder(Lang.as("请选择合适的物流公司"));

            new StringField(search, Lang.as("运单号码"), "FastMail_");
            if ("212025".equals(this.getCorpNo()) ) {
                new StringField(search, Lang.as("运费"), "OtherDiscount_").setReadonly(true);
            }
            new StringField(search, Lang.as("货运方式"), "FreightWay_");

            StringField col2 = new StringField(search, Lang.as("收货地址"), "Address_");
            // Status 1 locks the consignee fields. Carrier, waybill and freight way remain
            // editable.
            col2.setReadonly(statusBC == 1);
            StringField col3 = new StringField(search, Lang.as("收货人员"), "Contact_");
            col3.setReadonly(statusBC == 1);
            StringField col4 = new StringField(search, Lang.as("收货电话"), "Tel_");
            col4.setReadonly(statusBC == 1);

            // Without the edit option, the consignee fields are read-only whatever the status.
            // Only for corp 171003 is the address also hidden, unless AllowExportCusInfo is on.
            if (!enableUpdateBCLogistics) {
                col2.setReadonly(true);
                col3.setReadonly(true);
                col4.setReadonly(true);
                if (isCustomer) {
                    boolean showAddress = AllowExportCusInfo.isOn(this);
                    if (!showAddress) {
                        col2.setHidden(true);
                    }
                }
            }

            // Fields must all be declared before readAll, since it fills them from the request or
            // buffer values.
            search.readAll();
            // A message left by setLogistics is shown once and then cleared from the buffer, so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The saved-address picker is only built when the user may edit logistics, because
            // without that option the address fields are already read-only.
            if (!enableUpdateBCLogistics) {
                return jspPage;
            }
            String cusCode = head.getString("RecCode_");
            // 获取客户的收货地址
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (!mongo.eof()) {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                // A placeholder row is always appended after the stored addresses, so the grid
                // shows a clear option even when the customer has no receiving_ data.
                dataSet.append()
                        .setValue("address_", Lang.as("(空)"))
                        .setValue("contact_", Lang.as("(空)"))
                        .setValue("mobile_", Lang.as("(空)"));
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                ItField it = new ItField(grid);
                StringField col5 = new StringField(grid, Lang.as("收货地址"), "address_", 12);
                col5.setShortName("");
                StringField col6 = new StringField(grid, Lang.as("收货人员"), "contact_", 6);
                StringField col7 = new StringField(grid, Lang.as("收货电话"), "mobile_", 7);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                opera.setShortName("");
                opera.createUrl((rs, uic) -> {
                            // Only rows loaded from receiving_ carry code_. The "(空)" row added
                            // above has none, so it gets a link that passes three empty strings to
                            // clear the address fields.
                            if (rs.hasValue("code_"))
                                uic.setSite(String.format("javascript:selectLogistics('%s','%s','%s')", jsString(rs.getString("address_")), jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                            else {
                                opera
                                        .createText((item, html) -> {
                                            html.println("<a href=\"javascript:selectLogistics('','','')\">%s</a>", Lang.as("清空地址"));
                                        });
                            }
                        }
                );
                // On phones each row is split into two lines: index, address and action first,
                // then contact and phone. On other clients the grid keeps its default single-line
                // layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }
        }
        return jspPage;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null)
            return "";
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == ' ')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Saves the logistics form. On failure the service message is put in the buffer and the user
     * is sent back to selectLogistics to see it. On success the user goes back to modify with a
     * reminder message.
     */
    public IPage setLogistics() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The message set here is lost because of the redirect. The user just lands on
            // selectLogistics, which repeats the same buffer check.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            // Every form field is copied as received, including ones selectLogistics does not
            // render. It is up to the service to decide which values apply.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            headIn.setValue("BehalfReason_", getRequest().getParameter("BehalfReason_"));
            headIn.setValue("FareSettle_", getRequest().getParameter("FareSettle_"));
            headIn.setValue("FareReason_", getRequest().getParameter("FareReason_"));
            headIn.setValue("BehalfIdentity_", getRequest().getParameter("BehalfIdentity_"));
            headIn.setValue("BehalfShop_", getRequest().getParameter("BehalfShop_"));

            ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * AJAX endpoint that copies lines from an SP document (the tbNo request parameter) into the BC
     * document held in the buffer. It always answers with a JSON map carrying msg, plus num and
     * menu on success.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                    MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BC = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo_BC)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).elseThrow();

                DataSet dsBC = obj.open(tbNo_BC);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = dsBC.head().getString("Currency_");
                String cusCode = dsBC.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                //明细行选择
                String[] its = getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                // When no its values are sent, every SP line is copied. Otherwise only lines whose
                // It_ is listed are copied.
                if ((its != null) && (its.length > 0)) {
                    List<String> list = List.of(its);
                    items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                }
                // 预先加载所有产品的价格
                GetCusProductPrice getProductPrice = new GetCusProductPrice(this, cusCode);
                // Prices for all selected parts are prepared in one pass before copying, so
                // copySPtoBC can look each one up with of().
                items.forEach(item -> getProductPrice.prepare(item.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                // Per-line failures of the listed types are collected rather than stopping the
                // loop. If any occur, nothing is saved and the joined messages are returned.
                items.forEach(item -> {
                    try {
                        copySPtoBC(item, dsBC, item.getString("PartCode_"), currency, cusCode, defCurrency,
                                isOrderMenu, cwctrl, getProductPrice.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e) {
                        msg.append(e.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (obj.modify()) {
                    ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                    // The line count after a successful modify is passed on and returned as num
                    // for the client's counter.
                    shoppingImpl.write(TBType.BC, tbNo_BC, dsBC.size());
                    map.put("msg", Lang.as("添加成功!"));
                    map.put("num", dsBC.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                } else {
                    map.put("msg", obj.getMessage());
                }
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

}
