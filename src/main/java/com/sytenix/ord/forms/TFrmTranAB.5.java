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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public void ABDetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        try (TranABRecord obj = new TranABRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
                Map<String, Object> map = new HashMap<String, Object>();
                String tbNo_SupAB = getRequest().getParameter("tbNo");
                // The request tbNo is the source bill that gets copied; the bill being edited is
                // always the one stored in the modify buffer, not taken from the request.
                String tbNo_AB = buff.getString("tbNo");
                DataSet dsAB = obj.open(tbNo_AB);
                String supCode = dsAB.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");// 是否开启了外销模式
                boolean cwctrl = EnableTranDetailCW.isOn(this); // 是否开启进货单据的仓别字段
                String currency = dsAB.head().getString("Currency_");// 当前进货单币别
                String defCurrency = currencyRate.getDefaultCurrency(this);// 默认币别
                StringBuilder msg = new StringBuilder();

                ServiceSign svr = StockServices.TAppTranAB.CopyFromHistoryAB.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SupAB));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSupAB = svr.dataOut();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // Every part code is passed to prepare before any price.of lookup below, so the
                // prices are gathered before the loop asks for one per row; the cursor is then
                // reset with first because forEach leaves it at the end.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();
                // The loop body reads the current dsSupAB row through getString/getDouble, so
                // dsAB.locate moves dsAB's cursor; in the merge branch the Num_ update, the amount
                // and the Num1_ lines all act on the located dsAB row, not on a new one.
                while (dsSupAB.fetch()) {
                    // 如果已有商品，累加数量
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        // Merging keeps one line per part code: an existing line with Num_ 3 plus
                        // an incoming Num_ 2 becomes 5, and its price fields are left unchanged.
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    }
                    // 如果没有商品，插入新记录
                    else {
                        dsAB.append();
                        dsAB.copyRecord(dsSupAB.current());
                        // Foreign-currency pricing applies only to newly added parts; for merged
                        // parts the existing unit price is kept.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 货币报价单的单价，通过获取供应商商品对应外币报价，且
                            // 初始汇率折扣为1
                            double oriUP = price.of(dsAB.getString("PartCode_")).orGetCDPrice(currency,
                                            dsAB.getDouble("Num_")).get();
                            if (oriUP == 0) {
                                msg.append(
                                        String.format(
                                                Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！%s"),
                                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                                dsAB.getString("PartCode_"), currency, "<br/>"));
                                // The row has already been appended and copied before this
                                // continue, so it stays in dsAB without It_, TBNo_, CWCode_ or
                                // Final_ set; the non-empty msg check after the loop returns
                                // before modify, so such a row is never saved here.
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                dsAB.setValue("Discount_", 1);
                            }
                        }

                        // It_ takes the record number after append, so it assumes the lines
                        // already in dsAB are numbered in record order with no gaps.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        // 如果开启了进货单据的仓别字段开关，将来源单据的仓别写到进货单的仓别字段
                        if (cwctrl) {
                            // The copy from the source row is written again on purpose, because
                            // without the option the line must follow the head warehouse WHCode_
                            // instead.
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));                            
                        }else {
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }

                    // The amount is recomputed from OriUP_ times Num_ for both merged and new
                    // lines, e.g. 2.5 times 4 gives 10; this customer plugin keeps whatever
                    // OriAmount_ the row already has.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) { // 定制客户不进入此分支
                        // 按币别格式化金额
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Num1_ is Num_ divided by Rate1_, e.g. 12 over 6 gives 2; a zero rate sets 0
                    // instead of dividing by zero.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                // Any part that has no quote in the foreign currency makes the whole import fail,
                // so the bill is saved only when every copied line has a price.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // Only a successful modify reaches the cart write below, so the cart count always
                // matches a saved bill.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The line count of the whole bill is sent, including lines that were already on
                // it before this import.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * The buffer names and values written below are read by the pages it redirects to, so they
     * have to match the names those pages expect.
     */
    public IPage append() {
        String supCode = getRequest().getParameter("code");
        // With no supplier code the user is first sent to pick a supplier, and selectTarget brings
        // them back here with code set.
        if (supCode == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAB.append");
                buff.setValue("proirPage", "TFrmTranAB");
                buff.setValue("selectTitle", Lang.as("选择供应商"));
            }
            return new RedirectPage(this, "SelectSupInfo");
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.appendHead")) {
                buff.setValue("ownerPage", "TFrmTranAB");
                buff.setValue("priorPage", "TFrmTranAB.append");
                buff.setValue("supCode", supCode);
            }
            return new RedirectPage(this, "TFrmTranAB.appendHead");
        }
    }

    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), "javascript:addTBNo()");

        // 右侧帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从采购订单导入"));

        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.selectDA")) {

                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");

                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });

                VuiForm search = new VuiForm(jspPage.getContent()).action("TFrmTranAB.selectDA").buffer(buff)
                        .dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);

                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

                // The supplier comes from the modify buffer, so this page only works after a bill
                // has been opened for modification.
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
                // The default bill number pattern DA* limits the search to purchase orders.
                search.dataRow().setValue("TBNo_", "DA*");
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                // 特定帐套：使用品名规格搜索需要订货商品
                if ("224005".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }

                search.loadConfig(this);
                // readAll runs after all the defaults are set, so values sent with the request
                // replace them, and when there is no submit the defaults stay in place.
                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                // TB_ is forced after the copy, so a TB_ value in the form cannot change which
                // bill type is searched.
                head.setValue("TB_", TBType.DA.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                // The checkbox value joins bill number, line number and part code with backticks;
                // the page script has to split it the same way.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_")));

                var col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                var col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;// 用于输出发货单位
                if ("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                var col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                var col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                var col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_")
                        .setShortName(Lang.as("采购数量"));
                var col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_")
                        .setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                var col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_")
                        .setShortName(Lang.as("已入库数"));
                var col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                var col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                var col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                var col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                var col16 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                if (!ShowInUP) {
                    // Width zero hides unit price and amount from users whose price setting is
                    // upHide while keeping the columns in the grid.
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                // 行设定
                AbstractGridLine line1 = grid.getLine(1);
                // 备注字段
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    // col15 is null for every corp except 184022, so this phone line is given a
                    // null item for the others.
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 当备注字段值为空时，不显示该行
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // On desktop the column layout comes from saved user settings under this page
                    // key; col4 and col16 are the extra columns passed along with the grid.
                    gcm.loadFromMongo("TFrmTranAB.selectDA", items, true);
                }

                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setCustomGridByDA");
                }
            }
            return jspPage;
        }
    }

}
