package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import com.sytenix.admin.LogisticsTools;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowUpdateBCLogistics;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    private DitengOss ditengOss;

    // 修改销售单的物流信息
    public IPage modifyLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改物流信息"));
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址"));
        section.addLine(Lang.as("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护"));

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                    return jspPage;
                }
                // 脚本函数
                jspPage.addScriptFunction(html -> {
                    html.println("function selectLogistics(area1, area2, area3, area4, area5, contact, tel) {");
                    html.println("    $('#Area1_').val(area1);");
                    html.println("    $('#Area2_').empty().append($('<option>').val(area2).text(area2));");
                    html.println("    $('#Area3_').empty().append($('<option>').val(area3).text(area3));");
                    html.println("    $('#Area4_').empty().append($('<option>').val(area4).text(area4));");
                    html.println("    $('#Area5_').val(area5);");
                    html.println("    $('#Contact_').val(contact);");
                    html.println("    $('#Tel_').val(tel);");
                    html.println("}");
                });
                // 一、显示物流信息内容
                {
                    DataRow dataIn = obj.open(tbNo).head();
                    UIFormHorizontal search = jspPage.createSearch(buff);
                    search.setAction("TFrmTranBC.setLogisticsTemplate");
                    search.setId("logisticsForm");
                    search.setRecord(dataIn);
                    boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
                    int status = dataIn.getInt("Status_");
                    // Status -1 shows the logistics fields read-only, with no save button and no
                    // address picker.
                    if (status == -1) {
                        new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                        new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                        new StringField(search, Lang.as("货运方式"), "FreightWay_").setReadonly(true);
                        new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                        new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                        new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                    } else {
                        // 一、物流信息显示
                        footer.addButton(Lang.as("保存"), "javascript:submitForm('logisticsForm','modify')");
                        UISheetUrl url = new UISheetUrl(toolbar);
                        // 1、客戶資料修改
                        url.addUrl().setName(Lang.as("客户资料修改"))
                                .setSite("TFrmCusInfo.modify").putParam("code", dataIn.getString("RecCode_"));
                        // 2、快递单打印
                        if (!Utils.isEmpty(dataIn.getString("Logistics_"))) {
                            UrlRecord urlRecord = url.addUrl();
                            urlRecord.setName(Lang.as("打印快递单"))
                                    .setSite("TFrmTranBC.printLogistics")
                                    .putParam("logistics", dataIn.getString("Logistics_"))
                                    .putParam("tbNo", tbNo);
                        }
                        {
                            // 物流公司
                            StringField str = new StringField(search, Lang.as("物流公司"), "Logistics_");
                            str.setDialog("showLogisticsDialog");
                            str.setPlaceholder(Lang.as("请选择合适的物流公司"));
                            new StringField(search, Lang.as("物流单号"), "FastMail_").setHidden(true);
                            new StringField(search, Lang.as("货运方式"), "FreightWay_");

                            {
                                BaseArea base = (BaseArea) Application.getBean(this, BaseArea.class);
                                List<String> l1 = base.getBaseArea("Area1_");
                                OptionField fdArea1 = new OptionField(search, Lang.as("省份"), "Area1_");
                                for (String area : l1) {
                                    fdArea1.put(area, area);
                                }
                                OptionField fdArea2 = new OptionField(search, Lang.as("城市"), "Area2_");
                                OptionField fdArea3 = new OptionField(search, Lang.as("县区"), "Area3_");
                                OptionField fdArea4 = new OptionField(search, Lang.as("街道"), "Area4_");
                                new StringField(search, Lang.as("详细地址"), "Area5_").setPlaceholder(Lang.as("请输入收货人地址"));
                                new StringField(search, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
                                new StringField(search, Lang.as("收货电话"), "Tel_").setPlaceholder(Lang.as("请输入收货人电话"));

                                // The first readAll loads the submitted or stored values into the
                                // fields. The city, county and street options below are chosen
                                // from those values, so this call has to come before them.
                                search.readAll();
                                jspPage.addScriptFile("js/area/BaseArea.js");
                                jspPage.addScriptCode(htl -> htl.println("page_main();"));

                                if (!"".equals(fdArea1.getString())) {
                                    List<String> l2 = base.getBaseArea(fdArea1.getString());
                                    for (String area : l2) {
                                        fdArea2.put(area, area);
                                    }
                                }
                                if (!"".equals(fdArea2.getString())) {
                                    // Lower levels are looked up by joining their ancestors with
                                    // backticks. For example, province P and city C give the key
                                    // "P`C", and the street list uses "P`C`D". A level's options
                                    // are filled only when its parent has a value.
                                    List<String> l3 = base.getBaseArea(String.format("%s`%s",
                                            fdArea1.getString(), fdArea2.getString()));
                                    for (String area : l3) {
                                        fdArea3.put(area, area);
                                    }
                                }
                                if (!"".equals(fdArea3.getString())) {
                                    List<String> l4 = base.getBaseArea(String.format("%s`%s`%s",
                                            fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                                    for (String area : l4) {
                                        fdArea4.put(area, area);
                                    }
                                }
                            }
                            // This second readAll runs after the dependent options have been
                            // filled, presumably so the saved selections can match an existing
                            // option.
                            search.readAll();

                            // 收货地址维护
                            if (enableUpdateBCLogistics) {
                                String cusCode = dataIn.getString("RecCode_");
                                // 收货地址显示
                                MongoQuery mongo = new MongoQuery(this);
                                mongo.add("select * from %s", MongoTable.getCusInfo());
                                mongo.add("where corpNo_='%s'", getCorpNo());
                                mongo.add("and cusCode_='%s'", cusCode);
                                mongo.open();

                                DataSet ds = new DataSet();
                                // If the customer has no record in the customer info store, the
                                // page returns early with only this message. Any msg waiting in
                                // the buffer is then left unread and not cleared.
                                if (mongo.eof()) {
                                    jspPage.setMessage(Lang.as("当前客户暂时没有可用的收货地址"));
                                    return jspPage;
                                }
                                // A record without receiving_ still produces an empty grid rather
                                // than the early exit above.
                                if (mongo.current().hasValue("receiving_")) {
                                    ds.appendDataSet(mongo.getChildDataSet("receiving_"));
                                }
                                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
                                ItField it = new ItField(dataGrid);
                                new StringField(dataGrid, Lang.as("省"), "Area1_", 5);
                                new StringField(dataGrid, Lang.as("市"), "Area2_", 5);
                                new StringField(dataGrid, Lang.as("县"), "Area3_", 5);
                                new StringField(dataGrid, Lang.as("镇"), "Area4_", 5);
                                new StringField(dataGrid, Lang.as("详细地址"), "Area5_", 8);
                                StringField text = new StringField(dataGrid, Lang.as("收货地址"), "address_", 12);
                                text.setShortName("");
                                StringField fd2 = new StringField(dataGrid, Lang.as("收货人员"), "contact_", 6);
                                StringField fd3 = new StringField(dataGrid, Lang.as("收货电话"), "mobile_", 7);
                                OperaField opera = new OperaField(dataGrid);
                                opera.setValue(Lang.as("选择"));
                                opera.setShortName("");
                                opera.createUrl((rs, url) -> {
                                    // Every argument passes through jsText, so an address or name
                                    // containing a quote cannot break out of the generated
                                    // selectLogistics(...) call.
                                    url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s','%s','%s','%s')",
                                            jsText(rs.getString("Area1_")), jsText(rs.getString("Area2_")),
                                            jsText(rs.getString("Area3_")), jsText(rs.getString("Area4_")),
                                            jsText(rs.getString("Area5_")), jsText(rs.getString("contact_")),
                                            jsText(rs.getString("mobile_"))));
                                });

                                // 显示在页面上
                                if (getClient().isPhone()) {
                                    // 手机端的排版
                                    dataGrid.addLine().addItem(new AbstractField[]{it, text, opera});
                                    dataGrid.addLine().addItem(new AbstractField[]{fd2, fd3}).setTable(true);
                                }
                            }
                        }
                    }
                }
                // msg is shown once and then cleared, so a result saved by setLogisticsTemplate
                // does not reappear on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage setLogisticsTemplate() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // This uses the same per-user buffer key as modifyLogistics, which is how the order number
        // entered there reaches this handler.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                // The message is set on a dialog page that is then thrown away in favour of the
                // redirect, so the user sees only the redirect.
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
            }
            // 投递信息到service
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("Logistics_", getRequest().getParameter("Logistics_")); // 物流公司
            dataIn.setValue("FastMail_", getRequest().getParameter("FastMail_")); // 快递单号
            dataIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_")); // 货运方式
            dataIn.setValue("Area1_", getRequest().getParameter("Area1_")); // 省份
            dataIn.setValue("Area2_", getRequest().getParameter("Area2_")); // 城市
            dataIn.setValue("Area3_", getRequest().getParameter("Area3_")); // 县区
            dataIn.setValue("Area4_", getRequest().getParameter("Area4_")); // 街道
            dataIn.setValue("Area5_", getRequest().getParameter("Area5_")); // 详细地址
            dataIn.setValue("Contact_", getRequest().getParameter("Contact_")); // 收货人员
            dataIn.setValue("Tel_", getRequest().getParameter("Tel_")); // 收货电话
            dataIn.setValue("Address_", getRequest().getParameter("Address_")); // 收货地址
            dataIn.setValue("Remark_", getRequest().getParameter("Remark_")); // 备注
            // Empty or missing request parameters are passed on as received. Checking them is left
            // to the setLogistics service.
            ServiceSign callLocal = TradeServices.TAppTranBC.setLogistics.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                // On failure the service message is kept in the buffer, so the page reached by the
                // redirect can display it.
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", Lang.as("物流信息修改成功，请您注意核查！"));
            // After a successful save, the user goes straight to express-label printing only when
            // the logistics print-template setting returns true. Otherwise the user returns to the
            // edit page.
            if (LogisticsTools.isPrintLogisticsTemplate(this))
                return new RedirectPage(this, "TFrmTranBC.printLogistics")
                        .put("tbNo", tbNo)
                        .put("logistics", dataIn.getString("Logistics_"));
            else
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
        }
    }

    // 电子面单
    public IPage printLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.addLeftMenu("TFrmTranBC.modifyLogistics", Lang.as("修改物流信息"));
        header.setPageTitle(Lang.as("打印快递单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("获取电子面单并打印"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // logistics is read with the same getValue call as tbNo. It is used with .contains
            // below, so the code relies on getValue returning a non-null string.
            String logistics = jspPage.getValue(buff, "logistics");

            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }
            // 打印表格脚本
            jspPage.addScriptFile("js/retail/TFrmTranBC-2.js");
            jspPage.addScriptFile("js/retail/LodopFuncs.js");
            // 页尾功能
            UIFooter footer = jspPage.getFooter();
            // The second argument is the raw boolean result of contains, written unquoted. This
            // makes printNum receive a JavaScript true or false.
            footer.addButton(Lang.as("打印新快递单"), String.format("javascript:printNum('%s', %s)", jsText(tbNo), logistics.contains(Lang.as("菜鸟"))));
            // 快递单列表
            ServiceSign callRemote = TradeServices.TAppTranBC.getFastMail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }
            DataSet ds = callRemote.dataOut();
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(dataGrid);
            new StringField(dataGrid, Lang.as("快递单号"), "FastMail_", 5);
            OperaField opera = new OperaField(dataGrid);
            opera.setValue(Lang.as("重新打印该快递单"));
            opera.setShortName("");
            // The Lang.as("菜鸟") match on the carrier name chooses which script builds the reprint
            // link. Numbers starting with "SF" under this carrier only reload the page, and their
            // printing is offered through the OSS link column added below.
            if (logistics.contains(Lang.as("菜鸟")))
                opera.createUrl((record, url) -> {
                    String fastMail = record.getString("FastMail_");
                    if (fastMail.startsWith("SF"))
                        url.setSite("javascript:location.reload();");
                    else
                        url.setSite(String.format("javascript:getTempate_caiNiao('%s', '%s')",
                                jsText(tbNo), jsText(fastMail)));
                });
            else
                opera.createUrl((rs, url) -> url.setSite(String.format("javascript:getTempate('%s', '%s')", jsText(tbNo), jsText(rs.getString("FastMail_")))));
            if (logistics.contains(Lang.as("菜鸟"))) {
                // OssUrl_ is treated as a path relative to the OSS host, which is why a "/" is
                // placed between them.
                String ossSite = ditengOss.host() + "/";
                new OperaField(dataGrid).createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    String ossUrl = record.getString("OssUrl_");
                    String fastMail = record.getString("FastMail_");
                    // A link is written only for "SF" numbers that have a stored file. Other rows
                    // leave this column empty. The UrlRecord built here does not feed the output,
                    // which is produced by html.println alone.
                    if (fastMail.startsWith("SF") && !Utils.isEmpty(ossUrl)) {
                        url.setSite(ossUrl).setTarget("_blank");
                        html.println("<a href='%s' target='_blank'>%s</a>", ossSite + ossUrl, Lang.as("打印"));
                    }
                });
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String jsText(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            // Only ASCII letters and digits count as plain. Character.isLetterOrDigit is applied
            // below 128 alone, so the ASCII punctuation that could end the literal is always
            // escaped.
            boolean plain = ch < 128 ? Character.isLetterOrDigit(ch) : (ch != '\u2028' && ch != '\u2029');
            if (plain)
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
