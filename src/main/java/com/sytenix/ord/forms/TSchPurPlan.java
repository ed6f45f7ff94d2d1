/*
 * Builds the purchase-progress report page and the actions that work on the rows a user ticks in
 * it. execute renders a search form whose values persist in a per-user memory buffer keyed
 * "TSchPurPlan". It calls the PurPlanDetail service and draws the grid, totals and links only when
 * the request carries submit or pageno. Each row checkbox carries "TBNo`It`SupName", and the
 * action methods split that value on backticks, call a trade or finance service, and redirect
 * back. Most of them leave a result message under "msg" in the same buffer, which execute shows
 * once and then clears. Further pages cover over-received statistics, receipt detail, grid
 * customisation and Excel export.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.custom.plugin.Plugin_TSchPurPlan_execute;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * 采购进度查询
 */
@Webform(module = "TPur", name = "采购进度查询", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class TSchPurPlan extends CustomForm {

    /**
     * Renders the main report. The footer, help text, dialogs and search form are always built.
     * The grid, totals and link sections are built only when submit or pageno is non-empty. All of
     * it happens inside one buffer scope, so the search form and the pending message read the same
     * buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("采购进度查询"));

        // The check-all control targets "checkboxName", the same name the grid gives every row
        // checkbox, so check-all selects every row of the grid.
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkboxName");
        // Save is offered only on non-phone clients. Its script argument names this form's save
        // method, which stores edited Remark_ values.
        if (!getClient().isPhone()) {
            footer.addButton(Lang.as("保存"), "javascript:updateData('TSchPurPlan.save')");
        }
        // Close passes 2 and reopen passes 0. These match the newStatus values for which
        // update_finish writes a success message, and the Finish_ codes shown in the status column
        // (2 closed, 0 unfinished).
        footer.addButton(Lang.as("结案"), "javascript:updateFinish(2)");
        footer.addButton(Lang.as("反结案"), "javascript:updateFinish(0)");
        footer.addButton(Lang.as("拆单"), "javascript:splitDA();");
        if (!getClient().isPhone()) {
            // For corporation code 204017 the change-quantity action is left out. The same
            // exclusion is repeated in the phone toolbar links below.
            if (!"204017".equals(getCorpNo())) {
                footer.addButton(Lang.as("变更数量"), "javascript:changeNum();");
            }
            footer.addButton(Lang.as("变更单价"), "javascript:changeOriUP();");
        }
        // The plugin list is fetched once and reused twice: here for footer buttons, and later for
        // the link section of the toolbar.
        List<Plugin_TSchPurPlan_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TSchPurPlan_execute.class);
        pluginsList.forEach(plugins -> plugins.execute_addFooter(footer));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The two help lines about colours describe the rule applied by the due-date column
        // renderer further down.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("采购进度查询，结案备注可在【查看操作日志】菜单中查询"));
        section1.addLine(Lang.as("未完成订单交期栏位颜色说明："));
        section1.addLine(Lang.as("距离交期3天显示黄色"));
        section1.addLine(Lang.as("超过交期显示红色"));
        // The buffer key (user, "TSchPurPlan") is the same one the action methods open, which is
        // how their "msg" values reach this page after a redirect. Closing the buffer at the end
        // of the block ends this request's use of it.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(), "TSchPurPlan")) {
            jspPage.addScriptFile("js/pur/TSchPurPlan.js");
            // After load, the page script runs trCheck and clearNearHidden, then left-aligns every
            // cell whose role is TBDate_ or LastInDate_.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
                html.println("$('td[role=\"TBDate_\"],td[role=\"LastInDate_\"]').attr('align','left');");
            });
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // The split dialog stays hidden until opened. Its button hands "TSchPurPlan.splitDA"
            // to submitDA. splitDA on the server reads receiveDate and splitRemark, which are the
            // names of form2's hidden fields, not of these inputs.
            jspPage.appendContent(html -> {
                html.println("<div id='splitDA' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='ReceiveDate_' name='ReceiveDate_'", Lang.as("订单交期："));
                html.println("placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('ReceiveDate_')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("%s<input id='SplitRemark' name='SplitRemark'", Lang.as("拆分备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入拆分备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA(\"TSchPurPlan.splitDA\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // The change-quantity dialog follows the same pattern. changeNum on the server reads
            // purNum and splitNumRemark, the names of form2's hidden fields.
            jspPage.appendContent(html -> {
                html.println("<div id='changeNum' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='PurNum_' name='PurNum_' />", Lang.as("变更数量："));
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='SplitNumRemark' name='SplitNumRemark'", Lang.as("变更备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入变更备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitNum(\"TSchPurPlan.changeNum\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // The change-price dialog follows the same pattern. changeOriUP on the server reads
            // purOriUP and splitOriUPRemark from form2's hidden fields.
            jspPage.appendContent(html -> {
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='PurOriUP_' name='PurOriUP_' />", Lang.as("变更单价："));
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='SplitOriUPRemark' name='SplitOriUPRemark'", Lang.as("变更备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入变更备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP(\"TSchPurPlan.changeOriUP\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // Unlike the other dialogs, this one is a real form posting straight to update_finish.
            // newStatus defaults to 0, and tbNo and checkboxName start empty. update_finish
            // rejects the request when checkboxName is empty and takes its rows from tbNo.
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TSchPurPlan.update_finish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div>%s", Lang.as("备注："));
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>", Lang.as("备注不允许为空"));
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("      <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });
            // 查询区域
            DataRow current = new DataRow();
            // Defaults apply before the request is read. Order numbers default to the "DA*"
            // pattern, and the date range defaults to the current month: for any day, TBDate_From
            // is that month's first day and TBDate_To its last. The row limit defaults to 500.
            current.setValue("TBNo_", "DA*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            // Desktop clients show the optional fields selectably. Phones hide them by default and
            // use their own template id, so the two layouts can be configured separately.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }
            // Binding the buffer lets the form keep its values between requests. readAll below
            // fills `current` from the request or the buffer, overriding the defaults above.
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchPurPlan");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("采购单号"), "TBNo_")).option("option", "0");
            // Both date bounds are required, must match yyyy-MM-dd, and use display 0 rather than
            // the phone-dependent display value, so their visibility does not change with the
            // client type.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            // Supplier, salesperson, creator and updater are code-name pairs picked through
            // dialogs. The placeholders ask the user to click rather than type.
            SsrBlock supCodeTl = search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()));
            supCodeTl.option("placeholder", Lang.as("请点击获取供应商")).display(display);
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            // 制单人员
            SsrBlock appUserTl = search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));
            appUserTl.option("placeholder", Lang.as("请点击获取制单人员")).display(display);
            SsrBlock updateUserTl = search.addBlock(style.getCodeName(Lang.as("更新人员"), "UpdateUser_", DialogConfig.showUserDialog()));
            updateUserTl.option("placeholder", Lang.as("请点击获取更新人员")).display(display);

            search.addBlock(style.getString(Lang.as("商品编号"), "PartCode_")).display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            // 商品类别条件
            SsrBlock classTl = search.addBlock(style.getString(Lang.as("商品类别"), "partClass").readonly(true)
                    .dialog("showProductClassDialog")
            );
            // The class field is read-only and filled by showProductClassDialog. Its value is
            // later split on "->" into up to three class levels.
            classTl.option("placeholder", Lang.as("请点击选择大类"));
            search.addBlock(style.getDate(Lang.as("起始交期"), "ReceiveDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display);
            search.addBlock(style.getDate(Lang.as("截止交期"), "ReceiveDateTo").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display);
            // The Finish_ codes are "" for all, 0 unfinished, 1 finished and 2 closed. The status
            // column renders the same codes, and update_finish writes 0 or 2.
            FormStringField finishString = style.getString(Lang.as("是否完成"), "Finish_");
            finishString.toMap("", Lang.as("全部状态"));
            finishString.toMap("0", Lang.as("未完成"));
            finishString.toMap("1", Lang.as("已完成"));
            finishString.toMap("2", Lang.as("已结案"));
            search.addBlock(finishString).display(display);
            search.addBlock(style.getBoolean(Lang.as("包含草稿状态"), "Status0_")).display(display);
            // The search-text button also carries MaxRecord_, so the row limit is submitted
            // together with the keyword.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // loadConfig must run before readAll so stored form configuration is applied before
            // request values are read into `current`.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 显示数据记录区域
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if (submit != null && !"".equals(submit) || pageno != null && !"".equals(pageno)) {
                // headIn starts as a copy of every search value, so all fields read by the form
                // reach the service under their field names.
                DataRow headIn = new DataRow();
                headIn.copyValues(current);
                // MaxRecord_ is written back through getInt, so headIn carries it as an integer.
                headIn.setValue("MaxRecord_", current.getInt("MaxRecord_"));
                // 商品分类条件传递
                String[] partClass = jspPage.getValue(buff, "partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // If the query fails, the message is shown and the page returns at once. No grid,
                // totals or links are drawn, and any pending "msg" stays in the buffer because the
                // read further down is skipped.
                ServiceSign svr = TradeServices.TAppTranDA.PurPlanDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // form2 wraps the grid, so the row checkboxes and these hidden fields post
                // together. The hidden names are the ones splitDA, changeNum and changeOriUP read.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.addHidden("receiveDate", "");
                aform.addHidden("purNum", "");
                aform.addHidden("purOriUP", "");
                aform.addHidden("splitRemark", "");
                aform.addHidden("splitNumRemark", "");
                aform.addHidden("splitOriUPRemark", "");
                DataGrid grid = new DataGrid(aform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // For corporation code 222019 the grid shows 200 rows per page instead of the
                // grid's default.
                if ("222019".equals(getCorpNo())) {
                    grid.getPages().setPageSize(200);
                }
                // Each checkbox value is "TBNo_`It_`SupName". The action methods split it on "`"
                // and use arr[0] as the order number, arr[1] as the line number and arr[2] as the
                // supplier name for the same-supplier checks.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.createText(
                        (DataRow record, HtmlWriter html) -> html.print(
                                "<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                                record.getString("TBNo_"),
                                record.getString("It_"),
                                record.getString("SupName")
                        )
                );
                AbstractField it = new ItField(grid);
                TBNoField col1 = new TBNoField(grid, Lang.as("采购单号"), "tbNoIt", "Status_");
                // A link is made only when the two-character prefix taken from TBNo_ is all
                // letters. The prefix picks the document type, and the link opens in a new window
                // with tbNo set.
                col1.createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    String tb = Utils.copy(tbNo, 1, 2);
                    if (tb.matches("[a-zA-Z]+")) {
                        TBLinkField.buildUrl(url, TBType.of(tb));
                        url.putParam("tbNo", tbNo);
                        url.setTarget("_blank");
                    }
                });
                DateField col = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                // ManageNo_ links only when it is longer than two characters and starts with OD or
                // MK. For example, "OD1001" opens TFrmTranOD.modify?tbNo=OD1001, while a bare "OD"
                // gets no link.
                AbstractField col21 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6).createUrl((record, url) -> {
                    if (!"".equals(record.getString("ManageNo_")) && record.getString("ManageNo_").length() > 2) {
                        String tb = record.getString("ManageNo_").substring(0, 2);
                        if ("OD".equals(tb) || "MK".equals(tb)) {
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", record.getString("ManageNo_"));
                            url.setTarget("_blank");
                        }
                    }
                });
                AbstractField col3 = new StringField(grid, Lang.as("供应商"), "SupName", 6);
                StringField col22 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                DateField col5 = new DateField(grid, Lang.as("交期"), "ReceiveDate_");
                // The due date is coloured only for unfinished rows (Finish_ 0). Finished and
                // closed rows print it plainly.
                col5.createText((record, html) -> {
                    Datetime receiveDate = record.getFastDate("ReceiveDate_");
                    Datetime today = new Datetime();
                    int finish = record.getInt("Finish_");
                    if (finish == 0) {
                        // d is the day difference between the due date and today. A d of 1 to 3 is
                        // yellow, a negative d is red, and 0 or more than 3 is plain. So a date
                        // due in two days is yellow, one due yesterday is red, and one due today
                        // is plain.
                        if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                            html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                        } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                        } else {
                            html.println(receiveDate.getDate());
                        }
                    } else {
                        html.println(receiveDate.getDate());
                    }
                });
                DateField col11 = new DateField(grid, Lang.as("进货日期"), "LastInDate_");
                DoubleField col12 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 5);
                // The user's price-control setting is read once. upHide collapses the amount
                // column to width 0 here and also forces the unfinished-amount total to 0 further
                // down.
                ReportOptions report = new ReportOptions(this);
                UserPriceControlEnum showInUP = report.getShowInUP();
                if (showInUP == UserPriceControlEnum.upHide) {
                    col9.setWidth(0);
                }
                AbstractField col6 = new DoubleField(grid, Lang.as("采购"), "Num_", 5);
                AbstractField col7 = new DoubleField(grid, Lang.as("已收"), "InNum_", 5);
                // The received quantity links to searchInDetail with the row's order number and
                // line, which lists the receipts booked against that line.
                col7.createUrl(
                        (DataRow record, UrlRecord url) -> {
                            url.setSite("TSchPurPlan.searchInDetail");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                );
                AbstractField col8 = new DoubleField(grid, Lang.as("欠交"), "NotFNum", 5);
                AbstractField col20 = new DoubleField(grid, Lang.as("库存"), "Stock_", 5);
                // 业务人员
                UserField col8_1 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
                AbstractField col19 = null;
                // The supply-shortage column exists only when the corporation setting enables it.
                // Otherwise col19 stays null.
                if (CorpConfig.purPlanShowSANotFNum(this)) {
                    col19 = new DoubleField(grid, Lang.as("供欠数"), "SANotFNum", 5);
                }
                StringField col10 = new StringField(grid, Lang.as("结案状态"), "Finish_", 5);
                col10.setAlign("center");
                // Status codes render as red unfinished (0), green finished (1) and plain closed
                // (2). Any other value prints as its raw number.
                col10.createText((record, html) -> {
                    int finish = record.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            html.print("<font style=\"color: red;\">%s</font>", Lang.as("未完成"));
                            break;
                        case 1:
                            html.print("<font style=\"color: #18de51;\">%s</font>", Lang.as("已完成"));
                            break;
                        case 2:
                            html.print(Lang.as("已结案"));
                            break;
                        default:
                            html.print("" + finish);
                            break;
                    }
                });
                StringField col26 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                // 更多字段
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");
                // The remark link does not navigate. It runs displaySwitchID on 'tr<recNo>_1', so
                // the third record targets tr3_1, the id used for that record's remark line.
                OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                opera2.createUrl((DataRow record, UrlRecord url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                // The remark cell spans the master line's field count minus one, so the blank cell
                // plus the remark fill the row under the record.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark is editable. Its edited values are what save receives as Remark_ in
                // the posted JSON.
                colMark.setReadonly(false);

                // These fields live in the expander and show only when the "更多" column is opened.
                AbstractField col17 = new StringField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");
                new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
                AbstractField col13 = new StringField(grid.getExpender(), Lang.as("币别"), "Currency_");
                AbstractField col14 = new StringField(grid.getExpender(), Lang.as("汇率"), "ExRate_");
                AbstractField col15 = new StringField(grid.getExpender(), Lang.as("供应商代码"), "SupCode_");
                AbstractField col16 = new StringField(grid.getExpender(), Lang.as("商品编码"), "PartCode_");
                StringField col23 = new StringField(grid.getExpender(), Lang.as("结案备注"), "FinishRemark_");
                // 建档人员
                UserField col24 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                // 更新人员
                UserField col25 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");

                // Phones get a fixed stacked layout, where each addLine groups fields into one
                // sub-row and setExpender ties a sub-row to the "更多" toggle. Desktops instead hide
                // the remark line for rows whose Remark_ is empty, then let the stored column
                // configuration decide the table columns.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col4, expender);
                    grid.addLine().addItem(col1, col).setTable(true);
                    grid.addLine().addItem(col21, col3).setTable(true);
                    grid.addLine().addItem(col9, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col20, col10).setTable(true);
                    grid.addLine().addItem(col5, col11).setTable(true);
                    grid.addLine().addItem(col22, col19).setTable(true);
                    grid.addLine().addItem(col24, col25).setTable(true);
                    grid.addLine().addItem(col12, col17).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col16, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col8_1).setTable(true);
                    grid.addLine().addItem(col23).setExpender(expender);
                } else {
                    // 备注不为空时才显示备注行
                    grid.setBeforeOutput(ds -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col12);
                    items.add(col22);
                    items.add(col24);
                    items.add(col25);
                    items.add(col26);
                    // 按自定义配置加载表格列
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Columns come from the configuration saved under "TSchPurPlan", the owner key
                    // setCustomGrid edits. The extra fields are handed over as a separate list,
                    // and the last argument tells whether the query returned any rows.
                    gcm.loadFromMongo("TSchPurPlan", items, grid.dataSet().size() > 0);

                }
                // The grid is registered on the page under "grid", the id set above.
                jspPage.add("grid", grid);

                // The totals are computed over every row the service returned, not just the page
                // shown.
                double totalNum = 0;
                double totalInNum = 0;
                double totalNotFNum = 0;
                double totalNotFAmount = 0;

                // A row adds its quantities to the three quantity totals whatever their sign, but
                // adds its amount only while NotFNum is positive. For example, Num 10, InNum 4,
                // NotFNum 6 and OriAmount_ 100 adds 6 to the shortfall and the whole 100 to the
                // unfinished amount.
                while (dataOut.fetch()) {
                    // 采购
                    totalNum += dataOut.getDouble("Num_");
                    // 已收
                    totalInNum += dataOut.getDouble("InNum_");
                    // 欠交
                    totalNotFNum += dataOut.getDouble("NotFNum");
                    // 未交金额
                    if (dataOut.getDouble("NotFNum") > 0) {
                        totalNotFAmount += dataOut.getDouble("OriAmount_");
                    }
                }

                // The totals appear in the toolbar, one labelled item per figure.
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));

                // 采购
                UIComponent toolline2 = new UIComponent(section2);
                new StrongItem(toolline2).setName(Lang.as("采购")).setValue(totalNum);

                // 已收
                UIComponent toolline3 = new UIComponent(section2);
                new StrongItem(toolline3).setName(Lang.as("已收")).setValue(totalInNum);

                // 欠交
                UIComponent toolline4 = new UIComponent(section2);
                new StrongItem(toolline4).setName(Lang.as("欠交")).setValue(totalNotFNum);

                // 未交金额汇总
                UIComponent toolline5 = new UIComponent(section2);
                // With upHide this shows 0, matching the hidden amount column, so amounts are not
                // revealed through the total.
                new StrongItem(toolline5).setName(Lang.as("未交金额汇总")).setValue(showInUP == UserPriceControlEnum.upHide ? 0 : totalNotFAmount);

                {
                    // On phones the change-quantity and change-price actions appear here because
                    // the footer omits them there. Corporation code 204017 again gets no
                    // change-quantity link. Plugins may then add their own links.
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    section3.addUrl()
                            .setName(Lang.as("采购超交统计"))
                            .setSite("TSchPurPlan.searchMorePurNum");
                    section3.addUrl()
                            .setName(Lang.as("查看变更日志"))
                            .setSite("TSchViewUserLogs.searchTBChangeLog")
                            .setTarget("_blank");
                    section3.addUrl()
                            .setName(Lang.as("表格自定义"))
                            .setSite("TSchPurPlan.setCustomGrid");
                    if (getClient().isPhone()) {
                        if (!"204017".equals(getCorpNo())) {
                            section3.addUrl()
                                    .setName(Lang.as("变更数量"))
                                    .setSite("javascript:changeNum();");
                        }
                        section3.addUrl()
                                .setName(Lang.as("变更单价"))
                                .setSite("javascript:changeOriUP();");
                    }
                    pluginsList.forEach(plugins -> plugins.execute_addSection(section3));
                }

                {
                    // The export link carries the service id and export key of the query just run,
                    // for the export action to use.
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    UrlRecord url3 = section3.addUrl();
                    url3.setName(Lang.as("导出采购交货进度"));
                    url3.setSite("TSchPurPlan.export");
                    url3.putParam("service", svr.id());
                    url3.putParam("exportKey", svr.getExportKey());
                }
            }
            // This is where messages left by action methods are shown. Clearing "msg" afterwards
            // makes each message appear only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    /**
     * Prepares a print job for FrmSendPrint. The job goes into that form's buffer, while
     * validation errors go into this form's buffer so they show after redirecting back here.
     */
    public IPage sendPrintALL() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(), "FrmSendPrint"); MemoryBuffer buffP
                     = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");

            // With nothing ticked, the user is sent back with a message and no print job is
            // stored.
            if (items == null || items.length == 0) {
                buffP.setValue("msg", Lang.as("请勾选需要打印的单据"));
                return new RedirectPage(this, "TSchPurPlan");
            }
            String tbNos = "";
            String SupName = "";
            int i = 0;
            // The first item fixes the supplier, and any later item with a different arr[2] aborts
            // the whole job. The variable i only marks whether the first item has been seen.
            for (String item : items) {
                String[] arr = item.split("`");
                if (i == 0) {
                    SupName = arr[2];
                }
                if (!SupName.equals(arr[2])) {
                    buffP.setValue("msg", Lang.as("请勾选相同供应商的单据进行打印"));
                    return new RedirectPage(this, "TSchPurPlan");
                }
                // Entries are prefixed with a comma, and substring(1) drops the first one. For
                // example, "DA1`1`S" and "DA1`2`S" produce "DA1`1,DA1`2".
                tbNos += "," + arr[0] + "`" + arr[1];
                i = 1;
            }
            // These keys describe the job: print with the TRptTranDA class for DA documents from
            // table PurH, then return to TSchPurPlan.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos.substring(1));
            buff.setValue("printClassName", "TRptTranDA");
            buff.setValue("tb", TBType.DA.name());
            buff.setValue("tableName", "PurH");
            buff.setValue("lastUrl", "TSchPurPlan");
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues the grid export. Corporation code 204017 also sends _exportSort_ in the query head.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue export = new ExportExcelQueue(this);
        if ("204017".equals(getCorpNo())) {
            export.headIn("_exportSort_", true);
        }
        // The source URL contains pageno=1, which satisfies execute's condition for running the
        // query, so the export reuses that same query path.
        return export.export("TSchPurPlan?pageno=1", "TSchPurPlan", "TSchPurPlan.export");
    }

    /**
     * Opens the column editor for this grid. Its owner key "TSchPurPlan" is the key execute loads
     * columns from, so saved changes take effect on the desktop grid.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TSchPurPlan", Lang.as("采购进度查询"));
        page.setOwnerPage("TSchPurPlan");
        page.setAction("TSchPurPlan.setCustomGrid");
        page.setSubmit(true);
        // call() runs the editor's request handling before the page is returned.
        page.call();
        return page;
    }

    /**
     * Saves remarks edited in the grid. It answers with a ResultMessage written straight to the
     * response and returns null, so no page is rendered.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty posted data set is refused with a message, and no service call is made.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }
        // Only TBNo_, It_ and Remark_ are forwarded, so any other columns in the posted JSON are
        // ignored.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        ServiceSign svr = TradeServices.TAppTranDA.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        // The result is printed on both success and failure. Its result flag is set to true only
        // when the service succeeds.
        getResponse().getWriter().print(result);
        return null;
    }

    /**
     * 更新结案状态
     */
    public IPage update_finish() {
        // Closes or reopens order lines. checkboxName is used only to check that something was
        // ticked, while the lines themselves come from tbNo as comma-separated "TBNo`It" pairs.
        String chk = getRequest().getParameter("checkboxName");
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            // Each guard returns before any service call. An empty remark is refused because the
            // form marks it required.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            // Every line gets the same newStatus and FinishRemark_, so one request applies one
            // status to all selected lines.
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    // Each entry needs at least two backtick parts. For example, "DA001`3" gives
                    // TBNo_ DA001 and It_ 3, while a bare "DA001" aborts the whole request before
                    // the service is called.
                    String[] arr = tbNo.split("`");
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format(Lang.as("%s 订单编号传值有误，请确认后再结案"), tbNo));
                        return new RedirectPage(this, "TSchPurPlan?pageno=1");
                    }
                    dataIn.append()
                            .setValue("TBNo_", arr[0])
                            .setValue("It_", arr[1])
                            .setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }

            ServiceSign svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchPurPlan");
            } else {
                // Only statuses 2 and 0 produce a success message. The redirect with submit=true
                // re-runs the query so the updated status is visible.
                if ("2".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("单项结案，执行完成！"));
                }
                if ("0".equals(newStatus)) {
                    buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
                }
            }
        }
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    /**
     * Splits selected lines off into a new purchase order. Every selected line must belong to one
     * order, and the new due date and remark apply to all of them.
     */
    public IPage splitDA() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的采购记录！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            String remark = getRequest().getParameter("splitRemark");
            DataSet dataIn = new DataSet();
            // The head carries the settings shared by all lines, and the body gets one row per
            // selected line number.
            dataIn.head()
                    .setValue("ReceiveDate_", receiveDate)
                    .setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                // oldTbNo holds the previous item's order number and starts empty, so the first
                // item always passes. For example, "DA1`1" then "DA1`3" is accepted, but "DA1`1"
                // then "DA2`1" is rejected at the second item.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一采购单的明细进行拆分！"));
                    return new RedirectPage(this, "TSchPurPlan");
                }
                // TBNo_ is rewritten in the head on each pass. Because of the check above, the
                // value is the same every time.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.splitDADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // On success the service returns the new order number in its head. The message
                // embeds an HTML link to it, or falls back to a plain text when the number is
                // empty.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String str;
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format(Lang.as("拆分订单成功，单号为：%s "), url);
                } else {
                    str = Lang.as("拆分订单执行完成");
                }
                buff.setValue("msg", str);
            }
        }
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    /**
     * Sets one new purchase quantity on selected lines of a single order. It uses the same
     * one-order rule and head/body layout as splitDA.
     */
    public IPage changeNum() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更数量的采购记录！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            // A missing or non-numeric purNum becomes 0, and that value is still sent to the
            // service.
            double num = Utils.strToDoubleDef(getRequest().getParameter("purNum"), 0);
            String remark = getRequest().getParameter("splitNumRemark");
            DataSet dataIn = new DataSet();
            dataIn.head()
                    .setValue("Num_", num)
                    .setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一采购单的明细进行变更！"));
                    return new RedirectPage(this, "TSchPurPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            // Success and failure both end in a redirect with submit=true, so the grid is rebuilt
            // with the message.
            ServiceSign svr = TradeServices.TAppTranDA.changePurNum.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更数量执行完成！"));
            }
        }
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    /**
     * Sets one new unit price on selected lines of a single order. The rules are those of
     * changeNum, with OriUP_ in place of Num_.
     */
    public IPage changeOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更单价的采购记录！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            // A missing or non-numeric purOriUP becomes 0, and that value is still sent to the
            // service.
            double oriUP = Utils.strToDoubleDef(getRequest().getParameter("purOriUP"), 0);
            String remark = getRequest().getParameter("splitOriUPRemark");
            DataSet dataIn = new DataSet();
            dataIn.head()
                    .setValue("OriUP_", oriUP)
                    .setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一采购单的明细进行变更！"));
                    return new RedirectPage(this, "TSchPurPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.changePurOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更单价执行完成！"));
            }
        }
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    /**
     * Lists received quantities above the ordered quantity. Unlike execute, it queries on every
     * render, and its search values live in a separate buffer keyed
     * "TSchPurPlan.searchMorePurNum".
     */
    public IPage searchMorePurNum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchPurPlan", Lang.as("采购进度查询"));
        header.setPageTitle(Lang.as("采购超交统计"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(), "TSchPurPlan.searchMorePurNum")
        ) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty row, so its values come only from the request or the
            // buffer.
            search.action("TSchPurPlan.searchMorePurNum").buffer(buff).dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchMorePurNum_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "searchText").autofocus(true),
                            "MaxRecord_"));
            // 标准供应商查询条件
            search.addBlock(formStyle
                    .getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())
                    .placeholder(Lang.as("请点击获取供应商")));
            // The date range is required and fills beginDate and endDate, which become
            // TBDate_Begin and TBDate_End.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "beginDate", "endDate").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            // 采购单号明细查询条件
            search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String tbNo = search.dataRow().getString("TBNo_");
            String beginDate = search.dataRow().getString("beginDate");
            String endDate = search.dataRow().getString("endDate");
            String searchText = search.dataRow().getString("searchText");
            String supCode = search.dataRow().getString("SupCode_");

            // An empty MaxRecord_ falls back to 500. Otherwise the value is read as an integer.
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_Begin", beginDate);
            headIn.setValue("TBDate_End", endDate);
            headIn.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500
                    : search.dataRow().getInt("MaxRecord_"));
            // Order number, search text and supplier are sent only when non-empty, so blank fields
            // add no filter.
            if (!"".equals(tbNo)) {
                headIn.setValue("TBNo_", tbNo);
            }
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(supCode)) {
                headIn.setValue("SupCode_", supCode);
            }
            ServiceSign svr = TradeServices.TAppTranDA.searchMorePurNum.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The grid is created with the page's default layout. Only phones get the explicit
            // sub-rows further down.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            SupField col1 = new SupField(grid, Lang.as("供应商名称"), "SupCode_", "SupName_");
            StringField col2 = new StringField(grid, Lang.as("采购单号"), "PurNo_");
            col2.createText((DataRow record, HtmlWriter html) -> {
                String purNo = record.getString("PurNo_");
                html.print("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>-%s"
                        , purNo, purNo, record.getInt("PurIt_"));
            });
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, Lang.as("采购数量"), "PurNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("进货数量"), "Num_", 4);
            // Received quantities link to showInNumDetail with the purchase number and part code,
            // listing the receipts that make up the figure.
            col6.createText((DataRow record, HtmlWriter html) -> {
                String partCode = record.getString("PartCode_");
                String purNo = record.getString("PurNo_");
                double num = record.getDouble("Num_");
                html.print("<a href='TSchPurPlan.showInNumDetail?purNo=%s&partCode=%s'>%s</a>", purNo, partCode, num);
            });
            DoubleField col7 = new DoubleField(grid, Lang.as("超出数量"), "OverNum_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchPurPlan.searchMorePurNum");
            // The Excel link is offered only on desktop clients and reuses this query's service id
            // and export key.
            if (!getClient().isPhone()) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("导出到Excel"));
                url.setSite("TSchPurPlan.exportPurNum");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }
            // Messages work as in execute: shown once, then cleared, here under this page's own
            // buffer key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Exports the over-received list, with the statistics page as its source.
     */
    public IPage exportPurNum() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurPlan.searchMorePurNum", "TSchPurPlan.exportPurNum");
    }

    /**
     * Lists receipt lines for one purchase number and part code. The header links back to both
     * report pages, and the statistics link adds submit=true.
     */
    public IPage showInNumDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchPurPlan", Lang.as("采购进度查询"));
        header.addLeftMenu("TSchPurPlan.searchMorePurNum?submit=true", Lang.as("采购超交统计"));
        header.setPageTitle(Lang.as("进货明细"));
        String purNo = getRequest().getParameter("purNo");
        String partCode = getRequest().getParameter("partCode");
        // The parameters go to the service as read. If the call fails, only the message is shown.
        ServiceSign svr = TradeServices.TAppTranDA.showInNumDetail.callLocal(this, DataRow.of(
                "PurNo_", purNo,
                "PartCode_", partCode
        ));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        col2.setAlign("center");
        DateField col6 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TSchPurPlan.showInNumDetail");
        return jspPage;
    }

    /**
     * Lists receipts booked against one purchase line, identified by the tbNo and it parameters.
     */
    public IPage searchInDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchPurPlan", Lang.as("采购进度查询"));
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询订单进货明细"));
        // The request values are HTML-escaped before being put into the help line, because that
        // text is written into the page.
        section1.addLine(Lang.as("采购单号：") + escapeHtml(getRequest().getParameter("tbNo")) + "-"
                + escapeHtml(getRequest().getParameter("it")));

        // 显示数据记录区域
        ServiceSign svr = TradeServices.TAppTranDA.getDetailIn.callLocal(this, DataRow.of(
                "PurNo_", getRequest().getParameter("tbNo"),
                "PurIt_", getRequest().getParameter("it")
        ));
        // If the call fails, the page is returned with only the message and no grid.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号 "), "TBNo_", "It_");
        DateField col3 = new DateField(grid, Lang.as("日期"), "TBDate_");
        DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        DoubleField col5 = new DoubleField(grid, Lang.as("数量 "), "InNum_", 4);
        StringField col6 = new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 6);
        StringField col7 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col7);
        }
        return jspPage;
    }

    /**
     * Asks the service to refresh unit prices for the ticked lines. It applies no same-order or
     * same-supplier check, and its redirect carries no submit, so the grid is not rebuilt.
     */
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要更新单价的订单记录！"));
                return new RedirectPage(this, "TSchPurPlan");
            }

            DataSet dataIn = new DataSet();
            // Each ticked value contributes one row with its order number (arr[0]) and line number
            // (arr[1]).
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.updateOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新最新单价执行完成！"));
            }
        }
        return new RedirectPage(this, "TSchPurPlan");
    }

    /**
     * Hands funcId to the base class's default dispatch and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * A null input returns null. Otherwise the five characters & < > " ' are replaced by entities,
     * so `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 产生付款申请单
     *
     * @return 返回信息
     */
    public IPage createPF() {
        // Creates a payment request from the ticked lines. Errors return to this page with
        // submit=true so the grid stays visible.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchPurPlan")
        ) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成付款申请单的采购记录！"));
                return new RedirectPage(this, "TSchPurPlan?submit=true");
            }

            ServiceSign svr;
            DataSet dataIn = new DataSet();
            String supName = "";
            for (String item : items) {
                String[] arr = item.split("`");
                // supName starts empty, so the first item always passes. After that, any item
                // whose arr[2] differs from the previous one stops the request before the finance
                // service is called.
                if (Utils.isNotEmpty(supName) && !supName.equals(arr[2])) {
                    buff.setValue("msg", Lang.as("请勾选相同供应商的单据进行此操作！"));
                    return new RedirectPage(this, "TSchPurPlan?submit=true");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
                supName = arr[2];
            }
            // All ticked lines go to the finance service as one data set.
            svr = FinanceServices.SvrAPCashApply.createDAtoPF.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchPurPlan?submit=true");
            }

            // The success message is written into the payment request form's own buffer, so it
            // appears there rather than on this page.
            try (MemoryBuffer buffPF = new MemoryBuffer(
                    BufferType.getUserForm,
                    getUserCode(),
                    "FrmAPCashApply.modify"
            )) {
                // The new request's number is read from the service output and passed as tbNo, so
                // the redirect opens that request.
                String tbNo = svr.dataOut().getString("TBNo_");
                buffPF.setValue("msg", Lang.as("生成付款申请单成功！"));
                return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", tbNo);
            }
        }
    }
}
