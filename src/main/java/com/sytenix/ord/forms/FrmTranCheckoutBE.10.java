package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.page.ExportFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.PrintBEReceiptReport;
import com.sytenix.ord.report.TranBEReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    /**
     * Adds one order detail row to the retail body, or merges it into an existing body line. It
     * throws if the product lookup fails or returns nothing, for instance when the product is
     * disabled.
     */
    private void copySPtoBE(DataRow dataRow, DataSet dsBE, String code_,
            boolean cwctrl, boolean isUseMulWh) throws WorkingException {
        ServiceSign callLocal = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", code_, "CusCode_",
                        dsBE.head().getString("CusCode_"), "CWCode_",
                        dsBE.head().getString("WHCode_")));
        if (callLocal.isFail()) {
            throw new WorkingException(callLocal.message());
        }
        DataSet dataOut = callLocal.dataOut();
        if (dataOut.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), code_));
        }
        boolean isFree = dataRow.getBoolean("IsSpare_"); // 是否赠品
        String partCode = dataRow.getString("PartCode_");
        double num_ = dataRow.getDouble("Num_");
        // Rows merge on part code and free flag; without multi-warehouse, the source order number
        // must also match, so the same part from two orders stays on two lines.
        boolean bool = isUseMulWh
                ? dsBE.locate("PartCode_;IsFree_", new Object[] { partCode, isFree })
                : dsBE.locate("PartCode_;IsFree_;SPNo_",
                        new Object[] { partCode, isFree, dataRow.getString("TBNo_") });
        if (bool) {
            // A repeated scan adds to the existing line's quantity. If the merged line is a gift,
            // its gift quantity follows the new total, e.g. 2 + 3 gives Num_ 5 and SpareNum_ 5.
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num_); // 数量
            dsBE.setValue("SpareNum_", // 赠品数量
                    isFree ? dsBE.getDouble("Num_") : 0);
        } else {
            // A new line takes It_ from its record position, so It_ only stays unique while rows
            // are appended and never removed here.
            dsBE.append();
            dsBE.copyRecord(dataRow, new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_" });
            dsBE.setValue("It_", dsBE.recNo());
            // With warehouse control on, the line takes the warehouse the product lookup returned;
            // otherwise it uses the head's warehouse.
            if (cwctrl)
                dsBE.setValue("CWCode_", dataOut.getString("CWCode_")); // 仓库
            else
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            dsBE.setValue("SPNo_", dataRow.getString("TBNo_")); // 订单号
            dsBE.setValue("PartCode_", dataRow.getString("PartCode_"));
            dsBE.setValue("GoodUP_", dataRow.getDouble("GoodUP_")); // 标准售价
            dsBE.setValue("Discount_", dataRow.getDouble("Discount_")); // 折扣
            dsBE.setValue("OriUP_", dataRow.getDouble("OriUP_")); // 售价
            dsBE.setValue("IsFree_", dataRow.getBoolean("IsSpare_")); // 赠品
            dsBE.setValue("Num_", dataRow.getDouble("Num_"));
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", dataRow.getString("Remark_")); // 备注
            dsBE.setValue("CostUP_", 0); // 成本
            dsBE.setValue("Final_", false);
            // 当前库存
            dsBE.setValue("CurStock_", dataOut.getDouble("Stock_"));
            // 关于改变售价的控制
            dsBE.setValue("UPControl_", dataOut.getString("UPControl_"));
        }
        // An empty Unit1_ means no secondary unit, so the base unit is used with rate 1 and Num1_
        // then equals Num_.
        if (!"".equals(dataRow.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", dataRow.getString("Unit1_"));
            dsBE.setValue("Rate1_", dataRow.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", dataRow.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        // The secondary quantity is the base quantity divided by the rate, e.g. 24 with a rate of
        // 12 gives 2. This runs after merging, so it reflects the summed Num_.
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

        // The amount is recomputed from the row's stored flag and price after any merge, so it
        // always matches the current Num_.
        if (dsBE.getBoolean("IsFree_")) {
            // 赠品原始金额为零
            dsBE.setValue("OriAmount_", 0);
        } else {
            // 原始金额等于单价乘以数量
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        dsBE.post();
    }

    public void exportReceiptPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", getCorpNo(), "TBNo_", tbNo)) {
            PrintBEReceiptReport export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBEReport export = new TranBEReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Makes the held retail document take effect without checkout, turns off the customer display,
     * and then redirects to sendPrint with the export key. The tbNo comes from this user's form
     * buffer, not from the request.
     */
    public IPage forcePrint() {
        UICustomPage page = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCheckoutBE")) {
            // 外部获取数据
            String tbNo = page.getValue(buff, "tbNo");
            // An empty document number means the buffer lost its value, so nothing is updated and
            // the user is sent back to the checkout page.
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            ServiceSign update_status_1 = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (update_status_1.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据生效失败，%s"), update_status_1.message()));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            // 熄灭显示屏
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
                String paylod = MqttReportTopic.Display.灭灯.payload(0.0);
                MqttReportTopic.publish(topic, paylod);
            });

            ServiceSign download = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (download.isFail(page::setMessage))
                return page;

            // These parameters form the query string that sendPrint reads. Status 1 marks the
            // document as already effective, so the draft print checks there are skipped.
            var export = new ExportFile(download.id(), download.getExportKey());
            var printer = new UrlRecord();
            printer.setSite("FrmTranCheckoutBE.sendPrint");
            printer.putParam("service", export.getService());
            printer.putParam("key", export.getKey());
            printer.putParam("tbNo", tbNo);
            printer.putParam("status", "1");
            printer.putParam("class", "TExportTranBE");
            printer.putParam("printClassName", "TRptTranBE");
            printer.putParam("type", "TranBE");// 打印类型
            printer.setId("print");
            buff.setValue("msg", Lang.as("单据未结账直接生效，并且已发送打印数据"));
            return new RedirectPage(this, printer.getUrl());
        }
    }

    /**
     * Stores the print job in the FrmSendPrint buffer and then redirects to that page. Documents
     * with status 0 are drafts and pass through two gates first.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            // 外部获取数据
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCheckoutBE?tbNo=%s", tbNo);
            String lastUrl = getRequest().getParameter("lastUrl");
            if (Utils.isEmpty(lastUrl)) {
                lastUrl = url;
            }
            if ("0".equals(status)) { // 暂存单据，判断是否允许暂存时直接打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmTranCheckoutBE")) {

                    // With report security on, a draft is never printed, whatever the document
                    // option says.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BE.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    // Otherwise a draft prints only when the BE document option allows draft
                    // printing.
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));// 打印提示信息
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", lastUrl);
            ObjectMapper mapper = new ObjectMapper();
            var params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name from the request is used as a key, with the print type as its
            // value.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("logistics", this.getRequest().getParameter("logistics"));
            params.put("cardNo", this.getRequest().getParameter("cardNo"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        // The success message goes to the checkout form's buffer, so it shows when the user
        // returns there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCheckoutBE")) {
            buff.setValue("msg", Lang.as("打印数据已发送至系统打印服务"));// 打印提示信息
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printInvoice() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = this.getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        List<Object> goods = new ArrayList<>();
        // Quantities are sent as integers, so any fractional quantity is cut off in the invoice
        // data.
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            // 编号
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            // 条码
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            // 品名规格
            good.put("DS",
                    String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            // 数量
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBE = new HashMap<>();
        // 单据日期
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        // 快递单号
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        // 联系人
        tranBE.put("contact", headOut.getString("Contact_"));
        // 电话
        tranBE.put("tel", headOut.getString("Tel_"));
        // 详细地址
        tranBE.put("addressC", headOut.getString("Address_"));
        // 线上单号
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        // 商品详情
        tranBE.put("goods", goods);
        // 送货说明
        tranBE.put("remark", headOut.getString("Remark_"));
        // 户名
        tranBE.put("company", headOut.getString("Company_"));
        // 手机号
        tranBE.put("mobile", headOut.getString("Mobile_"));
        // 详细地址 省+市+区+详细地址
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        // 详细地址
        tranBE.put("addressB", address);
        // 订单号
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 修改表体数据
     */
    public IPage modifyBody() {
        JsonPage jsonPage = new JsonPage(this);
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改零售单单身"));

        String tbNo = this.getRequest().getParameter("tbNo_");
        String field = this.getRequest().getParameter("field_");
        double value = 0;
        try {
            value = Double.parseDouble(this.getRequest().getParameter("value_"));
        } catch (NumberFormatException e) {
            return jsonPage.setResultMessage(false, Lang.as("请输入有效的数值"));
        }
        String it = this.getRequest().getParameter("it_");

        // 定义允许修改的字段
        List<String> fields = List.of("Num_", "Discount_", "OriUP_", "IsFree_");

        // Only the four listed fields can be written. Any other field name is rejected before data
        // is loaded.
        if (!fields.stream().anyMatch(item -> item.equals(field))) {
            return jsonPage.setResultMessage(false, Lang.as("非法修改的字段"));
        }

        ServiceSign loadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (loadSvr.isFail()) {
            return jsonPage.setResultMessage(false, loadSvr.message());
        }
        DataSet dsBE = loadSvr.dataOut();
        // The first fetch moves to the first row. locate then jumps to the matching It_, and break
        // stops after one row is edited. If no row matches, the unchanged data set is still saved.
        while (dsBE.fetch()) {
            if (dsBE.locate("It_", it)) {
                double goodUP = dsBE.getDouble("GoodUP_");
                // The new value is written first, so the later getDouble calls read the updated
                // number.
                dsBE.setValue(field, value); // 当前修改的字段
                /*
                 * 修改单价、折扣、数量、赠品 以目前修改的字段数据为基数，其他字段数据跟进计算
                 */
                if ("IsFree_".equals(field)) {
                    // For IsFree_, any positive value marks the line as a gift. A gift's amount is
                    // 0; otherwise the amount is the quantity times the price, rounded to 2
                    // decimals.
                    if (value > 0) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("SpareNum_", 0);
                        dsBE.setValue("OriAmount_",
                                Utils.roundTo(dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"), -2));
                    }
                    break;
                }
                boolean isFree = dsBE.getBoolean("IsFree_");
                // 如果修改的是数量字段
                if ("Num_".equals(field)) {
                    if (isFree) {
                        // 如果当前是赠品，那么赠品数量也要一并更新
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        double amount = value * dsBE.getDouble("OriUP_"); // 原币金额 = 数量 * 原币单价
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
                // 如果修改的是折扣比例字段
                if ("Discount_".equals(field)) {
                    // The price is the standard price times the discount, e.g. 50 at 0.8 gives 40;
                    // with 3 pieces the amount is 120.
                    double oriUP = goodUP * value; // 原币单价 = 原始单价 * 折扣
                    double num = dsBE.getDouble("Num_"); // 数量
                    double amount = num * oriUP; // 原币金额 = 数量 * 原币单价
                    dsBE.setValue("OriUP_", oriUP);
                    if (isFree) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
                // 如果修改的是售价
                if ("OriUP_".equals(field)) {
                    // The discount is the price divided by the standard price, rounded to 2
                    // decimals, e.g. 45 / 50 gives 0.9. A zero standard price makes the division
                    // undefined.
                    double discount = Utils.roundTo(value / goodUP, -2); // 折扣 = 售价 / 原始单价
                    double num = dsBE.getDouble("Num_"); // 数量
                    double amount = num * value; // 原币金额 = 数量 * 原币单价
                    dsBE.setValue("Discount_", discount);
                    if (isFree) {
                        dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                        dsBE.setValue("OriAmount_", 0);
                    } else {
                        dsBE.setValue("OriAmount_", amount);
                    }
                    break;
                }
            }
        }

        ServiceSign modifySvr = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
        if (modifySvr.isFail()) {
            return jsonPage.setResultMessage(false, modifySvr.message());
        }

        // The line is read back after saving, so the response shows the values the service stored.
        // If the line is not found, an empty row is returned.
        ServiceSign reloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            return jsonPage.setResultMessage(false, reloadSvr.message());
        }
        DataSet dataSet = reloadSvr.dataOut();
        DataRow dataBody = new DataRow();
        while (dataSet.fetch()) {
            if (dataSet.locate("It_", it)) {
                dataBody = dataSet.current();
                break;
            }
        }
        jsonPage.put("dataBody", dataBody.json());

        // The display shows the stored unit price of the edited line.
        double oriUP = dataBody.getDouble("OriUP_");
        getMachineCode().ifPresent(machineCode -> {
            var topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttReportTopic.publish(topic, MqttReportTopic.Display.单价.payload(oriUP));
        });

        return jsonPage.setResultMessage(true, Lang.as("修改成功"));
    }

    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = this.getRequest().getParameter("eSuccess");
        String iSuccess = this.getRequest().getParameter("iSuccess");
        // The call is rejected only when both lists are empty. Each list holds comma-separated
        // document numbers.
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, Lang.as("单据为空！"));
        }

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        // Blank entries and repeated numbers are skipped, so each document appears once.
        for (String string : eSuccess.split(",")) {
            if (!"".equals(string) && !dataIn.locate("TBNo_", string)) {
                dataIn.append();
                dataIn.setValue("TBNo_", string);
                dataIn.setValue("IsElectronic_", 1); // 1-是，0-否
            }
        }
        // A document in both lists shares one row with both flags set. Documents found only here
        // get just the invoice flag.
        for (String string : iSuccess.split(",")) {
            if (!"".equals(string)) {
                if (!dataIn.locate("TBNo_", string)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", string);
                }
                dataIn.setValue("IsInvoice_", 1); // 1-是，0-否
            }
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, Lang.as("操作成功！"));
    }

    /**
     * Picks the machine code for display messages: the row flagged as last used, or else the first
     * row. If no print machine is registered, the result is empty.
     */
    private Optional<String> getMachineCode() {
        var dataOut = ((ApiSendPrint) CspServer.target(ApiSendPrint.class)).downloadPrint(this,
                DataRow.of("CorpNo_", getCorpNo(), "UserCode_", getUserCode()));
        if (dataOut.eof()) {
            return Optional.empty();
        }

        String machineCode = dataOut.getString("MachineCode_");
        // Reading restarts from the first row because the default was taken from the current row
        // before the loop.
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return Optional.of(machineCode);
    }

    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmTranCheckoutBE", "FrmTranCheckoutBE.exportDetail");
    }

    public String _call(String cmd) throws Exception {
        return super.callDefault(cmd);
    }
}
