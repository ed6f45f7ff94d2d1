package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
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
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.TradeServices;

/**
 * 销售退货单商城Form窗体
 */

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 查询并显示导入的客户退货明细
     *
     * @throws DataValidateException 数据验证异常
     * @throws CusNotFindException   客户不存在
     */
    public IPage searchCusBGDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                String tbNoAG = buff.getString("tbNo");
                // The return slip number stored by the modify page is required. An empty value
                // stops the page with a validation error.
                DataValidateException.stopRun(Lang.as("销售退货单号未找到，请确认是否存在！"), "".equals(tbNoAG));

                // 退货单主表信息
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 判断当前客户是否需要屏蔽单价与金额数据
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The customer's price level decides whether unit price and amount columns are
                // hidden. An unknown customer code throws CusNotFindException.
                var outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);
                String tbNoBG = getRequest().getParameter("tbNo");
                DataValidateException.stopRun(Lang.as("客户退货单号未找到，请确认是否存在！"), "".equals(tbNoBG));

                header.addLeftMenu("TFrmTranAG.searchCusBG", Lang.as("从客户退货单添加明细"));
                header.setPageTitle(Lang.as("退货明细"));
                UIFooter footer = jspPage.getFooter();
                Map<String, String> params = new HashMap<>();
                params.put("fromTB", TBType.BG.name());
                params.put("toTB", TBType.AG.name());
                params.put("tbNo", tbNoBG);
                // Double quotes are swapped for single quotes so the JSON can sit inside the
                // javascript: link without breaking its quoting.
                String json = JsonTool.toJson(params);
                json = json.replaceAll("\"", "'");
                footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(String.format(Lang.as("依照客户【%s】退货单退货"), headAG.getString("CusName_")));
                section1.addLine(String.format(Lang.as("订单【%s】退货明细。"), tbNoBG));

                //读取客户退货单信息
                ServiceSign svr = TradeServices.TAppTranA2H.Download_BGDetails.callLocal(this,
                        DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    // A failed download still returns the page, showing the service message
                    // instead of the grid.
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dsBG = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
                col1.setAlign("center");
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
                DoubleField col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_");
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                StringField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col7.setAlign("center");
                // Under the hide-price control, the price and amount columns are collapsed to zero
                // width rather than removed.
                if (upControl == UserPriceControlEnum.upHide) {
                    col5.setWidth(0);
                    col6.setWidth(0);
                }
                // 只在手机端显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    /**
     * 将客户退货单的明细复制到销售退货单中
     *
     * @throws IOException                   异常
     * @throws WorkingException              异常
     * @throws PartNotFindException          异常
     * @throws CusNotFindException           客户不存在
     * @throws DataValidateException 数据验证异常
     */
    public void copyCusBGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();
                
                // 销售退货单号 
                String tbNoAG = buff.getString("tbNo");
                // The return slip number comes from the per-user form buffer that the modify page
                // fills. Without it there is no slip to copy into, so the reply is only a JSON
                // message.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 退货单主表信息
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 判断是否启用明细仓位
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 判断是否订购了汇率菜单
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 取得销售退货单币别
                String currency = headAG.getString("Currency_");
                // 取得默认币别
                String defCurrency = currencyRate.getDefaultCurrency(this);

                String tbNoBG = getRequest().getParameter("tbNo");
                // Each failure path writes a JSON object with a "msg" key and returns. Only the
                // success path adds "num" and "menu".
                if (tbNoBG == null || tbNoBG.trim().isEmpty()) {
                    map.put("msg", Lang.as("找不到客户退货单号，请确认单号是否存在！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                //读取客户退货单信息
                ServiceSign svr = TradeServices.TAppTranAG.Search_ImportFromCusBG.callLocal(this,
                        DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsBG = svr.dataOut();
                DataRow headBG = dsBG.head();
                String oriUPError = headBG.getString("OriUPError");
                String partError = headBG.getString("PartError");
                // Price errors are checked before part errors, and only the first non-empty one is
                // returned. Line breaks are turned into HTML breaks for display.
                if (!oriUPError.trim().isEmpty()) {
                    map.put("msg", oriUPError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!partError.trim().isEmpty()) {
                    map.put("msg", partError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 客户退货单与销售退货单之间的字段对照
                String[] sourceFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_", "BGOriUP_", "GoodUP_",
                        "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_", "BCIt_"};
                String[] targetFiles = {"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_", "CostUP_", "GoodUP_",
                        "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_", "BCIt_"};

                // Prices fall back to the common customer's quotes. When none is set, the customer
                // itself is used, so both lookups hit the same code.
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                // All part codes are registered with the price lookup before the loop so that
                // later price.of calls can resolve them in one batch.
                dsBG.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder strBuff = new StringBuilder();
                StringBuilder msg = new StringBuilder();
                dsBG.first();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsBG.fetch()) {
                    String desc = dsBG.getString("Desc_");
                    String spec = dsBG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "," + spec;
                    }
                    // A line counts as a duplicate when part code, customer return number and
                    // customer return item all match an existing line. Any duplicate makes the
                    // whole copy return without saving, after the other rows were already appended
                    // in memory.
                    if (dsAG.locate("PartCode_;CusBGNo_;CusBGIt_", new Object[]{dsBG.getString("PartCode_"),
                            dsBG.getString("CusBGNo_"), dsBG.getString("CusBGIt_")})) {
                        strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加！"), desc) + "<br>");
                    } else {
                        dsAG.append();
                        dsAG.copyRecord(dsBG.current(), sourceFiles, targetFiles);
                        // Only when the exchange rate menu is ordered and the slip's currency
                        // differs from the default currency are prices re-quoted in that currency.
                        // Otherwise the OriUP_ and GoodUP_ copied from the customer return slip
                        // are kept as they are.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(dsBG.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"))
                                    .get();
                            // A zero price means no quote exists in this currency for the part,
                            // its quantity or the common customer. The line has already been
                            // appended to dsAG when this skip happens, so it stays in memory. It
                            // is not saved only because a non-empty msg returns before modify.
                            if (oriUP == 0) {
                                msg.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                                        desc, dsBG.getString("PartCode_"), cusCode, currency) + "<br/>");
                                continue;
                            }
                            dsAG.setValue("GoodUP_", oriUP);
                            dsAG.setValue("OriUP_", oriUP);
                            dsAG.setValue("Discount_", 1);
                            // Box price falls back to unit price times box rate when no
                            // unit-specific quote exists. For example, 2.0 × 12 = 24.0.
                            dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orElse(oriUP * dsAG.getDouble("Rate1_")));
                        } else {
                            dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                    .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                    .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));
                        }
                        //计算出项次
                        dsAG.setValue("It_", dsAG.recNo());
                        // 计算箱强 0也赋值1，避免计算错误
                        if (dsAG.getDouble("Rate1_") == 0) {
                            dsAG.setValue("Rate1_", 1);
                        }
                        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                        // Any spare (free) quantity marks the whole line as free, and its amounts
                        // are set to 0 below.
                        dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0 ? true : false);
                        if (!dsAG.getBoolean("IsFree_")) {
                            if (isOrderMenu) {
                                dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                                if (salesSlip) {
                                    // The currency path rounds through formatAmount for the return
                                    // slip's currency. The path without the rate menu below stores
                                    // the raw product Num_ × OriUP_, for example 3 × 12.5 = 37.5,
                                    // with no rounding.
                                    dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                                }
                            } else {
                                dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                                if (salesSlip) {
                                    dsAG.setValue("BoxOriAmount_", dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                                }
                            }
                        } else {
                            dsAG.setValue("OriAmount_", 0);
                            dsAG.setValue("BoxOriAmount_", 0);
                        }
                        dsAG.setValue("Final_", false);
                        // With detail storage locations enabled, each line keeps the source row's
                        // location. Otherwise every line takes the warehouse of the return slip
                        // head.
                        if (cwctrl) {
                            dsAG.setValue("CWCode_", dsBG.getString("CWCode_"));
                        } else {
                            dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                        }
                    }
                }
                // CusBGNo_ is read after the fetch loop ends, so it comes from the record dsBG is
                // left on, not from a specific row.
                headAG.setValue("CusBGNo_", dsBG.getString("CusBGNo_"));
                // Price errors are reported before duplicate warnings. Either one stops the save,
                // so nothing from this copy reaches obj.modify unless every row was added cleanly.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                } else {
                    ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class)).write((ITBConfig) (Object) TBType.AG, tbNoAG, dsAG.size());
                    map.put("msg", Lang.as("添加成功！"));
                    map.put("num", dsAG.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                }
            }
        }

    }
}
