/*
 * Builds a page where a user marks lines of one sales document as excluded from commission, or
 * clears that mark. execute takes the document number from a per-user memory buffer and runs the
 * free-product exclusion service. It then loads the document's lines, with their exclusion state,
 * into a grid of checkboxes. exclude and cancelExclude send the ticked lines to their service,
 * write the outcome message into the same buffer and redirect back to execute. execute shows that
 * message once and then clears it. All three methods open the buffer with the same user code and
 * class name, which is how the document number and messages pass between requests.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new form object each time one is requested, so no state is
 * held between requests.
 */
@Webform(module = "TOrd", name = "佣金排除设置", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmExcludeCommission extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("查看销售单"));
        header.setPageTitle(Lang.as("佣金排除设置"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add(Lang.as("将单据指定商品从佣金计算中排除"));

        // The key (user code plus this class's simple name) must match the one used by exclude and
        // cancelExclude, or their messages would never reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmExcludeCommission.class.getSimpleName())) {
            jspPage.addScriptCode((html) -> html.println("trCheck();"));

            // 取得要变更的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the buffer holds no document, so the page stops here before
            // any service runs.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                return jspPage;
            }

            // 处理赠品的佣金排除
            LocalService freeProductExcludeSvr = new LocalService(this, TradeServices.SvrExcludeCommission.freeProductExclude.id());
            freeProductExcludeSvr.dataIn().head().setValue("TBNo_", tbNo);
            // If the free-product step fails, its message is shown and the lines are not loaded.
            if (!freeProductExcludeSvr.exec()) {
                jspPage.setMessage(freeProductExcludeSvr.message());
                return jspPage;
            }

            // 取得单据商品及其排除状态
            LocalService downloadSvr = new LocalService(this, TradeServices.SvrExcludeCommission.download.id());
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("exclude");
            // Each row of the service output becomes one grid row, and every field below reads its
            // column from that row.
            DataGrid grid = jspPage.createGrid(acForm, dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                // The value joins TBNo_, It_ and PartCode_ with backquotes, for example "A1`3`P9".
                // exclude and cancelExclude split it in that same order, so the order here and
                // there must stay in step.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        dataRow.getString("TBNo_"),
                        dataRow.getString("It_"),
                        dataRow.getString("PartCode_"));
            });

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            BooleanField col10 = new BooleanField(grid, Lang.as("排除设置"), "Exclude_", 2);
            col10.setTrueText(Lang.as("已排除"));
            col10.setFalseText(Lang.as("未排除"));
            StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            AbstractField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3).setReadonly(true);
            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);

            UIFooter footer = jspPage.getFooter();
            // Check-all ticks every input named chkPartCode, the same name the handlers read.
            footer.setCheckAllTargetId("chkPartCode");
            // Both buttons submit the same form, whose id is "exclude", and differ only in the
            // handler they call.
            footer.addButton(Lang.as("排除佣金"), String.format("javascript:submitForm('%s','','FrmExcludeCommission.exclude')", acForm.getId()));
            footer.addButton(Lang.as("取消排除"), String.format("javascript:submitForm('%s','','FrmExcludeCommission.cancelExclude')", acForm.getId()));

            // This line layout is built only for phone clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col7, col10).setTable(true);
                grid.addLine().addItem(col2, col9).setTable(true);
            }

            // A message left by exclude or cancelExclude is shown on this render and then blanked,
            // so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exclude() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmExcludeCommission.class.getSimpleName())) {
            // 取得勾选的商品（单号`序`料号）
            String[] products = this.getRequest().getParameterValues("chkPartCode");
            // With nothing ticked, no service is called and the page redirects with a prompt.
            if (null == products || products.length == 0) {
                buff.setValue("msg", Lang.as("请勾选记录"));
                return new RedirectPage(this, FrmExcludeCommission.class.getSimpleName());
            }

            DataSet dsBC = new DataSet();
            for (String item : products) {
                // Each value must have the form written in execute; index 2 exists only if the
                // value holds at least two backquotes.
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                String partCode = item.split("`")[2];
                dsBC.append();
                dsBC.setValue("TBNo_", tbNo);
                dsBC.setValue("It_", it);
                dsBC.setValue("PartCode_", partCode);
            }

            LocalService svr = new LocalService(this, TradeServices.SvrExcludeCommission.appendExclude.id());
            DataSet dataIn = svr.dataIn();
            // All ticked lines go to the service in one call as rows of its input.
            dataIn.appendDataSet(dsBC);
            // On failure, the service message replaces the success text and the page redirects
            // straight back.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmExcludeCommission.class.getSimpleName());
            }

            buff.setValue("msg", Lang.as("佣金排除设置成功"));
            return new RedirectPage(this, FrmExcludeCommission.class.getSimpleName());
        }
    }

    /**
     * Follows the same steps as exclude but calls the cancel service; both outcomes redirect to
     * execute, carrying either the error or the success text.
     */
    public IPage cancelExclude() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmExcludeCommission.class.getSimpleName())) {
            // 取得勾选的商品（单号`序`料号）
            String[] products = this.getRequest().getParameterValues("chkPartCode");
            if (null == products || products.length == 0) {
                buff.setValue("msg", Lang.as("请勾选记录"));
                return new RedirectPage(this, FrmExcludeCommission.class.getSimpleName());
            }

            DataSet dsBC = new DataSet();
            for (String item : products) {
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                String partCode = item.split("`")[2];
                dsBC.append();
                dsBC.setValue("TBNo_", tbNo);
                dsBC.setValue("It_", it);
                dsBC.setValue("PartCode_", partCode);
            }

            LocalService svr = new LocalService(this, TradeServices.SvrExcludeCommission.cancelExclude.id());
            DataSet dataIn = svr.dataIn();
            dataIn.appendDataSet(dsBC);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("取消佣金排除设置成功"));
            }
            return new RedirectPage(this, FrmExcludeCommission.class.getSimpleName());
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Routes the function code through the base class's default dispatch, which is how exclude
        // and cancelExclude are reached.
        return super.callDefault(funcCode);
    }
}
