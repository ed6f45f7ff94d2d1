package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage updateDescSpec() {
        var jspPage = new JspPageDialog(this);
        // The bill number is read from the modify form's per-user buffer, so this action only
        // works after the modify page has stored tbNo there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            // Only an empty string is rejected here. The result message is stored in the buffer,
            // and the modify page shows it after the redirect.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单！"));
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 更新品名规格
            var svr2 = TradeServices.TAppTranBC.updateDescSpec.callLocal(this, //
                    DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("更新品名规格完成！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            var remark = getRequest().getParameter("flowRemark");
            var isAgree = getRequest().getParameter("isAgree");
            var tbNo = getRequest().getParameter("flowTBNo");
            var it = getRequest().getParameter("flowIt");
            // A refusal ("0") must carry a remark. Any other isAgree value, including null, is
            // treated as agreement further down, because IsAgree_ is set to !"0".equals(isAgree).
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this,
                        String.format("%s.modify?tbNo=%s&flowIt=%s", TFrmTranBC.class.getSimpleName(), tbNo, it));
            }

            // The empty check comes after the reject-remark check, so a missing remark is reported
            // back to the modify page before a missing bill number sends the user to the list
            // page.
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("销售单号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, TFrmTranBC.class.getSimpleName());
            }

            var dataIn = new DataSet();
            dataIn.append() //
                    .setValue("TBNo_", tbNo) //
                    .setValue("It_", it);

            var headIn = dataIn.head() //
                    .setValue("IsAgree_", !"0".equals(isAgree)) //
                    .setValue("CheckRemark_", remark) //
                    .setValue("TB_", tbNo.substring(0, 2));
            // The signature fields are sent only when workflow signing is enabled for the corp.
            // Otherwise the head carries just the agree flag, the remark and the document type.
            if (EnableWorkFlowSign.isOn(this)) {
                var expirationTime = getRequest().getParameter("expirationTime");
                var isReuse = getRequest().getParameter("isReuse");
                var sign = getRequest().getParameter("Signature_");
                var choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days. The raw expirationTime string is
                // passed to the service unchanged, with no numeric check here.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s",
                            TFrmTranBC.class.getSimpleName(), tbNo, it));
                }
                // The signature is required only when isAgree is exactly "1". A refusal, or an
                // agreement sent with some other value, may pass without a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s",
                            TFrmTranBC.class.getSimpleName(), tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("%s.modify?tbNo=%s&flowIt=%s", //
                        TFrmTranBC.class.getSimpleName(), tbNo, it));
            }
            // This flag tells the modify page that a workflow step was just completed. It is
            // written to the buffer for the modify form, not the list form.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * This writes the PDF straight into the response and returns nothing. A failed report call
     * throws before any output is written.
     */
    public void printBarCodeBC() throws IOException, DocumentException, WorkingException {
        var tbNo = getRequest().getParameter("tbNo");

        var svr = TradeServices.TAppTranBC.GetReportData1.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var dataOut = svr.dataOut();
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("TranBCReportBarCode");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    public IPage uploadFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath("TOrd", Lang.as("销售管理"));
        annex.addMenuPath("TFrmTranBC", Lang.as("销售单"));
        annex.addMenuPath("TFrmTranBC.modify", Lang.as("修改销售单"));
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        annex.setPhotograph(false);
        return annex.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        return annex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("TFrmTranBC");
        annex.enableSecurity(true);
        return annex.deleteFile();
    }

    /**
     * The same request handles three cases: downloading the template, importing a file, and a
     * plain first visit, which only renders the form. The exportTemplate and importFile head
     * values come from the two buttons below.
     */
    public IPage importExcel_212025()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("Excel导入"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：请下载模板填写正确的销售单号及物流信息后导入系统"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", //
                    Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranBC.importExcel_212025");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returning null means the template file has already been written to the response,
                // so no page is rendered.
                return null;
            }

            // 导入excel
            else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each fetched row is one uploaded file. Each file is sent to the service
                    // separately, so an earlier file stays imported if a later one fails.
                    while (dataSet.fetch()) {

                        var data = imp.readFileData(dataSet.current());// 读取excel文件数据
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /*
     * 导入Excel数据
     */
    private void excelAppend(DataSet data, UIForm form)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            WorkingException {
        var dataIn = new DataSet();
        // The data is rewound first because the caller's reader may have left the cursor past the
        // first row.
        data.first();
        while (data.fetch()) {
            var head = dataIn.append();
            // Every Excel row becomes a body row of the service input. The head of dataIn stays
            // empty.
            head.copyRecord(data.current());
        }
        var svr = TradeServices.TAppTranBC.importLogisticsInfo.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("导入成功！")));
    }

    public IPage checkBCUP() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("复查销售价"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("系统最多支持最近100天的记录检查哦"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.checkBCUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.checkBCUP").buffer(buff).dataRow(new DataRow()).strict(false);
            // On a phone the customer and category filters start hidden. On a PC they can be
            // toggled, and the search uses a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search");
            if (!(this.isPhone())) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));

            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "TBDate_From").required(true)
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            // These defaults run the search from the first day of the current month to today,
            // until the request supplies other values.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());

            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "TBDate_To").required(true)
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle
                    .getCodeName(Lang.as("客户搜索"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户")))
                    .display(display);

            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别"))
                    .readonly(true))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Only the end date is checked against the 100-day limit. For example, with a To date
            // 101 days ago the search is refused, but a From date a year back with a To date of
            // today passes.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage(Lang.as("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！"));
                return jspPage;
            }
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The category picker returns a path such as "A->B->C", which fills Class1_ to
            // Class3_. If the field is empty, split returns a single empty element, so Class1_ is
            // set to "".
            var partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            var svr = TradeServices.TAppTranBC.checkBCUP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".checkBCUP");
            });
            DateField col9 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据单号"), "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("销售标准价"), "OutUP_", 4);

            // Only phones get an explicit line layout. On other clients the grid uses its default
            // column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col8).setTable(true);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TFrmTranBC.exportBCUP");
            // The service id and export key let exportBCUP read the same result through the export
            // queue without running the query again.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportBCUP() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBC.checkBCUP", "TFrmTranBC.exportBCUP");
    }

}
