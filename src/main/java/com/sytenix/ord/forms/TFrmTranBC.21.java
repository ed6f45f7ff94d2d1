package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.TradeServices;

@Scope("prototype")
@Component
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * 构建“定制提成报表”页面及搜索面板，
     * 查询成功时在工具栏提供导出按钮
     *
     * @return 报表页面
     */
    public IPage reportForm() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("定制提成报表"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("定制提成报表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            // 构建表单
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.reportForm");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 时间区间（格式：yyyy-MM-dd）
            var fdDateFrom = new DateField(search, Lang.as("计划交期起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today, so an untouched search covers a single day of planned
            // delivery.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            var fdDateTo = new DateField(search, Lang.as("计划交期截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 发票号码
            new StringField(search, Lang.as("发票号码"), "InvoiceNo_");
            // 管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            // 品名查询
            new StringField(search, Lang.as("品名查询"), "PartType_");
            // 搜索客户
            var fdCusCode = new CodeNameField(search, Lang.as("搜索客户"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            // 业务人员
            var fdSalesCode = new CodeNameField(search, Lang.as("业务人员"), "SalesCode_");
            fdSalesCode.setPlaceholder(Lang.as("请点击获取业务人员"));
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            // 采购人员
            var fdBuyerCode = new CodeNameField(search, Lang.as("采购人员"), "BuyersCode_");
            fdBuyerCode.setPlaceholder(Lang.as("请点击获取采购人员"));
            fdBuyerCode.setDialog(DialogConfig.showsalesmanDialog());

            // 提成率
            var rate1 = new DoubleField(search, Lang.as("提成率1"), "Rate_1");
            // Defaults apply only until readAll loads saved or submitted values; for example 0.015
            // on a total of 10000 gives a commission of 150.
            search.current().setValue(rate1.getField(), 0.015);
            var rate2 = new DoubleField(search, Lang.as("提成率2"), "Rate_2");
            search.current().setValue(rate2.getField(), 0.006);
            var exRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
            search.current().setValue(exRate.getField(), 1.0);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll must come after all fields and defaults are declared, because it fills only
            // the fields that exist at that point.
            search.readAll();

            // 判断输入格式
            if (Utils.isNotNumeric(search.current().getString("Rate_1")) || Utils.isNotNumeric(search.current().getString("Rate_2"))) {
                jspPage.setMessage(Lang.as("请输入正确的提成率格式！"));
                return jspPage;
            }
            if (Utils.isNotNumeric(search.current().getString("ExRate_"))) {
                jspPage.setMessage(Lang.as("请输入正确的汇率格式！"));
                return jspPage;
            }

            // 调用报表服务
            var svr = TradeServices.TAppTranBC.addReportForm.callLocal(this, search.current());
            // On failure the service message is shown and the grid and export link are skipped.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            // 构建数据表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col = new StringField(grid, Lang.as("销售单计划日期"), "OutDate_", 6);
            var col1 = new StringField(grid, Lang.as("发票号码"), "InvoiceNo_", 6);
            var col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            var col3 = new StringField(grid, Lang.as("单身备注"), "PoNo_", 6);
            var col4 = new StringField(grid, Lang.as("品名描述"), "PartType_", 6);
            var col5 = new StringField(grid, Lang.as("颜色"), "EnSpec_", 6);
            var col6 = new DescSpecField(grid, Lang.as("产品描述"), "Code_");
            var col7 = new StringField(grid, Lang.as("数量"), "Num_", 6).setAlign("center");
            var col8 = new StringField(grid, Lang.as("销售单价"), "OriUP_", 6).setAlign("center");
            var col9 = new DoubleField(grid, Lang.as("销售总金额"), "sum_", 6).setAlign("center");
            var col10 = new StringField(grid, Lang.as("币别"), "Currency_", 6).setAlign("center");
            var col11 = new DoubleField(grid, Lang.as("汇率"), "ExRate_", 6).setAlign("center");
            var col12 = new DoubleField(grid, Lang.as("人民币销售总金额"), "RmbGet_", 6).setAlign("center");
            var col13 = new DoubleField(grid, Lang.as("业务提成1"), "SaleGet_", 6).setAlign("center");
            var col14 = new DoubleField(grid, Lang.as("业务提成2"), "BuyGet_", 6).setAlign("center");
            var col15 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SaleName_").setAlign("center");
            var col16 = new UserField(grid, Lang.as("采购人员"), "BuyersCode_", "BuyName_").setAlign("center");

            // 手机端展示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            // 导出工具栏
            var section4 = new UISheetExportUrl(toolbar);
            var url4 = section4.addUrl();
            url4.setName(Lang.as("导出到XLS")).setSite("TFrmTranBC.exportDetails");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    public IPage exportDetails() throws WorkingException {
        // The export reuses the service id and export key that reportForm put on the link.
        return new ExportExcelQueue(this)
                .export("TFrmTranBC", "TFrmTranBC.exportDetails");
    }

    public IPage searchOW() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("查看出库申请单"));
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {
                String tbNo = page.getValue(buff, "tbNo");
                String cwCode = page.getValue(buff, "cwCode");
                // Without an order number there is nothing to look up, so the message goes into
                // the modify page's buffer and the user is sent back there.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", Lang.as("销售单号不能为空！"));
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // 已经接入的云仓库
                var dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, ref -> {
                            ref.eq("wh_code_", cwCode);
                            ref.eq("status_", Integer.valueOf(2));
                        }).isEmptyThrow(() -> new WorkingException(Lang.as("未申请接入云仓，请先申请通过后再操作！")))
                        .dataSet();
                String corpNo = dataCsmAccess.getString("csm_corp_no_");
                // The order number and corp number are saved before the remote call so that
                // sendOWPrint can rebuild the return link and print target on a later request.
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);
                // 出库申请单
                DataRow dataRow = new DataRow();
                dataRow.setValue("origin_no_", tbNo);
                // The outbound request is fetched from the remote corp that owns the cloud
                // warehouse, using a token for that corp, and matched by origin_no_ equal to the
                // sales order number.
                var svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();
                // An empty result redirects back to the modify page with a message in the modify
                // buffer, which that page is expected to show.
                if (dataOW.eof()) {
                    buff.setValue("msg", Lang.as("出库申请单号未找到，请检查数据"));
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // 头档数据
                var form = page.createSearch(buff);
                form.setRecord(dataOW.head());
                new StringField(form, Lang.as("单据状态"), "status_").setHidden(true);
                new StringField(form, Lang.as("出库申请单号"), "tb_no_").setReadonly(true);
                new CodeNameField(form, Lang.as("托管企业"), "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, Lang.as("单据日期"), "tb_date_").setReadonly(true);
                new StringField(form, Lang.as("存储仓别"), "wh_code_").setReadonly(true);
                new CodeNameField(form, Lang.as("付款客户"), "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, Lang.as("计划交期"), "out_date_").setReadonly(true);
                new StringField(form, Lang.as("管理编号"), "manage_no_").setReadonly(true);
                new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
                new StringField(form, Lang.as("物流公司"), "logistics_").setReadonly(true);
                new StringField(form, Lang.as("物流单号"), "fast_mail_").setReadonly(true);
                new StringField(form, Lang.as("货运方式"), "freight_way_").setReadonly(true);
                new DoubleField(form.getExpender(), Lang.as("总数量"), "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), Lang.as("总金额"), "total_amount_").setReadonly(true);

                // 清单数据
                UIForm acForm = new UIForm(page.getContent());
                var grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                // The page size is set large so that every line of the outbound request is shown
                // on one page.
                grid.getPages().setPageSize(10000);
                var it = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center").setShortName("");
                var col1 = new StringField(grid, Lang.as("品名规格"), "part_code_", 4);
                // The displayed text joins Desc_ and Spec_ with a space; a missing field shows its
                // string value next to the other.
                col1.createText((dataSet, html) -> html.print(dataSet.getString("Desc_") + " " + dataSet.getString("Spec_")));
                col1.setReadonly(true);
                var col2 = new DoubleField(grid, Lang.as("库存量"), "stock_", 4).setReadonly(true);
                var col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3).setReadonly(true);
                var col6 = new DoubleField(grid, Lang.as("体积"), "Volume_", 4).setReadonly(true);
                var col7 = new DoubleField(grid, Lang.as("重量"), "Weight_", 4).setReadonly(true);
                var col8 = new StringField(grid, Lang.as("出库单号"), "os_no_", 4).setReadonly(true);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);// 品名规格
                    grid.addLine().addItem(col2).setTable(true);// 库存量
                    grid.addLine().addItem(col3, col6).setTable(true);// 数量 体积
                    grid.addLine().addItem(col7, col8).setTable(true);// 重量 出库单号
                }
                // 工具栏
                var toolbar = page.getToolBar(this);
                // The export key of the download call is passed on to the print link so the print
                // page can fetch the same result without querying again.
                ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

                var section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("打印清单"));
                var url = section3.addUrl();
                url.setSite("TFrmTranBC.sendOWPrint");
                url.setName(Lang.as("出库申请单"));
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
        }
        return page;
    }

    public IPage sendOWPrint() {
        // Both buffers are keyed by the user code; the second must already have been filled by
        // searchOW, otherwise the return link and corp number are read from an empty buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // The return link is built from the order number searchOW stored in its own buffer,
            // not from the tbNo request parameter, so printing returns to the last order viewed
            // even if the two differ.
            String url = String.format("TFrmTranBC.searchOW?tbNo=%s", buff1.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");

            // Here "service" holds the cloud warehouse corp number saved by searchOW, not a
            // service id; the request's service id goes into the params JSON instead.
            buff.setValue("service", buff1.getString("csm_corp_no_"));
            // 动态打印参数
            var mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name sent in the request becomes a JSON key whose value is the type
            // parameter, so the printer receives both a named entry and a separate "type" entry
            // carrying the same value.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}
