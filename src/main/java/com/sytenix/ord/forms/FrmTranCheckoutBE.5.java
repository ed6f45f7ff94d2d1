package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    // 导入历史单据
    public IPage selectHistoryBE() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("从历史零售单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对历史零售单进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 数据查询部份
            VuiForm vuiForm = new VuiForm(jspPage.getContent());
            DataRow param = new DataRow();
            // Default search covers from the start of the current month through today and returns
            // at most 500 records.
            param.setValue("MaxRecord_", 500);
            param.setValue("TBDate_From", new FastDate().toMonthBof());
            param.setValue("TBDate_To", new FastDate());

            vuiForm.action("FrmTranCheckoutBE.selectHistoryBE").buffer(buff).dataRow(param).strict(false);
            // 手机端折叠
            int display = ViewDisplay.默认隐藏.ordinal();
            vuiForm.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            // PC展开显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                vuiForm.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            SsrFormStyleDefault formStyle = vuiForm.defaultStyle();
            vuiForm.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("出库单号"), "TBNo_").autofocus(true), "MaxRecord_"));
            vuiForm.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));

            vuiForm.addBlock(formStyle.getCodeName(Lang.as("打单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})
            ).display(display);

            vuiForm.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
            ).display(display);

            // 查询数据
            vuiForm.loadConfig(this);
            vuiForm.readAll(this.getRequest(), "submit");
            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            // The customer order number comes from the user's buffer, while the remaining filters
            // come from the submitted form values copied over it.
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(vuiForm.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            // A failed search shows the message on the same page without a grid.
            if (svr.isFail()) {
                // 提示信息，跳转到原页面
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据展示部份
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("出库日期 "), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("出库单号 "), "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, Lang.as("业务人员 "), "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, Lang.as("原币金额 "), "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((record, html) -> {
                String open = "";
                String detail = String.format("<a href=\"FrmTranCheckoutBE.selectBEDetail?tbNo=%s\">%s</a>", record.getString("TBNo_"), Lang.as("明细"));
                if (!this.getClient().isPhone()) {
                    // The expand link passes the grid row number to displaySwitch. It is only
                    // offered on PC, because on phones the expender field handles expansion.
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">%s</a>", record.dataSet().recNo(), Lang.as("展开"));
                }
                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), Lang.as("客户代码 "), "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("币别 "), "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("汇率 "), "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            col10.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("UpdateUser_"), record.getString("UpdateName"), record.getString("UpdateDate_")));
            });
            StringField col11 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col11.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("AppUser_"), record.getString("AppName"), record.getString("AppDate_")));
            });
            StringField col12 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");
            // Phones get a stacked row layout. Code, update, creator and remark rows are attached
            // to the expend toggle, so they stay hidden until the row is expanded.
            if (this.getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(new AbstractField[]{it, col2, opera});
                grid.addLine().addItem(new AbstractField[]{col1, expend});
                grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col10}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col11}).setTable(true).setExpender(expend);
                grid.addLine().addItem(new AbstractField[]{col12}).setTable(true).setExpender(expend);
            }
        }
        return jspPage;
    }

    /**
     * Answers an ajax call with JSON instead of a page. The body always has msg, and also num and
     * menu on success. Each failure path prints and returns early.
     */
    public void BEDetailAppendBody() throws IOException {
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                // tbNo from the request names the history document to copy from. The buffered tbNo
                // names the open retail document that receives the lines.
                String tbNo_CusBE = getRequest().getParameter("tbNo");
                DataSet dsBE = obj.open(buff.getString("tbNo"));

                // 是否启用明细仓位控制
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE
                        .callLocal(this, DataRow.of(
                                "TBNo_", tbNo_CusBE,
                                "CusCode_", dsBE.head().getString("CusCode_"),
                                "CWCode_", dsBE.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet dsCusBE = svr.dataOut();

                // Each line copied from the chosen history document is matched against the current
                // document by part code. A part already present is reported and never added twice.
                // A new part becomes a line numbered by its position, with unit cost 0, not final,
                // not free, and status 0.
                while (dsCusBE.fetch()) {
                    if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                        String descSpec = dsCusBE.getString("Desc_");
                        if (!"".equals(dsCusBE.getString("Spec_"))) {
                            descSpec += "," + dsCusBE.getString("Spec_");
                        }
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                    } else {
                        dsBE.append();
                        dsBE.copyRecord(dsCusBE.current());
                        dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                        dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                        dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                        dsBE.setValue("CostUP_", 0);
                        dsBE.setValue("It_", dsBE.recNo());
                        dsBE.setValue("TBNo_", buff.getString("tbNo"));
                        // With detail storage-location control on, each line keeps the location
                        // from the source line. Otherwise every line uses the head warehouse.
                        if (cwctrl) {
                            dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                        } else {
                            dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                        }
                        dsBE.setValue("Final_", false);
                        dsBE.setValue("IsFree_", false);
                        dsBE.setValue("Status_", 0);
                        // Unit price is the copied GoodUP_ times the source Discount_; GoodUP_ 20
                        // with Discount_ 0.9 gives 18. A line with a nonzero SpareNum_ is a spare
                        // line and carries amount 0; otherwise the amount is price times Num_, so
                        // 18 × 3 gives 54.
                        dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                        if (dsCusBE.getDouble("SpareNum_") == 0) {
                            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                        } else {
                            dsBE.setValue("OriAmount_", 0);
                        }
                    }
                }

                // If any part was a duplicate, nothing is saved, not even the lines that were new.
                // The lines appended to dsBE are dropped, and only the message listing the
                // duplicates is returned.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The document is saved only when every copied line is new. The shopping record
                // and the returned count both use the size after the append.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                impl.write(TBType.CashBE, tbNo_CusBE, dsBE.size());
                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsBE.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    public IPage tempPreferentialAppendBody() throws DataValidateException {
        UICustomPage form = new UICustomPage(this);
        form.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        form.addScriptCode(html -> html.println("setButtonSize();"));
        form.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        UIHeader header = form.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("收银台"));
        header.setPageTitle(Lang.as("临时优惠"));
        UIFooter footer = form.getFooter();
        footer.addButton(Lang.as("保存(F1)"), "javascript:submitForm('form1','modify')");
        footer.addButton(Lang.as("保存&结账(F2)"), "javascript:submitForm('form1','accounts')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCheckoutBE"})) {
            // 当前临时零售单编号
            String tbNo = form.getValue(buff, "tbNo");
            // Stops with an error when the buffer holds no current retail document number, since
            // there is no document to download and add a discount to.
            DataValidateException.stopRun(Lang.as("缓存出错，零售单号不允许为空！"), "".equals(tbNo));
            // 获取数据
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                form.setMessage(svr.message());
                return form;
            }
            DataSet dataOut = svr.dataOut();
            // 数据提交form
            UIFormVertical vForm = new UIFormVertical(form.getContent());
            vForm.setId("form1");
            // 当前金额显示
            DoubleField fdToriAmount = new DoubleField(vForm, Lang.as("当前金额"), "TOriAmount_");
            fdToriAmount.setReadonly(true);
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            vForm.current().setValue(fdToriAmount.getField(), toriAmount);
            // 优惠扣减输入
            DoubleField fdAmount = new DoubleField(vForm, Lang.as("优惠扣减"), "Amount_");
            fdAmount.setAutofocus(true);
            form.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            // 优惠原因选择
            OptionField fdSubject = new OptionField(vForm, Lang.as("优惠原因"), "Subject_");
            List<String> items = getReasonList();
            for (String item : items) {
                fdSubject.put(item, item);
            }
            // The first reason is preselected so a reason is posted even when the cashier skips
            // the selector. When there are no reasons, nothing is preselected.
            if (!items.isEmpty()) {
                vForm.current().setValue(fdSubject.getField(), items.get(0));
            }
            // 工具栏帮助与链接
            UIToolbar toolbar = form.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.tempPreferentialAppendBody");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("临时优惠维护"));
            url.setSite("TFrmDiscReason");

            // A null result means the form has not been submitted yet, so the page is only
            // rendered. Otherwise the result is the submit action, either modify or accounts.
            String submit = vForm.readAll();
            if (submit == null) {
                return form;
            }

            // 获取优惠原因
            String subject = fdSubject.getString();
            double amount = fdAmount.getDouble();
            // A zero deduction is refused because it would add an empty line. Negative values are
            // not checked here.
            if (amount == 0) {
                form.setMessage(Lang.as("请输入正确的扣减金额！"));
                return form;
            }
            try {
                this.save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                form.setMessage(e.getMessage());
                return form;
            }

            // Save returns to the cashier page. Any other submit value, which the footer sends as
            // accounts, goes on to checkout.
            if ("modify".equals(submit)) {
                return new RedirectPage(this, "FrmTranCheckoutBE");
            } else {
                return new RedirectPage(this, "FrmTranCheckoutBE.accounts");
            }
        }
    }

    /**
     * Appends one discount line to the open retail document and saves it. Amount is stored
     * negative in GoodUP_, OriUP_ and OriAmount_ with Num_ 1, so the head total drops by exactly
     * the deduction; an amount of 12.5 gives a line of -12.5. Throws DataValidateException with
     * the service message when the save fails, leaving the caller to show it.
     */
    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        dataSet.append();
        dataSet.setValue("Desc_", Lang.as("减：优惠金额"));
        dataSet.setValue("Spec_", "");
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", Lang.as("元"));
        dataSet.setValue("SpareNum_", 0);
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        // It_ takes the position of the appended line, so the discount line is numbered after the
        // existing lines.
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        // The same placeholder code goes into PartCode_ and CusPart_, so the discount line is not
        // tied to a real part.
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);
        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        if (!"".equals(dataSet.getString("CardNo_")) && dataSet.getInt("DisAcountType_") == 1 && dataSet.getInt("AllowDiscount_") == 1) {
            dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));
        }

        // 重新计算原币金额
        double TOriAmount = 0;
        // The cursor sits on the appended line here; first() rewinds it so the fetch loop starts
        // at the first record and covers every line.
        dataSet.first();
        while (dataSet.fetch()) {
            TOriAmount += dataSet.getDouble("OriAmount_");
        }
        dataSet.head().setValue("TOriAmount_", TOriAmount);
        ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        // The shopping record is written only after the service save succeeds, so its line count
        // matches what was stored.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.CashBE, tbNo, dataSet.size());
    }

    /**
     * Reason texts come from the coupon service in the order it returns them. The call result is
     * not checked, so a failed call is handled only as far as the returned dataOut allows.
     */
    public List<String> getReasonList() {
        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        DataSet dataOut = svr.dataOut();
        List<String> items = new ArrayList<>();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Subject_"));
        }
        return items;
    }
}
