package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.ord.custom.KdApiEOrderDemo;
import com.sytenix.ord.custom.KdElectronicReturn;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {
    private static final List<String> logistics = new ArrayList<>();

    /**
     * 批量读取零售单的电子面单打印数据
     */
    public IPage printElecOrder() {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        // Numbers are split on commas only, with no trimming, so each piece goes to the service
        // exactly as sent. "A,B" gives two lookups, "A, B" looks up " B".
        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        // Failures are keyed by order number, so a number listed twice with two failures keeps
        // only the later reason. A HashMap gives no fixed order for the report lines.
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataRow record = svr.dataOut().head();

            Map<String, Object> tranBE = new HashMap<>();
            String pringName = record.getString("PrintName_");
            String logistics = record.getString("Logistics_");
            String fastMail = record.getString("FastMail_");
            if ("".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号不允许为空"));
                continue;
            }
            String template = record.getString("Template_");
            if ("".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单不允许为空"));
                continue;
            }

            tranBE.put("printName", pringName);
            tranBE.put("logistics", logistics);
            tranBE.put("printTemplate", template);
            List<Object> goods = new ArrayList<>();
            // The detail rows are read through the same data set whose head was read above. Each
            // row becomes one goods entry, and the description and spec are joined as "Desc,Spec".
            while (svr.dataOut().fetch()) {
                Map<String, Object> good = new HashMap<>();
                good.put("partCode", svr.dataOut().getString("PartCode_"));
                good.put("CW", svr.dataOut().getString("DefaultCW_"));
                good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
                good.put("num", svr.dataOut().getInt("Num_"));
                goods.add(good);
            }
            // getFastDate gives the date part only, so the printed date carries no time of day.
            tranBE.put("TBDate", record.getFastDate("TBDate_").toString());
            tranBE.put("fastMail", fastMail);
            tranBE.put("shopName", record.getString("ShopName_"));
            tranBE.put("contact", record.getString("Contact_"));
            tranBE.put("tel", record.getString("Tel_"));
            tranBE.put("addressC", record.getString("Address_"));
            tranBE.put("manageNo", record.getString("ManageNo_"));
            tranBE.put("goods", goods);
            tranBE.put("remark", record.getString("Remark_"));
            tranBE.put("company", record.getString("Company_"));
            tranBE.put("mobile", record.getString("Mobile_"));

            // The four parts are joined with no separator. For example, a province, city, area and
            // street become one unbroken string, and an empty part just drops out.
            String address = String.format("%s%s%s%s", record.getString("ProvinceName"), record.getString("CityName"),
                    record.getString("ExpAreaName"), record.getString("Address"));

            tranBE.put("addressB", address);
            tranBE.put("tbNo", record.getString("TBNo_"));
            // An order counts as a success only once fastMail and template are both present.
            // Orders that fail never add anything to tranBEs.
            success.add(tbNo);
            tranBEs.add(tranBE);
        }

        StringBuilder builder = new StringBuilder();
        // This summary goes back with result true even when every order failed. Callers must read
        // the counts in the message to tell success from failure.
        builder.append(String.format(Lang.as("打印成功 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("打印失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }

        Map<String, Object> result = new HashMap<>();
        // Result stays true because partial success is normal here. Per-order errors travel only
        // inside the message text.
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;

    }

    @Deprecated
    public IPage getElecOrder() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataRow record = svr.dataOut().head();
            String fastMail = record.getString("FastMail_");
            String template = record.getString("Template_");
            String logistics = record.getString("Logistics_");
            // This path only requests a new waybill. Orders that already have a tracking number or
            // template are refused, so nothing stored gets overwritten.
            if (!"".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号已存在"));
                continue;
            }

            if (!"".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单已存在"));
                continue;
            }

            //获取物流单号
            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(this.getCorpNo());
            // The request is built from the whole data set, so head and detail rows both go to the
            // courier call.
            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (kdr.getSuccess()) {
                fastMail = kdr.getOrder().getLogisticCode();
                template = kdr.getPrintTemplate();
                //回写物流单号、打印模板
                LocalService svr1 = new LocalService(this, TradeServices.TAppTranBE.modifyFastMail.id());
                DataRow headIn = svr1.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("FastMail_", fastMail);
                headIn.setValue("Logistics_", logistics);
                headIn.setValue("Template_", template);
                if (svr1.exec()) {
                    success.add(tbNo);
                } else
                    fail.put(tbNo, svr1.message());

            } else
                fail.put(tbNo, kdr.getResultCode() + "：" + kdr.getReason());
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("成功获取快递单号 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("快递单号获取失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }


        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        // tranBEs is never filled on this path. The client gets the new numbers only from the
        // message counts.
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 打印发票
     */
    public IPage printInvoice() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        // An unknown or failing order number ends the whole request with the service's message,
        // since this handles a single order.
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }

        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBE = new HashMap<>();
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        tranBE.put("contact", headOut.getString("Contact_"));
        tranBE.put("tel", headOut.getString("Tel_"));
        tranBE.put("addressC", headOut.getString("Address_"));
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        tranBE.put("goods", goods);
        tranBE.put("remark", headOut.getString("Remark_"));
        tranBE.put("company", headOut.getString("Company_"));
        tranBE.put("mobile", headOut.getString("Mobile_"));

        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));

        tranBE.put("addressB", address);
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        // Status_ is sent next to the data so the client can decide how to treat the invoice for
        // the order's current state.
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage modifySelect() {
        // The buffer is per user and per form. Messages put here are shown after the redirect back
        // to the order list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            // No ticked boxes arrive as null, not as an empty array, so both cases are checked.
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", Lang.as("没有选中要生效的零售单"));
                return new RedirectPage(this, "TFrmTranBE");
            }

            int failCount = 0;
            int successCount = 0;
            for (String tbNo : tbNos) {
                // Every selected order is set to Status_ 1 on its own call. One failure does not
                // stop the rest; it only adds to the fail count.
                ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this, DataRow.of("Status_", 1,
                        "TBNo_", tbNo));
                if (svr.isFail())
                    failCount++;
                else
                    successCount++;
            }
            String msg = String.format(Lang.as("成功生效%s条，失败%s条"), successCount, failCount);
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranBE");
    }

    public IPage logistics() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改物流"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请正确的填写零售单的物流信息"));


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            // The order numbers to edit are read from the user buffer, not from this request.
            // Reaching this page without them set first sends the user back with an error.
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的零售单"));
                return new RedirectPage(this, "TFrmTranBE");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("TFrmTranBE.logistics");
            new StringField(form, Lang.as("物流公司"), "logistics")
                    .setPlaceholder(Lang.as("物流公司不允许为空"))
                    .setDialog("showLogisticsDialog").setAutofocus(true);
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','logistics','TFrmTranBE.logistics')", form.getId()));

            String submit = getRequest().getParameter("opera");
            // With no "opera" parameter, the request only shows the form. Saving happens only on
            // the submit posted by the footer button.
            if (submit == null)
                return jspPage;

            String logistics = getRequest().getParameter("logistics");
            if (logistics == null || "".equals(logistics)) {
                buff.setValue("msg", Lang.as("物流公司不允许为空！"));
                return new RedirectPage(this, "TFrmTranBE");
            }
            String[] tbNos = str.split(",");
            List<String> listSuccess = new ArrayList<>();
            List<String> listFail = new ArrayList<>();

            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranBE.modifyLogistics.callLocal(this, DataRow.of("TBNo_", tbNo, "Logistics_", logistics));
                if (svr.isFail())
                    listFail.add(tbNo);
                else {
                    // With a repeated order number, an earlier failure keeps a later success out
                    // of the success list. A repeated success is still counted twice.
                    if (!listFail.contains(tbNo))
                        listSuccess.add(tbNo);
                }
            }
            String msg = String.format(Lang.as("修改物流公司：成功%s单，失败%s单，"), listSuccess.size(), listFail.size());
            if (listFail.size() > 0)
                msg = String.format(Lang.as("%s失败的为：%s"), msg, String.join(",", listFail));
            buff.setValue("msg", msg);
        }

        return new RedirectPage(this, "TFrmTranBE");
    }

    /**
     * 使用接口获取电子面单
     */
    public IPage getWaybill() throws DataException {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str");
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            //读取零售单数据
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            // 检查明细
            DataSet dataSet = svr.dataOut();
            // An order with no detail rows cannot be sent to a courier, so it is refused before
            // the address check.
            if (dataSet.eof()) {
                fail.put(tbNo, Lang.as("单身没有商品数据"));
                continue;
            }
            // 检查收件地址
            DataRow record = dataSet.head();
            String address = record.getString("Address_");
            // Utils.isEmpty is used here, not the plain "" check used for the fields below.
            if (Utils.isEmpty(address)) {
                fail.put(tbNo, Lang.as("收件地址不允许为空"));
                continue;
            }
            String fastMail = record.getString("FastMail_");
            if (!"".equals(fastMail)) {
                fail.put(tbNo, Lang.as("物流单号已存在"));
                continue;
            }

            String template = record.getString("Template_");
            if (!"".equals(template)) {
                fail.put(tbNo, Lang.as("电子面单已存在"));
                continue;
            }

            String logistics = record.getString("Logistics_");
            String logisticsCode = record.getString("LogisticsCode_");
            // The courier implementation is chosen by LogisticsCode_, so a courier company must be
            // set on the order before a waybill can be requested.
            if (Utils.isEmpty(logisticsCode)) {
                fail.put(tbNo, Lang.as("请先选择物流公司"));
                continue;
            }

            // 获取物流单号
            String shopCode = record.getString("ShopCode_");
            // The factory picks a courier implementation from the company code and the shop code,
            // so each shop can use its own courier account.
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, shopCode);
            if (!express.send(svr.dataOut())) {
                fail.put(tbNo, express.getMessage());
                continue;
            }
            fastMail = express.getFastMail();
            // send can return true and still leave out a tracking number or template. Both are
            // checked so an incomplete reply is never written back.
            if (fastMail == null) {
                fail.put(tbNo, Lang.as("获取物流单号失败"));
                continue;
            }
            template = express.getTemplate();
            if (template == null) {
                fail.put(tbNo, Lang.as("获取打印数据失败"));
                continue;
            }
            String buildText = express.getBuildText();

            // 回写物流单号、打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBE.modifyFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", template);
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec())
                fail.put(tbNo, svr1.message());
            else
                success.add(tbNo);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("成功获取快递单号 %d 单"), success.size())).append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("快递单号获取失败 %d 单"), fail.size())).append("<br/>");
            for (String key : fail.keySet())
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), key, fail.get(key))).append("<br/>");
        }

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        // tranBEs is always empty on this path. The message carries the per-order outcome.
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }
}
