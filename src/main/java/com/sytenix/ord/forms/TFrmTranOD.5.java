package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import com.sytenix.ord.utils.SPParts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择促销包"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询促销明细添加到销售订单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendOD')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectSP");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            jspPage.addScriptCode((html) -> html.print("trCheck();"));
            String cusCode = jspPage.getValue(buff, "cusCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
            SsrFormStyleDefault formStyle = (SsrFormStyleDefault) search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_").autofocus(true));
            search.addBlock(formStyle
                    .getString(Lang.as("促销类别"), "SPType_")
                    .toMap("0", Lang.as("0.单项打折"))
                    .toMap("1", Lang.as("1.买M送N"))
                    .toMap("2", Lang.as("2.组合优惠")));
            // Sets single-item discount as the default type before readAll, so a submitted SPType_
            // replaces it.
            search.dataRow().setValue("SPType_", "0");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //搜索
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value joins promotion number, line number and part code with
                // backticks; SPParts splits the submitted values back into these three parts.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
            });
            TBLinkField col1 = new TBLinkField(grid, Lang.as("促销编号"), "TBNo_", "It_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, Lang.as("促销说明"), "Subject_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "_blank");
            new StringField(line2, Lang.as("备注"), "Remark_");
            // The note rows reserve one cell for the blank first column and span the remaining
            // master-line columns; with 9 master fields the span is 8.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // On desktop, the remark line is shown only when Remark_ is non-empty, so rows
                // without a remark take no extra line.
                grid.setBeforeOutput((output) -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
            }

            //获取决定方法
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // The target order number comes from the buffer of the order modify page, so this
                // page relies on that order already being open there.
                String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
                DataSet dsOD = obj.open(tbNo_OD);
                //权限
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                //货币
                String currency = dsOD.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 获取所有选中的成员
                String[] arr = getRequest().getParameterValues("checkBoxName");
                // When nothing is checked, the message is stored in the buffer and the page
                // redirects to itself; the msg block at the end of this method then shows it once
                // and clears it.
                if (arr == null || arr.length == 0) {
                    buff.setValue("msg", Lang.as("请选择需要添加的促销商品！"));
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }
                SPParts items = new SPParts(arr);
                //错误记录
                StringBuilder msg = new StringBuilder();
                //按单项打折取套数
                if ("0".equals(search.dataRow().getString("SPType_"))) {
                    items.forEach((item) -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                        DataRow.of("TBNo_", item.getTbNo()))
                                .elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        price.setCcNo(dsOD.head().getString("CCNo_"));
                        // Every part of the promotion is passed to prepare before any price.of
                        // lookup, so the prices are loaded together instead of one part at a time.
                        dsSP.forEach(row2 -> {
                            price.prepare(row2.getString("PartCode_"));
                        });
                        // Moves back to the first record after the forEach pass, so the following
                        // locate or fetch loop starts from the beginning of the dataset.
                        dsSP.first();
                        // Only the detail row whose It_ matches the checked item is copied; if the
                        // promotion no longer has that row, the item is skipped with no message.
                        if (dsSP.locate("It_", new Object[]{item.getTbIt()})) {
                            try {
                                copySPtoOD(dsSP.current(),dsOD,item.getPartCode(),currency,cusCode,defCurrency,isOrderMenu,cwCtrl,price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e1) {
                                // The multi-catch lists several types; the cast to DataException
                                // assumes each caught type extends it, and the message is both
                                // logged and collected so the page shows it after redirect.
                                log.error(((DataException) e1).getMessage(), e1);
                                msg.append(((DataException) e1).getMessage());
                            }
                        }
                    });
                } else {
                    //按买M送N 与 组合优惠 取每套各商品数量
                    items.forEach((item) -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                        DataRow.of("TBNo_", item.getTbNo()))
                                .elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        price.setCcNo(dsOD.head().getString("CCNo_"));
                        dsSP.forEach(row2 -> {
                            price.prepare(row2.getString("PartCode_"));
                        });
                        dsSP.first();
                        // Every detail row of the promotion is copied, because buy-M-get-N and
                        // combination offers are added as a whole set rather than as the single
                        // checked line.
                        while (dsSP.fetch()) {
                            try {
                                copySPtoOD(dsSP.current(),dsOD,dsSP.getString("PartCode_"),currency,cusCode,defCurrency,isOrderMenu,cwCtrl,price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e1) {
                                // Unlike the single-discount branch, failures here are only logged
                                // and not added to msg, so a failed line is skipped silently and
                                // the remaining lines are still saved.
                                log.error(((DataException) e1).getMessage(), e1);
                            }
                        }
                    });
                }

                // Any collected error aborts before obj.modify(), so none of the selected
                // promotion lines are saved, even the ones that copied without error.
                if (!"".equals(msg.toString())) {
                    buff.setValue("msg", msg);
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }

                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                }
                ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class))
                        .write((ITBConfig) (Object) TBType.OD, tbNo_OD, dsOD.size());
                return new RedirectPage(this, "TFrmTranOD.selectSP");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Clearing the message after showing it means it appears only once, on the first
                // load after the redirect.
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }


    /**
     * Builds the totals section of an order page. Volume and weight are per-unit values multiplied
     * by Num_; for example, 3 units of 0.5 give 1.5.
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) throws WorkingException {
        DataRow head = dataOut.head();

        double totalNum = 0, totalVolume = 0, totalWeight = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
            totalWeight += dataOut.getDouble("Weight_") * dataOut.getDouble("Num_");
        }

        // The checkout link is added only while the order head has Status_ 0.
        if (head.getInt("Status_") == 0)
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranOD.accounts").setId("accounts");

        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");
        if (upControl != UserPriceControlEnum.upHide)
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(head.getDouble("TOriAmount_"))
                    .setId("totalAmount");

        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("现金")).setValue(head.getDouble("CashAmount_"));

        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));

        // The volume and weight line is shown only when at least one of the two totals is
        // non-zero.
        if (totalVolume != 0 || totalWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总体积"))
                    .setValue(totalVolume)
                    .setId("totalVolume");
            new StrongItem(line7).setName(Lang.as("，总重量"))
                    .setValue(totalWeight)
                    .setId("totalWeight");
        }
        // 客户应收
        String cusCode = head.getString("CusCode_");
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
        // The sign of ARAmount_ is flipped before it is shown as receivable; cashAmount then adds
        // this order's total TOriAmount_, so 100 owed plus a 30 order gives 130.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_"); // 应收帐款
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
        // 显示
        UIComponent line5 = new UIComponent(section);
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        //获取当前客户的欠单金额及返点余额
        double oweAmount = 0;
        double couponAmount = 0;
        // Only these corporation numbers call getCusOweAmount; for every other corporation the
        // owed and coupon amounts stay 0.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {
            ServiceSign svr3 = TradeServices.TAppTranOD.getCusOweAmount.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            oweAmount = svr3.dataOut().head().getDouble("OweAmount");
            couponAmount = svr3.dataOut().head().getDouble("CouponAmount_");
        }
        // Receivable figures are shown only to users who have execute rights on acc.ar.manage.
        if (ps.isExecute()) {
            if (dataOut.head().getInt("Status_") == 0) {
                // 合计本单需收
                new StrongItem(line5).setName(Lang.as("不含本单应收"))
                        .setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
                if ("201002".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                    UIComponent line7 = new UIComponent(section);
                    if ("201002".equals(this.getCorpNo())) {
                        new StrongItem(line7).setName(Lang.as("欠单金额"))
                                .setValue(oweAmount)
                                .setId("cashAmount");
                    }
                    // For these two corporations the owed amount is added to the total receivable,
                    // but only 201002 shows it on its own line here.
                    cashAmount += oweAmount;
                }
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName(Lang.as("合计应收")).setValue(cashAmount)
                        .setId("cashAmount");
            } else {
                UIComponent line7 = new UIComponent(section);
                if ("201002".equals(this.getCorpNo())) {
                    new StrongItem(line7).setName(Lang.as("欠单金额"))
                            .setValue(oweAmount)
                            .setId("cashAmount");
                    // For finished orders of 201002, the owed amount is added to the displayed
                    // receivable instead of to a separate total.
                    arAmount += oweAmount;
                }
                new StrongItem(line5).setName(Lang.as("应收帐款"))
                        .setValue(arAmount == 0 ? 0 : arAmount);
            }
        }
        // This line is added regardless of the acc.ar.manage permission check above.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("欠单金额"))
                    .setValue(oweAmount);
            // The remaining coupon balance is shown only when the FrmCoupon menu is in the
            // customer's order menus.
            if (CusMenus.isOrderMenu(this, "FrmCoupon"))
                new StrongItem(line7).setName(Lang.as("，剩余返点")).setValue(couponAmount);
        }

    }

}
