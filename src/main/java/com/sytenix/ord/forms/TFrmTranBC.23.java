package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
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
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the page for picking sales-return lines to import into the sales order. It needs the
     * customer code that was stored earlier in the user-form buffer under this page's key.
     */
    public IPage selectAGToBC() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从销售退货单导入"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:shop_addTBNo(getParams('AG', 'BC', 'chkPartCode'))");

        jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
        jspPage.addScriptCode((html) -> html.print("page_main();"));

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a buffered customer code, neither the search nor the customer lookup can
            // run, so the page shows only a message.
            if (Utils.isEmpty(cusCode))
                return jspPage.setMessage(Lang.as("缓存出错，找不到客户代码"));
                    
            CusInfoEntity cusInfo = EntityQuery.findOne(this,  CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException(Lang.as("找不到客户代码：%s"), cusCode));

            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum upControl = report.getUpControl(cusInfo.getOutUPLevel_());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // 手机端默认隐藏搜索条件，电脑端按选择显示搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search");
            // Phones keep the extra search fields hidden by default and use their own template.
            // PCs use the "_pc" template and show the fields on demand.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName_").readonly(true));
            search.dataRow().setValue("CusName_", cusInfo.getShortName_());
            buff.setValue("CusName_", cusInfo.getShortName_());
            // The customer code is put in the search row without a visible block, so the service
            // still filters by this customer.
            search.dataRow().setValue("CusCode_", cusCode); 
            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "StartDate_"));
            search.dataRow().setValue("StartDate_", new FastDate().toMonthBof());
            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "EndDate_"));
            search.dataRow().setValue("EndDate_", new FastDate().toMonthEof().getDate());
            search.addBlock(
                    formStyle.getCodeName(Lang.as("退货客户"), "RecCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 请求服务
            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, search.dataRow());

            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is "TBNo`It`Num". AGAppendBody splits on the backtick and
                // reads the parts by position, so this order and separator must match there.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
            });

            AbstractField it = new ItField(grid);
            
            TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
            StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col7;
            if (avaiStockOption)
                col7 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4);
            else
                col7 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // When unit prices are hidden for this customer level, the price and amount columns
            // are given zero width instead of being removed.
            if (upControl == UserPriceControlEnum.upHide) {
                // 权限：单价隐藏
                col10.setWidth(0);
                col11.setWidth(0);
            }

            // On phones, fields are stacked into multi-line cells. Other devices keep the default
            // one-column-per-field grid.
            if (this.isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6,col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

        }
        return jspPage;
    }

    /**
     * Handles the "add" request from the selection page and answers with JSON. Every exit writes a
     * map holding at least "msg". On success the map also has "num", the line count, and "menu",
     * the rebuilt menu bar.
     */
    public void AGAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranBC.selectAGToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBC.modify")) {
                // 定义BC变量，返回用
                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                // 查询条件
                String tbNoAG = jspPage.getValue(buff, "TBNo_");
                // 客户
                String cusCode = jspPage.getValue(buff, "cusCode");
                String startDate = jspPage.getValue(buff, "StartDate_");
                String endDate = jspPage.getValue(buff, "EndDate_");
                String searchText = jspPage.getValue(buff, "SearchText_");
                // 取出js传回来的数据
                String[] products = this.getRequest().getParameterValues("products");
                
                // An empty selection is answered at once, before any query or save.
                if (products == null || products.length == 0) {
                    map.put("msg", Lang.as("请选择销售退货单记录，再执行加入操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 退货单查询条件
                DataRow headIn = new DataRow();
                // The end date from the buffer is used only together with a start date. Otherwise
                // the current month is searched, matching the page's default range.
                if (!Utils.isEmpty(startDate)) {
                    headIn.setValue("StartDate_", startDate);
                    headIn.setValue("EndDate_",endDate);
                } else {
                    headIn.setValue("StartDate_", new FastDate().toMonthBof());
                    headIn.setValue("EndDate_", new FastDate().toMonthEof());
                }
                if (!Utils.isEmpty(tbNoAG)) {
                    headIn.setValue("TBNo_", tbNoAG);
                }
                if (!Utils.isEmpty(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                if (!Utils.isEmpty(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

                // 请求服务
                ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, headIn);

                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The same search service and filters as the selection page are used here, so the
                // chosen return lines can be found again by TBNo_ and It_.
                DataSet dsAG = svr.dataOut();

                // Opens the sales order whose number the modify page stored in its own buffer. The
                // customer check below compares against this order's head.
                DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
                String bcCusCode = dsBC.head().getString("CusCode_");
                String currency = dsBC.head().getString("Currency_");
                // 获取当前账套获取币别获取设置判断是否启用（根据菜单）是否允许选则币值
                boolean isOrdermenu = CusMenus.isOrderMenu(this,"FrmCurrencyRate");
                // 判断当前销售单的客户是否与 退货的客户一致
                if (!cusCode.equals(bcCusCode)) {
                    map.put("msg", Lang
                            .as("销售退货单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                for (String item : products) {
                    String[] items = item.split("`");
                    String tbNo = items[0];
                    String it = items[1];
                    double num = Utils.strToDoubleDef(items[2], 0);

                    // locate moves the dsAG cursor to the matching return line. Every dsAG read
                    // below in this loop uses that row, so nothing may move the cursor before the
                    // copy is done.
                    if (!dsAG.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format(Lang.as("销售退货单%s单序%s不存在。"), tbNo, it) + "<br/>");
                        continue;
                    }
                    
                    // A line that is already on the sales order is skipped. The match is on part,
                    // gift flag, order number and SPNo_. The gift flag is taken as SpareNum_ > 0,
                    // the same test used later to zero the amount.
                    if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsAG.getString("PartCode_"),
                            dsAG.getDouble("SpareNum_") > 0, dsAG.getString("OrdNo_"), dsAG.getString("SPNo_"))) {
                        String descSpec = dsAG.getString("Desc_");
                        if (!"".equals(dsAG.getString("Spec_")))
                            descSpec += "," + dsAG.getString("Spec_");
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                        continue;
                    }

                    // 判断当前账套是否启用币别，控制导入的商品对应币别与当前销售单的币别是否对应
                    if (isOrdermenu) {
                        if (!currency.equals(dsAG.getString("Currency_"))) {
                            msg2.append(String.format(Lang.as("销售退货单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！"), tbNo, it) + "<br/>");
                            continue;
                        }
                    }

                    // append adds a new current row, so copyRecord and every setValue below fill
                    // the new detail line.
                    dsBC.append();
                    dsBC.copyRecord(dsAG.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_",
                            "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});
                    dsBC.setValue("Remark_", dsAG.getString("BRemark"));
                    dsBC.setValue("SalesScale_", dsAG.getDouble("SalesScale_"));

                    // The discount is the ratio of sale price to list price, rounded to two
                    // decimals. For example, OriUP_ 8 and GoodUP_ 10 give 0.8. If either price is
                    // zero it falls back to 1, which also avoids dividing by zero.
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else {
                        dsBC.setValue("Discount_",
                                Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    }
                    // The requested quantity is capped at the return line's quantity, and 0 means
                    // "take it all". With a return quantity of 10: a request of 4 gives 4, 0 gives
                    // 10, and 15 gives 10.
                    if (num != 0 && num >= dsAG.getDouble("Num_"))
                        dsBC.setValue("Num_", dsAG.getDouble("Num_"));
                    else
                        dsBC.setValue("Num_", num);
                    dsBC.setValue("ManageNo_", dsAG.getString("ManageNo_"));
                    dsBC.setValue("OrdNo_", dsAG.getString("OrdNo_"));
                    dsBC.setValue("OrdIt_", dsAG.getInt("OrdIt_"));
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // The line number is the new row's position after append, so lines added here
                    // follow the existing ones.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", buffBC.getString("tbNo"));
                    dsBC.setValue("Final_", false);
                    if (dsAG.getBoolean("IsFree_")) {
                        dsBC.setValue("IsFree_", true);
                        dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                    } else {
                        dsBC.setValue("IsFree_", false);
                    }
                    dsBC.setValue("CurStock_", dsAG.getDouble("Stock"));
                    // The delivery date is set to three days from now for every imported line.
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                    // A zero pack rate is forced to 1 before it is used as a divisor below.
                    if (dsBC.getDouble("Rate1_") == 0) {
                        dsBC.setValue("Rate1_", 1);
                    }
                    // Pieces are quantity divided by pack rate. For example, Num_ 24 with Rate1_
                    // 12 gives Num1_ 2.
                    dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                    // 如果不是赠品，则把金额更新
                    dsBC.setValue("BoxOriUP_",dsAG.getString("BoxOriUP_"));
                    // Gift lines carry no amount. Other lines get price times quantity, formatted
                    // by currency when the currency menu is on. Otherwise the amount is rounded to
                    // two decimals.
                    if (dsAG.getDouble("SpareNum_") > 0) {
                        dsBC.setValue("OriAmount_", 0);
                        dsBC.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrdermenu) {
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this,currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            if(salesSlip){
                                dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this,currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                            if(salesSlip){
                                dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                            }
                        }
                    }
                }
                // Currency mismatches are reported alone, before any other errors. Any error in
                // either list ends the request before modify, so none of the rows appended above
                // are saved.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The save happens only when every selected line was accepted. On failure the
                // current line count is still sent back with the message.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The order number is written back to the buffer only after a successful save. The
                // cart count is also updated, so later pages see the new number of lines.
                String tbNo_BC = dsBC.head().getString("TBNo_");
                // 将销售单号写入buff缓存中
                buffBC.setValue("tbNo", tbNo_BC);
                // 写入购物车已有商品记录数
                ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class)).write(TBType.BC, tbNo_BC, dsBC.size());

                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBC.size());
                // 重载menus菜单栏
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }
}
