/*
 * Serves the customer commission settings pages: a searchable list, an add form, an edit form and
 * a spreadsheet import. execute sends the search form's row to the search service and shows the
 * result as stacked blocks on phones or as a grid elsewhere. append and modify each render a
 * vertical form and only call their save service when the request carries an "opera" parameter. A
 * record is identified by customer code plus salesman code, and every link into modify passes
 * both. Per-user MemoryBuffers carry one-time "msg" texts across redirects: importExcel writes
 * into the buffer execute reads, and modify writes into its own.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page in the TOrd module menu under basic settings; the Permission annotation
 * limits access to holders of the sell.base.manage right, and the prototype scope gives each
 * lookup a fresh bean, so per-request state stays per request.
 */
@Webform(module = "TOrd", name = "客户佣金设置", group = MenuGroupEnum.基本设置)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmCusCommissionSet extends CustomForm {

    /**
     * Builds the list page: toolbar help and import link, footer add button, then the search form
     * whose row is the only input to the search service.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("为客户设置佣金比例以及业务奖金比例"));
        // 右侧
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmCusCommissionSet.importExcel").setName(Lang.as("从Excel导入"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmCusCommissionSet.append");
        // query
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommissionSet")) {
            var search = new VuiForm(jspPage.getContent());
            // strict(false) lets the search row carry fields that have no matching block on the
            // form.
            search.buffer(buff).action("FrmCusCommissionSet").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            // 业务员
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog()) //
                    .field("SalesCode_,SalesName_") //
                    .placeholder(Lang.as("请点击获取主责业务")) //
                    .readonly(true));
            // The 500 default is placed in the row before loadConfig and readAll run, so those can
            // replace it with a saved or submitted value.
            search.dataRow().setValue("MaxRecord_", 500);

            search.loadConfig(this);
            // 拉取查询表单内容
            search.readAll(this.getRequest(), "submit");
            // On failure the page keeps its search form and shows the service message instead of
            // any results.
            var svr = TradeServices.SvrCusCommissionSet.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients get one chunk per record built from blocks; other clients get a
            // two-line grid over the same dataOut.
            if (this.getClient().isPhone()) {
                // 手机
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 第一行
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                // 客户
                block11.slot1(chunkCommonStyle.getCustomString("", "CusCode_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText(dataOut.getString("CusName_"));
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.setTarget("_blank");
                    return url.toString();
                }));
                // 操作
                block11.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCommissionSet.modify");
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                // 第二行
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("生效日期"), "BeginDate_"));
                block2.slot1(chunkStyle.getString(Lang.as("失效日期"), "EndDate_"));
                // 第三行
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("客户佣金比例"), "CusScale_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("客户佣金额度"), "CusAmount_"));
                // 第四行
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("主责业务"), "SalesCode_", () -> {
                    UIUrl url = new UIUrl(null);
                    String userCode = dataOut.getString("SalesCode_");
                    // A record without a salesman shows an empty cell rather than a link with
                    // blank text.
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    url.setText(dataOut.getString("SalesName_"));
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.toString();
                }));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("业务奖金比例"), "SalesScale_"));
                // 第五行
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 网页
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col1.setShortName("");
                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                new DateField(grid, Lang.as("生效日期"), "BeginDate_");
                new DateField(grid, Lang.as("失效日期"), "EndDate_");
                new DoubleField(grid, Lang.as("客户佣金比例"), "CusScale_");
                new DoubleField(grid, Lang.as("客户佣金额度"), "CusAmount_");
                new DoubleField(grid, Lang.as("业务奖金比例"), "SalesScale_");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2);
                // 更改显示占位
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // 修改
                OperaField opera1 = new OperaField(grid, Lang.as("修改"), 3);
                opera1.setShortName("");
                // Builds each row's edit URL from that row's own customer and salesman codes, the
                // same pair the phone layout passes.
                opera1.createUrl((rs, url) -> {
                    url.setSite("FrmCusCommissionSet.modify");
                    url.putParam("cusCode", rs.getString("CusCode_"));
                    url.putParam("salesCode", rs.getString("SalesCode_"));
                });

                // Hides the remark line for a record only when Remark_ equals the empty string, so
                // rows without remarks take a single line.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
            // Shows a pending message once, then clears it so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves both the empty add form and its submission; the same URL is the form's action.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCommissionSet", Lang.as("客戶佣金设置"));
        header.setPageTitle(Lang.as("增加"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置客户佣金"));
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmCusCommissionSet.append");
        form.setId("form1");
        // 客户简称
        CodeNameField fsCusCode = new CodeNameField(form, Lang.as("客户简称"), "CusCode_");
        fsCusCode.setNameField("CusName_");
        fsCusCode.setPlaceholder(Lang.as("请点击获取客户"));
        fsCusCode.setReadonly(true);
        fsCusCode.setDialog(DialogConfig.showCusDialog());
        // 生效日期
        new DateField(form, Lang.as("生效日期"), "BeginDate_");
        // 失效日期
        new DateField(form, Lang.as("失效日期"), "EndDate_");
        // 客户佣金比例
        new DoubleField(form, Lang.as("客户佣金比例"), "CusScale_");
        // 客户佣金额度
        new DoubleField(form, Lang.as("客户佣金额度"), "CusAmount_");
        // 业务奖金比例
        new DoubleField(form, Lang.as("业务奖金比例"), "SalesScale_");
        // 备注
        new StringField(form, Lang.as("备注"), "Remark_");
        // 前端带出数据
        form.readAll();
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The save button submits form1 through the page's submitForm script; the submitted
        // request then carries the "opera" parameter this method checks for.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
        // 提交保存
        String submit = this.getRequest().getParameter("opera");
        // Without an "opera" parameter this is a first visit, and the form is only rendered with
        // whatever readAll found.
        if ((submit != null) && !"".equals(submit)) {
            // form.current() holds the values readAll took from the request, and that row is the
            // service's input.
            var svr = TradeServices.SvrCusCommissionSet.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The redirect keys come from the service's returned head, not from the request, so
            // the edit page opens the record as the service stored it.
            DataRow headOut = svr.dataOut().head();
            return new RedirectPage(this, "FrmCusCommissionSet.modify")
                    .put("cusCode", headOut.getString("CusCode_"))
                    .put("salesCode", headOut.getString("SalesCode_"));
        }
        return jspPage;
    }

    /**
     * Loads one commission record by customer and salesman code, renders it for editing, and saves
     * on postback.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCommissionSet", Lang.as("客戶佣金设置"));
        header.setPageTitle(Lang.as("修改"));
        // 右侧
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改客户佣金设置"));
        // 获取客户代码与业务人员代码
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommissionSet.modify")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String salesCode = jspPage.getValue(buff, "salesCode");
            // Both codes are required; with either one missing the page shows an error and never
            // calls the download service.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不能为空"));
                return jspPage;
            }
            if (Utils.isEmpty(salesCode)) {
                jspPage.setMessage(Lang.as("主责业务代码不能为空"));
                return jspPage;
            }
            // 拉取佣金信息
            LocalService downloadSvr = new LocalService(this, TradeServices.SvrCusCommissionSet.download.id());
            DataRow headIn = downloadSvr.dataIn().head();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("SalesCode_", salesCode);
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }

            // The downloaded head becomes the form's record, so the fields below start with the
            // stored values and readAll can then replace them.
            DataRow record = downloadSvr.dataOut().head();
            // 编辑界面
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmCusCommissionSet.modify");
            form.setId("form1");
            form.setRecord(record);
            // 获取客户名称
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 客户简称
            CodeNameField fsCusCode = new CodeNameField(form, Lang.as("客户简称"), "CusCode_");
            fsCusCode.setNameField("CusName_");
            fsCusCode.setReadonly(true);
            // The name is written into the form's current row after setRecord, so it is shown even
            // though the downloaded head was not relied on to carry CusName_.
            form.current().setValue("CusName_", cusName);
            // 主责业务
            CodeNameField fdSalesCode = new CodeNameField(form, Lang.as("主责业务"), "SalesCode_");
            // Customer and salesman are read-only here because they are the record's key; changing
            // them would point at a different record.
            fdSalesCode.setReadonly(true);
            fdSalesCode.setNameField("SalesName_");
            // 生效日期
            new DateField(form, Lang.as("生效日期"), "BeginDate_");
            // 失效日期
            new DateField(form, Lang.as("失效日期"), "EndDate_");
            // 客户佣金比例
            new DoubleField(form, Lang.as("客户佣金比例"), "CusScale_");
            // 客户佣金额度
            new DoubleField(form, Lang.as("客户佣金额度"), "CusAmount_");
            // 业务奖金比例
            new DoubleField(form, Lang.as("业务奖金比例"), "SalesScale_");
            // 备注
            new StringField(form, Lang.as("备注"), "Remark_");
            // 前端带出
            form.readAll();
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            // 前端提交保存
            String submit = this.getRequest().getParameter("opera");
            // On save failure the form stays with the submitted values and the service message.
            if ((submit != null) && !"".equals(submit)) {
                var modifySvr = TradeServices.SvrCusCommissionSet.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.message());
                    return jspPage;
                }
                // The success message goes into the buffer before redirecting, and the reload
                // shows it once through the read-and-clear step below.
                buff.setValue("msg", Lang.as("修改成功！"));
                // The redirect carries no parameters, so the reload relies on getValue finding
                // cusCode and salesCode again through this buffer.
                return new RedirectPage(this, "FrmCusCommissionSet.modify");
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
     * Offers a spreadsheet template download and an upload whose rows go to the service as one
     * batch; errors are shown on this page under the form.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel文件导入"));
        UIToolbar bar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(bar);
        sheet.addLine(Lang.as("模板中的栏位除备注外都不允许为空"));
        sheet.addLine(Lang.as("生效日期与失效日期格式需为yyyy-MM-dd，并且生效日期必须为当年"));
        // 文件上传表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 支持文件上传
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 下载模板按钮
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // Each button posts "true" under its id; the handler tests for "true" in head fields named
        // exportTemplate and importFile to pick the action.
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        // 导入按钮
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        // Clicking the import button writes a progress text into spanMsg while the upload runs.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        // The outer try turns validation and service errors into text inside the upload form
        // instead of an error page.
        try {
            // Writing into the list page's buffer lets execute show the import result after the
            // redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCusCommissionSet")) {
                ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
                imp.setTemplateId("FrmCusCommissionSet.importExcel");
                imp.init(this);
                // 导出Excel模板
                if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                    imp.exportTemplate();
                    return null;
                }
                // 导入Excel数据
                if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                    return jspPage;
                }
                DataSet dataSrc = imp.dataSet();
                // An empty dataset means no file arrived, so nothing is read or sent.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                // 转为匹配目标表单
                DataSet dataSet = imp.readFileData(dataSrc.current());
                // 复制文件数据
                DataSet dataIn = new DataSet();
                // Copies every converted row into a new DataSet, which becomes the service's
                // input.
                while (dataSet.fetch()) {
                    dataIn.append();
                    dataIn.copyRecord(dataSet.current());
                }
                // 提交导入
                var svr = TradeServices.SvrCusCommissionSet.appendFromExcel.callLocal(this, dataIn);
                // A service failure is thrown as WorkingException so the generic catch below shows
                // its message in the form.
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "FrmCusCommissionSet");
            }
        } catch (ColumnValidateException err) {
            // The column index is shown one higher than reported, so a column index of 0 appears
            // as column 1.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including the WorkingException above, shows only its message
            // text.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Dispatches a function id to the matching handler through the base class's default lookup.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
