/*
 * Web pages for keeping a list of products that are not deducted during a date range, with every
 * data read and write done by calls to TradeServices.SvrPartRebate. execute lists saved entries
 * with a search box, editable dates and delete checkboxes, and appendStep1 searches products that
 * can be added. append and delete take the checked boxes, call the service, store a result message
 * in a per-user memory buffer and redirect back. The target page shows that message once and then
 * clears it. save is called from page script, reads JSON rows and writes a ResultMessage straight
 * to the response.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * The page appears under the basic-settings menu group, and the Permission annotation limits who
 * may open it. Prototype scope makes Spring build a new instance for each lookup.
 */
@Webform(module = "TOrd", name = "无扣点产品表", group = MenuGroupEnum.基本设置)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmPartRebate extends CustomForm {

    /**
     * Builds the list page in order: toolbar help and footer buttons first, then the search form,
     * then the service search, then the grid of results.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置商品在某段时间范围内不进行扣点"));

        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the id used by every row checkbox rendered in the grid
        // below.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("新增商品"), "FrmPartRebate.appendStep1");
        // Save does not reload the page: the save handler writes a ResultMessage directly to the
        // response.
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmPartRebate.save')");
        // Submits form2, whose action is FrmPartRebate.delete, so only the checked rows' UID_
        // values are sent.
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2')");

        // This buffer key is the user code plus "FrmPartRebate", the same key delete writes to, so
        // a message left by delete is picked up at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartRebate"})) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/ord/commission/FrmPartRebate.js");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartRebate").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            // MaxRecord_ is preset to 500 before the request values are read into the row.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getDateRange(Lang.as("生效日期"), "EffectDateFrom_", "EffectDateTo_")
                    .required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getDateRange(Lang.as("失效日期"), "EndDateFrom_", "EndDateTo_")
                    .required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row, including the date ranges and MaxRecord_, is passed unchanged
            // as the service input.
            ServiceSign svr = TradeServices.SvrPartRebate.search.callLocal(this, search.dataRow());
            // On failure the page is returned with only the service message and no grid, and any
            // buffered message is neither shown nor cleared.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmPartRebate.delete");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // Each checkbox carries the row's UID_, which delete turns into one UID_ row per
            // checked box.
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("UID_"));
            });
            ItField it = new ItField(grid);
            // The UID_ and PartCode_ columns are added with width 0 so those values are present in
            // each grid row.
            new StringField(grid, "uid", "UID_", 0);
            new StringField(grid, "partCode", "PartCode_", 0);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("生效日期"), "EffectDate_", 5);
            // The dates are editable cells that open a date picker on click, and only the date
            // part of the stored value is printed.
            col2.setReadonly(false).createText((record, html) -> {
                String effectDate = record.getFastDate("EffectDate_").getDate();
                html.print(effectDate);
            }).setOnclick("selectDate(this)");

            StringField col3 = new StringField(grid, Lang.as("失效日期"), "EndDate_", 5);
            col3.setReadonly(false).createText((record, html) -> {
                String endDate = record.getFastDate("EndDate_").getDate();
                html.print(endDate);
            }).setOnclick("selectDate(this)");

            // On phones the grid is split into lines: checkbox, index and description on the first
            // line, and the two dates in a small table below.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // The message is cleared right after it is shown, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //---------------------新增商品----------------------//
    public IPage appendStep1() {
        // Uses its own buffer key, "FrmPartRebate.appendStep1", which append also uses, so
        // append's result message appears here after the redirect.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增商品"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加不参与扣点的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartRebate.appendStep1"})) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartRebate.appendStep1").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).readonly(true).placeholder(Lang.as("请点击获取品牌"))
            );
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true).placeholder(Lang.as("请点击选择商品类别"))
            );

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The class picker value holds up to three levels joined by "->". For example,
            // "A->B->C" sets Class1_ to A, Class2_ to B and Class3_ to C, while "A->B" sets only
            // the first two. An empty value splits into one empty element, so Class1_ becomes an
            // empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // The search row is copied so that the class levels are added only to the service
            // input and not to the form's own row.
            headIn.copyValues(search.dataRow());
            // Each level is set only when that many parts exist, so a shorter path never reads
            // past the end of the array.
            if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);

            ServiceSign svr = TradeServices.SvrPartRebate.searchPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmPartRebate.append");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox carries the product Code_, which append sends as PartCode_.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Joins the non-empty class levels with "-". For example, Class1_ X, Class2_ empty and
            // Class3_ Z print "X-Z".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // On phones the rows show the checkbox, index and description first, then brand and
            // unit, then the class path.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    //----------------新增商品准备数据----------------------//

    public IPage append() {
        // Reads every checked product code posted from the appendStep1 grid.
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartRebate.appendStep1"})) {
            // With nothing checked, a warning is buffered and the user goes back without any
            // service call.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmPartRebate.appendStep1");
            }

            DataSet dataIn = new DataSet();
            // Builds one dataset row per checked code, each holding only PartCode_.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

            // Success or failure only changes the buffered message. Both paths redirect to
            // appendStep1, which shows it.
            ServiceSign svr = TradeServices.SvrPartRebate.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
        }

        return new RedirectPage(this, "FrmPartRebate.appendStep1");
    }
    //-----------------删除数据准备数据--------------------//

    public IPage delete() {
        // Reads the checked UID_ values posted by form2 on the list page.
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartRebate"})) {
            // An empty selection buffers a warning under the list page's key and redirects without
            // calling the service.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmPartRebate");
            }

            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("UID_", item);
            }
            // The outcome message is buffered for the list page, which shows it after the redirect
            // below.
            ServiceSign svr = TradeServices.SvrPartRebate.delete.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "FrmPartRebate");
    }

    /**
     * Answers a script request rather than returning a page. The JSON in the data parameter is
     * parsed into rows, reduced to four fields each, sent to the save service, and a ResultMessage
     * is printed to the response.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // With no rows the request is refused, and the result flag is left unset, so the caller
        // sees a failure message.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only UID_, PartCode_, EffectDate_ and EndDate_ are forwarded, and any other field in
            // the posted JSON is dropped.
            dataIn.copyRecord(dataSet.current(), "UID_", "PartCode_", "EffectDate_", "EndDate_");
        }

        ServiceSign svr = TradeServices.SvrPartRebate.save.callLocal(this, dataIn);
        // The result flag is set to true only when the service reports success. Otherwise only the
        // service message is returned.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }

        this.getResponse().getWriter().print(result);
    }


    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
