package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.api.cainiao.link.print.custom.CloudCustomData;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintContent;
import com.sytenix.api.cainiao.link.print.custom.CloudPrintProduct;
import com.sytenix.api.shunfeng.order.create.SFLaaSOrderCreateRequest;
import com.sytenix.api.shunfeng.print.SFLaaSLogisticsPrint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.api.taobao.LogisticsBrowserPrint;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    @Autowired
    private DitengOss ditengOss;

    private static final List<String> logistics = new ArrayList<>();

    /**
     * msg://云打印
     */
    public IPage cloudPrint() throws ServiceExecuteException, WorkingException {
        JsonPage jsonPage = new JsonPage(this);
        String str = getRequest().getParameter("str"); // 零售单多个单号用,分隔
        // Only an exact empty string is rejected. A missing parameter is not caught here and makes
        // split below fail.
        if ("".equals(str))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        // Numbers are not trimmed or deduplicated. Each piece, including a repeated number, is
        // looked up and printed separately.
        String[] tbNos = str.split(",");

        // 用map保存打印失败的单号
        Map<String, String> fail = new HashMap<>(); // 保存打印失败的单号及原因
        // 电子面单数据
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        // 发票数据
        List<Object> tranBEs = new ArrayList<>();

        // 1.根据单号获取零售单的所有信息
        int success = 0;
        for (String tbNo : tbNos) {
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
            } else {
                DataSet dataSet = svr.dataOut();
                DataRow record = dataSet.head();
                Map<String, Object> tranBE = new HashMap<>();
                String cloudPrinter = record.getString("PrintName_"); // 云打印机名称
                String fastMail = record.getString("FastMail_"); // 快递公司单号
                // This local variable shadows the static field of the same name. Everything below
                // in this loop reads the record's Logistics_ value, not the shared list.
                String logistics = record.getString("Logistics_"); // 物流信息
                if ("".equals(fastMail)) {
                    fail.put(tbNo, Lang.as("物流单号不允许为空"));
                } else {
                    String standard = record.getString("Template_"); // 打印模板API
                    if ("".equals(standard)) {
                        fail.put(tbNo, Lang.as("打印数据不允许为空"));
                    } else {
                        CloudCustomData<CloudPrintProduct> data = new CloudCustomData<>();
                        // 订单的买家留言
                        ServiceSign tranOC = TradeServices.TAppTranOC.getOcByManageNo.callLocal(this, DataRow.of("ManageNo_", record.getString("ManageNo_")));
                        // The buyer message is optional. A failed or empty lookup just leaves the
                        // customer remark unset, and the label still prints.
                        if (tranOC.isOk() && !tranOC.dataOut().eof() && tranOC.dataOut().current().hasValue("BuyerMessage_")) {
                            data.setCus_remark(tranOC.dataOut().getString("BuyerMessage_")); // 买家留言
                        }
                        data.setRemark(record.getString("Remark_")); // 配送备注
                        List<Object> goods = new ArrayList<>(); // 商品数据
                        // Rows after the head are the goods lines. Each one feeds both the label
                        // product list and the invoice goods list.
                        while (dataSet.fetch()) {
                            String partCode = dataSet.getString("PartCode_"); // 商品代码
                            String location = dataSet.getString("DefaultCW_"); // 商品所在库位
                            String desc = dataSet.getString("Desc_"); //商品名称
                            String spec = dataSet.getString("Spec_"); //商品规格
                            String num = dataSet.getString("Num_"); // 商品数量
                            // 初始化商品信息
                            Map<String, Object> good = new HashMap<>();
                            good.put("partCode", partCode);
                            good.put("CW", location);
                            good.put("DS", String.format("%s,%s", desc, spec));
                            good.put("num", num);
                            goods.add(good);
                            // partCode 中的 { 前需加上引号
                            if (partCode.contains("{")) {
                                partCode = partCode.replace("{", "\"{");
                            }
                            // The print line joins name and spec only when spec is non-empty. The
                            // invoice "DS" field above always formats "desc,spec", so an empty
                            // spec there leaves a trailing comma.
                            if (!Utils.isEmpty(spec)) {
                                desc = String.join(",", desc, spec);
                            }
                            CloudPrintProduct item = CloudPrintProduct.builder()
                                    .it(dataSet.recNo() + ")")
                                    .code(partCode)
                                    .desc(desc)
                                    .location(location)
                                    .num("*" + num)
                                    .build();
                            data.add(item);
                        }
                        String logisticsCode = record.getString("LogisticsCode_");
                        // 顺丰面单须单独打印
                        if ("SF".equals(logisticsCode)) {
                            fail.put(tbNo, Lang.as("顺丰面单请单独打印"));
                        } else {
                            String customTemplateUrl = record.getString("CustomTemplateUrl_");// 获取自定义模板URL
                            // 如果自定义模板URL不为空,则获取自定义模板
                            String custom = "";
                            // The custom template is filled only when a URL is configured.
                            // Otherwise an empty string is passed to buildText.
                            if (!Utils.isEmpty(customTemplateUrl)) {
                                custom = CloudPrintContent.buildData(customTemplateUrl, data);
                            }
                            // 2.拼接好云打印字符串
                            String content = CainiaoLogisticsPrint.buildText(tbNo, cloudPrinter, fastMail, standard, custom);
                            prints.add(new LogisticsBrowserPrint(tbNo,logisticsCode,content));

                            // 3.1 快递单打印成功后，通知前台打印发票
                            String invoicePrintName = record.getString("InvoicePrintName_");
                            tranBE.put("printName", invoicePrintName);
                            tranBE.put("logistics", logistics);
                            tranBE.put("printTemplate", standard);
                            String ocPayTime = record.getString("OCPayTime_");
                            String ocCreate = record.getString("OCAppDate_");
                            // The creation time shown on the invoice uses the order pay time
                            // first, then the order creation date. Only when both are empty does
                            // it fall back to this document's own date, tagged "(BE)".
                            if (Utils.isEmpty(ocPayTime)) {
                                ocPayTime = ocCreate;
                            }
                            String beAppDate = record.getString("AppDate_") + " (BE)";
                            tranBE.put("createTime", Utils.isEmpty(ocPayTime) ? beAppDate : ocPayTime);
                            tranBE.put("printTime", new Datetime().toString());
                            tranBE.put("fastMail", fastMail);
                            tranBE.put("shopName", record.getString("ShopName_"));
                            tranBE.put("contact", record.getString("Contact_"));
                            tranBE.put("tel", record.getString("Tel_"));
                            tranBE.put("addressC", record.getString("Address_"));

                            // 打印发票所需信息
                            tranBE.put("manageNo", record.getString("ManageNo_"));
                            tranBE.put("goods", goods);
                            tranBE.put("remark", record.getString("Remark_"));
                            tranBE.put("company", record.getString("Company_"));
                            tranBE.put("mobile", record.getString("Mobile_"));
                            String address = String.format("%s%s%s%s", record.getString("ProvinceName"), record.getString("CityName"), record.getString("ExpAreaName"), record.getString("Address"));
                            tranBE.put("addressB", address);
                            tranBE.put("tbNo", record.getString("TBNo_"));
                            tranBEs.add(tranBE);

                            // 2.2 通知电商平台推送物流
                            TranBELogistics logisticsOnline = new TranBELogistics(this);
                            // A failed platform push records the reason in fail, but the order
                            // still counts as printed. Its label and invoice data have already
                            // been added, so the same order can appear in both the success count
                            // and the failure list.
                            if (!logisticsOnline.push(tbNo))
                                fail.put(tbNo, logisticsOnline.getMessage());
                            success++;
                        }
                    }
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Lang.as("打印成功 %d 单"), success));
        builder.append("<br/>");
        if (fail.size() > 0) {
            builder.append(String.format(Lang.as("打印失败 %d 单"), fail.size()));
            builder.append("<br/>");
            for (Map.Entry<String, String> item : fail.entrySet()) {
                builder.append(String.format(Lang.as("订单 %s，原因 %s"), item.getKey(), item.getValue()));
                builder.append("<br/>");
            }
        }
        Map<String, Object> result = new HashMap<>();
        // The overall result is always true, even when every order failed. Per-order failures are
        // reported only through the message text.
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("prints", prints);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * msg://更新零售单的快递单与发票打印记录
     */
    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = getRequest().getParameter("eSuccess"); //快递单成功打印
        String iSuccess = getRequest().getParameter("iSuccess"); // 发票单成功打印
        // The request is refused only when both lists are exactly empty. If only one parameter is
        // missing, split on null fails below.
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, Lang.as("单据为空！"));
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();

        // 标记打印快递单成功
        for (String tbNo : eSuccess.split(",")) {
            if (!"".equals(tbNo)) {
                // A number already added by an earlier entry is not appended again. This keeps one
                // row per document in dataIn.
                if (!dataIn.locate("TBNo_", tbNo)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                    // IsElectronic_ is set only when the row is newly added in this loop. Every
                    // row from the e-list is new at this point, so each one gets the flag.
                    dataIn.setValue("IsElectronic_", 1);
                }
            }
        }
        // 标记发票打印成功
        for (String tbNo : iSuccess.split(",")) {
            if (!"".equals(tbNo)) {
                if (!dataIn.locate("TBNo_", tbNo)) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                }
                // This runs for both new and existing rows. A document present in both lists ends
                // up with both flags on a single row.
                dataIn.setValue("IsInvoice_", 1);
            }
        }
        if (!svr.exec())
            return jsonPage.setResultMessage(false, svr.message());
        else
            return jsonPage.setResultMessage(true, Lang.as("操作成功！"));
    }

    /**
     * 重新推送零售单的快递数据到电商平台
     */
    public IPage resetLogistics() throws ServiceExecuteException {
        // The message is stored in the user's form buffer and shown after the redirect. The try
        // block closes the buffer before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号不允许为空"));
                return new RedirectPage(this, "TFrmTranBE");
            }
            TranBELogistics logistics = new TranBELogistics(this);
            if (logistics.push(tbNo))
                buff.setValue("msg", Lang.as("快递数据已推送到线上平台，请前往电商平台确认快递是否更新"));
            else
                buff.setValue("msg", logistics.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBE");
    }

    /**
     * msg://顺丰电子面单
     */
    public IPage printSFLaaS() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo"); // 零售单号
        if (Utils.isEmpty(tbNo)) {
            return jsonPage.setResultMessage(false, Lang.as("零售单号不允许为空"));
        }
        // 1.获取顺丰电子面单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());
        DataSet dataSet = svr.dataOut();
        DataRow record = dataSet.head();
        String fastMail = record.getString("FastMail_"); // 快递单号
        // 1.1 查询电子面单信息
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "t_o2o_electronictemplage");
        // Quotes are doubled because the value is formatted straight into the SQL text.
        cdsTmp.add("where CorpNo_='%s' and FastMail_='%s'", getCorpNo(), fastMail.replace("'", "''"));
        cdsTmp.open();
        if (cdsTmp.eof())
            return jsonPage.setResultMessage(false, Lang.as("当前订单未获取电子面单信息"));

        // 1.2 电子面单已打印的次数
        int printNum = cdsTmp.getInt("IsElectronic_");
        // 1.3 取精简打印字段OssUrl_
        String ossUrl = cdsTmp.getString("OssUrl_");
        // With no stored OSS file yet, this call asks the SF service to produce one, and the
        // method then reports failure. The user retries after the file has been stored, and only
        // that retry increments the counters and returns the URL.
        if (Utils.isEmpty(ossUrl)) {
            try {
                SFLaaSOrderCreateRequest.ContactInfo sender = new SFLaaSOrderCreateRequest.ContactInfo();
                sender.setCompany(record.getString("Company_"));
                sender.setContact(record.getString("UserName_"));
                sender.setTel(record.getString("Mobile_"));
                sender.setProvince(record.getString("ProvinceName"));
                sender.setCity(record.getString("CityName"));
                sender.setCounty(record.getString("ExpAreaName"));
                sender.setAddress(record.getString("Address"));
                // 收货人信息
                SFLaaSOrderCreateRequest.ContactInfo recipient = new SFLaaSOrderCreateRequest.ContactInfo();
                recipient.setContact(record.getString("Contact_"));
                recipient.setTel(record.getString("Tel_"));
                recipient.setProvince(record.getString("Area1_"));
                recipient.setCity(record.getString("Area2_"));
                recipient.setCounty(record.getString("Area3_"));
                recipient.setAddress(record.getString("Address_"));
                // 2.根据单号向顺丰云打印接口请求,获取接口数据
                String clientCode = record.getString("CustomerName_");
                String checkWord = record.getString("CustomerPwd_");
                // printNum + 1 is sent as the print count for the copy being requested. For
                // example, after 2 earlier prints, 3 is sent.
                new SFLaaSLogisticsPrint(clientCode, checkWord).callCloudPrint(tbNo, fastMail, sender, recipient, printNum + 1,record.getString("Remark"),record.getString("TemplateUrl_"));
            } catch (WorkingException e) {
                return jsonPage.setResultMessage(false, e.getMessage());
            }
            return jsonPage.setResultMessage(false, Lang.as("顺丰云打印接口正在返打印数据，请稍等5秒以后再重新打印试试"));
        }

        // 3.将快递单中前台打印次数+1
        cdsTmp.edit();
        // The label counter is saved before the document row is checked. If TranB2H has no
        // matching row, the increment is kept anyway and an error is returned.
        cdsTmp.setValue("IsElectronic_", printNum + 1);
        cdsTmp.post();
        // 同时更新零售单中的打印次数
        MysqlQuery tranh = new MysqlQuery(this);
        tranh.add("select * from %s", "TranB2H");
        tranh.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo.replace("'", "''"));
        tranh.open();
        if (tranh.eof()) {
            return jsonPage.setResultMessage(false, Lang.as("零售单号数据不存在"));
        }
        tranh.edit();
        // The document's PrintTimes_ is overwritten with the label's count rather than incremented
        // from its own value, so the two stay equal.
        tranh.setValue("PrintTimes_", printNum + 1);
        tranh.post();
        // OssUrl_ holds a path relative to the storage host, and the host prefix is added only for
        // the response.
        ossUrl = ditengOss.host() + "/" + ossUrl;
        jsonPage.put("ossUrl",ossUrl);
        return jsonPage.setResultMessage(true, ossUrl);
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
