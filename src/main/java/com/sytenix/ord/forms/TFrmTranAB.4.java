package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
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

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }

        // 将记录插入新单据
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.modify"); TranABRecord obj = new TranABRecord(this)) {
                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的进货单号！"));
                    return;
                }

                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();

                String cwCode = headAB.getString("WHCode_");
                String supCode = headAB.getString("SupCode_");

                // 判断是否订购助手菜单
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

                // 缺省的账套币别
                String currency = headAB.getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);

                // 不能找到当前供应商对应的币别，就不能添加！
                StringBuilder msg = new StringBuilder();

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // 获取产品供货价
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                items.forEach(item -> {
                    price.prepare(item.getPartCode());
                });

                for (var item : items) {
                    boolean isSpare = item.isSpare();
                    // 获取供应商的单价
                    String partCode = item.getPartCode();

                    ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_",
                            "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                    String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "GoodUP_", "Discount_", "OriUP_",
                            "Unit1_", "Rate1_", "UPControl_", "DefaultCW_"};
                    // 判断购物车中是否存在与采购单中一样的商品
                    if (dsAB.locate("PartCode_;IsFree_", item.getPartCode(), isSpare)) {
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + item.getNum());
                        dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    } else {
                        dsAB.append();
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);

                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            //以供应商的用户输入的币别 去获取报价单里面的外币单价
                            double oriUP = price.of(partCode).orGetCDPrice(currency, item.getNum())
                                    .get();
                            if (oriUP == 0) {
                                msg.append(String.format(
                                                Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), partCode,
                                                currency)
                                        + "<br/>");
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);//外币未税单价
                                dsAB.setValue("OriUP_", oriUP);//外币价税单价
                                dsAB.setValue("Discount_", 1);
                                dsAB.setValue("BoxOriUP_", price.of(partCode)
                                        .orGetCDPrice(currency, item.getNum(), dsAB.getString("Unit1_"))
                                        .orElse(oriUP * dsAB.getDouble("Rate1_")));
                            }
                        } else {
                            dsAB.setValue("OriUP_", price.of(partCode).orGetCDPrice(item.getNum())
                                    .orGetBasePrice().orElse(dsAB.getDouble("OriUP_")));
                            dsAB.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(item.getNum(), dsAB.getString("Unit1_"))
                                    .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                        }

                        if (item.getOriup() > 0) {
                            dsAB.setValue("OriUP_", item.getOriup());
                        }

                        if (dsAB.getDouble("OriUP_") == 0 || dsAB.getDouble("GoodUP_") == 0) {
                            dsAB.setValue("Discount_", 1);
                        } else {
                            dsAB.setValue("Discount_",
                                    Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                        }
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        dsAB.setValue("Num_", item.getNum());//记录客户填写进货数量
                        dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                        if (cwctrl) {
                            dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                        } else {
                            dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);//标记是否为结案商品
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    }
                    // 购物备注是否为空
                    if (!Utils.isEmpty(item.getRemark())) {
                        dsAB.setValue("Remark_", item.getRemark());
                    }
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                    // 赠品金额为零
                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                    } else {
                        // 订购助手按币别格式化金额，否则保留两位小数
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            }
                        } else {
                            dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"), -2));
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_", Utils.roundTo(dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"), -2));
                            }
                        }
                    }
                }
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg.toString());
                    return;
                }
                // 进行保存
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsAB.size());

                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                impl.write(TBType.AB, tbNo, dsAB.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    public IPage selectHistoryAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从历史进货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            // 防止点查询后面还有明细数据
            jspPage.addScriptCode((html) -> html.print("clearNearHidden();"));

            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAB.selectHistoryAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // 默认隐藏内容
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryAB_search");
            if (!isPhone()) {
                // 选择 电脑浏览自带的隐藏配置
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryAB_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 查询按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // 供应商名称
            String supCode = jspPage.getValue(buff, "supCode");
            search.addBlock(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", new String[]{DialogConfig.showSupDialog()}).placeholder(Lang.as("请点击获取供应商"))).display(display);
            search.dataRow().setValue("SupCode_", supCode);
            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()}).placeholder(Lang.as("请点击获取制单人员")).readonly(true)).display(display);
            search.dataRow().setValue("AppUser_", getUserCode());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAB.Search_SupAB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var colDate = new DateField(grid, Lang.as("入库日期"), "TBDate_");
            var col20 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_");
            col20.setShortName("").setAlign("center");
            var col21 = new SupField(grid, Lang.as("供应商名称 "), "SupCode_", "SupName_");
            col21.setAlign("center");
            var col22 = new DoubleField(grid, Lang.as("金额 "), "TOriAmount_");
            var col23 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            var col24 = new StringField(grid, Lang.as("币别 "), "Currency_");
            var col25 = new DoubleField(grid, Lang.as("汇率 "), "ExRate_");

            OperaField opera = new OperaField(grid);
            opera.setShortName(Lang.as("操作 "));
            opera.createText((dr, html) -> {
                var op1 = String.format("<a href=\"TFrmTranAB.selectABDetail?tbNo=%s\">%s</a>", dr.getString("TBNo_"), Lang.as("明细"));
                String op2 = "";
                if (!getClient().isPhone()) {
                    op2 = String.format(" | <a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", dr.dataSet().recNo(), Lang.as("展开"));
                }
                html.print(op1 + op2);
            });

            if (!ShowInUP) {
                col22.setWidth(0);
            }

            var col26 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            col26.createText((dr, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", dr.getString("UpdateUser_"),
                        dr.getString("UpdateName"), dr.getString("UpdateDate_")));
            });
            var col27 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col27.createText((dr, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", dr.getString("AppUser_"),
                        dr.getString("AppName"), dr.getString("AppDate_")));
            });
            var col28 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            // 是否需要折叠表头字段
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col20, opera, expend);
                grid.addLine().addItem(colDate, col21).setTable(true);
                if (ShowInUP) {
                    grid.addLine().addItem(col22, col23).setTable(true);
                } else {
                    grid.addLine().addItem(col23).setTable(true);
                }

                grid.addLine().addItem(col24, col25).setTable(true);
                grid.addLine().addItem(col26).setTable(true).setExpender(expend);
                grid.addLine().addItem(col27).setTable(true).setExpender(expend);
                grid.addLine().addItem(col28).setTable(true).setExpender(expend);
            } else {
                // 备注为空时隐藏展开行
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    // 历史进货单明细 查询
    public IPage selectABDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.addLeftMenu("TFrmTranAB.selectHistoryAB", Lang.as("从历史进货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectHistoryAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的进货单号，请确认是否存在！"), "".equals(tbNo));

            header.setPageTitle(String.format(Lang.as("进货单【%s】明细"), tbNo));

            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页面说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format(Lang.as("进货单【%s】明细。"), tbNo));

            ServiceSign svr = StockServices.TAppTranAB.Download_ABDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var col11 = new StringField(grid, Lang.as("序"), "It_", 1);
            col11.setAlign("center").setShortName("");
            var col12 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col12.setWidth(8).setShortName("");
            var col13 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col13.setAlign("center");
            var col14 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            var col15 = new DoubleField(grid, Lang.as("备品数量 "), "SpareNum_", 2);
            var col16 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            var col17 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            var col18 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 4);
            col18.setAlign("center");
            var col19 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            if (!ShowInUP) {
                col16.setWidth(0);
                col17.setWidth(0);
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();

            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.AB.name());
            params.put("tbNo", tbNo);
            var json = JsonTool.toJson(params);
            json = json.replace("'", "\\u0027")
                    .replace("&", "\\u0026")
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e");
            json = json.replaceAll("\"", "'");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 是否需要折叠表头字段
            if (getClient().isPhone()) {
                grid.addLine().addItem(col11, col12);
                grid.addLine().addItem(col13, col14).setTable(true);
                if (ShowInUP) {
                    grid.addLine().addItem(col16, col17).setTable(true);
                }

                grid.addLine().addItem(col18, col15).setTable(true);
                grid.addLine().addItem(col19).setTable(true);
            } else {
                // 备注为空时隐藏备注行
                grid.setBeforeOutput((line) -> {

                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
            }
        }

        return jspPage;
    }
}
