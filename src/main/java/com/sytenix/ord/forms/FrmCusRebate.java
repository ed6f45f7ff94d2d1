/*
 * Shows, for one year-month, each sales document of rebate customers with its amount and rebate
 * amount, and lets the user keep a remark per document. execute keeps the search fields in the
 * per-user buffer "FrmCusRebate", calls the rebate search service and builds the grid. compute
 * reads the year-month from that same buffer, queues a recalculation and leaves a "msg" value
 * there, which execute shows once and then clears. save sends edited remarks back to the service,
 * detail lists the lines of one document with totals, and export hands the export to a queue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "客户返点统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmCusRebate extends CustomForm {

    /**
     * Builds the search form, runs SvrCusRebate.search with the form's data row and lays out the
     * result grid; if the service fails, the page returns with only its message and no grid.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按年月查询返点客户每张单扣点情况以及进行备注"));

        UIFooter footer = jspPage.getFooter();
        footer
                .addButton(Lang.as("重新计算"), "FrmCusRebate.compute");
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmCusRebate.save')");

        // 数据查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCusRebate")) {
            // Page script added before the form; the footer's save button calls updateData, which
            // is expected to come from this script.
            jspPage.addScriptFile("js/ord/commission/FrmYearRebate.js");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCusRebate").dataRow(new DataRow()).strict(false);

            // 增加查询文本框
            var style = search.defaultStyle();

            // Status and customer type are hidden by default on phones and switchable on PC; the
            // template id also differs, so phone and PC layouts are configured separately.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户")));
            // The pattern accepts six digits, a four-digit year then a two-digit month, and the
            // field is required before the search can be submitted.
            search.addBlock(style.getString(Lang.as("查询年月"), "YM_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog()).required(true));
            // 默认查询当前年月数据
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());
            // The empty key means no status filter, "1" only documents already deducted and "2"
            // only those not deducted; the chosen key travels to the service in Remark_ of the
            // search row.
            search.addBlock(style.getString(Lang.as("状态"), "Remark_")
                    .toMap("", Lang.as("所有"))
                    .toMap("1", Lang.as("已扣点"))
                    .toMap("2", Lang.as("未扣点"))).display(display);
            search.addBlock(style.getString(Lang.as("客户类别"), "CusType_")).display(display);

            // 载入配置信息
            search.loadConfig(this);
            // 读取自定义的界面信息
            search.readAll(getRequest(), "submit");

            // 查询返点信息
            ServiceSign svr = TradeServices.SvrCusRebate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            StringField col7 = new StringField(grid, Lang.as("客户类别"), "CusType_", 4);
            UserField col4 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("扣点金额"), "RebateAmount_");
            OperaField opera = new OperaField(grid);
            // Each row links to detail with its document number as tbNo, which detail reads back
            // through its own buffer.
            opera.setShortName("").createUrl((ds2, url) -> {
                url.setSite("FrmCusRebate.detail");
                url.putParam("tbNo", ds2.getString("TBNo_"));
            });
            OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
            opera2.setValue(Lang.as("备注"));
            // Toggles the element with id tr<recNo>_1, the remark sub-line (index 1) of this
            // record, where recNo is the record's position in dataOut.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", //
                    record.dataSet().recNo())));

            // 备注子行
            AbstractGridLine line1 = grid.getLine(1);
            // A blank first cell keeps the remark aligned under the master columns, and the remark
            // cell is editable so the page can post changed remarks to save.
            new StringField(line1, "", "blank_");
            StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            colMark.setReadonly(false);

            // Phones stack the columns over five lines, with the remark as the last line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(colMark);
            } else {
                // 选择备注输出与否
                grid.setBeforeOutput(line -> {
                    // Runs per record before output: the remark sub-line starts visible only when
                    // Remark_ is non-empty, and the 备注 button can reveal the others.
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });

                // Cell 1 is the remark; spanning all master fields but one keeps it full width
                // next to the blank cell, e.g. with the ten fields created above it spans nine.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this search's service id and export key, tying the exported
            // file to the query just run.
            section2.addUrl().setSite("FrmCusRebate.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // "msg" is set by compute before its redirect; it is cleared after display so it shows
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 重新计算按钮
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCusRebate")) {
            // YM_ is the year-month the search form last stored in the buffer; when nothing is
            // stored yet, the current year-month is used.
            String value = buff.getString("YM_");
            if (Utils.isEmpty(value)) {
                value = new Datetime().getYearMonth();
            }
            // The recalculation runs asynchronously: the request carries YM_ in its head and a
            // subject with the year-month, and is appended to the local queue instead of being run
            // here.
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrTaskCusRebate.execute);
            svr.dataIn().head().setValue("YM_", value);
            svr.setSubject(Lang.as("客户返点统计") + value);
            // MQ发送处理
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            buff.setValue("msg", Lang.as("您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！"));

            // Redirecting back to the list makes execute pick up the queued-request message from
            // the buffer.
            return new RedirectPage(this, "FrmCusRebate");
        }
    }

    // 保存按钮
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // With no rows posted, the service is not called and only the refusal message is returned.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        // Only TBNo_ and Remark_ of each posted row are passed on, so any other posted columns
        // never reach the service.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), new String[]{"TBNo_", "Remark_"});
        }
        ServiceSign svr = TradeServices.SvrCusRebate.save.callLocal(this, dataIn);
        // The result flag is set to true only when the service succeeds; otherwise the service's
        // message is returned as is.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
    }

    /**
     * Shows the lines of one document, chosen by the tbNo passed from the list link, with summed
     * amounts in the toolbar.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 查询客户销售明细
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户销售明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCusRebate.detail")) {

            // Read through the detail buffer, so the document number is taken from the request
            // parameter tbNo or kept from an earlier visit.
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine(Lang.as("单据编号：%s"), tbNo);

            ServiceSign svr = TradeServices.SvrCusRebate.detail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col8 = new DoubleField(grid, Lang.as("扣点金额"), "RebateAmount_");

            // Phones get the columns grouped into four lines, while other clients keep the default
            // one-row layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 统计汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "RebateAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("扣点金额")).setValue(sum.getDouble("RebateAmount_"));
        }
        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        // Export runs through a queue, keyed by this form and its export function name.
        return new ExportExcelQueue(this).export("FrmCusRebate", //
                "FrmCusRebate.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the parent's default handling.
        return super.callDefault(funcId);
    }

}
