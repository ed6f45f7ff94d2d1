package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranBEMergeReport;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    /**
     * Queues the export under this form's name instead of building the file during the request.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranBE.class.getSimpleName(), "TFrmTranBE.exportDetail");
    }

    //批量打印零售单
    public IPage batchPrintBE() throws IOException, DocumentException {
        // Messages go into the per-user buffer keyed by this form's name, so the page reached by
        // the redirect can show them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBE.class.getSimpleName())) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            // Nothing ticked gives a message and a redirect, and the service is not called.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要打印的单据！"));
                return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
            }
            // One row per selected ticket number, in the order the browser sent them.
            DataSet dataIn = new DataSet();
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }

            ServiceSign svr = TradeServices.TAppTranBE.getMergePrintData.callLocal(this, dataIn);
            // On failure the service message goes through the same buffer and redirect path as an
            // empty selection.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
            }
            DataSet dataOut = svr.dataOut();

            //生成pdf文件
            TranBEMergeReport export = new TranBEMergeReport(this.getResponse());
            export.export(dataOut);
            // Null signals that the response is already written, so no page is rendered.
            return null;
        }
    }


    /**
     * Lists the merchant remark history for the ticket given by the "tbNo" parameter.
     */
    public IPage historyRemark() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.setPageTitle(Lang.as("商家备注历史查询"));
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("零售单商家备注历史查询"));
        section.addLine(Lang.as("零售单单号：%s"), tbNo);

        ServiceSign svr = TradeServices.TAppTranBE.getHistoryRemark.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataSet = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("商家备注"), "Remark_", 8);
        col1.setShortName("");
        UserField col2 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
        DateTimeField col3 = new DateTimeField(grid, Lang.as("建档时间"), "AppDate_");

        // The two-line layout is applied only on phones; other clients keep the grid's default
        // column layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
        }
        return jspPage;
    }

    /**
     * This is an AJAX endpoint: it prints a ResultMessage to the writer instead of returning a
     * page.
     */
    public void updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String payRemark = getRequest().getParameter("remark");

        ServiceSign svr = TradeServices.TAppTranBE.saveRemark.callLocal(this,
                DataRow.of("Remark_", payRemark, "TBNo_", tbNo));

        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Sends the open-drawer command over MQTT to the topic for this corp, user and machine, then
     * redirects back with a notice.
     */
    public IPage openCashBox() {
        String machineCode = getMachineCode();
        String topic = MqttReportTopic.cash_box(this.getCorpNo(), this.getUserCode(), machineCode);
        // The payload carries the current time as well as the command text.
        MqttReportTopic.publish(topic, Lang.as("打开钱箱 ") + new Datetime());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranBE.class.getSimpleName())) {
            buff.setValue("msg", String.format(Lang.as("发送指令，打开钱箱，设备编号 %s"), machineCode));
        }
        return new RedirectPage(this, TFrmTranBE.class.getSimpleName());
    }

    /**
     * Starts from the MachineCode_ of the current row as a fallback, then prefers the first row
     * flagged IsLastPrint_. If no row is flagged, the fallback is returned.
     */
    private String getMachineCode() {
        DataSet dataOut = CspServer.target(ApiSendPrint.class).downloadPrint(this, DataRow.of(
                "CorpNo_", this.getCorpNo(), "UserCode_", this.getUserCode()));
        String machineCode = dataOut.getString("MachineCode_");
        //取最后的打印机编号
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return machineCode;
    }

    /**
     * Per-shop sales, return and gift totals. The search criteria are kept in the buffer
     * "TFrmTranBE.countByShop", which countByShopDetail reads back.
     */
    public IPage countByShop() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.setPageTitle(Lang.as("分店铺统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按店铺统计销售数据"));

        // Clears nearby hidden inputs on the client.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShop")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            //查询条件窗
            VuiForm search = new VuiForm(jspPage.getContent());
            //初始时间为当前月份
            DataRow dataIn = new DataRow();
            // These defaults cover the whole current month, from the first day to the last day.
            dataIn.setValue("BeginDate_", new Datetime().toMonthBof().getDate())
                    .setValue("EndDate_", new Datetime().toMonthEof().getDate());
            // Non-strict mode lets buffered or request values replace these defaults.
            search.action("TFrmTranBE.countByShop").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the extra filters start hidden. On PC they are selectable and use a
            // separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countByShop_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countByShop_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search
                    .addBlock(
                            formStyle.getString(Lang.as("商品品牌"), "Brand_")
                                    .dialog(DialogConfig.showBrandDialog()).readonly(true).placeholder(Lang.as("点击选择获取品牌")))
                    .display(display);
            search
                    .addBlock(
                            formStyle.getString(Lang.as("商品类别"), "partClass")
                                    .dialog("showProductClassDialog").readonly(true).placeholder(Lang.as("请点击选择类别")))
                    .display(display);
            // Config and the buffer are loaded before readAll, so submitted request values
            // override both.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //服务查询
            ServiceSign svr = TradeServices.TAppTranBE.countByShop.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //显示数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("店铺名称"), "ShopName_", 6);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品金额"), "SpareAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("明细"));
            // The link passes the shop name, which countByShopDetail reads through its own buffer.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBE.countByShopDetail");
                url.putParam("shopName", record.getString("ShopName_"));
            });

            if (getClient().isPhone()) {
                // The empty-data notice is shown only on phones.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }

                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            //统计合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // Totals are summed over all shop rows returned by the service.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BackNum_", "BackAmount_", "Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_").run();

            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
        }
        return jspPage;
    }

    /**
     * Sale lines for one shop. The date range is inherited from the countByShop search.
     */
    public IPage countByShopDetail() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBE.class.getSimpleName(), Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.countByShop", Lang.as("分店铺统计"));
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按店铺统计销售明细"));

        //取查询条件
        String dateFrom;
        String dateTo;
        // This reads the other action's buffer and does not write to it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShop")) {
            dateFrom = jspPage.getValue(buff, "BeginDate_");
            dateTo = jspPage.getValue(buff, "EndDate_");
            // An empty start date falls back to the first day of the month. An empty end date
            // falls back to today, not to month end as countByShop does.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
            }
            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
            }
        }

        // A separate buffer keeps this page's own filters apart from the summary page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.countByShopDetail")) {
            //取查询条件
            String shopName = jspPage.getValue(buff, "shopName");
            //查询条件窗
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBE.countByShopDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_countByShopDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search
                    .addBlock(
                            formStyle.getString(Lang.as("店铺名称"), "shopName").readonly(true));

            // The inherited dates and shop seed the form. Request values read later may still
            // replace them.
            dataIn.setValue("DateFrom_", dateFrom).setValue("DateTo_", dateTo).setValue("shopName", shopName);
            // Storing the shop name keeps it across re-submits, because the field is read-only and
            // comes only from the link.
            search.buffer().setValue("shopName", shopName);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //服务查询
            DataRow headIn = new DataRow();
            // The service expects ShopName_, so the form's "shopName" value is copied into that
            // key.
            headIn.copyValues(search.dataRow());
            headIn.setValue("ShopName_", shopName);
            ServiceSign svr = TradeServices.TAppTranBE.countByShopDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //显示数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("赠品"), "SpareNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            //统计合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // The sign of Num_ splits each row. Positive quantities count as sales. Zero or
            // negative quantities count as returns and are negated, so return totals come out
            // positive. Gift quantity and cost are summed for every row. For example, rows (Num 3,
            // Amount 30) and (Num -1, Amount -10) give sales 3/30 and returns 1/10.
            double num = 0, backNum = 0, amount = 0, backAmount = 0, spareNum = 0, costAmount = 0;
            // Rewinds so the loop covers every row even if rendering moved the cursor.
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.getDouble("Num_") > 0) {
                    num += dataOut.getDouble("Num_");
                    amount += dataOut.getDouble("OriAmount_");
                } else {
                    backNum += dataOut.getDouble("Num_") * -1;
                    backAmount += dataOut.getDouble("OriAmount_") * -1;
                }
                spareNum += dataOut.getDouble("SpareNum_");
                costAmount += dataOut.getDouble("CostAmount_");
            }
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(num);
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("退货数量")).setValue(backNum);
            new StrongItem(section2).setName(Lang.as("退货金额")).setValue(backAmount);
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(spareNum);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(costAmount);

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link reuses this query's service id and export key, so it exports the
            // same result.
            section3.addUrl().setSite("TFrmTranBE.exportShopDetail").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            //显示消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared, so it does not reappear on refresh.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
