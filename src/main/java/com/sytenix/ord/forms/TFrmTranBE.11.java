package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.StringField;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.PrintBEReceiptReport;
import com.sytenix.ord.report.TranBEReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    /*
     * 拷贝商品资料到单据明细
     */
    private void copySPtoBE(DataRow record, DataSet dsBE, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        // 检查商品编码是否正确
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        // 判断商品资料是否能查询到
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }

        // 判断商品部件编号和赠品状态是否重复
        boolean isFree = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        boolean isLocate = isPartSecurity ? dsBE.locate("PartCode_;IsFree_", partCode, isFree)
                : dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, record.getString("TBNo_"));
        if (isLocate) {
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
        } else {
            // 将订单的产品数据导入零售销售单
            dsBE.append();
            dsBE.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            dsBE.setValue("It_", dsBE.recNo());
            if (cwctrl) {
                dsBE.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            }
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getDouble("Num_"));
            dsBE.setValue("SpareNum_", isFree ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }

        // 处理小单位
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", record.getString("Unit_")); // 以销售单位为主单位
            dsBE.setValue("Rate1_", 1);
        }

        // 计算小单位的数量
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        dsBE.post();
    }

    public void exportReceiptPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", this.getCorpNo(), "TBNo_", tbNo)) {
            PrintBEReceiptReport export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 导出 pdf 文件
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBEReport export = new TranBEReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 判断是否有启用‘仅允许打印已经生效的订单’
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBE.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    // 打印单据前读取是否只允许打印已经生效的订单
                    LocalService svr = new LocalService(this,
                            AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BE.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"),
                    this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("logistics", this.getRequest().getParameter("logistics"));
            params.put("cardNo", this.getRequest().getParameter("cardNo"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage updateBEStatus1() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题、工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("生效零售单"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请用扫码枪扫描零售发货单的条形码，扫完后出现商品信息，"));
        section1.addLine(Lang.as("商品未确认时是红色字体，"));
        section1.addLine(Lang.as("扫描商品编号，每次扫描已取加1，也可以直接点击确认，"));
        section1.addLine(Lang.as("确认后变为绿色字体，"));
        section1.addLine(Lang.as("所有商品确认后才能生效单据！"));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBE.updateBEStatus1");
            String tbNo;
            try {
                jspPage.addCssFile("css/TFrmTranBE-updateBEStatus1.css");
                jspPage.addScriptFile("js/retail/TFrmTranBE_updateBEStatus1-5.js");
                tbNo = this.getRequest().getParameter("TBNo_");

                if (tbNo == null) {
                    buff.clear();
                }
                UIFormVertical form = jspPage.createForm();
                form.setAction("TFrmTranBE.updateBEStatus1");
                footer.addButton(Lang.as("生效"),
                        String.format("javascript:Effective('%s')", form.getId()));
                // 表单字段
                new StringField(form, Lang.as("零售单号"), "TBNo_").setOnclick("this.select();");
                new StringField(form, Lang.as("商品编号"), "PartCode").setOnclick("this.select();");
                new BooleanField(form, Lang.as("是否需要扫描商品"), "IsScan");
                form.readAll();

                // 未输入单号时直接返回页面，不显示提示信息
                if (tbNo == null || "".equals(tbNo)) {
                    return jspPage;
                }

                // 读取单据信息
                DataRow record = obj.open(tbNo).head();
                form.setRecord(record);
                int status = record.getInt("Status_");
                switch (status) {
                    case -1: // 单据已作废
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已作废！"), tbNo));
                        break;
                    case 0: // 单据未生效时执行相关操作
                        String submit = getRequest().getParameter("opera");
                        if (submit != null) {
                            // 更新单据状态为生效
                            ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "Status_", 1));
                            if (svr.isFail()) {
                                buff.setValue("msg", svr.message());
                            } else {
                                buff.setValue("msg", String.format(Lang.as("草稿单据 %s 生效成功！"), tbNo));
                            }
                        }
                        break;
                    case 1: // 单据已生效
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已生效！"), tbNo));
                        break;
                    default: // 不是草稿状态
                        buff.setValue("msg", String.format(Lang.as("生效失败，单据 %s 不为草稿状态！"), tbNo));
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } finally {
                buff.close();
            }
        }
        return jspPage;
    }

    public IPage scanElectronic() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题、工具栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.setPageTitle(Lang.as("扫描快递单号"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 异常快件
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption(Lang.as("异常快件："));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.scanElectronic");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getCorpNo(), "TFrmTranBE.scanElectronic")) {
            jspPage.addScriptFile("js/retail/TFrmTranBE_scanElectronic.js");
            String fastMail = this.getRequest().getParameter("FastMail_");
            // 表单字段
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranBE.scanElectronic");
            footer.addButton(Lang.as("生效"),
                    String.format("javascript:submitForm('%s')", form.getId()));
            new StringField(form, Lang.as("快递单号"), "FastMail_").setOnclick("this.select();");
            form.readAll();
            String json = buff2.getString("errList");
            Gson gson = new Gson();
            List<String> list = new ArrayList<>();
            if (!"".equals(json)) {
                list = gson.fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            }

            if (fastMail == null || "".equals(fastMail)) {
                if (list.size() > 0) {
                    for (String value : list) {
                        section1.addLine(value);
                    }
                }
                buff1.clear();
                return jspPage;
            }

            boolean flag = false;
            // 根据快递单号查询出对应订单
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select TBNo_ from %s", "TranB2H");
            ds.add("where CorpNo_='%s' and FastMail_='%s'", getCorpNo(), escapeBackslash(fastMail));
            ds.open();
            if (ds.eof()) {
                buff1.setValue("msg", String.format(Lang.as("快递单 %s 找不到对应的零售单！"), fastMail));
            } else {
                String tbNo = ds.getString("TBNo_");
                DataRow record = obj.open(tbNo).head();
                form.setRecord(record);
                int status = record.getInt("Status_");
                switch (status) {
                    case -1: // 单据已作废
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已作废！"), tbNo));
                        break;
                    case 0: // 单据未生效时执行相关操作
                        // 更新单据状态为生效
                        ServiceSign svr = TradeServices.TAppTranBE.update_status.callLocal(this,
                                DataRow.of("TBNo_", tbNo, "Status_", 1));
                        if (svr.isFail()) {
                            buff1.setValue("msg", svr.message());
                        } else {
                            buff1.setValue("msg", String.format(Lang.as("草稿单据 %s 生效成功！"), tbNo));
                            flag = true;
                        }
                        break;
                    case 1: // 单据已生效
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 已生效！"), tbNo));
                        break;
                    default: // 不是草稿状态
                        buff1.setValue("msg", String.format(Lang.as("生效失败，单据 %s 不为草稿状态！"), tbNo));
                }
            }

            // 将没有更新成功的放入缓存
            if (!flag && !list.contains(fastMail)) {
                list.add(fastMail);
                buff2.setValue("errList", gson.toJson(list));
            }
            if (list.size() > 0) {
                for (String value : list) {
                    section1.addLine(value);
                }
            }
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                msg = String.format("<a>%s</a>", msg);
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeBackslash(String value) {
        return value == null ? null : value.replace("\\", "\\\\");
    }

}
