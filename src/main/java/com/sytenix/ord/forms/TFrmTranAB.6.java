package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectDB () {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从委外采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从委外采购订单导入"));

        // The modify buffer supplies the supplier code of the receipt being edited, and the
        // selectDB buffer keeps this page's search fields between requests.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.selectDB")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.selectDB")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();

                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));

                // Caps the rows returned by the search at 500 unless the user changes the value.
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                // 供应商简称
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // Shows the supplier's short name for the receipt's supplier. The field is
                // read-only because the search is always limited to this supplier through SupCode_
                // below.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_"));
                // The default pattern limits the search to DB orders, matching the TB_ set on the
                // query head.
                search.dataRow().setValue("TBNo_", "DB*");

                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                if ("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                // The query head copies every search field and then forces supplier and order
                // type, so user input cannot change either.
                head.setValue("TB_", TBType.DB.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 勾选
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center")
                        .setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // The checkbox value joins order number, line number and part code with
                    // backticks. copyDAToAB splits on the same character, so the two formats must
                    // stay in step.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
                });

                // 委外单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                // 商品编号、品名规格
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");

                // 委外交期
                AbstractField col5 = new DateField(grid, Lang.as("委外交期"), "ReceiveDate_");

                // 委外数量
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("委外%s数量"), "<br/>"), "Num_").setShortName(Lang.as("委外数量"));

                // 赠品数量
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_").setShortName(Lang.as("赠品数量"));

                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // 已入库数
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_").setShortName(Lang.as("已入库数"));
                // 未入库数
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                // 委外单价
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                // 金额
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");

                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);

                if (!ShowInUP) {
                    // Hidden price columns stay in the grid at zero width rather than being
                    // removed.
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                // 备注说明字段
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                AbstractField col100 = new StringField(line, Lang.as("备注"), "Remark_", 12);
                col100.setReadonly(true);
                // The remark cell spans every master-line column, so it must run after all columns
                // above have been created.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // 行设置
                if (getClient().isPhone()) {
                    // 勾选、品名规格
                    grid.addLine().addItem(select, col3);
                    // 单号、单序
                    grid.addLine().addItem(col1, col2).setTable(true);
                    // 委外交期、仓别
                    grid.addLine().addItem(col5, col13).setTable(true);
                    // 委外数量、赠品数量
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // 已入库数、未入库数
                    grid.addLine().addItem(col8, col9).setTable(true);
                    // 单价、金额
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    // 管理编号
                    grid.addLine().addItem(col14).setTable(true);
                    // 发货单位
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // On desktop the remark line is drawn only when the row has a non-empty
                    // remark.
                    grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAB.selectDB", items, true);
                }

                // 表格自定义设置
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setCustomGridByDB");
                }
            }
            return jspPage;
        }
    }

    public void copyDAToAB () throws IOException {

        Map<String, Object> map = new HashMap<>();

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (TranABRecord obj = new TranABRecord(this)) {

                // 读取当前的单号
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();
                // 供应商代码
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");

                // 准备要添加产品的单号、单序、编号
                String[] products = getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // getParameterValues returns null when no checkbox was submitted, so the loop is
                // never entered without a selection.
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                StringBuilder msg = new StringBuilder();
                // 当前委外单；如果当前选择的委外单与上次选择的委外单不一致，则禁止复制，只允许同一个委单下商品
                String oldTbNoDA = "";
                for (String item : products) {
                    // 委外单号
                    String tbNoDA = item.split("`")[0];
                    // 委外单序
                    String tbNoDA_it = item.split("`")[1];
                    // 商品编号
                    String partCode = item.split("`")[2];

                    // 水杯专用：1、单据必须是同一批
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                        // With && binding tighter than ||, the check fails when an earlier item in
                        // this request came from a different order, or when the receipt already
                        // has rows and none of them has this order as PurNo_. An empty receipt
                        // passes the second test.
                        if (!"".equals(oldTbNoDA) && !oldTbNoDA.equals(tbNoDA) || !dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA)) {
                            map.put("msg", String.format(Lang.as("只允许添加同一%s单内容！"), tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                    }

                    // 查询采购委外单
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", tbNoDA, "It_", tbNoDA_it, "PartCode_", partCode));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    if (dataSource.eof()) {
                        map.put("msg", String.format(Lang.as("采购单%s-%s不存在，复制失败！"), tbNoDA, tbNoDA_it));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    // Pairs up index for index with sourceFields, so both arrays must keep the
                    // same length and order. The source NotFNum, the quantity not yet stocked in,
                    // lands in Num_, so an import brings in only the outstanding quantity.
                    String[] targetFields = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    // If the same part, order number and order line are already on this receipt,
                    // that row is overwritten in place instead of a second row being appended, so
                    // picking the same line twice leaves one row.
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                        dsAB.append();
                    }
                    // 货币不一致时，不予复制
                    if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                        // A currency mismatch only records a message and skips the copy. The loop
                        // goes on, and the whole batch is rejected after the loop, before anything
                        // is saved.
                        msg.append(String.format(Lang.as("%s订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"), tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), tbNoDA, tbNoDA_it) + "<br/>");
                    } else {
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // It_ is set to the current record number, so an appended row gets the
                        // next line number and an overwritten row keeps its position.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        // Any gift quantity above zero marks the whole line as free, and the
                        // branch below then zeroes both amounts.
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Num1_ is Num_ divided by Rate1_, the units per box, e.g. Num_ 120 with
                        // Rate1_ 12 gives 10. When Rate1_ is 0 the division is skipped and Num_ is
                        // used unchanged, so a zero rate never yields Infinity or NaN.
                        dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // 启用该客户插件时，在数量一致时不重新计算原币金额
                            boolean isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    // With the currency-rate menu on, amounts go through
                                    // currencyRate.formatAmount for the receipt's currency.
                                    // Otherwise the raw product of price and quantity is stored.
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                }
                                if (multiQuote) {
                                    // The box amount is computed only when multi-unit quoting is
                                    // on, as BoxOriUP_ times the box count Num1_.
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                                }
                            }
                        }
                        dsAB.setValue("Final_", false);
                        // 水杯专用：将订单管理编号赋值到进货单备注
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "212017".equals(getCorpNo())) {
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }
                        // 专用：将发货单位赋值到进货单主档
                        if ("184022".equals(getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dataSource.getString("RecCode_"));
                        }
                        // 赋值前一个订单的编号
                        oldTbNoDA = tbNoDA;
                    }
                }
                // Any collected mismatch message aborts the request before modify(), so a partly
                // valid selection saves nothing.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // Runs only after modify() succeeds and passes the new row count, so the figure
                // written always matches the saved receipt.
                Application.getBean(this, ShoppingImpl.class).write((ITBConfig) (Object) TBType.AB, tbNo, dsAB.size());

                map.put("msg", Lang.as("添加成功！"));
                // 写入成功后返回数量
                map.put("num", dsAB.size());
                IMenuBar menus = Application.getBean(IMenuBar.class);
                map.put("menu", menus.buildMenusBar(this));

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

}
