package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm,
	SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify");) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataSet.head().getString("TBDate_")
                    .matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取原单据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // The edited head overwrites the downloaded head, so any head field the client sends
            // wins over the stored value; fields it omits keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            dataOut.head()
                    .setValue("MakeDate_", dataOut.head().getFastDate("OutDate_"));
            String Currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 设置货部
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 订单表体上传的字段
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            // Only these body fields are taken from the client row; every other body column keeps
            // the value from the downloaded order.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_",
                    "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_",
                    "IsFree_", "BoxOriUP_")) {
                defs.add(code);
            }
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // Rows are matched by It_ against the stored order; one unknown It_ aborts the
                // whole save, so rows cannot be added through this method.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"),
                            dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Num_, OriUP_ and Num1_ are checked before copyRecord so a non-numeric value is
                // reported instead of being written into the order.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num1_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"),
                            dataSet.getString("Num1_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl) {
                    // 加入货部控制
                    if (dataSet.fields().exists("CWCode_"))
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // Unit price is rounded to the configured decimal places for orders; with
                // oriUPPoint = 3, 12.34567 becomes 12.346.
                dataOut.setValue("OriUP_",
                        Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero unit rate is stored as 1, so a missing rate counts as one base unit per
                // order unit.
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }
                double num = dataOut.getDouble("Num_");
                // A free item moves its whole quantity into SpareNum_ and carries no amount;
                // collectSpare counts these rows by SpareNum_ > 0.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // SpareNum_ is cleared on paid rows so a row switched from free back to paid
                    // no longer counts as a gift.
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        // 订单菜单：按所选币种格式化金额
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, Currency,
                                    (dataOut.getDouble("OriUP_") * num)));
                        // BoxOriAmount_ is only recalculated when multi-unit pricing is on;
                        // otherwise it keeps its stored value.
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this, Currency,
                                            dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // 非订单菜单：金额保留2位小数
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
                if (dataSet.fields().exists("cusModel_"))
                    dataOut.setValue("cusModel_",
                            dataSet.getString("cusModel_"));
                if (dataSet.fields().exists("CusPartCode_")) {
                    dataOut.setValue("CusPartCode_",
                            dataSet.getString("CusPartCode_"));
                }
                // 备注
                if(dataSet.fields().exists("remark_")){
                    dataOut.setValue("remark_",
                            dataSet.getString("remark_"));
                }
            }
            // The head total is checked after the body loop, so body amounts are already
            // recalculated when a bad total stops the save.
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format(Lang.as("总金额%s传入错误,请校验并传入数字"),
                        dataOut.head().getString("TOriAmount_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 更新表身
            ServiceSign svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // 为新增仓库切换缓存
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 保存B表备注信息
    public String saveRemarkB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify");) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataOut.append();
                // Only It_ and Remark_ are sent; the service receives no other body field.
                dataOut.copyRecord(dataSet.current(), "It_", "Remark_");
            }

            // 更新备注
            dataOut.head().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranOD.saveRemarkB.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 统计当前单据的赠品数量、金额
    public IPage collectSpare() throws IOException {
        final UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify")) {
            // An empty buffer value means the order page was not opened in this session or the
            // buffer expired.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("缓存出错，找不到要修改的销售订单单号！"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr.dataOut();
            double freeNum = 0;
            double freeAmount = 0;
            // dataOut is read from its first row without a first() call, relying on the freshly
            // returned dataset.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    freeNum += dataOut.getDouble("Num_");
                    // The gift amount uses the unit price even though stored OriAmount_ is 0 for
                    // free rows.
                    freeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }

            // Both totals are shown rounded to four decimal places.
            rm.setMessage(String.format(Lang.as("赠品数量：%s，赠品金额：%s"), Utils.roundTo(freeNum, -4),
                    Utils.roundTo(freeAmount, -4)));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Deletes the body rows whose It_ values are given in the repeated "it" request parameter,
     * then saves the order once.
     */
    public IPage deleteBody() throws IOException {
        Optional<Plugin_TFrmTranOD_deleteBody> plugins
                = PluginFactory.getPlugin(this, Plugin_TFrmTranOD_deleteBody.class);
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.modify")) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                ResultMessage rm = new ResultMessage();

                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    rm.setMessage(Lang.as("单号缓存已失效，请重新打开单据再进行此操作"));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                DataSet dsOD = obj.open(tbNo);
                String[] its = getRequest().getParameterValues("it");
                if (its != null) {
                    for (String it : its) {
                        // Numbers not found in the order are skipped silently, and duplicate
                        // numbers only delete once.
                        if (dsOD.locate("It_", it)) {
                            dsOD.delete();
                            // The plugin hook runs per deleted row, before the order is saved, so
                            // related data is removed even if obj.modify() later fails.
                            plugins.ifPresent(item -> item.deleteBody_deleteOther(this, tbNo, it));
                        }
                    }
                }

                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setMessage(Lang.as("删除成功！"));
                }
                // The result is set to true even when the save failed; the message is the only
                // sign of failure.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
        }
    }

    /**
     * Implemented by plugins that must remove data tied to a deleted order row.
     */
    public interface Plugin_TFrmTranOD_deleteBody extends Plugin {

        void deleteBody_deleteOther(IHandle handle, String tbNo, String it);
    }
}
