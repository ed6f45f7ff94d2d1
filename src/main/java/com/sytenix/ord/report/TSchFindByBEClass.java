/*
 * Two-step retail shipment category summary. execute shows a search form whose dates default to
 * the current month, fetches documents of type BE through GetFindBEList, and lists them with
 * checkboxes inside form2. Submitting form2 posts the checked TBNo_ values to summary, which sends
 * them to BEDownload and shows category, item, quantity and unit rows with an export link.
 * getDataIn saves the posted numbers in a per-user memory buffer so that a later summary request
 * without them can restore the last selection. export passes summary's name to ExportExcelQueue.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TRetail", name = "零售出货分类汇总", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchFindByBEClass extends CustomForm {
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售出货分类汇总"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择您需要汇总的零售单号"));
        // The buffer is keyed by user code and form name. It is handed to the search form and
        // closed when the try block exits, including on the early failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchFindByBEClass")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // These are only defaults. The range runs from the first to the last day of the month
            // that contains today, so any date in March gives March 1 to March 31.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TSchFindByBEClass").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var defaultStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(defaultStyle.getDateRange(Lang.as("起始日期"),"TBDate_From", "TBDate_To")
                                                   .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            // The status filter offers two codes: 1 for effective and 0 for draft.
            search.addBlock(defaultStyle.getString(Lang.as("单据状态"), "Status_").toMap("1", Lang.as("生效状态"))
                    .toMap("0", Lang.as("草稿状态")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //查询数据内容
            DataRow headIn = new DataRow();
            // The search criteria are copied into a new row so that TB_ can be added. This forces
            // the service to the BE document type without changing the search form's own row.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.BE.name());
            var svr = PdmServices.TAppPartClass.GetFindBEList.callLocal(this, headIn);
            // On failure, only the message is shown, and the list, footer button and total are
            // never built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Submitting form2 routes the posted checkboxes to summary().
            form2.setAction("TSchFindByBEClass.summary");// 连接下一个页面
            // The button submits form2 by id. The check-all target must stay equal to the checkbox
            // name written below and to the key that summary reads in getDataIn.
            footer.addButton(Lang.as("执行汇总"), String.format("javascript:submitForm('%s')", form2.getId()));
            footer.setCheckAllTargetId("checkBoxName");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 选择框
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            // Every row's checkbox shares the name checkBoxName and carries its own TBNo_.
            // Checking two rows therefore posts two values, which getParameterValues returns as an
            // array.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("TBNo_"));
            });

            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("零售单号"), "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, Lang.as("出货日期"), "TBDate_");
            var col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            var col4 = new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
            var col5 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            var col6 = new StringField(grid, Lang.as("发货仓别"), "WHCode_", 4);
            var col7 = new StringField(grid, Lang.as("金额"), "TOriAmount_", 4);
            var col8 = new RadioField(grid, Lang.as("单据状态"), "Status_", 4);
            col8.setAlign("center");
            // The labels are given in the same order as the 0/draft and 1/effective codes used in
            // the status filter.
            col8.add(Lang.as("草稿"), Lang.as("生效"));

            // The phone layout regroups the columns into stacked lines and leaves out the status
            // column. The no-data notice is added only on phones when the result set is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            /* 汇总资料 */
            SumRecord sum = new SumRecord(dataOut);
            // TOriAmount_ is summed over every row of the result. For example, rows of 100 and
            // 50.5 show a total of 150.5 in the toolbar.
            sum.addField("TOriAmount_");
            sum.run();
            var sectionLine = new UISheetLine(toolbar);
            sectionLine.setCaption(Lang.as("数据合计"));
            new StrongItem(sectionLine).setName(Lang.as("金额")).setValue(sum.getDouble("TOriAmount_"));
        }

        return jspPage;
    }

    public IPage summary() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchFindByBEClass", Lang.as("零售出货分类汇总"));
        header.setPageTitle(Lang.as("汇总结果"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchFindByBEClass.summary");) {
            // The selected numbers come from the current post, or from the buffer when the request
            // has no checkBoxName values.
            DataSet dataIn = getDataIn(buff, "checkBoxName");
            var dataIn2 = new DataSet();
            // Only TBNo_ is copied into a fresh DataSet, so the service receives one row per
            // selected document and no other columns.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                dataIn2.append().setValue("TBNo_", tbNo);
            }
            var svr = PdmServices.TAppPartClass.BEDownload.callLocal(this, dataIn2);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            var col1 = new PartClassField(grid, Lang.as("商品类别"), "Class1_", 12);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            var col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // Phones get a three-line card per row instead of the default grid layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            var section = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key returned by this BEDownload call,
            // tying the export to these results.
            section.addUrl().setName(Lang.as("导出到XLS档")).setSite("TSchFindByBEClass.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty msg held in the buffer is shown once and then blanked, so it does not
            // appear again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        // The summary method's name is passed as the page that produces the exported data.
        return new ExportExcelQueue(this).export("TSchFindByBEClass.summary", "TSchFindByBEClass.export");
    }

    // 获取表单传值
    private DataSet getDataIn(MemoryBuffer buff, String key) {
        DataSet dataSet = new DataSet();
        String[] tbNos = getRequest().getParameterValues(key);
        if (tbNos == null) {
            String json = buff.getString(key);
            dataSet.setJson(json);

        } else {
            for (String tbNo : tbNos) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
