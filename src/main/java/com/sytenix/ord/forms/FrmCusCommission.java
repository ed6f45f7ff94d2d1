/*
 * Serves the customer commission settlement pages: a yearly list, the detail of one settlement
 * with an editable adjustment, approval, and the goods lines of one sales document. execute
 * searches settlements by customer and year through SvrCusCommission.search and links each row to
 * detail by its UID_ as cusUid. detail downloads that settlement and shows its header form and
 * document grid; when the request carries submit=modify it saves through modify and redirects back
 * to itself. updateFinal and detail share the MemoryBuffer named "FrmCusCommission.detail", which
 * carries a one-time "msg" across the redirect. partDetail lists the item lines of one document
 * and links back to detail.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each lookup its own form instance, so per-request state such as the
 * request and page objects is not shared between users.
 */
@Component
@Scope(value = "prototype")
@Webform(module = "TOrd", name = "客户佣金结算", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
public class FrmCusCommission extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此查看当年每一个客户应付佣金，以及调整扣补佣金，计算出合计佣金"));

        // The per-user buffer keeps the search values between visits and can hold a "msg" left by
        // another request, which is shown once near the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusCommission")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            VuiForm searchForm = new VuiForm(jspPage.getContent());
            searchForm.buffer(buff)
                    .action("FrmCusCommission")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = searchForm.defaultStyle();
            searchForm.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The customer field opens the customer dialog and fills CusCode_, which is passed to
            // the search service together with Year_.
            searchForm.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            style.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())
                                    .placeholder(Lang.as("请点击获取客户"))
                    )
            );
            searchForm.addBlock(style.getString(Lang.as("年份"), "Year_").required(true));
            // The current year is only a default placed before loadConfig and readAll, so a year
            // read from the request or buffer can replace it.
            searchForm.dataRow().setValue("Year_", new Datetime().getYear());

            searchForm.loadConfig(this);
            searchForm.readAll(this.getRequest(), "submit");

            // The whole search row, including an empty CusCode_ when no customer was picked, is
            // the service's input; on failure only the message is shown and no grid is built.
            ServiceSign svr = TradeServices.SvrCusCommission.search.callLocal(this, searchForm.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("年份"), "Year_", 4);
            CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            // An empty short name leaves the customer column without a short heading in the
            // compact layout.
            col2.setShortName("");
            DoubleField col8 = new DoubleField(grid, Lang.as("销售总额"), "SaleAmount_");
            DoubleField col9 = new DoubleField(grid, Lang.as("客户额度"), "CusAmount_");
            DoubleField col3 = new DoubleField(grid, Lang.as("应付佣金"), "Amount_");
            DoubleField col4 = new DoubleField(grid, Lang.as("扣补佣金"), "DiffAmount_");
            DoubleField col5 = new DoubleField(grid, Lang.as("合计佣金"), "TAmount_");
            BooleanField col6 = new BooleanField(grid, Lang.as("审核否"), "Final_", 4);
            col6.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
            OperaField opera = new OperaField(grid);
            // Each row links to detail with the settlement UID_ as cusUid, the same key detail and
            // updateFinal send to the service as CusUID_.
            opera.setShortName("").createUrl((ds, row) -> {
                row.setSite("FrmCusCommission.detail");
                row.putParam("cusUid", ds.getString("UID_"));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col7 = new StringField(line1, Lang.as("备注"), "Remark_");
            // Span is the master line's field count minus the blank cell; if the master line holds
            // the ten fields created above, the remark spans 9 columns.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phone clients get a stacked layout built from the same fields, with the remark on
            // its own final line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7);
            } else {
                // On desktop, the second line of a row is hidden whenever that row's Remark_ is
                // empty, so records without a remark take one line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!Utils.isEmpty(line.dataSet().getString("Remark_")));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                // The message is blanked after showing so it does not repeat on the next load.
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户佣金明细"));
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusCommission.detail")) {
            // updateAmount keeps Amount_ + DiffAmount_ = TAmount_ in the browser. Type '0'
            // (adjustment edited): amount 100, adjustment -15.5 gives total 84.50. Type '1' (total
            // edited): amount 100, total 120 gives adjustment 20.00. An empty or non-numeric input
            // yields NaN.
            jspPage.addScriptFunction(html -> {
                html.println("function updateAmount(type) {");
                html.println("    var amount = parseFloat($(\"#Amount_\").val());");
                html.println("    var diffAmount = parseFloat($(\"#DiffAmount_\").val());");
                html.println("    var tAmount = parseFloat($(\"#TAmount_\").val());");
                html.println("    if (type === '0') {");
                html.println("        $(\"#TAmount_\").val(parseFloat(amount + diffAmount).toFixed(2));");
                html.println("    } else {");
                html.println("        $(\"#DiffAmount_\").val(parseFloat(tAmount - amount).toFixed(2));");
                html.println("    }");
                html.println("}");
            });

            // cusUid comes through jspPage.getValue with this buffer; it is stored again at the
            // form setup below because the buffer is cleared first.
            String cusUid = jspPage.getValue(buff, "cusUid");
            ServiceSign svrDownload = TradeServices.SvrCusCommission.download.callLocal(this,
                    DataRow.of("CusUID_", cusUid));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            DataSet dataOut = svrDownload.dataOut();
            DataRow headOut = dataOut.head();
            // Final_ decides whether the settlement can still change: unapproved shows the approve
            // button and Save and leaves adjustment, total and remark editable.
            boolean fnl = headOut.getBoolean("Final_");
            if (!fnl) {
                UIFooter footer = jspPage.getFooter();
                UrlRecord finalUrlRecord = new UrlRecord();
                // Approval is a separate request to updateFinal, which redirects back here with
                // its result in this buffer's "msg".
                finalUrlRecord.setSite("FrmCusCommission.updateFinal");
                finalUrlRecord.putParam("cusUid", cusUid);
                footer.addButton(Lang.as("审核"), finalUrlRecord.getUrl());
            }

            // The message is read before buff.clear() below, otherwise a result left by
            // updateFinal or a previous save would be lost.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Clearing drops stale form values so the header form starts from the downloaded data;
            // only cusUid is put back.
            buff.clear();

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("FrmCusCommission.detail");
            // The form row starts as a copy of the downloaded head; readAll below can then take
            // submitted values for the editable fields.
            form.current().copyValues(headOut);
            new StringField(form, Lang.as("结算号"), "cusUid").setHidden(true);
            form.current().setValue("cusUid", cusUid);
            // cusUid is kept as a hidden field and in the buffer so a Save post still identifies
            // the settlement.
            form.getBuffer().setValue("cusUid", cusUid);
            new StringField(form, Lang.as("年份"), "Year_").setReadonly(true);
            new StringField(form, Lang.as("客户简称"), "CusName_").setReadonly(true);
            new DoubleField(form, Lang.as("客户额度"), "CusAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("销售总额"), "SaleAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("应付佣金"), "Amount_").setReadonly(true);
            new DoubleField(form, Lang.as("扣补佣金"), "DiffAmount_").setOninput("updateAmount('0')").setOnclick("select()").setReadonly(fnl);
            new DoubleField(form, Lang.as("合计佣金"), "TAmount_").setOninput("updateAmount('1')").setOnclick("select()").setReadonly(fnl);
            new StringField(form, Lang.as("备注"), "Remark_").setReadonly(fnl);
            // Final_ is rendered as approved/unapproved text instead of the raw boolean.
            new StringField(form, Lang.as("审核状态"), "Final_").setReadonly(true).createText((record, html) -> {
                html.println(record.getBoolean("Final_") ? Lang.as("已审核") : Lang.as("未审核"));
            });
            new DateTimeField(form, Lang.as("上次结算时间"), "LastDate_").setReadonly(true);
            if (!fnl) {
                // The Save button posts submit=modify, the only value that triggers the save
                // further down.
                new ButtonField(form.getButtons(), Lang.as("保存"), "submit", "modify");
            }
            form.readAll();

            // The grid shows the documents of this settlement from the same download result as the
            // header.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "TAmount_");
            DoubleField col4 = new DoubleField(grid, Lang.as("佣金比例"), "CusScale_");
            DoubleField col5 = new DoubleField(grid, Lang.as("应付佣金"), "Amount_");
            OperaField opera = new OperaField(grid);
            // Each document links to partDetail with its TBNo_, and cusUid only so that page can
            // link back here.
            opera.setShortName("").setValue(Lang.as("商品明细")).createUrl((ds, url) -> {
                url.setSite("FrmCusCommission.partDetail");
                url.putParam("tbNo", ds.getString("TBNo_"));
                url.putParam("cusUid", cusUid);
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            String submit = getRequest().getParameter("submit");
            // Any request without submit=modify only renders the page; the save below is skipped.
            if (!"modify".equals(submit)) {
                return jspPage;
            }

            DataRow headIn = DataRow.of("CusUID_", cusUid);
            // CusUID_ is set first, then the form values are copied over it, so the service
            // receives the edited adjustment, total and remark along with the read-only header
            // fields.
            headIn.copyValues(form.current());
            ServiceSign svrModify = TradeServices.SvrCusCommission.modify.callLocal(this, headIn);
            if (svrModify.isFail()) {
                jspPage.setMessage(svrModify.message());
                return jspPage;
            }
            // On success the message is stored and the browser is redirected, so the reloaded page
            // shows fresh data and the message once, and a refresh does not repost the save.
            buff.setValue("msg", Lang.as("修改成功"));
            UrlRecord detailUrlRecord = new UrlRecord();
            detailUrlRecord.setSite("FrmCusCommission.detail");
            detailUrlRecord.putParam("cusUid", cusUid);
            return new RedirectPage(this, detailUrlRecord.getUrl());
        }
    }

    public IPage updateFinal() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCusCommission.detail")) {
            // cusUid is read straight from the request parameter set by detail's approve button.
            String cusUid = getRequest().getParameter("cusUid");

            ServiceSign svr = TradeServices.SvrCusCommission.updateFinal.callLocal(
                    this, DataRow.of("CusUID_", cusUid));
            if (svr.isFail()) {
                // Success or failure, the result is written as "msg" into detail's buffer and
                // shown once by detail after the redirect.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("审核成功！"));
            }
            // The redirect URL is built by text formatting, with cusUid inserted as received.
            return new RedirectPage(this,
                    "FrmCusCommission.detail?" + String.format("cusUid=%s", cusUid));
        }
    }

    public IPage partDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String cusUid = getRequest().getParameter("cusUid");
        // The left menu returns to the settlement detail using the cusUid passed in from detail's
        // grid link.
        header.addLeftMenu("FrmCusCommission.detail?cusUid=" + cusUid, Lang.as("明细"));
        header.setPageTitle(Lang.as("商品明细"));

        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        // The %s placeholder is filled with tbNo, so the help line shows the document number.
        section.addLine(Lang.as("单据编号：%s"), tbNo);

        // The lines are looked up by TBNo_ alone; cusUid plays no part in this query.
        ServiceSign svr = TradeServices.SvrCusCommission.getPartDetail.callLocal(
                this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // It_ is the line number stored in the data, not a generated row counter.
        StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
        DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
        DoubleField col4 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        // Phone clients get a stacked layout of the same six columns.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
