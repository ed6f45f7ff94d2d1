package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * Adds a one-off whole-order discount line, usually to drop small change, to the sales order
     * whose number is held in the user's form buffer.
     */
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("临时优惠"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // Without the user option the page redirects back to the edit form and leaves the
            // notice in the buffer, where the target page can show it.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as(
                        "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            var form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmTranBC.tempPreferential");
            form.setId("append");

            // The order number is read from the request or the shared "TFrmTranBC.modify" buffer,
            // so all three pages here work on the order opened in the edit form.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsBC = svr.dataOut();
            var record = svr.dataOut().head();
            form.setRecord(record);

            // The discount product "{03}" is checked through InputCoupon before anything is
            // written, and the page stops on the service's message if the check fails.
            svr = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 当前金额
            DoubleField fdOriAmount_ = new DoubleField(form, Lang.as("当前金额"), "TOriAmount_");
            fdOriAmount_.setReadonly(true);
            StringField fdPreferential = new StringField(form, Lang.as("优惠减扣"), "preferentialAmount");
            // 优惠原因
            StringField fdSubject = new StringField(form, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            // Fields are read from the request before the 'opera' check, so a first visit shows
            // the form and a submit is validated against what was typed.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            String subject = fdSubject.getString();
            // Input that cannot be parsed becomes 0 and is rejected below as an incorrect amount.
            // A negative entry is not rejected and turns into a positive line.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if (amount == 0) {
                jspPage.setMessage(Lang.as("请输入正确的金额！"));
                return jspPage;
            }
            if ("".equals(subject)) {
                jspPage.setMessage(Lang.as("请填写优惠原因！"));
                return jspPage;
            }

            // The coupon record is appended before the order is modified, so if the modify call
            // fails afterward the coupon entry remains.
            svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 手填仓别
            String cwCode = getRequest().getParameter("localWHStock");
            if (cwCode == null || "".equals(cwCode)) {
                cwCode = DefaultCWCode.getString(this);
            }

            // 写入优惠金额数据
            dsBC.append();
            dsBC.setValue("Desc_", Lang.as("减：优惠金额"));
            dsBC.setValue("Spec_", "");
            dsBC.setValue("GoodUP_", -amount);
            dsBC.setValue("OriUP_", -amount);
            dsBC.setValue("Discount_", 1);
            dsBC.setValue("Unit_", Lang.as("元"));
            dsBC.setValue("SpareNum_", 0);
            dsBC.setValue("Num_", 1);
            dsBC.setValue("UPControl_", -3);
            dsBC.setValue("Remark_", subject);
            dsBC.setValue("MakeNum_", 0);
            dsBC.setValue("InNum_", 0);
            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
            // It_ takes the record number of the newly appended row, so it follows the existing
            // lines in sequence.
            dsBC.setValue("It_", dsBC.recNo());
            dsBC.setValue("TBNo_", buff.getString("tbNo"));
            dsBC.setValue("PartCode_", "{03}"); // 优惠金额商品代码
            // The request warehouse is used first, then the company default, and only if both are
            // empty the header's WHCode_.
            dsBC.setValue("CWCode_", (cwCode == null || "".equals(cwCode)) ? dsBC.head().getString("WHCode_") : cwCode); // 仓别
            dsBC.setValue("Final_", false);
            dsBC.setValue("IsFree_", false);
            dsBC.setValue("CurStock_", 0);
            dsBC.setValue("OriAmount_", -amount);
            dsBC.setValue("Rate1_", 1);
            dsBC.setValue("Num1_", 1);

            // 更新主单上面的金额
            SumRecord sum = new SumRecord(dsBC);
            sum.addField("OriAmount_").run();
            dsBC.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
            // The whole order, with the header and all lines, is sent back in a single modify
            // call, and the user returns to the edit page only when the save succeeds.
            svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
        }
    }

    /**
     * Lists the lines of the cached sales order whose stock in their own warehouse is not above
     * zero, and on the 'delete' action removes the ticked lines and saves the order through the
     * modify service.
     */
    public IPage stockCheck() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("库存检查"));
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("当前页面主要用于检测销售单中可用库存为零的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBC = svr.dataOut();

            // 获取库存
            DataSet dataIn = new DataSet();
            while (dsBC.fetch()) {
                dataIn.append().setValue("It_", dsBC.getInt("It_"))
                        .setValue("PartCode_", dsBC.getString("PartCode_"))
                        .setValue("CWCode_", dsBC.getString("CWCode_"));
            }
            svr = TradeServices.TAppTranBC.GetWHCodeStock.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 去掉库存大于零的商品
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            // Deleting the current record inside fetch() must keep the loop on the next row; every
            // row with CurStock_ above zero is dropped here, so only rows at or below zero reach
            // the grid.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("CurStock_") > 0) {
                    dataOut.delete();
                } else {
                    // dataOut holds only It_, PartCode_, CWCode_ and CurStock_ from the stock
                    // service, so the order line with the same It_ supplies the descriptive and
                    // price columns shown in the grid.
                    if (dsBC.locate("It_", dataOut.getInt("It_"))) {
                        dataOut.copyRecord(dsBC.current(),
                                new String[] { "PartCode_", "Desc_", "Spec_", "CWCode_", "Rate1_", "Num1_", "GoodUP_",
                                        "Discount_", "OriUP_", "OriAmount_", "IsFree_", "OutNum_", "Num_" });
                        dsBC.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                    }
                }
            }

            // Rewinds after the filter loop so that eof() reports whether any row survived and the
            // grid starts from the first row.
            dataOut.first();
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("当前没有库存小于或等于0的商品！"));
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form1");
            acform.setAction("TFrmTranBC.stockCheck");
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", acform.getId()));
            footer.setCheckAllTargetId("checkPartCode");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((rs, html) -> html.print(
                    "<input type=\"checkbox\" name=\"checkPartCode\"value=\"%s\"/>",
                    rs.getString("It_")));
            StringField it = new StringField(grid, Lang.as("序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("仓别 "), "CWCode_", 2);
            DoubleField col3 = new DoubleField(grid, Lang.as("仓储量 "), "CurStock_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("包装量 "), "Rate1_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("件数 "), "Num1_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            DoubleField col7 = new DoubleField(grid, Lang.as("标准价 "), "GoodUP_", 2);
            DoubleField col8 = new DoubleField(grid, Lang.as("折数 "), "Discount_", 2);
            DoubleField col9 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            DoubleField col10 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            BooleanField col11 = new BooleanField(grid, Lang.as("赠品 "), "IsFree_", 1);
            DoubleField col12 = new DoubleField(grid, Lang.as("已出数量 "), "OutNum_", 2);

            String delete = getRequest().getParameter("opera");
            if (delete != null && !"".equals(delete)) {
                // 删除选中的商品行
                String[] its = getRequest().getParameterValues("checkPartCode");
                if (its != null) {
                    for (var item : its) {
                        // Checkbox values are It_ numbers, so a ticked row that no longer exists
                        // in the downloaded order is skipped rather than failing.
                        if (dsBC.locate("It_", item)) {
                            dsBC.delete();
                        }
                    }
                    // The remaining lines are copied into a fresh DataSet with the old header, so
                    // deleted rows are not sent to modify. TOriAmount_ is rebuilt from scratch;
                    // for example, lines of 120 and -5 give 115.
                    DataSet dataIn2 = new DataSet();
                    dataIn2.head().copyValues(dsBC.head());
                    double TOriAmount = 0;
                    dsBC.first();
                    while (dsBC.fetch()) {
                        dataIn2.append();
                        // An empty field list passes no names to copyRecord, and the whole current
                        // line is copied.
                        dataIn2.copyRecord(dsBC.current(), new String[0]);
                        TOriAmount = TOriAmount + dsBC.getDouble("OriAmount_");
                    }
                    dataIn2.head().setValue("TOriAmount_", TOriAmount);
                    svr = TradeServices.TAppTranBC.modify.callLocal(this, dataIn2);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        buff.setValue("msg", Lang.as("小于或等于0的商品库存删除成功！"));
                        return new RedirectPage(this, "TFrmTranBC.modify");
                    }
                } else {
                    jspPage.setMessage(Lang.as("请选择需要删除的商品！"));
                }
            }

            // The multi-line grid layout is built only for phones; other clients use the grid's
            // default column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists products that can replace the cached part on the current order and passes the chosen
     * code to productReplaceSave.
     */
    public IPage productReplace() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        jspPage.getHeader().addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        jspPage.getHeader().setPageTitle(Lang.as("商品替用"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(Lang.as("请选择您想要替换的商品。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存过期，请重新操作！"), "".equals(tbNo));

            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBC = svr.dataOut();
            var record = svr.dataOut().head();

            // The warehouse of the first order line with this part is used to look up substitutes;
            // if the part is not on the order, an empty warehouse is sent.
            String cwCode = "";
            if (dsBC.locate("PartCode_", partCode)) {
                cwCode = dsBC.getString("CWCode_");
            }

            // 获取可替用的商品
            svr = TradeServices.TAppTranOD.getPartCodeReplace
                    .callLocal(this, DataRow.of("CWCode_", cwCode, "PartCode_", partCode, "CusCode_",
                            record.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmTranBC.productReplace");
            footer.addButton(Lang.as("替用"), String.format("javascript:submitForm('%s', 'modify')", acForm.getId()));

            DataGrid grid = jspPage.createGrid(acForm, dataSet);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((rs, html) -> html.print(
                    "<input type=\"radio\" id=\"radioCode\" name=\"radioCode\" value=\"%s\"/>",
                    rs.getString("Code_")));

            StringField col1 = new StringField(grid, Lang.as("商品品牌 "), "Brand_", 3);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col2.setShortName("");
            PartClassField col3 = new PartClassField(grid, Lang.as("商品类别 "), "Class1_", 6);
            DoubleField col4 = new DoubleField(grid, Lang.as("总库存 "), "Stock_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("标准价 "), "GoodUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("折数 "), "Discount_", 2);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            RadioField col8 = new RadioField(grid, Lang.as("单价受控 "), "UPControl_", 7);
            col8.add(Lang.as("允许代理商、专卖店修改售价"), Lang.as("不允许代理商、专卖店修改售价"));
            StringField col9 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);

            String modify = getRequest().getParameter("opera");
            if ("modify".equals(modify)) {
                String newCode = getRequest().getParameter("radioCode");
                if (newCode != null && !"".equals(newCode)) {
                    // productReplaceSave receives the downloaded order, the candidate list and
                    // that warehouse, and its page is returned in place of this one.
                    return productReplaceSave(dsBC, dataSet, cwCode, newCode);
                } else {
                    jspPage.setMessage(Lang.as("请先选择一个替用的商品！"));
                }
            }

            // 手机端布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 获取上一页的msg用来显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
