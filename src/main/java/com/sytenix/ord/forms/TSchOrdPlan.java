/*
 * Serves an order progress query page and the actions launched from it. execute reads search
 * criteria into a DataRow and calls the OrdPlanDetail service. It renders the rows as phone card
 * blocks or as a PC grid, and adds toolbar links to the other actions. The follow-up actions
 * (updateOutDate, changeOriUP, update_finish, copySaleOrder) receive selected lines as "TBNo`It"
 * strings and call trade services. They then leave a result text under "msg" in the per-user
 * "TSchOrdPlan" MemoryBuffer and redirect back; execute shows that text once and clears it. Export
 * and print methods depend on the service id and export key that execute puts on its toolbar
 * links, and the print methods reload the saved query JSON from the ExportKey buffer before
 * rerunning the service.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page under module TOrd in the management report menu group, gated by the
 * "sell.report.process" permission; prototype scope makes Spring create a new instance on each
 * lookup of this bean.
 */
@Webform(module = "TOrd", name = "订单进度查询", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope("prototype")
public class TSchOrdPlan extends CustomForm implements SearchBox {

    /**
     * Used only by printOrdDetail, which looks up the current user's display name and writes it
     * into the report head as PrintUser_.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the date and search icon values that execute stores in the search row as date_Icon
     * and search_Icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Extension points loaded through PluginFactory.getPlugins in execute. Each hook receives a
     * toolbar section after the built-in entries of that section have been added, so a plugin
     * appends to rather than replaces them. The export and print hooks also get the query's
     * ServiceSign, so they can reuse its id and export key.
     */
    public interface Plugin_TSchOrdPlan_execute extends Plugin {
        void execute_addMenu(UISheetUrl section);

        void execute_addExport(UISheetUrl section, ServiceSign svr);

        void execute_addTotal(UISheetLine section, DataSet dataOut);

        void execute_addPrint(UISheetUrl section, ServiceSign svr);

        /**
         * Default no-op, so a plugin only has to implement the four abstract hooks; execute calls
         * it only on the PC grid path, after all columns and the remark line exist.
         */
        default void execute_customerGridLink(DataGrid grid, AbstractGridLine line, UIFooter footer) {
        }
    }

    /**
     * Builds the main query page in a fixed order: footer buttons, scripts and hidden dialogs,
     * search form, criteria post-processing, service call, then either the phone chunk or the PC
     * grid, and finally the toolbar. If the service call fails, the page is returned early with
     * only the message, without results or toolbar sections.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单进度查询"));

        UIFooter footer = jspPage.getFooter();
        // The check-all target name matches the name of the row checkboxes rendered below and the
        // hidden input of the finish dialog.
        footer.setCheckAllTargetId("checkboxName");
        // The numeric arguments become the newStatus value posted to update_finish: 2 closes the
        // selected lines and 0 reopens them; update_finish only sets a success text for these two
        // values.
        footer.addButton(Lang.as("结案"), "javascript:updateFinish(2)");
        footer.addButton(Lang.as("反结案"), "javascript:updateFinish(0)");
        // 特殊判断，增加复制销售订单的按钮
        if("214009".equals(getCorpNo())) {
            footer.addButton(Lang.as("复制"), "javascript:copySaleOrder()");
        }

        // The buffer key "TSchOrdPlan" is the same one the other actions write "msg" into, so
        // messages they leave are picked up at the end of this method; try-with-resources closes
        // the buffer whatever path returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            jspPage.addScriptFile("js/ord/report/TSchOrdPlan-1.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // These calls are registered to run on page load after the script files above are
            // included, so the functions they call must come from those files.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 结案备注弹窗
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TSchOrdPlan.update_finish\">");
                html.println("    <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("    <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("    <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("    <br/>");
                html.println("<div>%s<input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/></div>",
                        Lang.as("备注："), Lang.as("备注不允许为空"));
                html.println("<div style=\"margin: 0.5em;\">");
                html.println("    <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("    <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 复制销售订单弹窗
            jspPage.appendContent(html -> {
                html.println("<div id=\"copyOrder\" style=\"display: none;\">");
                html.println("<form id=\"copyForm\" method=\"post\" action=\"TSchOrdPlan.copySaleOrder\">");
                html.println("    <input id=\"tbNos\" type=\"hidden\" name=\"tbNos\" value=\"\"/>");
                html.println("    <input id=\"manageNos\" type=\"hidden\" name=\"manageNos\" value=\"\"/>");
                html.println("    <input id=\"checkName\" type=\"hidden\" name=\"checkName\" value=\"\"/>");
                html.println("</form>");
                html.println("</div>");
            });

            // 变更单价弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='OrdOriUP_' name='OrdOriUP_' />", Lang.as("变更单价："));
                html.println("</div>");
                html.println("<div>");
                html.println("%s<input id='ChangeOriUPRemark' name='ChangeOriUPRemark'", Lang.as("变更备注："));
                html.println("placeholder='%s' required />", Lang.as("请输入变更备注"));
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // Default criteria before the request is read: order number pattern "OD*", both dates
            // today, Finish_ "0" (unfinished only) and at most 500 records; readAll below replaces
            // any of these the request or buffer supplies.
            DataRow current = new DataRow();
            current.setValue("TBNo_", "OD*");
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Finish_", "0");
            current.setValue("MaxRecord_", 500);
            String dateIcon = imageConfig.DATE_ICON();
            String searchIcon = imageConfig.SEARCH_ICON();
            current.setValue("date_Icon", dateIcon);
            current.setValue("search_Icon", searchIcon);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // The display ordinal sets how the optional search blocks appear: hidden by default on
            // a phone and selectable on a PC; the template id gets a "_pc" suffix so the two
            // layouts keep separate saved templates.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The search text block also carries MaxRecord_, so the record limit travels with the
            // free-text search.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("订单单号"), "TBNo_")).display(1);
            search.addBlock(style.getDateRange(Lang.as("单号起始"), "TBDate_From", "TBDate_To").required(true)).display(0);
            search.addBlock(style.getString(Lang.as("客户订单"), "CusPurNo_")).display(display);
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog()))
                    .display(display);
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_"));
            // The Finish_ codes here, empty for all, 0 unfinished, 1 finished and 2 closed, are
            // the same codes the result rows are rendered from and that update_finish writes.
            FormStringField finishString = style.getString(Lang.as("完成否"), "Finish_");
            finishString.toMap("", Lang.as("所有状态"));
            finishString.toMap("0", Lang.as("未完成"));
            finishString.toMap("1", Lang.as("已完成"));
            finishString.toMap("2", Lang.as("已结案"));
            search.addBlock(finishString).display(display);
            // Shipping progress codes: -1 all, 0 waiting, 2 fully shipped and 3 not fully shipped;
            // ordPlanBC sends 3 to list orders still owed.
            FormStringField processString = style.getString(Lang.as("出货进度"), "Process_");
            processString.toMap("-1", Lang.as("所有状态"));
            processString.toMap("0", Lang.as("等待出货"));
            processString.toMap("2", Lang.as("全部出货"));
            processString.toMap("3", Lang.as("未完成出货"));
            search.addBlock(processString).display(display);
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()))
                    .display(display);
            search.addBlock(style.getBoolean(Lang.as("库存大于0"), "NotZero_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("交期起始"), "OutDate_From", "OutDate_To")).display(display);
            search.addBlock(style.getBoolean(Lang.as("包含草稿状态"), "Status0_")).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            FormStringField cwCode = style.getString(Lang.as("出货仓别"), "CWCode_");
            cwCode.dialog(DialogConfig.showPartStockDialog());
            search.addBlock(cwCode).display(display);
            // The saved filter configuration must be loaded before readAll, so that request values
            // are applied on top of it.
            search.loadConfig(this);

            // Request values posted under the "submit" or "search" triggers are read into current,
            // and the search form stores them in the buffer.
            search.readAll(getRequest(), "submit", "search");
            // A typed number like "OD2301-3" is split on the dash into TBNo_ "OD2301" and It_ "3";
            // without a dash the value stays whole and It_ is not set, so "OD*" stays a pattern.
            String tbNo = current.getString("TBNo_");
            if (!"".equals(tbNo)) {
                String[] arr = tbNo.split("-");
                current.setValue("TBNo_", arr[0]);
                if (arr.length > 1)
                    current.setValue("It_", arr[1]);
            }
            // 商品类别
            String partClass_ = jspPage.getValue(buff, "partClass");
            // The chosen class path "A->B->C" is split into Class1_ "A", Class2_ "B" and Class3_
            // "C"; an empty value still yields one element, so Class1_ is then set to an empty
            // string.
            String[] partClass = partClass_.split("->");
            if (partClass.length > 0)
                current.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                current.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                current.setValue("Class3_", partClass[2]);
            // The delivery-date change button is offered only when draft orders are excluded from
            // the result.
            if (!current.getBoolean("Status0_")) {
                footer.addButton(Lang.as("变更交期"), "javascript:updateOutDate()");
            }
            // 查询订单进度明细
            ServiceSign svr = TradeServices.TAppTranDA.OrdPlanDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 构建表单，用于内容页部分控件提交处理用
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("detail");
            form.setAction("TSchOrdPlan.updateOutDate");
            form.addHidden("ordOriUP", "");
            form.addHidden("changeOriUPRemark", "");
            // The plugin list is fetched once and reused for the grid hook, totals, menu, export
            // and print sections.
            List<TSchOrdPlan.Plugin_TSchOrdPlan_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TSchOrdPlan_execute.class);
            if (getClient().isPhone()) {
                // On a phone each record becomes a card of blocks; every slot lambda reads the
                // current record of dataOut, so it has to be evaluated while the chunk iterates
                // the records.
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行，复选框、品名
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The checkbox value joins order number and line with a backtick, e.g. "OD2301`3";
                // update_finish, changeOriUP and updateOutDate split on that backtick to recover
                // both parts.
                block3.slot0(chunkStyle.getCheckboxIt("checkboxName", () -> {
                    return String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }));
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // 第二行，订单单号
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle2.getCustomRowString(Lang.as("订单单号"), "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                }));
                // 第三行，客户简称、交期、收货客户
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle2.getCustomString(Lang.as("客户简称"), "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    // The customer name is HTML-escaped before it is placed inside the link to the
                    // customer info page.
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), org.springframework.web.util.HtmlUtils.htmlEscape(dataOut.getString("CusName")));
                }));
                block21.slot1(chunkStyle.getString(Lang.as("交期"), "OutDate_"));
                block21.slot2(chunkStyle2.getCustomString(Lang.as("收货客户"), "RecName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("RecName"));
                }));
                // 第四行，订单数量、已出数量、未完数量
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle2.getCustomString(Lang.as("订单数量"), "Num_", () -> {
                    return Utils.formatFloat("#.####", dataOut.getDouble("Num_"));
                }));
                // The shipped quantity links to searchOutDetail for this order line; when AGNum_
                // has a value the link is drawn in gold instead of the default colour.
                block31.slot1(chunkStyle2.getCustomString(Lang.as("已出数量"), "OutNum_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdPlan.searchOutDetail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    String outNum = Utils.formatFloat("#.####", dataOut.getDouble("OutNum_"));
                    if (dataOut.current().hasValue("AGNum_")) {
                        return String.format("<a href=\"%s\" style=\"color: #FFD700;\">%s</a>", url.getUrl(), outNum);
                    } else {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), outNum);
                    }
                }));
                block31.slot2(chunkStyle2.getCustomString(Lang.as("未完数量"), "NotFNum", () -> {
                    return Utils.formatFloat("#.####", dataOut.getDouble("NotFNum"));
                }));
                // 第五行，待出货量、可用库存、结案否
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("待出货量"), "OrdNum_", () -> {
                    return Utils.formatFloat("#.####", dataOut.getDouble("OrdNum_"));
                }));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("可用库存"), "AvaiStock_", () -> {
                    return Utils.formatFloat("#.####", dataOut.getDouble("AvaiStock_"));
                }));
                block4.slot2(chunkStyle2.getCustomString(Lang.as("结案否"), "Finish_", () -> {
                    // Finish_ 0 is shown in red as unfinished, 1 as finished and 2 as closed; any
                    // other value is printed as stored.
                    int val = dataOut.getInt("Finish_");
                    if (val == 0)
                        return String.format("<font color=\"red\">%s</font>", Lang.as("未完成"));
                    else if (val == 1)
                        return Lang.as("已完成");
                    else if (val == 2) {
                        return Lang.as("已结案");
                    } else
                        return dataOut.getString("Finish_");
                }));
                // 第六行，管理编号、英文名称、单价
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                block5.slot1(chunkStyle2.getCustomString(Lang.as("英文名称"), "EnDescSpec", () -> {
                    // The English description and spec are joined with a full-width comma only
                    // when a spec exists, e.g. "Bolt" and "M6" give "Bolt，M6", otherwise just
                    // "Bolt".
                    if (!Utils.isEmpty(dataOut.getString("EnSpec_"))) {
                        return dataOut.getString("EnDesc_") + "，" + dataOut.getString("EnSpec_");
                    } else
                        return dataOut.getString("EnDesc_");
                }));
                // The unit price slot appears only for this corporation code and only when the
                // ShowOutUP option is non-zero; otherwise ratio(1, 2, 0) gives the third slot no
                // share of the row.
                if ("224005".equals(getCorpNo()) && ShowOutUP.val(this) != 0) {
                    block5.slot2(chunkStyle2.getCustomString(Lang.as("单价"), "OriUP_", () -> {
                        return Utils.formatFloat("#.##", dataOut.getDouble("OriUP_"));
                    }));
                } else {
                    block5.ratio(1, 2, 0);
                }

                // 两个特殊公司不显示以下内容
                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                    // 第七行，单据日期、件数、业务人员
                    VuiBlock3201 block6 = new VuiBlock3201(chunk);
                    block6.slot0(chunkStyle.getString("单据日期", "TBDate_"));
                    block6.slot1(chunkStyle.getString("件数", "Num1_"));
                    block6.slot2(chunkStyle2.getCustomString("业务人员", "SalesName_", () -> {
                        String userCode = dataOut.getString("SalesCode_");
                        // No user link is built when the salesman code is empty or ends with
                        // "0000"; the plain stored name is shown instead.
                        if (Utils.isEmpty(userCode) || userCode.endsWith("0000"))
                            return dataOut.getString("SalesName_");
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    }));
                    // 第八行，库存数量、币别、汇率
                    VuiBlock3201 block7 = new VuiBlock3201(chunk);
                    block7.slot0(chunkStyle2.getCustomString(Lang.as("库存数量"), "Stock_", () -> {
                        return Utils.formatFloat("#.####", dataOut.getDouble("Stock_"));
                    }));
                    block7.slot1(chunkStyle.getString(Lang.as("币别"), "Currency_"));
                    block7.slot2(chunkStyle2.getCustomString(Lang.as("汇率"), "ExRate_", () -> {
                        return Utils.formatFloat("#.##", dataOut.getDouble("ExRate_"));
                    }));
                    // 第九行，客户订单、未完金额、订单金额
                    VuiBlock3201 block8 = new VuiBlock3201(chunk);
                    block8.slot0(chunkStyle2.getCustomString(Lang.as("客户订单"), "CusPurNo_", () -> {
                        // Customer purchase order and its line are shown as "number-line", e.g.
                        // "PO88-2"; an empty line number still leaves the trailing dash.
                        return String.format("%s-%s", dataOut.getString("CusPurNo_"), dataOut.getString("CusPurIt_"));
                    }));
                    block8.slot1(chunkStyle2.getCustomString(Lang.as("未完金额"), "NotFAmount_", () -> {
                        return Utils.formatFloat("#.##", dataOut.getDouble("NotFAmount_"));
                    }));
                    block8.slot2(chunkStyle2.getCustomString(Lang.as("订单金额"), "OriAmount_", () -> {
                        return Utils.formatFloat("#.##", dataOut.getDouble("OriAmount_"));
                    }));
                    // 第十行，结案备注
                    VuiBlock1101 block9 = new VuiBlock1101(chunk);
                    block9.slot0(chunkStyle.getRowString(Lang.as("结案备注"), "FinishRemark_"));
                }
            } else {
                // 构建内容
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // 复选框
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                // Each row gets a checkbox with the same "TBNo`It" value format as the phone
                // layout, e.g. "OD2301`3".
                fdSelect.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String ordIt = record.getString("It_");
                    html.print("<input type=\"checkbox\" name=\"checkboxName\" id=\"checkboxName\" value=\"%s`%s\"/>",
                            ordNo, ordIt);
                });
                new ItField(grid);
                new TBLinkField(grid, Lang.as("订单单号"), "TBNo_", "It_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                CusField col5 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");

                // 是否显示商品图片
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, Lang.as("商品图片"), "PDFImageUrl_", 5);
                    col17.createText((record, html) -> {
                        String url = record.getString("PDFImageUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }
                StringField col27 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                new DateField(grid, Lang.as("交期"), "OutDate_");
                StringField col26 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                col26.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                    } else {
                        html.print(record.getString("EnDesc_"));
                    }
                });
                // The "<br>" inserted into the header breaks the long label over two lines, while
                // the short name gives the single-line label used where space is tight.
                DoubleField col6 = new DoubleField(grid, String.format(Lang.as("订单%s数量"), "<br>"), "Num_", 3);
                col6.setShortName(Lang.as("订单数量"));
                DoubleField col7 = new DoubleField(grid, String.format(Lang.as("已出%s数量"), "<br>"), "OutNum_", 3);
                col7.setShortName(Lang.as("已出数量"));
                // The shipped quantity cell becomes a link to searchOutDetail for this line,
                // printing the raw double value, gold when AGNum_ has a value.
                col7.createText((record, html) -> {
                    UIUrl url = new UIUrl();
                    url.setSite("TSchOrdPlan.searchOutDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    if (record.hasValue("AGNum_")) {
                        html.print("<a href='%s' style=\"color: #FFD700;\">%s</a>", url.getHref(), record.getDouble("OutNum_"));
                    } else {
                        html.print("<a href='%s'>%s</a>", url.getHref(), record.getDouble("OutNum_"));
                    }
                });
                DoubleField col8 = new DoubleField(grid, String.format(Lang.as("未完%s数量"), "<br>"), "NotFNum", 3);
                col8.setShortName(Lang.as("未完数量"));
                DoubleField col9 = new DoubleField(grid, String.format(Lang.as("待出%s货量"), "<br>"), "OrdNum_", 3);
                col9.setShortName(Lang.as("待出货量"));
                DoubleField col10 = new DoubleField(grid, String.format(Lang.as("可用%s库存"), "<br>"), "AvaiStock_", 3);
                col10.setShortName(Lang.as("可用库存"));
                DoubleField col23 = new DoubleField(grid, String.format(Lang.as("生产%s欠交"), "<br>"), "NotFMakeNum", 3);
                col23.setShortName(Lang.as("欠交数量"));
                col23.createText((record, html) -> {
                    // A positive production shortfall is shown in red with up to four decimals,
                    // e.g. 2.5 prints "2.5"; zero or a negative value prints "0".
                    double notFMakeNum = record.getDouble("NotFMakeNum");
                    if (notFMakeNum > 0) {
                        html.print("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", notFMakeNum));
                    } else {
                        html.print("0");
                    }
                });
                // 单头备注
                if ("184021".equals(getCorpNo())) {
                    new StringField(grid, "单头备注", "RemarkH", 6);
                }
                // The unit price column uses the same condition as the phone layout: this
                // corporation code and a non-zero ShowOutUP option.
                if ("224005".equals(getCorpNo()) && ShowOutUP.val(this) != 0) {
                    new DoubleField(grid, "单价", "OriUP_");
                }
                StringField col22 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                DoubleField col24 = new DoubleField(grid, Lang.as("入库数"), "ADNum_", 4);
                // The stock-in count links to the production detail page only when it is above
                // zero; for zero or less the URL is left unset.
                col24.createUrl((record, url) -> {
                    if (record.getDouble("ADNum_") > 0) {
                        url.setSite("TFrmProProcess.detailAD");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.putParam("tb", "OD");
                        url.setTarget("_blank");
                    }
                });
                StringField col25 = new StringField(grid, Lang.as("生产状态"), "MKFinish_", 4);
                col25.setAlign("center");
                col25.createText((record, html) -> {
                    // Production status 0 is red unfinished, 1 green finished and 2 closed; any
                    // other number is printed as is.
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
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
                            html.print(mkFinish + "");
                            break;
                    }
                });
                StringField col11 = new StringField(grid, Lang.as("结案否"), "Finish_", 4);
                col11.setAlign("center");
                col11.createText((record, html) -> {
                    // Unlike the phone layout, a Finish_ value other than 0, 1 or 2 prints nothing
                    // in this cell.
                    int val = record.getInt("Finish_");
                    if (val == 0)
                        html.print("<font color=\"red\">%s</font>", Lang.as("未完成"));
                    else if (val == 1)
                        html.print(Lang.as("已完成"));
                    else if (val == 2) {
                        html.print(Lang.as("已结案"));
                    }
                });
                // 特殊公司
                if ("181013".equals(getCorpNo())) {
                    new DoubleField(grid, String.format(Lang.as("订单%s金额"), "<br>"), "OriAmount_");
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("单据备注"), "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // The expand column is created only for corporations other than these two, though
                // fields are still attached to grid.getExpender() below in every case.
                ExpendField expender = null;
                // 两个特殊公司不显示展开栏
                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                    expender = new ExpendField(grid, "更多", "_opera_", 3);
                    expender.setShortName("");
                }

                if (!"181013".equals(getCorpNo())) {
                    new DoubleField(grid.getExpender(), "订单金额", "OriAmount_");
                }
                new DateField(grid.getExpender(), Lang.as("单据日期"), "TBDate_");
                StringField col15 = new StringField(grid.getExpender(), Lang.as("客户订单"), "CusPurNo_");
                col15.createText((record, html) -> {
                    String purNo = record.getString("CusPurNo_");
                    html.print("%s-%s", purNo, record.getString("CusPurIt_"));
                });
                new UserField(grid.getExpender(), Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid.getExpender(), Lang.as("库存数量"), "Stock_");
                new StringField(grid.getExpender(), Lang.as("币别"), "Currency_");
                new DoubleField(grid.getExpender(), Lang.as("汇率"), "ExRate_");
                new StringField(grid.getExpender(), Lang.as("件数"), "Num1_");
                new StringField(grid.getExpender(), Lang.as("结案备注"), "FinishRemark_");

                // The operation column links to a script that toggles the element "tr<recNo>_1",
                // i.e. the remark line of the record at that position in the data set.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("查看")).setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // These columns are handed to GridColumnsManager, which applies the user's saved
                // column settings stored under "TSchOrdPlan" (edited through setCustomGrid); the
                // last argument tells it whether any data was returned.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col22);
                items.add(col24);
                items.add(col25);
                items.add(col26);
                items.add(col27);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TSchOrdPlan", items, grid.dataSet().size() > 0);
                // Before a line is output, its visibility is set from whether the current record's
                // Remark_ is non-empty.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // Plugins receive the grid, the remark line and the footer, so they can add cells
                // or buttons after the built-in layout is complete.
                pluginsList.forEach(item -> item.execute_customerGridLink(grid, line1, footer));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于查询销售订单和客户的采购订单明细"));
            section1.addLine(Lang.as("红色表示未结案"));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // The totals section has no built-in items; any totals come from plugins computing
            // over dataOut.
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> item.execute_addTotal(section2, dataOut));
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("待出货查询"));
            url1.setSite("TSchOrdPlan.ordPlanBC");

            UrlRecord url2 = section3.addUrl();
            url2.setName(Lang.as("订单金额分析"));
            url2.setSite("TSchOrdPlan.ordAmountAnalysis");

            UrlRecord url3 = section3.addUrl();
            url3.setName(Lang.as("查看操作日志"));
            url3.setSite("TSchViewUserLogs");

            // Grid customisation is linked only on a PC, because column settings are applied only
            // on the grid path.
            if (!getClient().isPhone()) {
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("TSchOrdPlan.setCustomGrid");
            }

            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> item.execute_addMenu(section3));
            }

            // Both export links carry the service id and export key of this query, so the export
            // can rerun the same search without resubmitting the criteria.
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url4 = section4.addUrl();
            url4.setName(Lang.as("导出到文件")).setSite("TSchOrdPlan.exportDetail");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());

            UrlRecord url5 = section4.addUrl();
            url5.setName(Lang.as("导出到文件(不含单价金额)")).setSite("TSchOrdPlan.exportDetail_NoUP");
            url5.putParam("service", svr.id());
            url5.putParam("exportKey", svr.getExportKey());

            // 特殊导出
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> item.execute_addExport(section4, svr));
            }

            // 打印报表
            UISheetUrl section5 = new UISheetUrl(toolbar);
            section5.setCaption(Lang.as("打印报表"));
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> item.execute_addPrint(section5, svr));
            }

            // A message left by another action under "msg" is shown once and then cleared, so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the main query through the named service; the "_Export_" head flag
     * is set to true for the service.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_Export_", true).export( // 是否下载数据标记
                "TSchOrdPlan", "TSchOrdPlan.exportDetail"); // 自定义功能名称（可不填），指定服务代码（必填）
    }

    /**
     * Same as exportDetail but routed to the service variant without unit price and amount
     * columns.
     */
    public IPage exportDetail_NoUP() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_Export_", true).export( // 是否下载数据标记
                "TSchOrdPlan", "TSchOrdPlan.exportDetail_NoUP"); // 自定义功能名称（可不填），指定服务代码（必填）
    }

    /**
     * Lists order lines whose ordered and scheduled production quantities differ, using its own
     * search form and its own buffer key so its criteria do not mix with the main page.
     */
    public IPage ODMakeAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        header.setPageTitle(Lang.as("订单排产分析"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询订单数量与排产数量不一致以及采购计划中需求数量与采购数量不一致的明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan.ODMakeAnalysis")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan.ODMakeAnalysis").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_ODMakeAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_ODMakeAnalysis_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Default dates are set after the block is added and before readAll, so both default
            // to today unless the request supplies dates.
            search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").placeholder(Lang.as("请点击选择大类"))
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true));
            // The class filter defaults to the finished-goods category text; the readonly field
            // can only be changed through the dialog.
            search.dataRow().setValue("partClass", Lang.as("成品类"));

            // The source filter maps "" to all and then each enum constant's ordinal to its name,
            // e.g. the first constant is keyed "0", so the service receives the ordinal as text.
            LinkedHashMap<String, String> partSourceMap = new LinkedHashMap<>();
            partSourceMap.put("", Lang.as("所有"));
            PartinfoEntity.PartSourceEnum[] pses = PartinfoEntity.PartSourceEnum.values();
            for (Enum<PartinfoEntity.PartSourceEnum> item : pses) {
                partSourceMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("商品来源"), "PartSource_").toMap(partSourceMap)).display(display);
            /* 加载过滤器 -> 必须 */
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // The criteria are copied into a separate head so the class split fields can be added
            // without writing them back into the form's row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            String[] partClass = jspPage.getValue(buff, "partClass").split("->");
            if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);

            // 查询相关信息
            ServiceSign svr = TradeServices.TAppTranOD.searchODMakeAnalysis.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            DoubleField col5 = new DoubleField(grid, Lang.as("库存"), "Stock_");
            DoubleField col6 = new DoubleField(grid, Lang.as("订单数量"), "Num_");
            DoubleField col7 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_");
            // On a phone the columns are regrouped into four lines of label and value tables; on a
            // PC the grid keeps one column per field.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setSite("TSchOrdPlan.exportODMakeAnalysis").setName(Lang.as("导出到文件"));
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            /* 显示提示消息 -> 可选 */
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export of the order-versus-production analysis, rerun through the service named in
     * the second argument.
     */
    public IPage exportODMakeAnalysis() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchOrdPlan.ODMakeAnalysis", "TSchOrdPlan.exportODMakeAnalysis");
    }

    /**
     * Opens the column settings editor for the main grid; the owner page "TSchOrdPlan" matches the
     * key execute passes to loadFromMongo, so saved changes apply there.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TSchOrdPlan", Lang.as("订单进度查询"));
        page.setOwnerPage("TSchOrdPlan");
        page.setAction("TSchOrdPlan.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Works in two requests. The first, posted from the detail form with checked rows, stores the
     * selection in buff1 and shows a date form. The second, posted by the save button with opera
     * set, reads the stored selection back and calls the service. The main page's buffer buff2
     * carries the result message.
     */
    public IPage updateOutDate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        header.setPageTitle(Lang.as("订单交期变更"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan.updateOutDate");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            String[] tbNos = getRequest().getParameterValues("checkboxName");
            String submit = getRequest().getParameter("opera");
            // Neither a selection nor a submit means the page was opened directly; the stored
            // selection is discarded and the user is sent back with a message.
            if (tbNos == null && submit == null) {
                buff1.clear();
                buff2.setValue("msg", Lang.as("您未选择任何需要变更交期的订单明细，请选中后再进行订单交期变更！"));
                return new RedirectPage(this, "TSchOrdPlan");
            }
            // Each selected value is stored by index, e.g. "OD5`2" as tbNo0 "OD5" and it0 "2",
            // with tbNosLength holding the count for the second request.
            if (tbNos != null) {
                buff1.setValue("tbNosLength", tbNos.length);
                for (int i = 0; i < tbNos.length; i++) {
                    String[] arr = tbNos[i].split("`");
                    buff1.setValue("tbNo" + i, arr[0]);
                    buff1.setValue("it" + i, arr[1]);
                }
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TSchOrdPlan.updateOutDate");
            search.setId("form1");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));

            DateField fdOutDate = new DateField(search, Lang.as("变更交期"), "OutDate_");
            fdOutDate.setPlaceholder("yyyy-MM-dd");
            fdOutDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdOutDate.setRequired(true);
            fdOutDate.setAutofocus(true);
            // The proposed date is three days from now; readAll replaces it with any posted value.
            search.current().setValue(fdOutDate.getField(), new Datetime().inc(Datetime.DateType.Day, 3).getDate());
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("统一更新交期"));

            // Without the opera value this is the first request, so only the date form is shown.
            if (submit == null || "".equals(submit))
                return jspPage;

            if (fdOutDate.getDate() == null || "".equals(fdOutDate.getString())) {
                jspPage.setMessage(Lang.as("交期不允许为空"));
                return jspPage;
            }
            DataSet dataIn = new DataSet();
            // One row per stored selection is built, each with the same new date; the count comes
            // back from the buffer as text and is parsed.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff1, "tbNosLength")); i++) {
                dataIn.append();
                dataIn.setValue("TBNo_", buff1.getString("tbNo" + i));
                dataIn.setValue("It_", buff1.getString("it" + i));
                dataIn.setValue("OutDate_", fdOutDate.getDate());
            }
            ServiceSign svr = TradeServices.TAppTranOD.update_outdate.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // On success the stored selection is cleared so a later visit starts fresh, and the
            // message is left for execute to show.
            buff2.setValue("msg", Lang.as("交期变更成功！"));
            buff1.clear();
            return new RedirectPage(this, "TSchOrdPlan");
        }
    }

    // 变更单价
    public IPage changeOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // 判断是否勾选了记录
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更单价的订单记录！"));
                return new RedirectPage(this, "TSchOrdPlan");
            }
            double oriUP = Utils.strToDoubleDef(getRequest().getParameter("ordOriUP"), 0.0);
            String remark = getRequest().getParameter("changeOriUPRemark");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP).setValue("Remark_", remark);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            ServiceSign svr = TradeServices.TAppTranOD.changeOrdOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更单价执行完成！"));
            }
        }
        return new RedirectPage(this, "TSchOrdPlan");
    }

    /**
     * Closes or reopens the order lines listed in the comma-separated "tbNo" parameter, e.g.
     * "OD1`1,OD1`2" gives two rows. Each row gets the requested status and the shared remark. The
     * checkboxName parameter is only checked for being non-empty.
     */
    public IPage update_finish() {
        String chk = getRequest().getParameter("checkboxName");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            // 判断是否传入备注
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            String[] tbNos = getRequest().getParameter("tbNo").split(",");
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    // An entry without a backtick aborts the whole request before the service is
                    // called, so no line is updated.
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format(Lang.as("%s 订单编号传值有误，请确认后再结案"), tbNo));
                        return new RedirectPage(this, "TSchOrdPlan?pageno=1");
                    }
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }

            ServiceSign svr = TradeServices.TAppTranOD.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            // Only status 2 (close) and 0 (reopen) set a success text; any other accepted value
            // redirects without a message.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项结案，执行完成！"));
            }

            if ("0".equals(newStatus)) {
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
            }
        }
        return new RedirectPage(this, "TSchOrdPlan");
    }

    // 待出货查询
    public IPage ordPlanBC() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        header.setPageTitle(Lang.as("待出货销售订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("提示：此处只显示归自己负责订单清单。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan.ordPlanBC").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_ordPlanBC_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            // The default range runs from the first day of the current month to today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            /* 加载过滤器 -> 必须 */
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();
            // 限制制单员只能看自己的
            headIn.setValue("AppUser_", getUserCode());
            headIn.setValue("Finish_", 0);
            // 待出货
            headIn.setValue("Process_", 3);

            // 查询订单相关信息
            ServiceSign svr = TradeServices.TAppTranDA.OrdPlanDetail.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 构建内容
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            DateField col4 = new DateField(grid, Lang.as("交期 "), "OutDate_");
            DoubleField col5 = new DoubleField(grid, Lang.as("订单量 "), "Num_");
            DoubleField col6 = new DoubleField(grid, Lang.as("已出量 "), "OutNum_");
            DoubleField col7 = new DoubleField(grid, Lang.as("欠货量 "), "oweNum");
            // The owed quantity is computed per row instead of read from the data, e.g. ordered 10
            // and shipped 4 prints "6.0" as the double's string form.
            col7.createText((record, html) -> {
                double oweNum = record.getDouble("Num_") - record.getDouble("OutNum_");
                html.print(String.valueOf(oweNum));
            });
            StringField col8 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col8.setAlign("center");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }
        return jspPage;
    }

    // 订单金额分析
    public IPage ordAmountAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        header.setPageTitle(Lang.as("订单金额分析"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单金额分析"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan.ordAmountAnalysis").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            /* 一式两份 pc & phone */
            search.templateId(this.getClass().getSimpleName() + "_ordAmountAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_ordAmountAnalysis_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("订货单号"), "TBNo_")));
            search.dataRow().setValue("TBNo_", "OD*");
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // 设置查询起始日期
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("请点击获取客户"))).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder(Lang.as("请点击获取业务人员"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("发货仓别"), "WHCode_").dialog(DialogConfig.showPartStockDialog())
                    .placeholder(Lang.as("点击选择获取仓别"))).display(display);
            /* 加载过滤器 -> 必须 */
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //调用服务查询数据
            ServiceSign svr = TradeServices.TAppTranOD.OrdAmountAnalysis.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            //构建grid表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订货单号"), "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            UserField col4 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            StringField col5 = new StringField(grid, Lang.as("发货仓别"), "WHCode_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("订单金额"), "OriAmount_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("已出货金额"), "OutAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("未出货金额"), "NotFinishAmount_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("结案金额"), "FinishAmount_", 4);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            //合计数据
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // SumRecord adds each listed field over every record, e.g. two orders of 100 and 50
            // give an order amount total of 150.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "OutAmount_", "FinishAmount_", "NotFinishAmount_").run();
            new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("已出货金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName(Lang.as("未出货金额")).setValue(sum.getDouble("NotFinishAmount_"));
            new StrongItem(section2).setName(Lang.as("结案金额")).setValue(sum.getDouble("FinishAmount_"));
        }
        return jspPage;
    }

    /**
     * Queues an export of the main query through a different service code, with the "_Export_"
     * head flag set.
     */
    public IPage exportOrdPlanDetail() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_Export_", true)
                .export("TSchOrdPlan", "TFrm164003Export.ordPlanDetail");
    }

    /**
     * Queues an export through the service named in the second argument, without extra head flags.
     */
    public IPage export184007Detail() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchOrdPlan", "TSchOrdPlan.export184007Detail");
    }

    // 打印出货明细报表
    public IPage printOrdDetail() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        // Without a customer the report is refused and the user is redirected with a message left
        // in the main page's buffer.
        if (!dataIn.head().hasValue("CusCode_")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
                buff.setValue("msg", Lang.as("请先选择客户查询后再打印！"));
                return new RedirectPage(this, "TSchOrdPlan");
            }
        }

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("PrintUser_", userList.getName(this.getUserCode()));
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer short name is looked up from the customer code in the service's input
            // head through a batch entity cache.
            dataOut.head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, svr.dataIn().head().getString("CusCode_")));
            TranOrdDetailReport export = new TranOrdDetailReport(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Same restore-and-rerun flow as printOrdDetail, but without a customer requirement. The date
     * range is read from the saved head before the call and written into the result head as
     * DateFrom and DateTo. The corporation name is added for the report header.
     */
    public void printPdf() throws IOException, DocumentException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");

        ReportOptions app = new ReportOptions(this);

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        String dateFrom = dataIn.head().getString("TBDate_From");
        String dateTo = dataIn.head().getString("TBDate_To");

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            TranOrdPlanReport export = new TranOrdPlanReport(getResponse());
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("DateFrom", dateFrom);
            dataOut.head().setValue("DateTo", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印项目不同的专用打印方法
    public Object printPdf_CASABAWA() throws IOException, DocumentException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");

        ReportOptions app = new ReportOptions(this);
        LocalService svr = new LocalService(this, service);
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            svr.dataIn().clear();
            svr.dataIn().setJson(buff.getString("data"));
        }

        String dateFrom = svr.dataIn().head().getString("TBDate_From");
        String dateTo = svr.dataIn().head().getString("TBDate_To");

        if (svr.exec()) {
            TranOrdPlanReport_CASABAWA export = new TranOrdPlanReport_CASABAWA(getResponse());
            DataSet dataOut = svr.dataOut();
            if (dataOut.records().size() == 0) {
                return new RedirectPage(this, "TSchOrdPlan").put("msg", Lang.as("无数据可打印"));
            }
            dataOut.head().setValue("DateFrom", dateFrom);
            dataOut.head().setValue("DateTo", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Lists the shipments of one order line; tbNo and it come from the shipped-quantity link in
     * execute and are passed to the service as OrdNo_ and OrdIt_.
     */
    public IPage searchOutDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", Lang.as("订单进度查询"));
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询订单出货明细"));
        // The help text echoes the requested order and line as "tbNo-it", e.g. "OD2301-3".
        section1.addLine(Lang.as("订单号：") + getRequest().getParameter("tbNo") + "-" + getRequest().getParameter("it"));

        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this,
                DataRow.of("OrdNo_", getRequest().getParameter("tbNo"), "OrdIt_", getRequest().getParameter("it")));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建内容
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号 "), "TBNo_", "It_");
        DateField col3 = new DateField(grid, Lang.as("日期"), "TBDate_");
        DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        DoubleField col5 = new DoubleField(grid, Lang.as("数量 "), "Num_");
        StringField col7 = new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 6);
        StringField col8 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);
        // 构建明细表格
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1,col3).setTable(true);
            grid.addLine().addItem(col7,col5).setTable(true);
            grid.addLine().addItem(col8);
        }
        return jspPage;
    }

    /**
     * 复制销售订单
     */
    public IPage copySaleOrder() {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String[] manageNos=getRequest().getParameter("manageNos").split(",");
        String chk = getRequest().getParameter("checkName");
        String[] split = chk.split("`");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            if (Utils.isEmpty(chk)) {
                buff.setValue("msg", Lang.as("您未选中订单明细，请选中后再复制！"));
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            Set<String> set = new HashSet<>(Arrays.asList(manageNos));
            if(set.size()>1) {
                buff.setValue("msg", Lang.as("请您选择相同的管理编号！"));
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            // 增加非空判断
            if (manageNos.length == 0 || Utils.isEmpty(manageNos[0])) {
                buff.setValue("msg", Lang.as("管理编号不能为空！"));
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
                }
            }
            // 表头存原单号
            dataIn.head().setValue("TBNoH_", split[0]);
            ServiceSign svr = TradeServices.TAppTranOD.copySaleOrder.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The success message embeds a link to the new order's edit page, built from the order
            // number the service returns in its head.
            buff.setValue("msg", String.format("%s<a href='TFrmTranOD.modify?tbNo=%s'>%s</a>", Lang.as("复制成功，生成新的单号： "), tbNo, tbNo));
        }
        return new RedirectPage(this, "TSchOrdPlan");
    }


    /**
     * 保存备注
     * 
     * @throws IOException
     */
    public IPage saveRemark() throws IOException {

        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            if (dataSet.eof()) {
                rm.setMessage(Lang.as("保存成功！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.TAppTranOD.saveRemark.callLocal(this, dataSet);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataRow headOut = svr.dataOut().head();
            if (headOut.getString("error").length() > 0) {
                rm.setMessage(String.format(Lang.as("保存成功：%s %s保存失败：%s"), headOut.getString("success"), "</br>", headOut.getString("error")));
            } else {
                rm.setMessage(Lang.as("保存成功！"));
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);

        DataSet dataSet;
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        dataSet = svr.dataOut();

        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            // The code and name are placed inside backtick template literals of the onclick script
            // that posts the criteria.
            new UISpan(cusList.addItem()).setOnclick(String.format(
                            "postForm(`TSchOrdPlan`, {CusCode_: `%s`, CusCode__name: `%s`})",
                            dataSet.getString("CusCode_"),
                            dataSet.getString("CusName_")))
                    .setText(dataSet.getString("CusName_"));
        }

        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TSchOrdPlan");
            form.dataRow(DataRow.of("SearchText_", ""));

            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock((formStyle.getSearchTextButton().submitValue("search_"))).option("_searchTextTitle", "");
        }

        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
