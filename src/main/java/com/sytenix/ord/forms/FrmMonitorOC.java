/*
 * Serves the order monitor screens: a main search grid of orders with per-row actions, a batch
 * receipt screen, and a payment screen that hands off to a bank picker. Each page method reads its
 * conditions, calls the matching TradeServices.SvrMonitorOC service, and renders the returned
 * DataSet as a grid whose cells emit links, javascript calls or checkboxes. Action methods never
 * render a result themselves; they store a "msg" value in a per-user MemoryBuffer and redirect,
 * and the target page shows that message once and then blanks it. The payment flow needs the call
 * order tradePay, payStep1, SelectBankInfo, confirmPay, because each step leaves the customer code
 * and the chosen order numbers in the "FrmMonitorOC.tradePay" buffer for the next step.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the TOrd module with the sell.order.wholesale permission. It is a
 * prototype-scoped Spring component, so each request gets its own instance. That matters because
 * the page methods call getRequest and getResponse on the instance.
 */
@Webform(module = "TOrd", name = "网单管控查询", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmMonitorOC extends CustomForm {
    /**
     * Only the "发货距今" cell renderer in receiptSearch writes to this logger, when getDeliveryLong
     * cannot parse UpdateDate_.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmMonitorOC.class);

    /**
     * Provides the icon URLs drawn in the grids: CLIP for attachments, PRINT for the PDF link, and
     * UP and DOWN for the log type labels.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Maps a document type name to the route of its modify page. receipt looks up the TB_ value
     * returned by the service here, and confirmPay always uses the AR entry. A type outside these
     * five keys yields null from get, and that null is handed to setSite unchanged.
     */
    private static final Map<String, String> items = new HashMap<>();

    static {
        items.put(TBType.BE.name(), "TFrmTranBE.modify");
        items.put(TBType.BC.name(), "TFrmTranBC.modify");
        items.put(TBType.AB.name(), "TFrmTranAB.modify");
        items.put(TBType.RB.name(), "TFrmPaidRB.modify");
        items.put(TBType.AR.name(), "TFrmPaidAR.modify");
    }


    /**
     * Maps the one-letter log status codes to their labels. getLogs uses the map twice: it joins
     * every label into the help line, and it feeds every label, with an up or down icon for those
     * starting with 上游 or 下游, into the Status_ radio column.
     */
    private static final Map<String, String> _status = new HashMap<>();
    static {
        _status.put("A", Lang.as("上游派单"));
        _status.put("B", Lang.as("上游退单"));
        _status.put("C", Lang.as("下游超时"));
        _status.put("D", Lang.as("下游接单"));
        _status.put("E", Lang.as("下游拒单"));
        _status.put("F", Lang.as("下游撤单"));
        _status.put("G", Lang.as("下游发货"));
        _status.put("H", Lang.as("总部发货"));
        _status.put("I", Lang.as("供应商发货"));
        _status.put("J", Lang.as("完成收货"));
        _status.put("K", Lang.as("上游退货"));
        _status.put("L", Lang.as("上游撤单"));
    }

    /**
     * Builds the main monitor page in a fixed order: footer and toolbar, search form, service
     * call, grid columns, extra grid lines, footer buttons, and finally the pending message. If
     * the search service fails, the method returns before any grid or footer button is added.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // +全选
        if (!getClient().isPhone()) {
            // Links the footer's select-all box to the inputs named checkBoxName that the "选择"
            // column renders. Phones get no select-all, but they still get the checkbox column.
            footer.setCheckAllTargetId("checkBoxName");
        }

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("供应商代发作业流程"));
        section1.addLine(Lang.as("1、点击备货选择需要代发的商品"));
        section1.addLine(Lang.as("2、选择发货类型是供应商的查询条件"));
        section1.addLine(Lang.as("3、勾选或全选需要代发的网单单号"));
        section1.addLine(Lang.as("4、点击底部操作栏的导出XLS按钮"));

        // 顶部右侧菜单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("网单批次确认收货"))
                .setSite("FrmMonitorOC.receiptSearch");
        section2.addUrl().setName(Lang.as("网单付款"))
                .setSite("FrmMonitorOC.tradePay");

        // The "FrmMonitorOC" buffer is shared with exportToSup, delivery and changeToHQ. Those
        // methods write their result into "msg" here, and this page displays it at the end of the
        // method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            // These calls run functions defined in js/ord/oc/FrmMonitorOC.js. The script file is
            // therefore added first, so the functions exist when the inline code runs.
            jspPage.addScriptCode((html) -> {
                // 初始化时清理相关字段默认值
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            //查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdTBNo = new StringField(search, Lang.as("订单单号"), "TBNo_");
            // The order number defaults to "OC*" and both dates default to today. These values are
            // preset in the search row before readAll runs, so they act only as starting values
            // for the form.
            search.current().setValue(fdTBNo.getField(), "OC*");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            fdManageNo.setAutofocus(true);
            new StringField(search, Lang.as("搜索条件"), "SearchText_");
            new StringField(search, Lang.as("来源店铺"), "ShopName_");
            // "-2" stands for all delivery types. After readAll, the value chosen here also
            // decides whether the footer gets the export XLS button, which appears only for 1
            // (厂家).
            OptionField fdDeliverType = new OptionField(search, Lang.as("发货类型"), "DeliverType_");
            fdDeliverType.put("-2", Lang.as("所有类型"));
            fdDeliverType.put("0", Lang.as("总部"));
            fdDeliverType.put("1", Lang.as("厂家"));
            fdDeliverType.put("2", Lang.as("店家"));

            OptionField fdReceiving = new OptionField(search, Lang.as("收货状态"), "Receiving_");
            fdReceiving.put("-2", Lang.as("所有状态"));
            fdReceiving.put("0", Lang.as("待备货"));
            fdReceiving.put("1", Lang.as("送货中"));
            fdReceiving.put("2", Lang.as("已收货"));
            fdReceiving.put("3", Lang.as("已退货"));
            // 省份信息
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            // Province options come from BaseArea. The province remembered under Area1_ in this
            // page's buffer is set back into the search row. If the list is empty, the field has
            // no options and no province is preset.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 服务调用
            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 项次
            ItField it = new ItField(grid);
            // 选择框
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value is TBNo_ and ProxySupCode_ joined by "-", for example
                // "OC0001-SUP9". exportToSup and changeToHQ split the value on "-" and keep only
                // the first part, "OC0001".
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s-%s\"/>", record.getString("TBNo_"), record.getString("ProxySupCode_"));
            });
            // 订单单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
            col1.setShortName("");
            // 订单日期
            AbstractField col2 = new StringField(grid, Lang.as("订单日期"), "AppDate_", 6);
            // 来源店铺
            StringField col3 = new StringField(grid, Lang.as("来源店铺"), "ShopName_", 4);
            // 订单类型
            StringField col9 = new StringField(grid, Lang.as("订单类型"), "TBType_", 4);
            col9.setAlign("center");
            // 省
            StringField col7 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            col7.setAlign("center");
            // 发货类型
            StringField col4 = new StringField(grid, Lang.as("发货类型"), "DeliverType_", 4);
            col4.setAlign("center");
            // Maps DeliverType_ 1 and 2 to 厂家 and 店家, and any other value to 总部. The name turns
            // red only when TimeOut_ is set, the type is not headquarters and Receiving_ is still
            // 0. For example, type 2 with TimeOut_ true and Receiving_ 0 prints a red 店家, while
            // the same row with Receiving_ 1 prints it plain.
            col4.createText((record, html) -> {
                int deliverType = record.getInt("DeliverType_");
                String deliverName;
                switch (deliverType) {
                    case 0:
                        deliverName = Lang.as("总部");
                        break;
                    case 1:
                        deliverName = Lang.as("厂家");
                        break;
                    case 2:
                        deliverName = Lang.as("店家");
                        break;
                    default: //其他情况全部默认为总部
                        deliverName = Lang.as("总部");
                        break;
                };
                boolean isTimeOut = record.getBoolean("TimeOut_");
                int receiving = record.getInt("Receiving_");
                if (isTimeOut && deliverType > 0 && receiving < 1) {
                    html.println("<font color='red'>%s</font>", deliverName);
                } else {
                    html.println(deliverName);
                }
            });
            // 发货单位
            StringField col5 = new StringField(grid, Lang.as("发货单位"), "ProxyName_", 8);
            // The shipper name links to SupInfo with ProxySupCode_ for type 1, or to CusInfo with
            // ProxyCusCode_ for type 2, in a new tab. Type 0 and any other value leave the url
            // untouched.
            col5.createUrl((record, url) -> {
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1:
                        String proxySupCode = record.getString("ProxySupCode_");
                        url.setSite("SupInfo");
                        url.putParam("code", proxySupCode);
                        url.setTarget("_blank");
                        break;
                    case 2:
                        String proxyCusCode = record.getString("ProxyCusCode_");
                        url.setSite("CusInfo");
                        url.putParam("code", proxyCusCode);
                        url.setTarget("_blank");
                        break;
                    default:
                        break;
                }
            });
            // 收货状态
            StringField col6 = new StringField(grid, Lang.as("收货状态"), "Receiving_", 5);
            col6.setAlign("center");
            // When ImageNum_ is above 0, a clip icon comes first and links to the listing page for
            // this order. The receipt state follows it. Only state 1 (送货中) is a link, and it goes
            // to javascript receipt when Logistics_ is filled in, or to delivery when Logistics_
            // is null or empty.
            col6.createText((record, html) -> {
                int imageNum = record.getInt("ImageNum_");
                if (imageNum > 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMonitorOC.listing");
                    url.putParam("TBNo_", record.getString("TBNo_"));
                    html.println("<a href=\"%s\"><img src='%s' /></a>", url.getUrl(), imageConfig.CLIP());
                }
                int receiving = record.getInt("Receiving_");
                UrlRecord url = new UrlRecord();
                switch (receiving) {
                    case 0:
                        html.println(Lang.as("待备货"));
                        break;
                    case 1:
                        url.setName(Lang.as("送货中"));
                        String logistics = record.getString("Logistics_");
                        //已有物流公司时确认收货，否则需要先填写物流信息
                        if (logistics != null && !"".equals(logistics)) {
                            url.setSite("javascript:receipt('%s')", record.getString("TBNo_"));
                        } else {
                            // 确认发货
                            url.setSite("javascript:delivery('%s')", record.getString("TBNo_"));
                        }
                        html.println("<a href=\"%s\">%s</a>", url.getUrl(), url.getName());
                        break;
                    case 2:
                        html.println(Lang.as("已收货"));
                        break;
                    // State 3 prints 已退货 and then reaches default, which does nothing. Any value
                    // outside 0 to 3 prints no state text.
                    case 3:
                        html.println(Lang.as("已退货"));
                    default:
                        break;
                }
            });
            //物流公司
            StringField col7_1 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);
            col7_1.setAlign("center");
            //快递单号
            new StringField(grid, Lang.as("快递单号"), "FastMail_", 5);

            //操作列
            OperaField opera1 = new OperaField(grid);
            opera1.setField("opera");
            opera1.setShortName("");
            opera1.setWidth(8);
            // Builds the action links for each row. The PDF icon and 日志 always appear. 备货 appears
            // only for state 0 on a row without IsBE_, and 下游 appears only when IsBE_ is set. The
            // Receiving_ thresholds hide the rest: state 2 still offers 退货 but not 撤单, and state 3
            // offers neither.
            opera1.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMonitorOC.exportPdf");
                url.putParam("tbNo", record.getString("TBNo_"));
                html.println("<a href='%s' target='_blank'><img src='%s' /></a>", url.getUrl(), imageConfig.PRINT());
                boolean isBE = record.getBoolean("IsBE_");
                int receiving = record.getInt("Receiving_");
                if (receiving == 0 && !isBE) {
                    html.print(" | ");
                    String link = String.format("<a href=\"javascript:replaceDeliverGoods('%s')\">%s</a>", record.getString("TBNo_"), Lang.as("备货"));
                    html.print(link);
                }
                if (isBE) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("FrmMonitorOC.proxyArea");
                    url2.putParam("tbNo", record.getString("TBNo_"));
                    html.println(" | <a href='%s' target='_blank'>%s</a>", url2.getUrl(),Lang.as("下游"));
                }
                UrlRecord url3 = new UrlRecord();
                url3.setSite("FrmMonitorOC.getLogs");
                url3.putParam("tbNo", record.getString("TBNo_"));
                html.println(" | <a href='%s' target='_blank'>%s</a>", url3.getUrl(),Lang.as("日志"));

                //已收货不允许撤销
                if (receiving < 2) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName(Lang.as("撤单"));
                    url4.setSite("javascript:repeal('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
                //未退货才允许退货
                if (receiving < 3) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName(Lang.as("退货"));
                    url4.setSite("javascript:returns('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
            });

            //第二行送货地址
            AbstractGridLine gridLine0 = grid.getLine(1);
            StringField colAppUser0 = new StringField(gridLine0, "", "");
            colAppUser0.createText((record, html) -> {
            });
            StringField col8 = new StringField(gridLine0, Lang.as("收货地址"), "Address_");
            col8.createText((record, html) -> {
                // The address is HTML-escaped before printing, so markup in customer-entered text
                // shows as literal text.
                html.println("%s", HtmlUtils.htmlEscape(record.getString("Address_")));
            });
            gridLine0.getCell(1).setColSpan(8);
            StringField col10 = new StringField(gridLine0, "", "AppDate_");
            // A returned order (state 3) shows its escaped Reason_. Every other state prints the
            // 警告 label, followed by a red 超时未处理 when TimeOut_ is set and a red 下游拒接单 when Refuse_
            // is set. Both flags can appear together.
            col10.createText(((record, html) -> {
                int receiving = record.getInt("Receiving_");
                if (receiving == 3) {
                    html.println(Lang.as("退货原因：%s"), HtmlUtils.htmlEscape(record.getString("Reason_")));
                } else {
                    html.println(Lang.as("警告："));
                    boolean isTimeOut = record.getBoolean("TimeOut_");
                    if (isTimeOut) {
                        html.println("<font color='red'>%s</font>", Lang.as("超时未处理"));
                    }
                    boolean isRefuse = record.getBoolean("Refuse_");
                    if (isRefuse) {
                        html.println("<font color='red'>%s</font>", Lang.as("下游拒接单"));
                    }
                }

            }));
            gridLine0.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 8);

            //第三行管理编号
            AbstractGridLine gridLine1 = grid.getLine(2);
            StringField colAppUser1 = new StringField(gridLine1, "", "");
            colAppUser1.createText((record, html) -> {
            });
            StringField col11 = new StringField(gridLine1, Lang.as("管理编号"), "ManageNo_", 4);
            gridLine1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());


            //手机端布局方式
            if (getClient().isPhone()) {
                //第一行
                grid.addLine().addItem(it, col1);
                //第二行
                grid.addLine().addItem(col2).setTable(true);
                //第三行
                grid.addLine().addItem(col4).setTable(true);
                //第四行
                grid.addLine().addItem(col5).setTable(true);
            }

            //导出xls
            if (!getClient().isPhone()) {
                // Both buttons submit form2, so the checked checkBoxName values reach exportToSup
                // or changeToHQ. The export button is added only when the delivery type condition
                // read back from the search form is 1.
                if (fdDeliverType.getInt() == 1) {
                    String url = String.format("javascript:submitForm('%s','change','FrmMonitorOC.exportToSup')", acform.getId());
                    footer.addButton(Lang.as("导出XLS"), url);
                }
                String url2 = String.format("javascript:submitForm('%s','change','FrmMonitorOC.changeToHQ')", acform.getId());
                footer.addButton(Lang.as("总部发货"), url2);
            }

            // 显示操作结果信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Collects the order numbers of the checked rows into a DataSet and hands it to an
     * ExportExcelQueue bound to the getExportData service. If nothing is checked, the method
     * stores a message and redirects to the main page instead. Unlike changeToHQ, it does not
     * remove duplicate order numbers.
     */
    public IPage exportToSup() throws WorkingException {
        // dataIn数据集合
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC")) {
            String[] inbox = getRequest().getParameterValues("checkBoxName");
            if (inbox == null) {
                buff.setValue("msg", Lang.as("请选择要导出的订单"));
                return new RedirectPage(this, "FrmMonitorOC");
            }
            // 取出每一个勾选项的订单单号
            for (String checkBox : inbox) {
                String[] arr = checkBox.split("-");
                String tbNo = arr[0];
                dataIn.append().setValue("TBNo_", tbNo);
            }
        }
        return new ExportExcelQueue(this, TradeServices.SvrMonitorOC.getExportData)
                .setDataIn(dataIn)
                .exportDirect("FrmMonitorOC", "FrmMonitorOC.exportToSup");
    }

    //下游代发路由
    public IPage proxyArea() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("下游代发路由"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按照【相同镇、相同县、指定市、指定省】逐级按照镇、县、市、省向上路由"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.proxyArea")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrMonitorOC.proxyArea.callLocal(this, DataRow.of(
                    "tbNo", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            //路由级别
            new StringField(grid, Lang.as("路由级别"), "RouterName_", 4).setAlign("center");
            //代发等级
            RadioField colAreaLevel = new RadioField(grid, Lang.as("代发等级"), "AreaLevel_", 3);
            colAreaLevel.setAlign("center");
            // AreaLevel_ is shown through the labels supplied by TradeZoneEnum.names().
            colAreaLevel.add(TradeZoneEnum.names());
            //客户简称
            LinkBothField colCus = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
            colCus.setShortName("");
            // The customer short-name column links to CusInfo, in a new tab, using the row's
            // Code_.
            colCus.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
            });
            //省
            new StringField(grid, Lang.as("省"), "Area1_", 4);
            //市
            new StringField(grid, Lang.as("市"), "Area2_", 4);
            //县
            new StringField(grid, Lang.as("县"), "Area3_", 4);
            //镇
            new StringField(grid, Lang.as("镇"), "Area4_", 4);
            //地址
            new StringField(grid, Lang.as("地址"), "Area5_", 6);
            //分成比例
            new StringField(grid, Lang.as("分成比例"), "Margin_", 2).setAlign("center");

            // 显示操作结果信息
            String msg = jspPage.getValue(buff, "msg");
            // The same show-once message pattern as the main page, here on the proxyArea buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //网单拆分界面
    public IPage analyse() {
        // Renders the split editor for one order, taking tbNo straight from the request. The
        // supplier name column is editable and opens selectSupList on click. The Split_ checkbox
        // marks the lines to hand to a supplier. split later receives this grid's rows as JSON.
        UICustomPage jspPage = new UICustomPage(this);
        String tbNo = this.getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.SvrMonitorOC.analyse.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        UIForm acform = new UIForm(jspPage.getContent());
        acform.setId("form2");
        DataGrid grid = jspPage.createGrid(acform, dataOut);

        new StringField(grid, Lang.as("序"), "It_", 2);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        col1.setAlign("left");
        new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        // ProxySupCode_ and TBNo_ are added with width 0, so the rows carry the supplier code and
        // the order number alongside the visible columns.
        new StringField(grid, Lang.as("建议供应商"), "ProxySupCode_", 0);
        new StringField(grid, Lang.as("单号"), "TBNo_", 0);
        StringField col3 = new StringField(grid, Lang.as("建议供应商"), "ProxySupName_", 6);
        col3.setReadonly(false);
        col3.getEditor().getDataField().add("sup_list");
        col3.setOnclick("selectSupList(this)");

        BooleanField col4 = new BooleanField(grid, Lang.as("代发确认"), "Split_", 4);
        col4.setReadonly(false);
        return jspPage;
    }

    //网单拆分
    public void split() throws IOException {
        // An AJAX endpoint: it writes a ResultMessage to the response and returns no page. Its
        // result is true only when the split service succeeds.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        //先去掉未勾选复选框的数据
        while (dataSet.fetch()) {
            String split = dataSet.getString("Split_");
            if (!"true".equals(split)) {
                dataSet.delete();
            }
        }

        ServiceSign svr = TradeServices.SvrMonitorOC.split.callLocal(this, dataSet);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("网单拆分完成"));
        }
        this.getResponse().getWriter().print(rm);
    }

    //确认发货
    public IPage delivery() {
        // This endpoint both renders the logistics form and handles its submission. The order
        // number comes from the "FrmMonitorOC" buffer. If the number is empty, the method stores
        // an error and redirects to the main page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("确认发货"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请正确的填写网上订单的物流信息"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "FrmMonitorOC");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmMonitorOC.delivery");
            //物流公司
            new StringField(form, Lang.as("物流公司"), "Logistics_").setPlaceholder(Lang.as("物流公司不允许为空")).setDialog("showLogisticsDialog").setAutofocus(true);
            //快递单号
            new StringField(form, Lang.as("快递单号"), "FastMail_").setPlaceholder(Lang.as("快递单号不允许为空"));
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','delivery','FrmMonitorOC.delivery')", form.getId()));

            // The save button posts with an opera parameter. A request without one, such as the
            // first visit from the grid link, only gets the form back.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            // TBNo_ is set first, then the submitted Logistics_ and FastMail_ are copied in, and
            // the result is passed to the delivery service. Success or failure is reported through
            // "msg" on the main page.
            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.delivery.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("确认发货成功"));
            }
        }
        return new RedirectPage(this, "FrmMonitorOC");
    }

    //确认收货
    public IPage receipt() {
        // Confirms receipt of a single order. It reads and writes the "TFrmTranOC" buffer and
        // redirects to TFrmTranOC, not to this form.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.receipt.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // On success, the service returns the new document number and its type in TB_. The
                // type picks the modify route from items, so the message links straight to the new
                // document.
                String newTbNo = svr.dataOut().head().getString("TBNo_");
                String newTb = svr.dataOut().head().getString("TB_");
                UrlRecord url = new UrlRecord();
                url.setName(newTbNo);
                url.setSite(items.get(newTb));
                url.putParam("tbNo", newTbNo);
                String message = String.format("%s <a href='%s' target='_blank'>%s</a>"
                        , Lang.as("确认收货成功，并生成单据")
                        , url.getUrl()
                        , url.getName());
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    //撤单
    public IPage repeal() {
        // Withdraws an order through the repeal service. On success, the message links to
        // TFrmTranOC.modify for the same order number that was withdrawn.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "FrmMonitorOC");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.repeal.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {

                UrlRecord url = new UrlRecord();
                url.setName(tbNo);
                url.setSite("TFrmTranOC.modify");
                url.putParam("tbNo", tbNo);
                String message = String.format(Lang.as("网单 %s 撤回成功！"), String.format("<a href='%s' target='_blank'>%s</a>", url.getUrl(), url.getName()));
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    //退货
    public IPage returns() {
        // Follows the same render-or-submit pattern as delivery, but collects Reason_ in a
        // five-row text area and calls the returns service. It uses the "TFrmTranOC" buffer and
        // redirects there.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC.modify", Lang.as("修改网单"));
        header.setPageTitle(Lang.as("网单退货"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请填写退货原因"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "TFrmTranOC");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmMonitorOC.returns");
            //退货原因
            new TextAreaField(form, Lang.as("退货原因"), "Reason_").setRows(5).setPlaceholder(Lang.as("退货原因不允许为空"));
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("确认退货"), String.format("javascript:submitForm('%s','delivery','FrmMonitorOC.returns')", form.getId()));

            // When the request has no opera parameter, only the reason form is rendered and the
            // service is not called.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.returns.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("确认退货成功"));
            }
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    //总部发货
    public IPage changeToHQ() {
        // Switches the checked orders to headquarters delivery. An empty or missing selection
        // stores a prompt and redirects back to the main page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC")) {
            //选中的CheckBox
            String[] inbox = getRequest().getParameterValues("checkBoxName");

            if (inbox == null || inbox.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要修改的单据"));
                return new RedirectPage(this, "FrmMonitorOC");
            }

            // Each checkbox value is split on "-" and the supplier part is dropped. The HashSet
            // then merges repeats, so "OC1-S1" and "OC1-S2" send a single TBNo_ row.
            Set<String> iSet = new HashSet<>();
            for (String checkBox : inbox) {
                String[] arr = checkBox.split("-");
                String tbNo = arr[0];
                iSet.add(tbNo);
            }
            DataSet dataIn = new DataSet();
            for (String tbNo : iSet) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.changeToHQ.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("发货类型成功更换为总部"));
            }
        }
        return new RedirectPage(this, "FrmMonitorOC");
    }

    //照片列表
    public IPage listing() {
        // Lists the delivery photos of one order, using the order number kept in the
        // "FrmMonitorOC.listing" buffer. The main grid's clip icon passes TBNo_ to this page.
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("图片附件"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("图片附件"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.listing")) {
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的网单单号"));
                return jspPage;
            }

            // 服务调用
            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            String json = dataOut.getString("ImageUrl_");

            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea");
            UIImageList imageList = new UIImageList(group, Lang.as("发货凭证"));
            DataSet dataImage = new DataSet();
            dataImage.setJson(json);
            dataImage.first();
            // Each image gets a delete link carrying its record number as It_. delete sends that
            // number together with the buffered order number to the delete service.
            while (dataImage.fetch()) {
                UrlRecord deleteUrl = new UrlRecord();
                deleteUrl.setSite("FrmMonitorOC.delete");
                deleteUrl.putParam("It_", String.valueOf(dataImage.recNo()));
                imageList.add(dataImage.getString("Url_"), deleteUrl.getUrl());
            }

            // 显示操作结果信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //删除照片
    public IPage delete() {
        // Checks that It_ is present and that the listing buffer still holds an order number. Any
        // failure, or the service result, goes back to the listing page as "msg".
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.listing")) {
            String it = getRequest().getParameter("It_");
            if (it == null || "".equals(it)) {
                buff.setValue("msg", Lang.as("删除失败，图片编号不允许为空"));
                return new RedirectPage(this, "FrmMonitorOC.listing");
            }

            String tbNo = jspPage.getValue(buff, "TBNo_");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要修改的网单单号"));
                return new RedirectPage(this, "FrmMonitorOC.listing");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            buff.setValue("msg", svr.isOk() ? Lang.as("图片删除成功") : svr.message());
            return new RedirectPage(this, "FrmMonitorOC.listing");
        }
    }

    //网单PDF
    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the order PDF through ExportPdf, which is built on this response and the
        // "FrmMonitorOC.exportPdf" template. The template must be an FrmTemplateOC, because it is
        // cast and then given the header/footer and the service data.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOC")) {
            String tbNo = this.getRequest().getParameter("tbNo");

            ServiceSign svr = TradeServices.SvrMonitorOC.exportPdf.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC");
            }
            DataSet dataSet = svr.dataOut();
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("FrmMonitorOC.exportPdf");
            FrmTemplateOC template = (FrmTemplateOC) export.getTemplate();
            template.setHeaderFooter(new FrmHeaderOC(template));
            template.setDataSet(dataSet);
            export.export();
        }
        // After a successful export the method returns null, and the output goes through ExportPdf
        // on the response. Only a service failure leads to a redirect.
        return null;
    }

    //网单日志
    public IPage getLogs() {
        // Shows the log entries of one order from the getLogs service. The help text lists every
        // known log type label.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单日志"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("时间倒序排序"));
        StringBuilder type = new StringBuilder(Lang.as("日志类型："));
        // Each label is followed by "、", including the last one.
        for (String item: _status.keySet()) {
            type.append(String.format("%s、",_status.get(item)));
        }
        section1.addLine(type.toString());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.getLogs")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrMonitorOC.getLogs.callLocal(this, DataRow.of(
                    "TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            //网单编号
            new StringField(grid, Lang.as("网单编号"), "TBNo_", 4).setAlign("center");
            //来源客户
            new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_").setAlign("center");
            //手机号码
            new StringField(grid, Lang.as("联系方式"), "Mobile_", 4).setAlign("center");
            //时间
            new StringField(grid, Lang.as("时间"), "AppDate_", 4).setAlign("center");
            //类型
            RadioField colStatus = new RadioField(grid, Lang.as("类型"), "Status_", 4);
            colStatus.setAlign("center");
            // Builds the Status_ options from the status map. Labels starting with 上游 get the UP
            // icon and labels starting with 下游 get the DOWN icon. The remaining labels, such as
            // 总部发货, are added as plain text.
            for (String key : _status.keySet()) {
                String logType = _status.get(key);
                if (logType.startsWith(Lang.as("上游"))) {
                    logType = String.format("<img src=\"%s\" style=\"margin-top:-4px;\"> %s", imageConfig.UP(), logType);
                    colStatus.add(logType);
                } else if (logType.startsWith(Lang.as("下游"))) {
                    logType = String.format("<img src=\"%s\" style=\"margin-top:-4px;\"> %s", imageConfig.DOWN(), logType);
                    colStatus.add(logType);
                } else {
                    colStatus.add(logType);
                }
            }
            //内容
            new StringField(grid, Lang.as("内容"), "Log_", 12);
        }
        return jspPage;
    }

    //网单批次收货
    public IPage receiptSearch() {
        // The batch receipt page. It lists shipped orders so that several can be confirmed at once
        // through confirmReceipt, and it keeps its conditions and messages in the
        // "FrmMonitorOC.receiptSearch" buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单批次收货"));
        UIFooter footer = jspPage.getFooter();
        // +全选
        if (!getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("发货天数为网单发货距今的天数"));
        section1.addLine(Lang.as("超过12天时发货距今字体变红色"));
        section1.addLine(Lang.as("多选后可以进行批次确认收货"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.receiptSearch")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptCode((html) -> {
                // 初始化时清理相关字段默认值
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            //查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdTBNo = new StringField(search, Lang.as("订单单号"), "TBNo_");
            search.current().setValue(fdTBNo.getField(), "OC*");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range here defaults to the last 14 days, starting from today minus 14 days.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -14));
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            fdManageNo.setAutofocus(true);
            new StringField(search, Lang.as("搜索条件"), "SearchText_");
            new StringField(search, Lang.as("来源店铺"), "ShopName_");
            // 省份信息
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            //发货天数
            new DoubleField(search, Lang.as("发货天数"), "Day");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 服务调用
            DataRow headIn = DataRow.of("DeliverType_", 2, "Receiving_", 1);
            headIn.copyValues(search.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 项次
            new ItField(grid);
            //手机端不显示复选框，PC端显示
            if (!getClient().isPhone()) {
                // 选择框
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value here is the bare order number, because confirmReceipt
                    // passes each value straight to the receipt service without splitting.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
                });
            }
            // 订单单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
            col1.setShortName("");
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            // 订单日期
            new StringField(grid, Lang.as("订单日期"), "AppDate_", 5);
            //发货距今
            StringField col2 = new StringField(grid, Lang.as("发货距今"), "UpdateDate_", 4);
            col2.setAlign("center");
            // Shows the time since shipment computed by getDeliveryLong. If UpdateDate_ does not
            // match the expected pattern, the error is logged and the cell stays empty.
            col2.createText((record, html) -> {
                try {
                    html.println(getDeliveryLong(record.getString("UpdateDate_")));
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                }
            });
            // 来源店铺
            new StringField(grid, Lang.as("来源店铺"), "ShopName_", 4);
            // 省
            StringField col3 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            col3.setAlign("center");
            // 发货单位
            StringField col5 = new StringField(grid, Lang.as("发货单位"), "ProxyName_", 6);
            col5.createUrl((record, url) -> {
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1:
                        String proxySupCode = record.getString("ProxySupCode_");
                        url.setSite("SupInfo");
                        url.putParam("code", proxySupCode);
                        url.setTarget("_blank");
                        break;
                    case 2:
                        String proxyCusCode = record.getString("ProxyCusCode_");
                        url.setSite("CusInfo");
                        url.putParam("code", proxyCusCode);
                        url.setTarget("_blank");
                        break;
                    default:
                        break;
                }
            });
            //物流公司
            StringField col7_1 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 5);
            col7_1.setAlign("center");
            //快递单号
            new StringField(grid, Lang.as("快递单号"), "FastMail_", 5);

            //第二行送货地址
            AbstractGridLine gridLine0 = grid.getLine(1);
            StringField colAppUser0 = new StringField(gridLine0, "", "");
            colAppUser0.createText((record, html) -> {
            });
            StringField col8 = new StringField(gridLine0, Lang.as("收货地址"), "Address_");
            col8.createText((record, html) -> {
                html.println("%s", HtmlUtils.htmlEscape(record.getString("Address_")));
            });
            // With no warning cell on this page, the address spans the master line's full field
            // count.
            gridLine0.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            //批次确认收货
            if (!getClient().isPhone()) {
                String url = String.format("javascript:submitForm('%s','change','FrmMonitorOC.confirmReceipt')", acform.getId());
                footer.addButton(Lang.as("批次确认收货"), url);
            }

            // 显示操作结果信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //批次收货
    public IPage confirmReceipt() {
        // Confirms receipt for each checked order in turn. A failure for one order does not stop
        // the others. Every result is collected into one message for the receiptSearch page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.receiptSearch")) {
            //选中的CheckBox
            String[] inbox = getRequest().getParameterValues("checkBoxName");

            if (inbox == null || inbox.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要确认收货的单据"));
                return new RedirectPage(this, "FrmMonitorOC.receiptSearch");
            }

            List<String> success = new ArrayList<>();
            Map<String,String> fail = new HashMap<>();
            for (String tbNo : inbox) {
                //一个单据失败不影响其他单据执行
                ServiceSign svr = TradeServices.SvrMonitorOC.receipt.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    fail.put(tbNo,svr.message());
                } else {
                    String newTbNo = svr.dataOut().head().getString("TBNo_");
                    success.add(newTbNo);
                }
            }

            String message = "";
            // Each success adds a link to TFrmPaidRB.modify for the new document, followed by "，".
            // For example, OC1 succeeding as RB1 and OC2 failing with reason x produce
            // 收货成功生成单据有：RB1，失败的单据有：OC2，原因：x； with RB1 shown as a link.
            if (success.size() > 0) {
                message = Lang.as("收货成功生成单据有：");
                for (String newTbNo : success) {
                    UrlRecord url = new UrlRecord();
                    url.setName(newTbNo);
                    url.setSite("TFrmPaidRB.modify");
                    url.putParam("tbNo", newTbNo);
                    message = String.format("%s<a href='%s' target='_blank'>%s</a>，"
                            , message
                            , url.getUrl()
                            , url.getName());
                }
            }
            // Failures follow the successes in the message. Each one gives the order number and
            // the service's reason. Their order follows the HashMap's iteration, not the checkbox
            // order.
            if (fail.size() > 0) {
                message = String.format(Lang.as("%s失败的单据有："),message);
                for (String tbNo : fail.keySet()) {
                    message = String.format(Lang.as("%s%s，原因：%s；"),message,tbNo, fail.get(tbNo));
                }
            }
            buff.setValue("msg", message);
            return new RedirectPage(this, "FrmMonitorOC.receiptSearch");
        }
    }

    //网单付款
    public IPage tradePay() {
        // The payment page. It lists order amounts per shipper customer and lets the user check
        // unpaid orders. It also offers one toolbar link per customer found in the results, which
        // reloads this page filtered to that customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单付款"));
        UIFooter footer = jspPage.getFooter();
        // +全选
        if (!getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("一、请先选择要付款的网单代发客户"));
        section1.addLine(Lang.as("二、再选择要付款的网单"));
        section1.addLine(Lang.as("三、点击付款后生成付款单"));
        section1.addLine(Lang.as("四、生效对应的付款单完成付款"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.tradePay")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptCode((html) -> {
                // 初始化时清理相关字段默认值
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            //取残存的客户代码与名称
            String cusCode = jspPage.getValue(buff, "cusCode");
            jspPage.getValue(buff, "cusCode_name");
            //查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmMonitorOC.tradePay");
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户简称"), "cusCode");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog(), new String[]{"true"});
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -14));
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdTBNo = new StringField(search, Lang.as("订单单号"), "TBNo_");
            search.current().setValue(fdTBNo.getField(), "OC*");
            StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            fdManageNo.setAutofocus(true);
            new StringField(search, Lang.as("来源店铺"), "ShopName_");
            OptionField fdDeliverType = new OptionField(search, Lang.as("是否付款"), "IsPay_");
            fdDeliverType.put("-2", Lang.as("全部"));
            fdDeliverType.put("0", Lang.as("未付款"));
            fdDeliverType.put("1", Lang.as("已付款") );
            fdDeliverType.put("2", Lang.as("待付款"));
            // Payment status defaults to "0" (未付款), and MaxRecord_ defaults to 500 rows.
            search.current().setValue(fdDeliverType.getField(), "0");
            // 省份信息
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            cusCode = fdCusCode.getString();
            //把客户名称存入缓存
            buff.setValue("cusCode_name", search.current().getValue("cusCode_name"));
            // 服务调用
            DataRow headIn = new DataRow();
            // ProxyCusCode_ is added only when a customer is given. The search row is then copied
            // over it and sent to searchAmount.
            if (!"".equals(cusCode)) {
                headIn.setValue("ProxyCusCode_", cusCode);
            }
            headIn.copyValues(search.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.searchAmount.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // 项次
            new ItField(grid);
            //手机端不显示复选框，PC端显示
            if (!getClient().isPhone()) {
                // 选择框
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // Rows already marked IsPay_ get no checkbox, so only unpaid orders can be
                    // submitted to payStep1.
                    if (!record.getBoolean("IsPay_")) {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
                    }
                });
            }
            // 订单单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "TBNo_");
            col1.setShortName("");
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            // 订单日期
            new StringField(grid, Lang.as("订单日期"), "AppDate_", 5);
            // 来源店铺
            new StringField(grid, Lang.as("来源店铺"), "ShopName_", 4);
            // 省
            StringField col6 = new StringField(grid, Lang.as("省"), "Area1_", 2);
            col6.setAlign("center");
            // 发货单位
            StringField col5 = new StringField(grid, Lang.as("发货单位"), "ProxyName_", 6);
            col5.createUrl((record, url) -> {
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1:
                        String proxySupCode = record.getString("ProxySupCode_");
                        url.setSite("SupInfo");
                        url.putParam("code", proxySupCode);
                        url.setTarget("_blank");
                        break;
                    case 2:
                        String proxyCusCode = record.getString("ProxyCusCode_");
                        url.setSite("CusInfo");
                        url.putParam("code", proxyCusCode);
                        url.setTarget("_blank");
                        break;
                    default:
                        break;
                }
            });
            //是否付款
            new BooleanField(grid, Lang.as("付款否"), "IsPay_", 3);
            //订单金额
            new DoubleField(grid, Lang.as("订单金额"), "TOriAmount_", 3);
            //分成金额
            new DoubleField(grid, Lang.as("分成金额"), "MarAmount_", 3);

            //确认付款
            if (!getClient().isPhone()) {
                String url = String.format("javascript:submitForm('%s','change','FrmMonitorOC.payStep1')", acform.getId());
                footer.addButton(Lang.as("确认付款"), url);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("客户"));
            List<String> cusList = new ArrayList<>();
            // Adds one toolbar link per distinct ProxyCusCode_, labelled with ProxyName_. Repeats
            // of a code are skipped through the list check, so three rows for two customers give
            // two links.
            while (dataOut.fetch()) {
                String proxyCusCode = dataOut.getString("ProxyCusCode_");
                if (!cusList.contains(proxyCusCode)) {
                    String proxyName = dataOut.getString("ProxyName_");
                    UrlRecord cusUrl = new UrlRecord();
                    cusUrl.setSite("FrmMonitorOC.tradePay");
                    cusUrl.putParam("cusCode",proxyCusCode);
                    cusUrl.putParam("cusCode_name",proxyName );
                    cusUrl.setTitle(proxyName);
                    section2.addUrl().setName(cusUrl.getTitle()).setSite(cusUrl.getUrl());
                    cusList.add(proxyCusCode);
                }
            }

            // 显示操作结果信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //选择银行并生成付款单
    public IPage payStep1() {
        // 先检查勾选的单据与客户
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.payStep");
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.tradePay");){
            // Clears the "FrmMonitorOC.payStep" buffer and then stores the customer in it. The
            // checked order numbers and the pending message go to the tradePay buffer instead.
            buff1.clear();
            //选中的CheckBox参数
            String[] inbox = getRequest().getParameterValues("checkBoxName");

            if (inbox == null || inbox.length == 0) {
                buff2.setValue("msg", Lang.as("请勾选需要确认付款的单据"));
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            }

            // The checked numbers are joined with commas, for example OC1 and OC2 give "OC1,OC2".
            // They are saved before the customer check, so an earlier list is replaced even when
            // the method then redirects back.
            String tbNos = String.join(",", inbox);
            buff2.setValue("tbNos", tbNos);

            // Stops with a message when the tradePay buffer has no customer code. A customer
            // chosen on tradePay is the expected source of this code.
            String cusCode = buff2.getString("cusCode");
            if (cusCode == null || "".equals(cusCode)) {
                buff2.setValue("msg", Lang.as("客户代码不允许为空，请先指定客户！"));
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            } else {
                buff1.setValue("cusCode", cusCode);
            }
        }

        // Prepares the bank picker. It sets the picker's title, the page to return to, and
        // confirmPay as the page that receives the chosen bank. It then redirects to
        // SelectBankInfo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            buff.setValue("selectTitle", Lang.as("选择银行"));
            buff.setValue("proirPage", "FrmMonitorOC.tradePay");
            buff.setValue("selectTarget", "FrmMonitorOC.confirmPay");
            buff.setValue("srcPage", "");
            return new RedirectPage(this, "SelectBankInfo");
        }
    }

    //生成付款单并生效进行付款
    public IPage confirmPay() throws DataValidateException {
        //选中的银行信息
        String bankCode = this.getRequest().getParameter("code");
        if (bankCode == null || "".equals(bankCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式！"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMonitorOC.tradePay")) {

            // The service receives the comma-joined order numbers saved by payStep1, the bank
            // code, and the customer code and name saved by tradePay.
            ServiceSign svr = TradeServices.SvrMonitorOC.confirmPay.callLocal(this, DataRow.of("tbNos",buff.getString("tbNos"),
                    "bankCode",bankCode,
                    "cusCode",buff.getString("cusCode"),
                    "cusCode_name",buff.getString("cusCode_name")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            } else {
                // On success, the message links to the AR modify page for the new document number.
                // The buffered customer is then blanked, so the next tradePay visit starts without
                // a customer filter.
                String newTbNo = svr.dataOut().head().getString("TBNo_");
                UrlRecord url = new UrlRecord();
                url.setName(newTbNo);
                url.setSite(items.get(TBType.AR.name()));
                url.putParam("tbNo", newTbNo);
                String message = String.format("%s <a href='%s' target='_blank'>%s</a>"
                        , Lang.as("确认付款成功，并生成收款单")
                        , url.getUrl()
                        , url.getName());
                buff.setValue("msg", message);
                buff.setValue("cusCode_name", "");
                buff.setValue("cusCode", "");
            }
            return new RedirectPage(this, "FrmMonitorOC.tradePay");
        }
    }

    /**
     * 发货距今计算规则
     * @throws ParseException
     */
    private String getDeliveryLong(String dstr) throws ParseException {
        //SimpleDateFormat 是基于Date 方法意思就是需要将 String 转化为Date 类型；
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The input must look like 2024-01-01 08:00:00 in this pattern. Otherwise parse throws
        // ParseException, which the calling cell renderer catches.
        Date date = sdf.parse(dstr);
        //单据中的时间
        long s1 = date.getTime();
        //现在的时间
        long s2 = System.currentTimeMillis();
        //天 两个时间相减 除以一天的毫秒数
        int day = (int)((s2 - s1) / 1000 / 60 / 60 /24);
        //小时
        int hour = (int)((s2 - s1) / 1000 / 60 / 60 % 24);
        //分钟
        int min = (int)((s2 - s1) / 1000 / 60 % 60);

        String content = String.format(Lang.as("%s天%s小时%s分"), day, hour, min);
        // Only more than 12 whole days turns the text red, so exactly 12 days and 23 hours stays
        // plain.
        if (day > 12){
            content = String.format("<span style='color:red;'>%s</span>", content);
        }
        return content;
    }

    /**
     * Passes any function id to the base class's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
