package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.api.cainiao.link.print.CainiaoLogisticsPrint;
import com.sytenix.ord.custom.KdApiEOrderDemo;
import com.sytenix.ord.custom.KdElectronicReturn;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.api.taobao.LogisticsBrowserPrint;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * 获取快递单信息（菜鸟）
     */
    public IPage getTranBCs_caiNiao() throws DataException {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        // Only an empty string is rejected here. A parameter that is absent arrives as null and
        // goes on to the lookup service.
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        // A missing or non-numeric num falls back to 1, so one waybill is requested by default.
        // Zero or a negative value skips the loop and returns an empty list with a count of 0.
        int num = Utils.strToIntDef(getRequest().getParameter("num"), 1);

        // 根据这个单号，收货地址，货品数据，创建快递单号
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        DataSet dataOut = svr.dataOut();

        // 获取物流公司
        int sum = 0;
        DataRow headOut = dataOut.head();
        Map<String, Object> tranBC = new HashMap<>();
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            Map<String, String> templateMap = new LinkedHashMap<>();

            // Each pass prints under its own task id, the order number plus a suffix starting at
            // templateCount. For example, with templateCount 2 and num 3 the ids are tbNo-2,
            // tbNo-3 and tbNo-4, so labels already issued for this order keep their ids.
            String taskId = tbNo + "-" + (templateCount + i);
            // The head's TBNo_ is overwritten before each send, so the carrier request carries the
            // suffixed task id rather than the bare order number. After the loop the head keeps
            // the last suffix.
            headOut.setValue("TBNo_", taskId);

            // A new request object is taken from the factory on every pass, so no waybill number
            // or message carries over from the previous one.
            ILogisticsRequest express = ((LogisticsFactoryImpl) Application.getBean(LogisticsFactoryImpl.class))
                    .get(this, logisticsCode, "");
            // A failure on any pass returns at once. Waybills fetched and saved on earlier passes
            // stay stored, and the reply does not list them.
            if (!express.send(dataOut))
                return jsonPage.setResultMessage(false, express.getMessage());
            String fastMail =  express.getFastMail();
            if (fastMail == null)
                return jsonPage.setResultMessage(false, Lang.as("获取物流单号失败"));
            String standard =  express.getTemplate();
            if (standard == null)
                return jsonPage.setResultMessage(false, Lang.as("获取打印数据失败"));

            String buildText = express.getBuildText();
            // 保存快递单号及打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            // The saved record uses the bare order number, not the suffixed task id, so every
            // waybill fetched in the loop is appended to the same sales order.
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", standard); // 承运公司标准模板
            // Template_ keeps the carrier's standard template. BuildText_ keeps the text produced
            // from it, which is handed to the browser unchanged.
            headIn.setValue("BuildText_", buildText); // 生成后的模板，直接传给浏览器执行
            if (!svr1.exec())
                return jsonPage.setResultMessage(false, svr1.message());

            templateMap.put("template",  standard);
            templateMap.put("fastMail",  fastMail);

            templateList.add(templateMap);
            sum++;

            // 根据打印数据组装打印内容
            String custom = "";
            String print
                    = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail,  standard, custom);
            // Each print job pairs its task id with the carrier code so the browser print client
            // can send it to the right template.
            prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        }

        tranBC.put("printName", printName);
        tranBC.put("logistics", logistics);
        tranBC.put("printTemplate", templateList);
        tranBC.put("tbNo", tbNo);
        String msg = String.format(Lang.as("成功获取%s个快递单"), sum);

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        result.put("prints", prints);
        result.put("logisticsCode", logisticsCode);

        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取快递单信息
     */
    public IPage getTranBCs() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String num = getRequest().getParameter("num");
        int n = 0;
        // An empty num leaves n at 0, and no waybill is requested. A value that is not a number
        // throws NumberFormatException rather than returning a JSON error.
        if (!("".equals(num))) {
            n = Integer.parseInt(num);
        }
        // 根据这个单号，收货地址，货品数据，创建快递单号
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo))
            return jsonPage.setResultMessage(false, svr.message());

        // 获取物流公司
        int sum = 0;
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        // This holds the waybill already stored on the order. It is reported unchanged when the
        // loop does not run, and otherwise it is replaced by the last waybill fetched.
        String fastMail = headOut.getString("FastMail_");
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, String> template = new LinkedHashMap<>();
            // The suffixed id is written into the head of svr.dataOut(), which is the same data
            // set passed to setData, so each request carries its own id. The suffix arithmetic is
            // the same as in the Cainiao variant.
            headOut.setValue("TBNo_", tbNo + "-" + (templateCount + i));
            tranBC.put("printName", printName);
            tranBC.put("logistics", logistics);
            // 获取物流单号
            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(getCorpNo());
            // The whole output set is sent, head and detail rows, so the carrier request includes
            // the goods lines.
            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (!kdr.getSuccess())
                return jsonPage.setResultMessage(false, kdr.getReason());
            fastMail = kdr.getOrder().getLogisticCode();

            // 保存快递单号及打印模板
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", kdr.getPrintTemplate());
            if (!svr1.exec())
                return jsonPage.setResultMessage(false, svr1.message());

            template.put("template", kdr.getPrintTemplate());
            template.put("fastMail", fastMail);

            templateList.add(template);
            sum++;
        }
        tranBC.put("printTemplate", templateList);

        List<Object> goods = new ArrayList<>();
        // The detail rows are read only after the loop, so the goods list reflects the order lines
        // once, however many waybills were fetched.
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }

        // This assumes the service always returns TBDate_. A null date would fail here.
        tranBC.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBC.put("fastMail", fastMail);
        tranBC.put("contact", headOut.getString("Contact_"));
        tranBC.put("tel", headOut.getString("Tel_"));
        tranBC.put("addressC", headOut.getString("Address_"));
        tranBC.put("manageNo", headOut.getString("ManageNo_"));
        tranBC.put("goods", goods);
        tranBC.put("remark", headOut.getString("Remark_"));
        tranBC.put("company", headOut.getString("Company_"));
        tranBC.put("mobile", headOut.getString("Mobile_"));
        // The four parts are joined without separators, giving province, city, area, then street
        // in one string.
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBC.put("addressB", address);
        tranBC.put("tbNo", tbNo);
        String msg = String.format(Lang.as("成功获取%s个快递单"), sum);

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);

        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取快递单打印内容（菜鸟）
     */
    public IPage getTemplate_caiNiao() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据编号不允许为空！"));

        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail))
            return jsonPage.setResultMessage(false, Lang.as("快递单为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        // The template is looked up by order number and waybill together, so a reprint returns the
        // stored template for that exact waybill rather than fetching a new number.
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail))
            return jsonPage.setResultMessage(false, svr.message());

        DataRow headOut = svr.dataOut().head();
        String printName = headOut.getString("PrintName_");
        String standard = headOut.getString("Template_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        // 打印任务号：单号加随机后缀
        String taskId = tbNo + "-" + Utils.random(1000);

        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        // 根据打印数据组装打印内容
        String custom = "";
        String print
                = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
        prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("prints", prints);

        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage getTemplate() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, Lang.as("单据不允许为空！"));

        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail))
            return jsonPage.setResultMessage(false, Lang.as("快递单为空！"));

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail))
            return jsonPage.setResultMessage(false, svr.message());

        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        // This sends back the stored template as it is. Unlike the Cainiao variant, no print text
        // is built on the server.
        tranBC.put("printTemplate", headOut.getString("Template_"));
        tranBC.put("printName", headOut.getString("PrintName_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);

        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage searchLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("快递单搜索"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对快递单号进行查询"));

        // The buffer holds the last search conditions and any pending message for this user, so
        // the form is refilled when the page is reopened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchLogistics")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.searchLogistics").buffer(buff).dataRow(new DataRow()).strict(false);

            // On phones the customer and carrier filters start hidden. On a PC they can be shown
            // on request and use a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchLogistics_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchLogistics_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("快递单号"), "FastMail_"),
                            "MaxRecord_"));
            // Results are capped at 500 rows by default. The cap is sent along with the rest of
            // the search conditions.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_"));
            // This default matches sales order numbers beginning with BC, and both dates default
            // to today.
            search.dataRow().setValue("TBNo_", "BC*");

            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate());

            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取收货客户"))).display(display);

            search.addBlock(formStyle.getString(Lang.as("物流公司"), "Logistics_")
                    .dialog(DialogConfig.showLogisticsDialog())
                    .placeholder(Lang.as("请选择物流公司"))).display(display);

            search.loadConfig(this);
            // The request values replace the defaults only when the form was submitted with the
            // "submit" field.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranBC.searchLogistics.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);

            // 销售单号
            AbstractField col1 = new TBNoField(grid, Lang.as("销售单号"), "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 出货日期
            DateField col2 = new DateField(grid, Lang.as("出货日期"), "TBDate_");
            // 销售客户
            CusField col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            col4.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchLogistics");
            });
            // 收货客户
            CusField col5 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");
            col5.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("RecCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchLogistics");
            });
            // 物流公司
            new StringField(grid, Lang.as("物流公司"), "Logistics_", 6);
            // 快递单号
            StringField col3 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);

            // On phones the columns are grouped into three lines. Otherwise the grid keeps the
            // default layout, with one column per field.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // A message left in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            DataSet dsBC = obj.open(tbNo);
            //判断是否开启了[参与可用库存分配量计算]参数
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            //批量修改销售库别单据的销售库存，重算货品在销售单剩余未被分配的库存
            DataSet ds2 = new DataSet();
            ds2.head().setValue("TBNo_", tbNo);
            // One row is added per order line, so a part listed twice is sent twice, each row
            // using its own warehouse.
            while (dsBC.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBC.getString("PartCode_"));
                // When available stock is used, the order's own quantity is added back, because
                // that quantity is already allocated to this order. For example, 10 available plus
                // 4 on the order gives 14 as the stock this order can draw on. Otherwise plain
                // book stock is used.
                if (avaiStockOption) {
                    ds2.setValue("CurStock_",
                            GetStockDetail.getAvaiNum(this, dsBC.getString("PartCode_"), dsBC.getString("CWCode_"))
                                    + dsBC.getDouble("Num_"));
                } else {
                    ds2.setValue("CurStock_",
                            GetStockDetail.getStockNum(this, dsBC.getString("PartCode_"), dsBC.getString("CWCode_")));
                }
            }
            ServiceSign svr2 = TradeServices.TAppTranBC.updateCurStock.callLocal(this, ds2);
            if (svr2.isFail()) {
                // The result is stored in the buffer rather than shown here, because the redirect
                // reloads the modify page, which reads and clears it.
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            buff.setValue("msg", Lang.as("重取账面库存已完成！"));
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }
}
