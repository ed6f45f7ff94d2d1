package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    public IPage appendDAToAB() {
        // 定义 UI
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        {
            // 标题区域
            header.addLeftMenu("TFrmTranDA.modify", Lang.as("查看采购订单"));
            header.setPageTitle(Lang.as("生成进货单"));
        }
        UIFooter footer = jspPage.getFooter();
        {
            // 表尾区域
            footer.setCheckAllTargetId("chkPartCode");
        }
        {
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("从采购订单导入"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.appendDAToAB")) {
            try (TranDARecord obj = new TranDARecord(this)) {

                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                // 验证参数
                String purNo = jspPage.getValue(buff, "purNo");
                footer.addButton(Lang.as("生成进货单"), String.format("javascript:addTBNo('%s')", purNo));
                // 进行查询
                DataSet dsDA = obj.open(purNo);
                String supCode = dsDA.head().getString("SupCode_");
                buff.setValue("supCode", supCode);
                // 编制搜索区 UI
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.appendDAToAB").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_appendDAToAB_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 判断是否显示进货单价
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

                // 输出表头数据
                // 供应商简称
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);
                // 单据编号
                search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_DA").readonly(true));
                search.dataRow().setValue("tbNo_DA", purNo);
                search.buffer().setValue("tbNo_DA", purNo);
                // 上传检索条件
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                DataRow head = new DataRow();
                if (Utils.isNotEmpty(purNo)) {
                    head.setValue("TBNo_", purNo);
                }
                if (Utils.isNotEmpty(supCode)) {
                    head.setValue("SupCode_", supCode);
                }
                head.setValue("TB_", TBType.DA.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 输出 grid 数据
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((ds, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", ds.getString("TBNo_"),
                        ds.getInt("It_"), ds.getString("PartCode_")));
                // 采购单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_")
                        .setShortName(Lang.as("采购数量"));
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_")
                        .setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_")
                        .setShortName(Lang.as("已入库数"));
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum")
                        .setShortName(Lang.as("未入库数"));
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                @SuppressWarnings("unused")
                AbstractField col17 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);

                //根据权限开启关闭
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());


                /* 移动设备单独处理 **********************/
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    });
                }
            }
            return jspPage;
        }
    }

    public void appendBodyByDA() throws IOException, SupNotFindException, DataValidateException {
        //定义返回消息
        Map<String, Object> map = new HashMap<>();
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buffAB = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranAB.appendDAToAB")) {
                try (TranABRecord obj = new TranABRecord(this);) {
                    // 验证参数
                    String purNo = jspPage.getValue(buff, "purNo");
                    // 供应商代码
                    String supCode = jspPage.getValue(buff, "supCode");
                    String[] products = this.getRequest().getParameterValues("products");
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    //判断是否允许多单位报价
                    boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                    if (products == null || products.length == 0) {
                        map.put("msg", Lang.as("请选择采购订单记录，再执行加入操作"));
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    DataRow headIn = new DataRow();
                    if (Utils.isNotEmpty(purNo)) {
                        headIn.setValue("TBNo_", purNo);
                    }
                    if (Utils.isNotEmpty(supCode)) {
                        headIn.setValue("SupCode_", supCode);
                    }
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, headIn);
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dsDA = svr.dataOut();
                    DataSet dsAB = obj.dataSet;

                    String currency = dsDA.getString("Currency_");
                    StringBuilder msg = new StringBuilder();
                    for (String item : products) {
                        String tbNoDA = item.split("`")[0];
                        String tbNoDA_it = item.split("`")[1];
                        String partCode = item.split("`")[2];
                        if (!dsDA.locate("TBNo_;It_", tbNoDA, tbNoDA_it)) {
                            msg.append(String.format(Lang.as("采购订单%s单序%s不存在。"), escapeHtml(tbNoDA),
                                    escapeHtml(tbNoDA_it)) + "<br/>");
                            continue;
                        }
                        String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                                "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum",
                                "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                        String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                                "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_",
                                "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                        if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                            dsAB.append();
                        }

                        if (isOrderMenu && !currency.equals(dsDA.getString("Currency_"))) {
                            msg.append(String.format(Lang.as("采购订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"),
                                    escapeHtml(tbNoDA), escapeHtml(tbNoDA_it)) + "<br/>");
                            continue;
                        }

                        dsAB.copyRecord(dsDA.current(), sourceFields, targetFields);
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        dsAB.setValue("Num1_",
                                dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            //指定客户插件启用且数量未变时，保留采购订单的金额
                            boolean isCorpNo = !(PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && dsDA.getDouble("Num_") == dsAB.getDouble("Num_"));
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));//单价*数量
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));//箱单价*装箱数量
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));//单价*数量
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));//箱单价*装箱数量
                                }
                            }
                        }
                        //默认都是未结案
                        dsAB.setValue("Final_", false);
                        //指定帐套将采购订单的管理编号写入备注及表头
                        if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                            dsAB.setValue("Remark_", dsDA.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dsDA.getString("ManageNo_"));
                        }
                        if ("184022".equals(this.getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dsDA.getString("RecCode_"));
                        }
                    }
                    // 将采购订单的供应商、付款方式等写入表头
                    dsAB.head().copyValues(dsDA.current(),
                            new String[]{"SupCode_", "PayType_", "RecCode_", "WHCode_", "CostCorpNo_", "OrderNo_"});
                    dsAB.head().setValue("DAToAB", true);
                    // 重置表头字段
                    dsAB.head().setValue("RecCode_", supCode);
                    // 记录供应商代码
                    dsAB.head().setValue("SupCode_", supCode);
                    dsAB.head().setValue("TB_", TBType.AB.name());
                    dsAB.head().setValue("TBDate_", new FastDate());
                    dsAB.head().setValue("Status_", 0);
                    dsAB.head().setValue("TOriAmount_", 0);
                    if (isOrderMenu) {
                        dsAB.head().setValue("Currency_", currency);
                    } else {
                        dsAB.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }

                    // 采用供应商资料表单中的税率
                    SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
                    dsAB.head().setValue("TaxRate_", supInfo.getTaxRate_());
                    //获取币别对应的当前汇率，创建单据时加入到ab单里面
                    dsAB.head().setValue("ExRate_",
                            EntityQuery.findOne(this, CurrencyHeadEntity.class, dsAB.head().getString("Currency_"))
                                    .map(CurrencyHeadEntity::getNewRate_)
                                    .orElse(1.0));
                    dsAB.head().setValue("Tax_", 0);
                    dsAB.head().setValue("CorpNo_", this.getCorpNo());
                    dsAB.head().setValue("IsReturn_", false);
                    dsAB.head().setValue("Final_", false);
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    if (!obj.append()) {
                        map.put("msg", obj.getMessage());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    String tbNo_AB = dsAB.head().getString("TBNo_");
                    buffAB.setValue("tbNo", tbNo_AB);

                    // 行拷贝(结束) //
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                        this.getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // 加入(结束) //
                    map.put("msg", Lang.as("添加成功!"));
                    buffAB.setValue("msg", Lang.as("采购订单成功转成进货单"));
                    {
                        Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                    }
                    map.put("msg", Lang.as("添加成功") + " <script>callForm('TFrmTranAB.modify');</script>");
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));

                    this.getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    public interface Plugin_TFrmTranAB_prodayDetail extends Plugin {
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int recno);
    }

    public interface Plugin_TFrmTranAB_selectRN extends Plugin {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }
}
