package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * 调整明细单据排序，按类别描述、品名规格排序，更新It_字段
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and the ".modify" form name, so it shares state with
        // the modify page, and messages written here appear there after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")) {
            // 先获取当前的单据明细数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the modify page left no document in the buffer, so nothing can
            // be sorted.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"),
                        tbNo));
                return jspPage;
            }
            LocalService svr1 = new LocalService(this,
                    TradeServices.TAppTranBC.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                        + ".modify");
            }
            DataSet dataOut = svr1.dataOut();
            DataSet ds = new DataSet();
            // Rows with a negative UPControl_ are taken out so they are not sorted. They keep
            // their relative order and are put back at the end.
            while (dataOut.fetch()) {
                // 将UPControl_小于0的数据移至ds暂存
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 对当前数据按需求进行排序
            DataSet dataSort = new DataSet();
            // The sort order is Class1_, then Class2_, Class3_, Desc_ and Spec_. Rows tie only
            // when all five are equal.
            dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_",
                    "Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the position in the new list. For example, with 5 rows of
                // which 2 have a negative UPControl_, the 3 sorted rows get It_ 1 to 3.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // 将暂存数据追加至列表尾部
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                // Numbering continues from the sorted rows, so the 2 held-back rows in that
                // example get It_ 4 and 5.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The head is copied from the service output so the modify call receives the document
            // header along with the renumbered body.
            dataSort.head().copyValues(dataOut.head());

            // All rows are sent in a single modify call. Whether it fails or succeeds, the message
            // goes to the buffer and the user goes back to the modify page.
            ServiceSign svr2 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                    + ".modify");
        }
    }

    /**
     * 商品防伪码扫描
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码扫描"));
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("扫描：通过扫描增加防伪码"));
            help.addLine(Lang.as("退回：通过扫描减少防伪码"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmTranBC.class.getSimpleName()
                + ".securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");

            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            // 匿名函数：补充主页面JS代码
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // num is written into a JavaScript string literal, so it is escaped first.
                html.println("page_init('%s');", escapeJsString(num));
                // 清除隐藏域
                html.println("clearNearHidden();");
                // 隐藏右侧菜单
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });


            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction(TFrmTranBC.class.getSimpleName() + ".securityGoods");
            form.setCssClass("search security-code-search");
            // The id "form1" must match the selector passed to asyncSacn in the page script.
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);

            // 仅指定帐套扫描外箱码
            if ("212025".equals(this.getCorpNo())) {
                new StringField(form, Lang.as("外箱箱码"), "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, Lang.as("防伪码"), "SecurityCode_");
            col1.setOnclick("this.select()");
            // 回显缓存中的防伪码
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, Lang.as("扫描"), "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, Lang.as("退回"), "num2");
            col3.setHtmType("radio").setValue("-1");

            // 状态为1时禁止输入
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            // 显示所有已录入的防伪码内容
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 隐藏的提交按钮
            new ButtonField(form.getButtons(), Lang.as("确定"), "submit", "search").setHidden(true);

            // 如果没有录入信息，则不显示对应内容
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, Lang.as("已扫笔数"), "total");
                fdCol.setReadonly(true);
                // The scanned count is the number of rows returned for this document and line
                // number.
                form.current().setValue(fdCol.getField(), dataOut.size());
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                StringField col6 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);
                StringField col9 = null;
                // 仅指定帐套扫描外箱码
                if ("212025".equals(this.getCorpNo())) {
                    col9 = new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                }
                StringField col7 = new StringField(grid, Lang.as("销售单号"), "TBNo_", 6);
                StringField col8 = new StringField(grid, Lang.as("单序"), "It_", 3);
                OperaField opera = null;

                // 状态不为1时才能进行删除
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue(Lang.as("删除")).setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite(TFrmTranBC.class.getSimpleName() + ".deleteSecurityBC");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                // 移动端显示方式与网页端不同
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    if ("212025".equals(this.getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                UrlRecord url1 = new UrlRecord();
                url1.setSite(TFrmTranBC.class.getSimpleName() + ".exportSecurityCode")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("it", it);
                // 导出到Excel
                footer.addButton(Lang.as("导出到Excel"), String.format("javascript:exportExcel('%s')", url1.getUrl()));
            }
            // Import and select are only offered when status is exactly "0". Other values,
            // including 1, show neither button.
            if ("0".equals(status)) {
                // 手机端不提供从Excel导入
                if (!this.getClient().isPhone()) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite(TFrmTranBC.class.getSimpleName() + ".importSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton(Lang.as("从Excel导入"), url2.getUrl());
                }

                UrlRecord url3 = new UrlRecord();
                url3.setSite(TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton(Lang.as("选择"), url3.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            // msg, warn and success are reset after being read, so each message or sound happens
            // only once, on the next display.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (buff.getBoolean("warn")) {
                // 警告时播放声音
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                // 成功时播放声音
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * 防伪码选择
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName()
                + ".securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")) {
            // 匿名函数：补充主页面JS代码
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                // 隐藏右侧菜单
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmTranBC.class.getSimpleName() + ".selectSecurityCode")
                    .buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            // 自定义查询栏
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("防伪码"), "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_ and the part and warehouse codes are set after the search row is copied, so
            // they override any same-named values from the search form.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction(TFrmTranBC.class.getSimpleName() + ".addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));

            // 移动端显示方式与网页端不同
            if (this.getClient().isPhone()) {
                // On phone the footer gets an explicit back button, since the layout differs from
                // the web page.
                footer.addButton(Lang.as("返回"), TFrmTranBC.class.getSimpleName() + ".securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            // The checkbox value joins the code, document number and line number with backticks.
            // addSecurityCode splits on the backtick and reads positions 0 to 2, so none of the
            // parts may contain a backtick.
            fdSelect.setShortName("").createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            escapeHtml(record.getString("SecurityCode_")), escapeHtml(tbNo), escapeHtml(it)))
                    .setAlign("center");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);

            // 移动端显示方式与网页端不同
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 添加防伪码
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
                MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        TFrmTranBC.class.getSimpleName() + ".securityCode")) {

            String[] codes = this.getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
            } else {
                // Codes are applied one at a time, and the loop stops at the first failure. Codes
                // before the failing one have already been applied.
                for (String code : codes) {
                    String[] arr = code.split("`");
                    ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this,
                            DataRow.of("SecurityCode_", arr[0], "BCNo_", arr[1], "BCIt_", arr[2]));
                    if (svr.isFail()) {
                        // A failure message goes to the selection page's buffer and success goes
                        // to the scan page's buffer, so each message lands in the buffer of the
                        // page the user is redirected to.
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".selectSecurityCode");
                    }
                }
            }
            buffScan.setValue("msg", Lang.as("添加成功"));
        }
        return new RedirectPage(this, TFrmTranBC.class.getSimpleName() + ".securityCode");
    }

    /**
     * 防伪码的导出
     */
    public IPage exportSecurityCode() throws WorkingException {
        // The export is queued under the scan page's buffer, so it uses the service and export key
        // stored for that page.
        return new ExportExcelQueue(this).export(TFrmTranBC.class.getSimpleName()
                + ".securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * 导入excel防伪码
     */
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("从Excel导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        // 上传
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));
        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>",
                Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 添加脚本
        jspPage.addScriptCode(hh -> {
            hh.println("$('#file1').css('margin-left','1em');");
            hh.print("$('button[name=%s]').click(function(){", btn.getId());
            hh.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            hh.print("});");
            hh.println("$('#file1').css('margin-left','1em');");
        });

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // 设置导入模板
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            // 未点击导入时仅显示页面
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            DataSet dataSet = imp.dataSet();

            // 获取销售单号
            String tbNo = imp.dataSet().head().getString("tbNo");
            // 获取单序
            String it = imp.dataSet().head().getString("it");

            // An empty data set means no file was uploaded with the request.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
            } else {

                DataSet data = imp.readFileData(dataSet.current());

                excelAppend(data, tbNo, it);
            }
            // The completion message is written to the scan page's buffer because that is where
            // the user is redirected.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    TFrmTranBC.class.getSimpleName() + ".securityCode")) {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName()
                        + ".securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), (err.getRow() + 1), (err.getCol() + 1),
                            err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        // "&" must be replaced first. Otherwise the "&" in entities added by the later
        // replacements would be escaped a second time.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
