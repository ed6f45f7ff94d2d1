/*
 * Serves the cashier shift-handover pages. execute lists handover records that match a search,
 * shows running totals and up to three pending drafts. append opens a new record and then
 * redirects to modify, where the owner settles it or another user confirms it. exportPdf prints a
 * confirmed record, and invalidAll voids drafts. All page methods share one per-user MemoryBuffer
 * keyed "TFrmCashDuty". It keeps the search values and the record number. It also carries a
 * one-shot "msg" that an action writes before redirecting; the next page shows it and then blanks
 * it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.print.InvoiceTemplate;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the retail module and guards it with the "sell.stock.return"
 * permission; Spring prototype scope gives each request its own instance, so per-request state
 * such as the request object is never shared between users.
 */
@Webform(module = "TRetail", name = "收银值班管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmCashDuty extends CustomForm {

    /**
     * Builds the list page in this order: it reads the search form, calls the search service, lays
     * out the grid and then fills the toolbar with totals and draft or print sections; a failed
     * search stops the page by throwing WorkingException.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {//头部
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("收银值班管理"));
        }
        {//底部
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), "TFrmCashDuty.append");
        }
        // The buffer is opened in try-with-resources so values written here (search fields,
        // cleared "msg") are saved when the block closes, before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {

            // These client scripts run on page load and are added for every device, not only the
            // phone layout.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both ends of the date range default to today; the buffer and request values read
            // later by readAll can replace these defaults.
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            // Binding the buffer makes the search values persist per user across visits;
            // strict(false) is set together with the default row.
            search.action("TFrmCashDuty").buffer(buff).dataRow(dataIn).strict(false);

            // On a phone the user and successor filters start hidden; on a PC they become
            // selectable and a PC-specific template id is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                // 切换为pc样式
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 值班单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("值班单号"), "TBNo_")
                    .autofocus(true)));

            //日期范围
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
            );
            //  值班人员
            search.addBlock(formStyle
                    .getCodeName(Lang.as("值班人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})
            ).display(display);
            //  接班人员
            search.addBlock(formStyle
                    .getCodeName(Lang.as("接班人员"), "UpdateUser_", new String[]{DialogConfig.showUserDialog()})
            ).display(display);
            // 单据状态
            search.addBlock(StatusField.get("Status_"));

            // loadConfig must come before readAll so configured settings apply before request
            // values, keyed by the "submit" parameter, are read into search.dataRow(), which is
            // then sent unchanged to the search service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.TAppCashDuty.search.callLocal(this, search.dataRow());
            // A failed search aborts the whole page with the service message rather than showing
            // an empty grid.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // 单号
            AbstractField tbNoField = new TBNoField(grid, Lang.as("值班单号"), "TBNo_", "Status_")
                    .setShortName("");
            // Each record number links to modify, passing the number as "tbNo", which modify then
            // reads through getValue.
            tbNoField.createUrl((record, url) -> {
                url.setSite("TFrmCashDuty.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 值班人员
            UserField appUserField = new UserField(grid, Lang.as("值班人员"), "AppUser_", "AppName_");
            // 建档日期
            StringField appDateField = new StringField(grid, Lang.as("建档时间"), "AppDate_", 8);
            // 期初金额
            DoubleField initAmountField = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
            // 本次营业
            DoubleField oriAmountField = new DoubleField(grid, Lang.as("本次营业"), "OriAmount_", 4);
            // 期末余额
            DoubleField endAmountField = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
            // 接班人员
            UserField updateUserField = new UserField(grid, Lang.as("接班人员"), "UpdateUser_", "UpdateName_");
            // 更新时间
            StringField updateDateField = new StringField(grid, Lang.as("更新时间"), "UpdateDate_", 8);
            // 结账
            BooleanField lockField = new BooleanField(grid, Lang.as("结账"), "Lock_", 3);
            // 更多
            ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
            // The expander column gets an empty short name; the fields built on grid.getExpender()
            // below are the extra details shown when a row is expanded.
            expender.setShortName("");
            // 单据日期
            DateField tbDateField = new DateField(grid.getExpender(), Lang.as("单据日期"), "TBDate_");
            // 现金收款
            DoubleField cashAmountField = new DoubleField(grid.getExpender(), Lang.as("现金收款"), "CashAmount_", 4);
            // 其他收款
            DoubleField otherAmountField = new DoubleField(grid.getExpender(), Lang.as("其他收款"), "OtherAmount_", 4);
            // 赠品合计
            DoubleField freeAmountField = new DoubleField(grid.getExpender(), Lang.as("赠品合计"), "FreeAmount_", 4);
            // 其他优惠
            DoubleField preAmountField = new DoubleField(grid.getExpender(), Lang.as("其他优惠"), "PreAmount_", 4);
            // 备注
            StringField remarkField = new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");

            // Line layout is only defined for phones: three lines are always visible per record,
            // and the four lines tied to setExpender(expender) show only when that record is
            // expanded.
            if (getClient().isPhone()) {
                // The no-data placeholder is added only on phones; an empty result on a PC just
                // renders an empty grid.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }

                grid.addLine().addItem(it, tbNoField, expender);
                grid.addLine().addItem(appUserField, appDateField).setTable(true);
                grid.addLine().addItem(initAmountField, oriAmountField).setTable(true);
                grid.addLine().addItem(endAmountField, lockField).setTable(true);
                grid.addLine().addItem(updateUserField, updateDateField).setTable(true);
                grid.addLine().addItem(tbDateField).setTable(true).setExpender(expender);
                grid.addLine().addItem(cashAmountField, otherAmountField).setTable(true).setExpender(expender);
                grid.addLine().addItem(freeAmountField, preAmountField).setTable(true).setExpender(expender);
                grid.addLine().addItem(remarkField).setTable(true).setExpender(expender);
            }

            // The search service may return a notice in its head row under "message", which is
            // shown on the page.
            if (dataOut.head().exists("message"))
                jspPage.setMessage(dataOut.head().getString("message"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = PageHelp.get(toolbar, "TFrmCashDuty");

            {//数据合计
                UISheetLine section1 = new UISheetLine(toolbar);
                section1.setCaption(Lang.as("数据合计"));
                // Totals cover every returned row, not just a page of them. For example, two rows
                // with InitAmount_ 100 and 50 give 期初总额 150. Calling first() before the fetch loop
                // rewinds the dataset so the loop starts at row one.
                double initAmount = 0, tordAmount = 0, tcashAmount = 0, totherAmount = 0, tfreeAmount = 0, tpreAmount = 0, endAmount = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    initAmount += dataOut.getDouble("InitAmount_");
                    tordAmount += dataOut.getDouble("OriAmount_");
                    tcashAmount += dataOut.getDouble("CashAmount_");
                    totherAmount += dataOut.getDouble("OtherAmount_");
                    tfreeAmount += dataOut.getDouble("FreeAmount_");
                    tpreAmount += dataOut.getDouble("PreAmount_");
                    endAmount += dataOut.getDouble("EndAmount_");
                }
                new StrongItem(section1).setName(Lang.as("期初总额")).setValue(initAmount);
                new StrongItem(section1).setName(Lang.as("营业总额")).setValue(tordAmount);
                new StrongItem(section1).setName(Lang.as("现金收款")).setValue(tcashAmount);
                new StrongItem(section1).setName(Lang.as("其他收款")).setValue(totherAmount);
                new StrongItem(section1).setName(Lang.as("赠品金额")).setValue(tfreeAmount);
                new StrongItem(section1).setName(Lang.as("其他优惠")).setValue(tpreAmount);
                new StrongItem(section1).setName(Lang.as("期末总额")).setValue(endAmount);
            }

            // Drafts come from a separate service call; its result decides both the draft section
            // and whether printing or help is attached further down.
            DataSet dataSet = this.getDrafts();
            if (!dataSet.eof()) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("草稿单据"));
                // The "void all" link goes to invalidAll, which checks its own permission before
                // voiding.
                section2.getOperaUrl().setName(Lang.as("全部作废")).setUrl("TFrmCashDuty.invalidAll");
                // The subtotal shows the full draft count even though at most three drafts are
                // listed below it.
                new UIText(section2).setText(Lang.as("小计：") + dataSet.size());
                int count = 0;
                for (DataRow record : dataSet) {
                    // The loop stops after three links, so with five drafts the subtotal reads 5
                    // but only the first three records appear.
                    if (count == 3) {
                        // 最多显示三条未审核的单据记录
                        break;
                    }
                    UrlRecord url = new UrlRecord();
                    url.setName(record.getString("TBNo_"));
                    // The target form is chosen from the draft's TB_ type code, so a draft of type
                    // "BE" links to TFrmTranBE.modify with its number as tbNo.
                    url.setSite(String.format("TFrmTran%s.modify", record.getString("TB_")));
                    url.putParam("tbNo", record.getString("TBNo_"));
                    String content = String.format(
                            "%s：<a href='%s'>%s</a>，%s：%s",
                            Lang.as("单号"),
                            url.getUrl(),
                            url.getName(),
                            Lang.as("金额"), record.getDouble("TOriAmount_"));
                    new UIText(section2).setText(content);
                    count++;
                }
            }

            // The print section is offered only when there are no drafts; otherwise help is
            // attached to the PageHelp section instead.
            if (dataSet.eof()) {{
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印"));
                Plugins.attachPrint(this, section2, null, null, null, "execute");
            }} else {
                Plugins.attachHelp(this, section, "execute");
            }

            // Shows a message left by a redirecting action (append, invalidAll, modify) once, then
            // blanks it in the buffer so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)){
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }
        return jspPage;
    }

    /**
     * Creates a new handover record. The first request only renders the form; a request carrying
     * "opera" submits it, and on success the browser goes to modify for the new record.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {// 头部
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCashDuty", Lang.as("收银值班管理"));
            header.setPageTitle(Lang.as("增加交接单"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {

            // A new record is refused while any draft exists: the reason is left in the buffer's
            // "msg" and the list page shows it after the redirect.
            DataSet dataSet = this.getDrafts();
            if (!dataSet.eof()) {
                buff.setValue("msg", Lang.as("存在未确认的草稿单据，不允许增加新的交接记录！"));
                return new RedirectPage(this, "TFrmCashDuty");
            }

            UIFormVertical frm = new UIFormVertical(jspPage.getContent());
            frm.setAction("TFrmCashDuty.append");
            frm.setId("append");

            {// 底部
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", frm.getId()));
            }

            DoubleField fdInitAmount = new DoubleField(frm, Lang.as("初始金额"), "InitAmount_");
            fdInitAmount.setMark(new UIText(frm).setText(Lang.as("请认真盘点初始金额之后再填写")));
            StringField fdRemark = new StringField(frm, Lang.as("备注"), "Remark_");
            fdRemark.setMark(new UIText(frm).setText(Lang.as("为了以后方便查询，请务必填写备注！")));
            // readAll fills the two fields from the request; their values are what the append
            // service receives below.
            frm.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            {// 说明
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine(Lang.as("新增交接单"));
                section0.addLine(Lang.as("注意：为了保证交接的连续性，新增交接单的建档时间取上一张有效结账的时间！"));
            }

            // Without a non-empty "opera" parameter the request is only a display of the form, so
            // nothing is saved on first visit.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            ServiceSign svr = TradeServices.TAppCashDuty.append.callLocal(this, DataRow.of(
                    "InitAmount_", fdInitAmount.getDouble(),
                    "Remark_", fdRemark.getString()
            ));
            // On failure the form is shown again with the service message, keeping the entered
            // values.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The new record number comes from the service's head row and is passed to modify as
            // tbNo.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmCashDuty.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Shows one record read-only and offers actions by state and user. The owner gets "settle"
     * (opera=save) and a different user gets "effect" once the record is locked. A confirmed
     * record only offers PDF printing. Each action redirects after success and leaves its message
     * in the buffer.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {// 头部
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCashDuty", Lang.as("收银值班管理"));
            header.setPageTitle(Lang.as("修改交接单"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {
            UIFormVertical frm = new UIFormVertical(jspPage.getContent());
            frm.setAction("TFrmCashDuty.modify");
            frm.setId("modify");
            {// 底部
                UIFooter footer = jspPage.getFooter();

                // After settling, the redirect to modify carries no tbNo, so the record number
                // must come back through getValue and the buffer here.
                String tbNo = jspPage.getValue(buff, "tbNo");
                ServiceSign svr1 = TradeServices.TAppCashDuty.download.callLocal(this, DataRow.of(
                        "TBNo_", tbNo
                ));
                if (svr1.isFail())
                    throw new WorkingException(svr1.message());
                DataSet dataOut = svr1.dataOut();
                // The downloaded row becomes the form's record, so every field below shows its
                // stored value; status is read once and reused by the buttons and the status text.
                frm.setRecord(dataOut.current());
                int status = dataOut.getInt("Status_");

                // Status 1 means confirmed. For an unconfirmed record: if the current user is the
                // record's AppUser_, they get the settle button. Otherwise the effect button
                // appears only after Lock_ is true, i.e. after settling. A non-owner looking at an
                // unlocked record gets no action button.
                if (status != 1) {
                    if (dataOut.getString("AppUser_").equals(this.getUserCode())) {
                        footer.addButton(Lang.as("结账"), String.format("javascript:submitForm('%s','save')", frm.getId()));
                    } else if (dataOut.getBoolean("Lock_")) {
                        footer.addButton(Lang.as("生效"), String.format("javascript:submitForm('%s','effect')", frm.getId()));
                    }
                } else {
                    // The print link carries the download call's service id and export key;
                    // exportPdf uses the key to read back the same request data and download the
                    // record again.
                    ExportFile export = new ExportFile(svr1.id(), svr1.getExportKey());
                    footer.addButton(Lang.as("打印(Pdf)"),
                            String.format("TFrmCashDuty.exportPdf?service=%s&exportKey=%s", export.getService(), export.getKey()));
                }
                StringField fdTBNo = new StringField(frm, Lang.as("值班单号"), "TBNo_");
                fdTBNo.setReadonly(true);

                DateField fdTBDate = new DateField(frm, Lang.as("单据日期"), "TBDate_");
                fdTBDate.setPlaceholder("yyyy-MM-dd");
                fdTBDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdTBDate.setReadonly(true);
                // The date is read-only, so its picker dialog is closed as well.
                fdTBDate.getDialog().close();

                UserField fdAppUser = new UserField(frm, Lang.as("值班人员"), "AppUser_", "AppName_");
                fdAppUser.setReadonly(true);
                StringField fdAppDate = new StringField(frm, Lang.as("建档时间"), "AppDate_");
                fdAppDate.setReadonly(true);

                DoubleField fdInitAmount = new DoubleField(frm, Lang.as("期初余额"), "InitAmount_");
                fdInitAmount.setReadonly(true);

                DoubleField fdOriAmount = new DoubleField(frm, Lang.as("本次营业"), "OriAmount_");
                fdOriAmount.setReadonly(true);

                DoubleField fdCashAmount = new DoubleField(frm, Lang.as("现金收款"), "CashAmount_");
                fdCashAmount.setReadonly(true);

                DoubleField fdOtherAmount = new DoubleField(frm, Lang.as("其他收款"), "OtherAmount_");
                fdOtherAmount.setReadonly(true);

                DoubleField fdFreeAmount = new DoubleField(frm, Lang.as("赠品合计"), "FreeAmount_");
                fdFreeAmount.setReadonly(true);

                DoubleField fdPreAmount = new DoubleField(frm, Lang.as("其他优惠"), "PreAmount_");
                fdPreAmount.setReadonly(true);

                DoubleField fdEndAmount = new DoubleField(frm, Lang.as("期末余额"), "EndAmount_");
                fdEndAmount.setReadonly(true);

                UserField fdUpdateUser = new UserField(frm, Lang.as("接班人员"), "UpdateUser_", "UpdateName_");
                fdUpdateUser.setReadonly(true);

                StringField fdUpdateDate = new StringField(frm, Lang.as("更新时间"), "UpdateDate_");
                fdUpdateDate.setReadonly(true);

                StringField fdStatus = new StringField(frm, Lang.as("单据状态"), "status");
                // The text depends only on the status read above: 0 shows "未生效" and any other
                // value shows "已生效".
                fdStatus.createText((record, html) -> {
                    if (status == 0)
                        html.print(Lang.as("未生效"));
                    else
                        html.print(Lang.as("已生效"));
                });
                fdStatus.setReadonly(true);

                StringField fdLock = new StringField(frm, Lang.as("结账否"), "Lock_");
                // Lock_ is shown as "是" or "否" from the record's boolean rather than as a raw
                // value.
                fdLock.createText((record, html) -> {
                    boolean lock = record.getBoolean("Lock_");
                    html.println(lock ? Lang.as("是") : Lang.as("否"));
                });
                fdLock.setReadonly(true);

                StringField fdRemark = new StringField(frm, Lang.as("备注"), "Remark_");
                // Remark stays editable until the record is confirmed; it is the only field here
                // not set read-only, and it goes to the modify service on settle.
                if (status == 1)
                    fdRemark.setReadonly(true);

                // readAll runs after all fields exist so request values, such as an edited remark,
                // overwrite the loaded record before frm.current() is submitted.
                frm.readAll();

                UIToolbar toolbar = jspPage.getToolBar(this);

                {// 说明
                    UISheetHelp section0 = new UISheetHelp(toolbar);
                    section0.addLine(Lang.as("交接单修改！"));
                    section0.addLine(Lang.as("勾选结账，并点击保存，系统会自动结算当前值班人员的营业记录！"));
                    section0.addLine(Lang.as("为了避免不必要的麻烦，接班人员点击结账时候，原值班人员应在现场，盘点好账款，并签字之后方可离开！"));
                    section0.addLine("<strong>%s</strong>", Lang.as("期末余额=期初现金+现金收款+其他收款"));
                    section0.addLine("<strong>%s</strong>", Lang.as("钱箱余额=期初现金+现金收款"));
                }
                // The cash-box balance counts only cash: InitAmount_ 200 plus CashAmount_ 350
                // gives 550, whereas OtherAmount_ is left out.
                double endCashAmount = dataOut.getDouble("InitAmount_") + dataOut.getDouble("CashAmount_");

                {// 结算
                    UISheetLine section1 = new UISheetLine(toolbar);
                    section1.setCaption(Lang.as("现金结算"));
                    new StrongItem(section1).setName(Lang.as("钱箱余额：")).setValue(endCashAmount);
                }
                // "save" settles via the modify service with the whole form row; "effect" confirms
                // via update_status1 with just the record number; any other or missing value only
                // displays the page.
                String submit = getRequest().getParameter("opera");
                if (submit != null && "save".equals(submit)) {
                    ServiceSign svr2 = TradeServices.TAppCashDuty.modify.callLocal(this, frm.current());
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    buff.setValue("msg", Lang.as("结账成功！"));
                    // After settling, the page reloads modify so the record shows its new locked
                    // state, with the success message waiting in the buffer.
                    return new RedirectPage(this, "TFrmCashDuty.modify");
                } else if (submit != null && "effect".equals(submit)) {
                    ServiceSign svr3 = TradeServices.TAppCashDuty.update_status1.callLocal(this, DataRow.of(
                            "TBNo_", fdTBNo.getString()
                    ));
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        return jspPage;
                    }
                    // %S in String.format upper-cases its argument, so the record number appears
                    // in upper case inside the message.
                    buff.setValue("msg", String.format(Lang.as("交接单【%S】已生效确认，请您新建立一张交接单开始进行作业!"), fdTBNo.getString()));
                    // After confirmation the user is sent back to the list, where the buffered
                    // message prompts them to start a new record.
                    return new RedirectPage(this, "TFrmCashDuty");
                }
                // Same one-shot message handling as in execute: shown once, then blanked.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)){
                    jspPage.setMessage(msg);
                    buff.setValue("msg","");
                }
            }
        }

        return jspPage;
    }

    /**
     * 导出PDF文档
     *
     * @throws IOException, DocumentException
     */
    public String exportPdf() throws IOException, DocumentException {
        // Writes the PDF straight to the response using the "TFrmCashDuty" template; returning
        // null signals there is no page to render afterwards.
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("TFrmCashDuty");

        final String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        // The export key names a per-user buffer holding the JSON request saved with the earlier
        // download call; the dataset is rebuilt from its "data" entry.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        // The record is fetched again with that stored request, so the PDF reflects current data,
        // not the page the user saw.
        ServiceSign svr = TradeServices.TAppCashDuty.download.callLocal(this, dataIn);
        if (svr.isFail()) {
            // On failure the service message is exported in place of the document, so the user
            // still receives a response.
            export.export(svr.message());
            return null;
        }

        // The template for this id is cast to InvoiceTemplate so the downloaded dataset can be
        // attached before export.
        InvoiceTemplate template = (InvoiceTemplate) export.getTemplate();
        template.setDataSet(svr.dataOut());

        export.export();
        return null;
    }

    // 批量作废草稿
    public Object invalidAll() {
        // Voids draft documents for the current user, provided they have recycle rights, then
        // always redirects to the list with the outcome in the buffer's "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {
            //判断是否存在回收站的权限
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            if (ps.isRecycle()) {
                // Voiding is done by TAppTranBE.update_status0 with no parameters; the outcome
                // decides whether its error text or the success text is stored.
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail())
                    buff.setValue("msg", svr.message());
                else
                    buff.setValue("msg", Lang.as("批次作废草稿单据成功！"));
            } else {
                buff.setValue("msg", Lang.as("您没有作废单据的权限！"));
            }
        }
        return new RedirectPage(this, "TFrmCashDuty");
    }

    /**
     * Asks the service for the current draft documents and fails the calling page with the service
     * message if that call fails; execute and append both depend on it.
     */
    private DataSet getDrafts() throws WorkingException {
        ServiceSign svr = TradeServices.TAppCashDuty.getDrafts.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Dispatches the requested function id, such as "append" or "modify", through the base class's
     * default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
