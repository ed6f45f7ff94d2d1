package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", group = MenuGroupEnum.日常操作, name = "收银台")
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_searchVipInfo.js");
        jspPage.addScriptCode((html) -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("选择会员卡号"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理(F1)"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员(F2)"), "FrmTranCheckoutBE.selectCus");

        // 校验是否有父句柄单号传入，若无则不进行查询
        try (MemoryBuffer bufferForm = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCheckoutBE"); MemoryBuffer bufferSearch = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCheckoutBE.searchVipInfo");) {
            String tbNo = jspPage.getValue(bufferForm, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
            }
            // 清空缓存
            var refer = this.getRequest().getHeader("referer");
            // Search fields are cleared only when arriving from the card selection page, so paging
            // or filtering inside this page keeps its criteria.
            if (refer != null && refer.contains("FrmTranCheckoutBE.selectVipCard")) {
                for (var key : bufferSearch.getRecord().fields().names()) {
                    bufferSearch.setValue(key, "");
                }
            }

            var search = new VuiForm(jspPage.getContent());
            var row = new DataRow();
            row.setValue("MaxRecord_", 500);
            search.action("FrmTranCheckoutBE.searchVipInfo").buffer(bufferSearch).dataRow(row).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
            // formStyle
            var formStyle = search.defaultStyle();
            // block
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").title(Lang.as("F10 请输入查询条件")).autofocus(true).maxRecord("MaxRecord_"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String searchText = search.dataRow().getString("SearchText_");

            // An empty record limit falls back to 500, matching the default in the search form
            // row.
            DataRow dataIn = DataRow.of("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
            // An empty search text is not sent, so the service receives no text filter.
            if (!"".equals(searchText)) {
                dataIn.setValue("SearchText_", searchText);
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
            RadioField col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
            col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
            DoubleField col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            opera.createUrl((rs, url) -> {
                url.setSite("FrmTranCheckoutBE.setCardNo");
                url.putParam("cardNo", rs.getString("Code_"));
                url.putParam("cusCode", rs.getString("CusCode_"));
                // The discount is passed on only when positive; a zero discount leaves the
                // parameter out.
                if (rs.getDouble("Discount_") > 0)
                    url.putParam("discount", rs.getString("Discount_"));
            });
            // Grid lines are laid out only for phone clients; the "no data" notice is likewise
            // shown only there.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // 提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.searchVipInfo");
            // 客户单位
            var section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("客户分组"));
            for (var cus : getCusList()) {
                var url = section.addUrl();
                url.setName(cus.getShortName());
                url.setSite("FrmTranCheckoutBE.searchVipInfo");
                url.putParam("cusCode", cus.getCode());
            }
            // The message is shown once and then cleared, so it does not reappear on the next
            // visit.
            var msg = jspPage.getValue(bufferSearch, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                bufferSearch.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        // Only the first 10 enabled customers with SalesMode_ 1 are listed as group links.
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            // A failed download is thrown as an error rather than shown as a page message.
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    public IPage updateStatus0() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            // Voiding drafts in bulk requires recycle rights on the retail stock-out permission;
            // the result is shown through the main page buffer after the redirect.
            if (ps.isRecycle()) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次作废草稿单据成功！"));
                }
            } else {
                buff.setValue("msg", Lang.as("您没有作废单据的权限！"));
            }
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("条码扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加产品"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCheckoutBE.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmTranCheckoutBE.scanGoods");
            form.setId("form1");
            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            // Both radio fields carry a sign, 1 for stock in and -1 for return.
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            // Message, warning sound and success sound flags are all one-shot; each is reset once
            // it has been emitted.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public String printBarcode() throws IOException, DocumentException {
        var pageWidth = getRequest().getParameter("pageWidth");
        var pageHeight = getRequest().getParameter("pageHeight");

        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");

        BarcodeTemplate bt = (BarcodeTemplate) export.getTemplate();
        // Page width and height fall back to the template defaults when the parameter is missing
        // or not a number.
        bt.setPageWidth(Utils.strToIntDef(pageWidth, bt.getPageWidth()));
        bt.setPageHeight(Utils.strToIntDef(pageHeight, bt.getPageHeight()));
        bt.add("2222222220013", Lang.as("赠品切换条码"));
        bt.add("2222222220020", Lang.as("会员切换条码"));
        bt.add("2222222220037", Lang.as("单据结帐条码"));
        // Only the 50×40 and 30×20 sizes get tuned settings; any other size keeps the template
        // defaults.
        if ((bt.getPageWidth() == 50) && (bt.getPageHeight() == 40)) {
            bt.setFontSize(16);
        } else if ((bt.getPageWidth() == 30) && (bt.getPageHeight() == 20)) {
            bt.setBarHeight(11);
            bt.setMarginTop(3);
            bt.setMarginBottom(3);
            bt.setMarginLeft(3);
            bt.setMarginRight(3);
        }
        export.export();
        // The PDF is written straight to the response, so no page is returned.
        return null;
    }

    /**
     * 更新单据中所有产品的单价,使用会员的零售价重新计算原价,打折率与金额
     */
    public IPage updateOriUP()
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            String cardNo = head.getString("CardNo_");
            GetVipProductPrice price = new GetVipProductPrice(this);

            // Running total of the rounded line amounts; the per-line rounding is summed, not
            // re-rounded at the end.
            double toriAmount = 0;
            for (DataRow row : dataOut) {
                double oriUP = price.get(cardNo, row.getString("PartCode_"), row.getDouble("OriUP_"));
                // Read right after price.get for the same part, so it holds the standard price
                // found by that call.
                double goodUP = price.getGoodUP();
                // OriUP_ is overwritten with the member price, trimmed to at most four decimals.
                row.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));// 原价
                row.setValue("GoodUP_", goodUP);// 产品标准价
                // A zero member price or zero standard price forces Discount_ to 1, so the
                // division below never divides by zero.
                if (oriUP == 0 || row.getDouble("GoodUP_") == 0) {
                    row.setValue("Discount_", 1);
                } else {
                    // Discount is the member price over the standard price, kept to two decimals;
                    // for example 8 / 10 gives 0.8.
                    row.setValue("Discount_", Utils.formatFloat("0.##", oriUP / row.getDouble("GoodUP_")));// 折扣率
                }
                double num = row.getDouble("Num_");
                double spareNum = row.getDouble("SpareNum_");
                // Line amount excludes spare quantity and is rounded to two decimals; for example
                // Num_ 5, SpareNum_ 1 and oriUP 12.345 give 4 × 12.345 = 49.38.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                row.setValue("OriAmount_", oriAmount);// 原价金额
                toriAmount += oriAmount;
            }
            // 合计订单金额
            dataOut.head().setValue("TOriAmount_", toriAmount);

            // Saves head and body together; the outcome is reported through the form buffer
            // message and shown after the redirect.
            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.addMenuPath("FrmTranCheckoutBE", Lang.as("收银台"));
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setCustomGrid");
        page.call();
        return page;
    }

    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                // 來源
                String tbNo_SP = getRequest().getParameter("tbNo");
                // 目标
                String tbNo_BE = buff.getString("tbNo");
                // The target number comes only from the session buffer; if it has expired, the
                // request stops before the source is read.
                if (Utils.isEmpty(tbNo_BE)) {
                    map.put("msg", Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                String[] its = getRequest().getParameterValues("its");

                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP))
                        .elseThrow();
                DataSet dsBE = obj.open(tbNo_BE);
                var cwctrl = EnableTranDetailCW.isOn(this);

                // When specific line numbers are given, only those lines are copied; a number not
                // found in the source document is skipped without error.
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        if (dsSP.locate("It_", it))
                            copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                } else {
                    // With no selection, every source line is copied; first() resets the cursor
                    // before the fetch loop.
                    dsSP.first();
                    while (dsSP.fetch()) {
                        copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }
                // Nothing is recorded in the shopping count unless the target document saves
                // successfully.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsBE.size());

                ShoppingImpl service = Application.getBean(this, ShoppingImpl.class);
                // The cart count for this cashier document is set to the number of lines in the
                // target after the copy.
                service.write(TBType.CashBE, tbNo_BE, dsBE.size());

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }
}
