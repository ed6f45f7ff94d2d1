package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    // 零售单批次打折界面
    public IPage batchDiscount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售单批次打折"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.modify"});
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBE.batchDiscount");
            search.setId("batch");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            String tbNo = jspPage.getValue(buff, "tbNo");
            // The sheet number comes from the edit page buffer. Without it there is no sheet to
            // open, so the page only shows the error.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return jspPage;
            }
            DataSet dsBE = obj.open(tbNo);
            double totalNum = 0;
            double totalAmount = 0;
            // The totals use the list price, not the discounted price, so the page script can show
            // the amount before and after the discount.
            while (dsBE.fetch()) {
                totalNum += dsBE.getDouble("Num_");
                totalAmount += dsBE.getDouble("Num_") * dsBE.getDouble("GoodUP_");
            }
            // 数量合计
            DoubleField fdNum = new DoubleField(search, Lang.as("数量合计"), "TNum_");
            search.current().setValue(fdNum.getField(), totalNum);
            fdNum.setReadonly(true);
            // 商品金额合计
            DoubleField fdAmount = new DoubleField(search, Lang.as("商品金额"), "totalAmount");
            search.current().setValue(fdAmount.getField(), totalAmount);
            fdAmount.setReadonly(true);
            // 统一折扣
            DoubleField fdDiscount = new DoubleField(search, Lang.as("统一折扣"), "discount");
            fdDiscount.setAutofocus(true);
            fdDiscount.setPlaceholder(Lang.as("请输入正确的折数"));

            // 折后金额
            new DoubleField(search, Lang.as("折后金额"), "afterToriAmout");

            jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", dsBE.head().getInt("Status_"));
                html.println("compute();");
                html.println("$('#%s').select();", fdDiscount.getField());
            });

            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("备注：若商品不允许打折，统一打折将对该商品无效！"));

            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                double discount = fdDiscount.getDouble();
                // A zero discount would set every discounted price to zero, so the save is
                // refused.
                if (discount == 0) {
                    jspPage.setMessage(Lang.as("统一折数不允许为零！"));
                    return jspPage;
                }

                // The cursor is reset to the first record because the totals loop above left it at
                // the end.
                dsBE.first();
                while (dsBE.fetch()) {
                    // Free lines and lines with no list price keep their existing prices. Every
                    // other line gets the same discount, for example list price 10 at 0.8 gives a
                    // unit price of 8.
                    if (!dsBE.getBoolean("IsFree_") && dsBE.getDouble("GoodUP_") != 0) {
                        dsBE.setValue("Discount_", discount);
                        dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * discount);
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    }
                }

                if (obj.modify()) {
                    jspPage.setMessage(Lang.as("修改成功！"));
                } else {
                    jspPage.setMessage(obj.getMessage());
                }

                return jspPage;
            } else {
                return jspPage;
            }
        }
    }

    /**
     * 批量作废零售草稿单据
     */
    public IPage updateStatus0() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE"})) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            // Voiding drafts in bulk needs the recycle right on the retail permission. The result
            // message goes to the list page buffer, which is read after the redirect.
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
        return new RedirectPage(this, "TFrmTranBE");
    }

    // 零售单条码扫描
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("条码扫描"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("通过条码扫描添加产品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.scanBarcode"})) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranBE.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, Lang.as("入库"), "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, Lang.as("退回"), "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The warn and success flags are one-shot signals set by scanGoods. They are cleared
            // once the sound script is queued, so a page refresh does not play the sound again.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * @desc 完成零售单的条码扫描添加进单据
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.scanBarcode"})) {
            // With no quantity in the buffer the scan counts as 1. The scan page radio buttons
            // offer 1 for stock in and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException(Lang.as("条码不允许为空！"));
                }
                this.appendToBE(num, barcode);
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        return new RedirectPage(this, "TFrmTranBE.scanBarcode");
    }

    private void appendToBE(double num, String barcode) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBE.modify"});
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 零售单号
            String beNo = buff.getString("tbNo");
            double oldNum = num;

            // 解析条码
            LocalService svr1 = new LocalService(this, CustomServices.TApp171005Barcode.searchSerialNumber.id());
            if (!svr1.exec(new String[]{"Barcode_", barcode})) {
                throw new WorkingException(svr1.message());
            }
            String partCode = svr1.dataOut().getString("PartCode_");

            // 检查当前条码是否新扫描
            LocalService svr2 = new LocalService(this, CustomServices.TApp171005Barcode.inspectBarcode.id());
            // An add scan requires the barcode to pass this check, and its failure message is
            // raised. A return scan requires the opposite, so a barcode that passes here cannot be
            // returned.
            if (!svr2.exec(new String[]{"Barcode_", barcode})) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
            } else {
                if (num < 0) {
                    throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
                }
            }

            DataSet dsBE = obj.open(beNo);
            DataRow headBE = dsBE.head();
            String cusCode = headBE.getString("CusCode_");
            String cardNo = headBE.getString("CardNo_");
            String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
            String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
            GetVipProductPrice price = new GetVipProductPrice(this);
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            ServiceSign svr3 = TradeServices.TAppTranOD.SelectProduct
                    .callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", headBE.getString("WHCode_"),
                            "TB_", TBType.BE.name()));

            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // An empty product result means the part cannot be sold on this sheet, so nothing is
            // added.
            if (data.eof()) {
                throw new WorkingException(Lang.as("未找到该条码对应的订单记录，无法添加！"));
            }
            // A part already on the sheet has the scanned quantity added to its existing line, so
            // repeated scans of one part never create duplicate lines. A negative quantity from a
            // return scan lowers the line instead.
            if (dsBE.locate("PartCode_", partCode)) {
                dsBE.edit();
                num += dsBE.getDouble("Num_");
                dsBE.setValue("Num_", num);
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            } else {
                dsBE.append();
                dsBE.copyRecord(data.current(), sourceFields, targetFields);
                // The unit price becomes the member price for the card number on the sheet head,
                // rounded to four decimals. The list price copied from the product is the fallback
                // input.
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####",
                        price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                // The discount is the price ratio rounded to two places, for example 8.5 / 10
                // gives 0.85. It falls back to 1 when either price is zero, which avoids a
                // division by zero.
                if (dsBE.getDouble("OriUP_") != 0 && dsBE.getDouble("GoodUP_") != 0) {
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", (dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"))));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("CorpNo_", this.getCorpNo());
                dsBE.setValue("TBNo_", beNo);
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                dsBE.setValue("Num_", num);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("SpareNum_", 0);
                dsBE.setValue("IsFree_", false);
                dsBE.setValue("OriAmount_", dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"));
                // A conversion rate of zero is forced to 1 so the auxiliary quantity below never
                // divides by zero. For example, Num_ 12 with rate 6 gives Num1_ 2.
                if (dsBE.getDouble("Rate1_") == 0)
                    dsBE.setValue("Rate1_", 1);
                dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
                dsBE.setValue("Final_", false);

                // With per-line warehouse control on, the line takes the warehouse returned for
                // the product. Otherwise it inherits the sheet head warehouse.
                if (cwCtrl) {
                    dsBE.setValue("CWCode_", data.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
            }
            // The line number is read before any delete, because the barcode record saved or
            // removed afterwards must point at this line even when the line itself was just
            // dropped.
            int it = dsBE.getInt("It_");
            // A line whose quantity falls to zero or below after a return scan is removed. The
            // comparison uses the integer value, so a fractional quantity such as 0.5 is treated
            // as 0 and the line is deleted too.
            if (dsBE.getInt("Num_") <= 0) {
                dsBE.delete();
            }
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            DataRow headIn = DataRow.of("TBNo_", beNo, "It_", it, "Barcode_", barcode);
            ServiceSign svr4;
            // The sign of the scanned quantity as passed in decides the barcode record action. num
            // has since been increased by the existing line quantity, so only oldNum still says
            // whether this was an add or a return.
            if (oldNum > 0) {
                svr4 = CustomServices.TApp171005Barcode.saveBarcode.callLocal(this, headIn);
            } else {
                svr4 = CustomServices.TApp171005Barcode.deleteBarcode.callLocal(this, headIn);
            }
            if (svr4.isFail())
                throw new WorkingException(svr4.message());
            // The cart record is refreshed with the current line count after every successful
            // save, including saves where a line was removed.
            Application.getBean(this, ShoppingImpl.class).write((ITBConfig) TBType.BE, beNo, dsBE.size());
        }
    }
}
