/*
 * Lists purchase orders through the DA search service and shows one order through the download
 * service. execute builds a search form whose values the user's buffer keeps, sends them with a
 * fixed document type and status to the service, and shows the result grid. modify loads the order
 * by tbNo, writes its head as HTML and its lines as a grid, then asks every
 * Plugin_TFrmTranDA_modify of the corp for extra columns, links and print entries, and whether the
 * manage number stays read only.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

/**
 * Purchase orders (DA): the list of the user's orders and the page of one order, its head and
 * lines; a corp's plugin (Plugin_TFrmTranDA_modify) adds links, columns and editing rules there.
 */
@Webform(module = "TPur", name = "采购订单", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class TFrmTranDA extends CustomForm {

    /** Hooks of a corp's customisation into the order page (modify). */
    public interface Plugin_TFrmTranDA_modify extends Plugin {

        /** Extra links of the page's operation section. */
        default void modify_addSheetUrl(IHandle handle, UISheetUrl section, String status) {
        }

        /** Extra print links; export names the order's export. */
        default void modify_addPrintUrl(UISheetUrl section, String tbNo, ExportFile export, String status) {
        }

        /** Whether the supplier order number (ManageNo_) is shown read only. */
        default boolean modify_manageNoReadonly() {
            // Unless a plugin overrides this, the manage number is read only on every order.
            return true;
        }

        /**
         * status is the order head's Status_ as a number; modify calls this after its own columns,
         * so plugin columns come last.
         */
        default void modify_addColumn(DataGrid grid, int status) {
        }

        default void modify_addOperaField(DataGrid grid) {
        }

        /** The link of a line on phones; "" for none. */
        default String modify_getOperaUrl_Phone(String modifyUrl, DataSet dataOut) {
            // The default hands back the page's own link, so each plugin that keeps it adds one
            // link on phones.
            return modifyUrl;
        }
    }

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("采购订单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDA")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The buffer ties the form to the user's stored search for this page.
            search.action("TFrmTranDA").buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("采购单号"), "TBNo_"));
            search.addBlock(style.getString(Lang.as("供应商代码"), "SupCode_"));
            search.addBlock(style.getString(Lang.as("审核状态"), "Approval_").toMap("1", Lang.as("已审核"))
                    .toMap("0", Lang.as("未审核")));
            // Defaults the approval filter to approved before readAll takes the submitted values.
            search.dataRow().setValue("Approval_", "1");
            search.addBlock(style.getSubmitButton());
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The document type and Status_ -2 are set after the copy, so they hold whatever the
            // form sent.
            headIn.setValue("TB_", TBType.DA.name()).setValue("Status_", -2);
            ServiceSign svr = TradeServices.TAppTranDA.search.callLocal(this, headIn);
            // A failed search shows only the service message, with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(svr.dataOut());
            new ItField(grid);
            new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
            new DateField(grid, Lang.as("单据日期"), "TBDate_");
            new StringField(grid, Lang.as("供应商"), "SupCode_", 4);
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
            new StringField(grid, Lang.as("状态"), "Status_", 2);
        }
        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmTranDA", Lang.as("采购订单"));
        jspPage.getHeader().setPageTitle(Lang.as("修改采购单"));
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDA.modify")) {
            // The order number is read through the page and this page's own buffer, kept apart
            // from the list page's buffer.
            tbNo = jspPage.getValue(buff, "tbNo");
        }
        ServiceSign svr = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataRow head = dataOut.head();
        int status = head.getInt("Status_");
        List<Plugin_TFrmTranDA_modify> plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranDA_modify.class);
        // The field is editable only on a status 0 order when at least one plugin returns false;
        // allMatch over no plugins is true, so without plugins it stays read only.
        boolean manageNoReadonly = status != 0 || plugins.stream().allMatch(Plugin_TFrmTranDA_modify::modify_manageNoReadonly);

        // ManageNo_ goes into a quoted value attribute, so &, double quote and < are escaped, &
        // first so the entities of the others are not escaped again.
        String manageNo = head.getString("ManageNo_").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        jspPage.appendContent(html -> {
            html.print("<div class=\"head\">%s：%s　%s：%s　%s：%s</div>", Lang.as("单号"), head.getString("TBNo_"),
                    Lang.as("日期"), head.getFastDate("TBDate_").getDate(), Lang.as("供应商"),
                    head.getString("SupCode_").replace("<", "&lt;"));
            html.print("<div class=\"formField\"><label for=\"ManageNo_\">%s</label>", Lang.as("管理编号"));
            html.print("<input id=\"ManageNo_\" name=\"ManageNo_\" value=\"%s\"%s></div>", manageNo,
                    manageNoReadonly ? " readonly" : "");
        });

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, Lang.as("料号"), "PartCode_", 5);
        new StringField(grid, Lang.as("品名"), "Desc_", 8);
        new StringField(grid, Lang.as("规格"), "Spec_", 6);
        new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
        new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
        // Plugins get the status as an int here and as text for the toolbar sections below.
        plugins.forEach(item -> item.modify_addColumn(grid, status));
        plugins.forEach(item -> item.modify_addOperaField(grid));
        // On phones each plugin gets a link to this page carrying tbNo, and each non-empty answer
        // becomes one extra link.
        if (getClient().isPhone()) {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranDA.modify").putParam("tbNo", tbNo);
            for (Plugin_TFrmTranDA_modify item : plugins) {
                String operaUrl = item.modify_getOperaUrl_Phone(url.getUrl(), dataOut);
                if (!"".equals(operaUrl))
                    jspPage.appendContent(html -> html.print("<a href=\"%s\">%s</a>", operaUrl, Lang.as("内容")));
            }
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        String statusText = String.valueOf(status);
        plugins.forEach(item -> item.modify_addSheetUrl(this, section, statusText));
        // Print links go in a separate toolbar section captioned for reports, after the operation
        // links.
        UISheetUrl printSection = new UISheetUrl(toolbar);
        printSection.setCaption(Lang.as("打印报表"));
        // The export is built from the download call's id and export key, so print plugins can
        // name this order's data.
        ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
        plugins.forEach(item -> item.modify_addPrintUrl(printSection, tbNo, export, statusText));
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Hands every function code to the default dispatch of the base form.
        return super.callDefault(funcCode);
    }
}
