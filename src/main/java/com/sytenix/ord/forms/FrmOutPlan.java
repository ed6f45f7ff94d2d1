/*
 * Builds a web report of outsourced-order lines and the actions that change them. execute draws a
 * search form and, only when the request carries submit or pageno, calls the PurPlanDetail service
 * and renders its rows in a grid with totals. The grid's checkboxes feed splitDA, update_finish,
 * changeNum and changeOriUP, which call TAppTranDA services. Those actions share a per-user
 * MemoryBuffer named FrmOutPlan with execute: each stores its outcome under "msg" and redirects
 * back, and execute shows that message once and then clears it. save answers a script call by
 * writing a ResultMessage straight to the response, and searchInDetail lists the receipts of one
 * order line.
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
import cn.cerc.ui.core.UIComponent;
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
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form under the management-report menu group and guarded by the
 * purchase.report.process permission; prototype scope gives every lookup a fresh instance, so
 * per-request state held by the form is not shared between requests.
 */
@Webform(module = "TOut", name = "委外进度查询", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmOutPlan extends CustomForm {

    /**
     * Injected by Spring and read only when the split dialog is rendered, to supply the icon
     * beside the delivery-date input.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the whole query page. The search form and dialogs are always rendered, but the
     * service call, grid, totals and extra toolbar links only appear when a search or page change
     * was submitted. Any message left in the buffer by an action method is shown at the end either
     * way.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("委外进度查询"));

        UIFooter footer = jspPage.getFooter();
        // Points the footer's check-all control at the same name the grid's row checkboxes use, so
        // it selects every row checkbox.
        footer.setCheckAllTargetId("checkboxName");
        // On phones the remark save button is left out, matching the grid below, where the
        // editable remark line and its hide rule are only set up for the desktop layout.
        if (!getClient().isPhone()) {
            // 备注批量保存
            footer.addButton(Lang.as("保存"), "javascript:updateData('FrmOutPlan.save')");
        }
        // The numbers passed to updateFinish match the newStatus values that update_finish turns
        // into messages: 2 for close, 0 for reopen.
        footer.addButton(Lang.as("结案"), "javascript:updateFinish(2)");
        footer.addButton(Lang.as("反结案"), "javascript:updateFinish(0)");
        footer.addButton(Lang.as("拆单"), "javascript:splitDA();");
        if (!getClient().isPhone()) {
            // The quantity-change button is not offered when the company number is 204017; the
            // phone toolbar below applies the same check.
            if (!"204017".equals(this.getCorpNo())) {
                // 该帐套不开放此功能
                footer.addButton(Lang.as("变更数量"), "javascript:changeNum();");
            }
            footer.addButton(Lang.as("变更单价"), "javascript:changeOriUP();");
        }

        // 页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("委外进度查询，结案备注可在【查看操作日志】菜单中查询"));
        section1.addLine(Lang.as("未完成订单交期栏位颜色说明："));
        section1.addLine(Lang.as("距离交期3天显示黄色"));
        section1.addLine(Lang.as("超过交期显示红色"));

        // The buffer is scoped to the current user and the key FrmOutPlan, which is the same key
        // the action methods write "msg" into. Try-with-resources closes it when the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOutPlan")) {
            jspPage.addScriptFile("js/pur/TSchPurPlan.js");
            // The script calls run on page load and come from the TSchPurPlan.js file added just
            // above. The last one left-aligns the document-date and last-receipt-date cells.
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("$('td[role=\"TBDate_\"],td[role=\"LastInDate_\"]').attr('align','left');");
            });

            // 输入交期
            jspPage.appendContent((html) -> {
                // Hidden dialog for splitting lines. Its button submits to FrmOutPlan.splitDA,
                // which reads the hidden fields receiveDate and splitRemark of form2 rather than
                // these input names.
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
                html.println("<button onclick='submitDA(\"FrmOutPlan.splitDA\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            jspPage.appendContent((html) -> {
                // Hidden dialog for changing quantity. changeNum reads the values from the purNum
                // and splitNumRemark parameters, not from PurNum_ and SplitNumRemark.
                html.println("<div id='changeNum' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='PurNum_' name='PurNum_' />", Lang.as("变更数量："));
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='SplitNumRemark' name='SplitNumRemark'", Lang.as("变更备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入变更备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitNum(\"FrmOutPlan.changeNum\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            jspPage.appendContent((html) -> {
                // Hidden dialog for changing unit price. changeOriUP reads purOriUP and
                // splitOriUPRemark, so whatever submits must fill those hidden fields of form2.
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='PurOriUP_' name='PurOriUP_' />", Lang.as("变更单价："));
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='SplitOriUPRemark' name='SplitOriUPRemark'", Lang.as("变更备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入变更备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP(\"FrmOutPlan.changeOriUP\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 结案录入说明信息
            jspPage.appendContent((html) -> {
                // Plain form posted to update_finish. It carries the selected lines in tbNo and
                // checkboxName and the target status in newStatus, and the browser's required
                // attribute asks for a remark before submitting.
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmOutPlan.update_finish\">");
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

            // 查询条件及取值
            DataRow current = new DataRow();
            // Starting values for the search: orders whose number matches DB*, dates from the
            // first to the last day of the current month, and at most 500 records. readAll below
            // may replace them from the request or the buffer.
            current.setValue("TBNo_", "DB*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            // Desktop shows the optional search blocks selectably. Phones switch them to hidden by
            // default and use a separate template id, so each layout keeps its own saved template.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }
            // Binding the buffer lets readAll take search values from it as well as from the
            // request, so a redirect back to this page can rerun the last search.
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("FrmOutPlan");

            // 查询框
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("委外单号"), "TBNo_"))
                    .option("option", "0");

            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(0);

            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())
                            .placeholder(Lang.as("请点击获取供应商")))
                    .display(display);
            search.addBlock(style.getString(Lang.as("商品编号"), "PartCode_"))
                    .display(display);
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                            .dialog(DialogConfig.showProductClassDialog())
                            .placeholder(Lang.as("请点击选择大类"))
                            .readonly(true))
                    .display(display);

            search.addBlock(style.getDate(Lang.as("起始交期"), "ReceiveDateFrom")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(display);
            search.addBlock(style.getDate(Lang.as("截止交期"), "ReceiveDateTo")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(display);

            FormStringField finishString = style.getString(Lang.as("是否完成"), "Finish_");
            // The empty key means no status filter. The other keys match the Finish_ codes drawn
            // in the grid: 0 not finished, 1 finished, 2 closed.
            finishString.toMap("", Lang.as("全部状态"));
            finishString.toMap("0", Lang.as("未完成"));
            finishString.toMap("1", Lang.as("已完成"));
            finishString.toMap("2", Lang.as("已结案"));
            search.addBlock(finishString)
                    .display(display);
            search.addBlock(style.getBoolean(Lang.as("包含草稿状态"), "Status0_")).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit", "search");
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Only a submitted search or a page change triggers the service call. A plain visit,
            // such as a redirect without submit=true, shows just the form and any pending message.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 数据查询
                DataRow headIn = new DataRow();
                // Copies every search value into the service input. MaxRecord_ is then set again
                // through getInt so it is passed as an integer.
                headIn.copyValues(current);
                headIn.setValue("MaxRecord_", current.getInt("MaxRecord_"));
                // 处理大类
                String partClassPath = jspPage.getValue(buff, "partClass");
                // The class picker returns a path such as A->B->C, which becomes Class1_ A,
                // Class2_ B and Class3_ C. An empty value still splits into one empty element, so
                // Class1_ is then set to an empty string.
                String[] partClass = partClassPath.split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // Tells the shared detail service to return lines of the DB document type only.
                headIn.setValue("TB_", TBType.DB.name());
                // On failure the page returns early with the error shown, so the pending buffer
                // message handled at the end of execute is not shown or cleared on this request.
                ServiceSign svr = TradeServices.TAppTranDA.PurPlanDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 明细数据
                DataSet dataOut = svr.dataOut();

                // 创建表单对象
                UIForm aform = new UIForm(jspPage.getContent());
                // The hidden fields below are the parameter names the action methods read. They
                // travel with the checked rows when this form is submitted to an action.
                aform.setId("form2");
                aform.addHidden("receiveDate", "");
                aform.addHidden("purNum", "");
                aform.addHidden("purOriUP", "");
                aform.addHidden("splitRemark", "");
                aform.addHidden("splitNumRemark", "");
                aform.addHidden("splitOriUPRemark", "");
                // 创建数据表格
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // 该帐套自定义页数
                if ("222019".equals(this.getCorpNo())) {
                    // Company 222019 gets a page size of 200; every other company keeps the grid
                    // default.
                    grid.getPages().setPageSize(200);
                }

                // 勾选已经结案、注明原因
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                // Each checkbox value is TBNo, It and SupName joined by backticks, for example
                // DB001`3`Acme. The action methods split on the backtick and use the first two
                // parts as order number and line.
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>", //
                            record.getString("TBNo_"), record.getString("It_"), record.getString("SupName"));
                });

                AbstractField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_", "It_");
                col1.setWidth(9);
                DateField col = new DateField(grid, Lang.as("单据日期"), "TBDate_", 6);
                StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 8);
                // Links the management number only when it is longer than two characters and
                // starts with OD or MK. For example, OD12345 links to
                // TFrmTranOD.modify?tbNo=OD12345 in a new tab; any other value stays plain text.
                col2.createUrl((record, url) -> {
                    if (!"".equals(record.getString("ManageNo_")) && record.getString("ManageNo_").length() > 2) {
                        String tb = record.getString("ManageNo_").substring(0, 2);
                        if ("OD".equals(tb) || "MK".equals(tb)) {
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", record.getString("ManageNo_"));
                            url.setTarget("_blank");
                        }
                    }
                });
                StringField col3 = new StringField(grid, Lang.as("供应商"), "SupName", 8);
                StringField col22 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                DescSpecField col4 = (DescSpecField) new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                col4.setWidth(20);
                DateField col5 = new DateField(grid, Lang.as("交期"), "ReceiveDate_", 6);
                // Colours only unfinished lines (Finish_ 0), from the day difference between
                // delivery date and today. A gap of 1 to 3 days is yellow, a negative gap is red,
                // and 0 days or more than 3 days is plain. For example, a date 2 days ahead is
                // yellow and one due today is plain.
                col5.createText((record, html) -> {
                    Datetime receiveDate = record.getFastDate("ReceiveDate_");
                    Datetime today = new Datetime();
                    int finish = record.getInt("Finish_");

                    if (finish == 0) {// 未完成的按交期提示
                        // 交期距离3天，黄色标记
                        if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                            html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                        } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {// 逾期的显示红色
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", receiveDate.getDate());
                        } else {// 交期正常，展示日期
                            html.println(receiveDate.getDate());
                        }
                    } else {
                        html.println(receiveDate.getDate());
                    }
                }).setAlign("left");

                DateField col11 = new DateField(grid, Lang.as("进货日期"), "LastInDate_", 6);
                DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                // 金额查看权限，根据 ReportOptions 来判定
                ReportOptions report = new ReportOptions(this);
                UserPriceControlEnum showInUP = report.getShowInUP();
                if (showInUP == UserPriceControlEnum.upHide) {
                    col9.setWidth(0);
                }

                AbstractField col6 = new DoubleField(grid, Lang.as("委外"), "Num_", 3);
                AbstractField col7 = new DoubleField(grid, Lang.as("已收"), "InNum_", 3);
                // The received quantity links to searchInDetail for this line, passing its order
                // number and line number.
                col7.createUrl((record, url) -> {
                    url.setSite("FrmOutPlan.searchInDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
                AbstractField col8 = new DoubleField(grid, Lang.as("欠交"), "NotFNum", 3);
                AbstractField col20 = new DoubleField(grid, Lang.as("库存"), "Stock_");

                AbstractField col19 = null;
                // 供欠展示
                if (CorpConfig.purPlanShowSANotFNum(this)) {
                    col19 = new DoubleField(grid, Lang.as("供欠数"), "SANotFNum", 4);
                }

                StringField col10 = new StringField(grid, Lang.as("结案状态"), "Finish_", 5);
                col10.setAlign("center");

                // Unknown Finish_ codes fall to the default branch and print their raw number, so
                // new status codes still show up.
                col10.createText((record, html) -> {
                    // 0:未完成 1:已完成 2:已结案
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
                            html.print(finish + "");
                            break;
                    }
                });

                ExpendField expender = (ExpendField) new ExpendField(grid, Lang.as("更多"), "expend", 3).setShortName("");
                OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                // Toggles the element whose id is "tr", then the record's position in the data
                // set, then "_1". This shows or hides that record's remark line.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // Second line of each record: an empty blank_ cell first, then the remark. The
                // remark cell spans every master column except the one taken by the blank cell, so
                // it lines up under the master row.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                StringField colMark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 第二排备注可编辑
                colMark.setReadonly(false);

                // These columns sit in the expandable area opened by the "more" field. On phones
                // they are placed on lines tied to that expander.
                AbstractField col12 = new StringField(grid.getExpender(), Lang.as("单价"), "OriUP_");
                AbstractField col17 = new StringField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");
                new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
                AbstractField col13 = new StringField(grid.getExpender(), Lang.as("币别"), "Currency_");
                AbstractField col14 = new StringField(grid.getExpender(), Lang.as("汇率"), "ExRate_");
                AbstractField col15 = new StringField(grid.getExpender(), Lang.as("供应商代码"), "SupCode_");
                AbstractField col16 = new StringField(grid.getExpender(), Lang.as("商品编码"), "PartCode_");
                StringField col23 = new StringField(grid.getExpender(), Lang.as("结案备注"), "FinishRemark_");
                // 手机简洁化
                if (this.getClient().isPhone()) {
                    // Phone layout is built line by line. Every field to show has to be placed
                    // here, and lines tied to the expander stay folded until it is opened.
                    grid.addLine().addItem(select, it, col4, expender);
                    grid.addLine().addItem(col1, col).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col9, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col20, col10).setTable(true);
                    grid.addLine().addItem(col5, col11).setTable(true);
                    grid.addLine().addItem(col22, col19).setTable(true);
                    grid.addLine().addItem(col12, col17).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col16, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setExpender(expender);
                } else {
                    // Before each record is written out, the remark line is hidden when that
                    // record's Remark_ is empty, so only rows with remarks take the extra line.
                    grid.setBeforeOutput(sourceLine -> {
                        line1.setVisible("".equals(line1.dataSet().getString("Remark_")) ? false : true);
                    });

                    // 加载用户自定义列表格式
                    List<AbstractField> items = new ArrayList<>();
                    // Passes the product-code column to the column manager together with the grid,
                    // along with whether the result has any rows.
                    items.add(col22);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmOutPlan", items, grid.dataSet().size() > 0);
                }

                jspPage.add("grid", grid);

                // 底部合计
                double totalNum = 0, totalInNum = 0, totalNotFNum = 0, totalNotFAmount = 0;
                // Totals every row the service returned, not just the current page. The unfilled
                // amount adds a line's whole OriAmount_ only when its NotFNum is above 0. For
                // example, a line with Num_ 10, InNum_ 4, NotFNum 6 and OriAmount_ 100 adds 100,
                // while a fully received line adds nothing.
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                    totalInNum += dataOut.getDouble("InNum_");
                    totalNotFNum += dataOut.getDouble("NotFNum");
                    if (dataOut.getDouble("NotFNum") > 0) {
                        totalNotFAmount += dataOut.getDouble("OriAmount_");
                    }
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                UIComponent toolline2 = new UIComponent(section2);
                new StrongItem(toolline2).setName(Lang.as("委外")).setValue(totalNum);
                UIComponent toolline3 = new UIComponent(section2);
                new StrongItem(toolline3).setName(Lang.as("已收")).setValue(totalInNum);
                UIComponent toolline4 = new UIComponent(section2);
                new StrongItem(toolline4).setName(Lang.as("欠交")).setValue(totalNotFNum);
                UIComponent toolline5 = new UIComponent(section2);
                new StrongItem(toolline5).setName(Lang.as("未交金额汇总")).setValue(showInUP == UserPriceControlEnum.upHide ? 0 : totalNotFAmount);

                // 历史编辑记录
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName(Lang.as("查看变更日志")).setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
                // Opens setCustomGrid, which edits the column layout that the column manager
                // applies to this grid.
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("FrmOutPlan.setCustomGrid");

                // 手机简洁化
                if (this.getClient().isPhone()) {
                    // On phones the footer has no quantity or price change buttons, so they are
                    // offered here as toolbar links under the same company rule.
                    if (!"204017".equals(this.getCorpNo())) {
                        // 该帐套不开放此功能
                        section3.addUrl().setName(Lang.as("变更数量")).setSite("javascript:changeNum();");
                    }
                    section3.addUrl().setName(Lang.as("变更单价")).setSite("javascript:changeOriUP();");
                }

                Plugins.attachMenu(this, section3, "execute");
            }
            // Shows a message an action method left in the buffer, then clears it so it appears
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Column-layout editor for this report. It posts back to this same method and stores the
     * layout under the FrmOutPlan owner key that execute uses when loading columns.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("FrmOutPlan", Lang.as("委外进度查询"));
        page.setOwnerPage("FrmOutPlan");
        page.setAction("FrmOutPlan.setCustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    /**
     * Moves the checked lines of one order to a new delivery date. All checked lines must belong
     * to the same order number, and the delivery date must not be empty. Every outcome is stored
     * as a buffer message before redirecting.
     */
    public IPage splitDA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOutPlan")) {
            // 拆分的明细行数据
            String[] items = getRequest().getParameterValues("checkboxName");
            // Nothing checked means no service call: the user is sent back to a page without
            // submit=true, so only the message shows.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的委外记录！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            String remark = getRequest().getParameter("splitRemark");
            if (Utils.isEmpty(receiveDate)) {
                buff.setValue("msg", Lang.as("订单交期不允许为空！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            DataSet dataIn = new DataSet();
            // The date and remark go in the data set head, and each checked line becomes a body
            // row holding only its It_.
            dataIn.head().setValue("ReceiveDate_", receiveDate).setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                // oldTbNo is empty for the first item, so the check only trips from the second
                // item on. For example, DB001 then DB002 stops with a message before any service
                // call.
                if (!arr[0].equals(oldTbNo) && !Utils.isEmpty(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一委外单的明细进行拆分！"));
                    return new RedirectPage(this, "FrmOutPlan");
                }
                // The head order number is rewritten on each pass, but the check above keeps it
                // the same for every item.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.splitDADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // When the service returns a new order number, the message embeds a link to it.
                // Because the message is later shown as page content, the link is clickable.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String str;
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"FrmOutPlan.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format(Lang.as("拆分订单成功，单号为：%s "), url);
                } else {
                    str = Lang.as("拆分订单执行完成");
                }
                buff.setValue("msg", str);
            }
        }
        // submit=true makes execute rerun the search, so the changed lines appear with the
        // message.
        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    // 数据保存
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The request's data parameter holds the edited rows as JSON. An empty data set is
        // rejected with a message without calling the service.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }

        // 请求主要体
        DataSet dataIn = new DataSet();
        // Rewinds before the fetch loop, so the copy starts from the first edited row.
        dataSet.first();
        while (dataSet.fetch()) {
            // Only TBNo_ and Remark_ are passed on; any other fields in the posted rows are
            // dropped.
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        ServiceSign svr = TradeServices.TAppTranDA.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);

        return null;
    }

    // 结案、反结案
    public IPage update_finish() {
        // checkboxName is only checked for being empty. The lines actually changed come from tbNo,
        // a comma-separated list of the backtick-joined checkbox values.
        String chk = getRequest().getParameter("checkboxName");
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOutPlan")) {
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            // The remark is checked only against the empty string here.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    // Splits each selection on the backtick into order number and line number. For
                    // example, DB001`3`Acme gives TBNo_ DB001 and It_ 3; the supplier part is
                    // ignored.
                    String[] arr = tbNo.split("`");
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);
                }
            }

            ServiceSign svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmOutPlan");
            }

            // Only status values 2 and 0 set a success message. Any other value redirects with no
            // message.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }
            if ("0".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }

        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    /**
     * Changes the quantity of checked lines, all from one order, to a single new value, with a
     * remark, and reports the result through the buffer message.
     */
    public IPage changeNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOutPlan")) {
            // 选中的明细行数据
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更数量的委外记录！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            // A missing or non-numeric quantity becomes 0, and that 0 is still sent to the
            // service.
            double num = Utils.strToDoubleDef(getRequest().getParameter("purNum"), 0);
            String remark = getRequest().getParameter("splitNumRemark");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Num_", num).setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                // Same one-order rule as splitDA, starting from an empty oldTbNo.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一委外单的明细进行变更！"));
                    return new RedirectPage(this, "FrmOutPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.changePurNum.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更数量执行完成！"));
            }
        }

        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    /**
     * Changes the unit price of checked lines from one order. It follows the same steps as
     * changeNum, but sends OriUP_ and calls the price service.
     */
    public IPage changeOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOutPlan")) {
            // 选中的明细行数据
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更单价的委外记录！"));
                return new RedirectPage(this, "FrmOutPlan");
            }

            // A missing or non-numeric price becomes 0 and is still sent.
            double oriUP = Utils.strToDoubleDef(getRequest().getParameter("purOriUP"), 0);
            String remark = getRequest().getParameter("splitOriUPRemark");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP).setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一委外单的明细进行变更！"));
                    return new RedirectPage(this, "FrmOutPlan");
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

        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    // 进货明细
    public IPage searchInDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmOutPlan", Lang.as("委外进度查询"));
        header.setPageTitle(Lang.as("明细"));

        // 页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询订单进货明细"));
        // Request values are escaped before going into the help text, so markup in them is shown
        // as text instead of being rendered.
        section1.addLine(Lang.as("委外单号：") + escapeHtml(getRequest().getParameter("tbNo")) + "-"
                + escapeHtml(getRequest().getParameter("it")));

        // The service looks receipts up by PurNo_ and PurIt_, which carry the request's tbNo and
        // it unchanged.
        ServiceSign svr = TradeServices.TAppTranDA.getDetailIn.callLocal(this,
                DataRow.of("PurNo_", getRequest().getParameter("tbNo"), "PurIt_", getRequest().getParameter("it")));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号 "), "TBNo_", "It_");
        DateField col3 = new DateField(grid, Lang.as("日期"), "TBDate_");

        // 品名规格
        DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");

        DoubleField col5 = new DoubleField(grid, Lang.as("数量 "), "InNum_", 4);
        StringField col6 = new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 6);
        StringField col7 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);

        // Only phones get explicit lines; desktop keeps the order in which the columns were
        // created above.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col7);
        }

        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters. The ampersand comes first so the entities added
     * afterwards are not escaped twice. A null argument becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeHtml(String text) {
        return String.valueOf(text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Routes every function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
