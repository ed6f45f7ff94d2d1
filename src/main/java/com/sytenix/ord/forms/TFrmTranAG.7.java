package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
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
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public void copyCusAGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord tranAG = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();

                String tbNoAG = buff.getString("tbNo");
                // The slip number comes from the modify page's buffer; without it there is no slip
                // to copy into, so the request ends with a JSON message.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("缓存出错，找不到您的销售退货单号,无法复制客户退货单！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 取退货单主数据
                DataSet dsAG = tranAG.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");

                // 是否为订货
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = headAG.getString("Currency_"); //计价货币
                String defCurrency = currencyRate.getDefaultCurrency(this);

                String tbNoCusAG = getRequest().getParameter("tbNo");
                // The customer return number comes from the request and is checked separately from
                // the buffered slip number.
                if (tbNoCusAG == null || tbNoCusAG.trim().isEmpty()) {
                    map.put("msg", Lang.as("找不到客户退货单号，请确认单号是否存在！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The head warehouse is sent as CWCode_ so the service can resolve stock for the
                // customer return against the slip's warehouse.
                ServiceSign svr = TradeServices.TAppTranAG.CopyFromCusAG.callLocal(this, DataRow.of("TBNo_", tbNoCusAG, "CusCode_", cusCode, "CWCode_", headAG.getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusAG = svr.dataOut();

                // Both arrays are matched by position: source Code_ goes to target PartCode_, and
                // every other field keeps its name.
                String[] sourceFiles = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};

                // 商品当前价格预获取
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    //没有公用客户，则用自身客户
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                // All part codes are queued first so GetCusProductPrice can look up their prices
                // together, before price.of is called in the loop.
                dsCusAG.forEach((row) -> {
                    price.prepare(row.getString("PartCode_"));
                });

                StringBuilder msg = new StringBuilder();
                StringBuilder strBuff = new StringBuilder();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                while (dsCusAG.fetch()) {
                    String desc = dsCusAG.getString("Desc_");
                    String spec = dsCusAG.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "," + spec;
                    }
                    // A part already on the return slip is skipped, not merged, and its name goes
                    // into a separate notice so only the new parts are added.
                    if (dsAG.locate("PartCode_", dsCusAG.getString("PartCode_"))) {
                        strBuff.append(String.format(Lang.as("%s 已存在列表中，无需重复添加！"), desc) + "<br>");
                        continue;
                    }
                    dsAG.append();
                    dsAG.copyRecord(dsCusAG.current(), sourceFiles, targetFiles);

                    // 订货
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(dsCusAG.getString("PartCode_")).orGetCCPrice(currency, dsAG.getDouble("Num_")).orGetCommonCCPrice(currency, dsAG.getDouble("Num_")).get();
                        // A zero price means neither this customer nor its shared customer has a
                        // quote in the currency, so the line is reported and left without an
                        // amount; the row stays appended but the save below is skipped.
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！"), desc, dsCusAG.getString("PartCode_"), cusCode, currency) + "<br/>");
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        // The box price tries the customer quote for Unit1_, then the shared
                        // customer's quote, then falls back to unit price times Rate1_; e.g. 5.0 ×
                        // 12 = 60.0.
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_")).orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        // In the default currency the box price follows the same fallback chain,
                        // but the last step uses the OriUP_ copied from the customer return.
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_")).orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));

                    }
                    // It_ takes the row's position after append, so the new lines are numbered
                    // after the lines already on the return slip.
                    dsAG.setValue("It_", dsAG.recNo());
                    if (dsAG.getDouble("Rate1_") == 0) {
                        dsAG.setValue("Rate1_", 1);
                    }
                    // Rate1_ was forced to at least 1 just above, so this division cannot hit
                    // zero; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2, and Rate1_ 0 becomes 1,
                    // giving Num1_ 24.
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                    // A row with any spare (free) quantity is treated as a free line, and both of
                    // its amounts are set to zero below.
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (!dsAG.getBoolean("IsFree_")) {
                        if (isOrderMenu) {
                            // In the ordering menu, amounts are rounded using the slip's currency
                            // rules; outside it the raw product is stored.
                            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            // 启用多单位报价模式才计算
                            if (salesSlip) {
                                // The box amount multiplies the source row's Num1_, not the Num1_
                                // just recomputed on dsAG, so the two can differ when the source
                                // rate was 0 or did not match Num_.
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            // 启用多单位报价模式才计算
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    }
                    dsAG.setValue("Final_", false);
                    // With per-line warehouses on, each line keeps the warehouse from the customer
                    // return; otherwise every line uses the head warehouse.
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", dsCusAG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }

                // The rows appended to dsAG are never saved when a price is missing or a part was
                // a duplicate, because every return before modify() leaves the whole batch out;
                // one bad line blocks the entire copy.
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

                //保存数据
                if (!tranAG.modify()) {
                    map.put("msg", tranAG.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The shopping record is updated with the new line count only after a successful
                // save.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAG.size());
                // The rebuilt menu bar is returned so the page can refresh its counts without
                // reloading.
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Plugins can add their own fields to the search form before config and request values are
     * read.
     */
    public interface Plugin_TFrmTranAG_searchBCToAG extends Plugin {
        void searchBCToAG_attachSearch(VuiForm page);
    }

    public IPage searchBCToAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("导入销售单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"), "javascript:postPartCode()");

        List<Plugin_TFrmTranAG_searchBCToAG> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranAG_searchBCToAG.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchBCToAG")) {
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_searchBCToAG.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // The buffer keeps the search values across requests, and strict(false) lets fields
            // without a block still be carried.
            search.action("TFrmTranAG.searchBCToAG").buffer(buff).dataRow(new DataRow()).strict(false);
            // 按类名区分查询表单模板
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAG_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 商品搜索按钮
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_"), "MaxRecord_"));
            // Caps how many sales lines the search returns.
            search.dataRow().setValue("MaxRecord_", 500);

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown customer throws, so the page is never built without a price-visibility
            // level.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.addBlock(formStyle.getString(Lang.as("客户简称"), "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            search.buffer().setValue("CusName", cusName);

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).
                    setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_").autofocus(true));
            // The default number pattern limits the search to sales slips.
            search.dataRow().setValue("TBNo_", "BC*");
            for (Plugin_TFrmTranAG_searchBCToAG item : pluginsList) {
                item.searchBCToAG_attachSearch(search);
            }

            // 缺省选项赋值
            DataRow rs = buff.getRecord();
            if (!rs.hasValue("TBDate_From")) {
                rs.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }
            if (!rs.hasValue("TBDate_To")) {
                rs.setValue("TBDate_To", new FastDate());
            }

            // Saved config and request values are read after the defaults and plugin fields, so
            // they override them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用其它服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);

            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            jspPage.setMessage(dataOut.head().getString("message"));

            // 表格输出
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value joins slip number, part code and line number with backticks
                // so the script can split each selected line apart.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("PartCode_"), record.getString("It_"),
                        record.getString("TBNo_"), record.getString("PartCode_"), record.getString("It_"));
            });
            AbstractField it = new ItField(grid);

            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            DateField col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            new StringField(grid, Lang.as("单位"), "Unit_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col10 = new DoubleField(grid, Lang.as("可退数量"), "RetreatNum", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            if ("194005".equalsIgnoreCase(this.getCorpNo())) {
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            }
            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 3);
            }
            // Hidden price control sets the price and amount columns to zero width instead of
            // removing them, which keeps the column layout unchanged.
            if (upControl == UserPriceControlEnum.upHide) {
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
                col9.setWidth(0);
            }

            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera");
            opera.setValue(Lang.as("备注"));
            opera.setName(Lang.as("备注"));
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                // The row number builds the id of the remark line this link toggles.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank").createText((record, html) -> {
            });

            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(true);
            // The remark line spans every column of the master line so it sits as a full-width row
            // under each record.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            //创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("请勾选需要进行退货的商品"));

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Only the part code column is offered to the saved layout, and the layout is
                // applied only when there are rows.
                gcm.loadFromMongo("TFrmTranAG.searchBCToAG", items, grid.dataSet().size() > 0);

                // The remark line is shown only for records whose remark is not empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAG.setBCToAGCustomGrid");
            }
            // A message left in the buffer by another action is shown once, then cleared so it
            // does not show again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
