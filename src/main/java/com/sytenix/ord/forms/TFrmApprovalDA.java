/*
 * Runs a purchase-request approval screen and the actions posted from it. The main page builds a
 * search form, sends its values to the Search_ApprovalDA service and draws the rows as a grid;
 * each row's checkbox packs TBNo_, PartCode_, It_ and SupCode_ joined by "=". Most action methods
 * (status change, supplier change, merge, print, delete, date change) split those packed values
 * and call a TAppTranDA service. They then put a result text under "msg" in the per-user buffer
 * named "TFrmApprovalDA" and redirect back to execute. execute shows that text once and then
 * blanks it, so every action relies on being followed by a reload of execute.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.forms.export.TranReportDA31_A4;
import com.sytenix.ord.services.TAppTranDA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.custom.plugin.Plugin_TFrmApprovalDA_execute;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Web form entry in the daily-operations menu group, reachable only with the make.purchase.manage
 * permission; prototype scope makes Spring build a new instance for each lookup instead of sharing
 * one.
 */
@Webform(module = "TPur", name = "请购审核", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class TFrmApprovalDA extends CustomForm {

    /**
     * Supplies the search icon URL drawn inside the hidden change-supplier panel.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the list page: search form, service call, grid with layout switched by device and
     * corporation, footer buttons, toolbar links, and finally the one-shot message left by an
     * earlier action.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("请购审核"));
        UIFooter footer = jspPage.getFooter();
        // Plugins are fetched once here and then called at four hook points below: page size,
        // operation column, PC footer and toolbar menu.
        List<Plugin_TFrmApprovalDA_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmApprovalDA_execute.class);

        // The buffer is keyed by user code and the form name, and every other action writes its
        // "msg" into a buffer with that same key; try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            jspPage.addScriptFile("js/pur/TFrmApprovalDA-1.js");
            // These script calls come from the script file added just above, so that file must
            // stay loaded before them.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 变更供应商弹窗
            jspPage.appendContent((html -> {
                // Hidden panel opened by the change-supplier footer button; the dialog fills
                // newSupCode and newSupName, and Confirm posts form2 to changeSupCode, which reads
                // the hidden newSupCode field added to form2.
                html.println("<div id='updateSup' style='display: none;'>");
                html.println("<div style=\"margin-top:2em\">");
                html.println("%s：<input id='newSupName' name='newSupName' readonly='readonly'/>", Lang.as("供应商名称"));
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<button onclick=\"submitForm('form2','update','TFrmApprovalDA.changeSupCode')\">%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            }));

            VuiForm search = new VuiForm(jspPage.getContent());
            // The buffer lets search values persist across visits, and the data row starts empty
            // so only defaults set below and values read from the request fill it.
            search.action("TFrmApprovalDA").buffer(buff).dataRow(new DataRow()).strict(false);

            // On phones the optional blocks start hidden; on PC they become selectable and a
            // separate template id is used, so phone and PC keep their own saved form setups.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 是否审核
            search.addBlock(formStyle.getTabsButton("Approval_")).toMap("false", Lang.as("未审核")).toMap("true", Lang.as("已审核"));

            // 查询条件
            search.addBlock(formStyle.getString(Lang.as("查询条件"), "SearchText_"));

            // Defaults are set before loadConfig and readAll at 175, so saved or submitted values
            // can replace them; the same pattern applies to the dates and Approval_.
            search.dataRow().setValue("MaxRecord_", 500);
            // The supplier picker's visibility follows the phone or PC display mode chosen above.
            search.addBlock(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()).placeholder(Lang.as("请点击获取供应商"))).display(display);
            // The date range is required and must look like yyyy-MM-dd; both ends default to
            // today.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            // 采购单号
            search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));

            // 制单人員
            boolean showAllCus = ShowAllCus.isOn(this);
            // The maker filter is offered only when the show-all option is on for this user.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员"))).display(display);
            }

            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog()).placeholder(Lang.as("请点击选择大类")).readonly(true));

            // 默认未审核
            search.dataRow().setValue("Approval_", "false");

            // 排序
            search.addBlock(formStyle.getString(Lang.as("排序"), "Sort").toMap("", Lang.as("默认"))
                            .toMap("1", Lang.as("管理编号"))
                            .toMap("2", Lang.as("供应商"))
                            .toMap("3", Lang.as("品名规格"))
                            .toMap("4", Lang.as("商品编号"))
                            .toMap("5", Lang.as("平衡量")))
                    .display(display);

            // 载入笔数
            search.addBlock(formStyle.getNumber(Lang.as("载入笔数"), "MaxRecord_"));

            // 加载配置、保存查询条件
            search.loadConfig(this);
            // readAll reports whether the submit button was pressed; that flag is used only at
            // 349, so the "no data" message appears after an explicit search and not on a first
            // visit.
            boolean button = search.readAll(getRequest(), "submit");

            // 从查询条件中提取信息
            DataRow headIn = new DataRow();
            // headIn starts as a full copy of the search values, then gets the split class levels
            // and the document type added before it goes to the service.
            headIn.copyValues(search.dataRow());
            // The class picker stores levels joined by "->": "A->B->C" fills Class1_ to Class3_,
            // "A" fills only Class1_, and an empty value still yields one empty element, so
            // Class1_ is set to "".
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Limits the search to the DA document type.
            headIn.setValue("TB_", TBType.DA.name());
            // 执行service
            ServiceSign svr = TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this, headIn);
            // On failure only the message is shown; the grid, footer buttons and toolbar are not
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The grid and its form exist only when rows came back, so the footer buttons that
            // post form2 are added only in that case.
            if (!dataOut.eof()) {
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                // form2 posts to updateStatus by default; the footer values '0', '1' and '2' match
                // the opera codes that updateStatus handles.
                aform.setAction("TFrmApprovalDA.updateStatus");
                aform.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
                // Empty until the supplier dialog fills it; changeSupCode reads it as the new
                // supplier code.
                aform.addHidden("newSupCode", "");

                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // A page holds up to 500 rows, matching the default record limit; plugins may
                // change it right after.
                grid.getPages().setPageSize(500);
                pluginsList.forEach(item -> item.execute_attachPageSize(grid));

                AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setShortName("");
                // The checkbox value is the key every action parses: a row with TBNo_ "A",
                // PartCode_ "P", It_ "3" and SupCode_ "S" posts "A=P=3=S", and the handlers take
                // index 0 for the order, 1 for the part, 2 for the line and 3 for the supplier.
                fdSelect.createText((ds, bs) -> bs.print("<input type=\"checkbox\" name=\"items\" value=\"%s=%s=%s=%s\"/>", ds.getString("TBNo_"), ds.getString("PartCode_"), ds.getString("It_"), ds.getString("SupCode_")));

                AbstractField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                AbstractField col4 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                StringField col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                DoubleField col14 = null;
                // This column exists only for one corporation number; it stays null otherwise, and
                // the phone layout guards its use with the same test.
                if ("214007".equals(getCorpNo()))
                    col14 = new DoubleField(grid, Lang.as("订单数"), "ODNum");// 需要给订单数
                
                // 跟供应商有关的字段
                AbstractField col2 = new SupField(grid, Lang.as("供应商"), "SupCode_", "ShortName_");
                AbstractField col6;
                // With that plugin on, the due date becomes an editable text column over
                // ReceiveDateB with a yyyy-MM-dd pattern; saveData reads that same field and
                // checks the same format.
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    col6 = new StringField(grid, Lang.as("交期"), "ReceiveDateB", 5);
                    col6.setReadonly(false).setPattern("\\d{4}-\\d{2}-\\d{2}");
                } else {
                    col6 = new DateField(grid, Lang.as("交期"), "ReceiveDate_");
                }
                AbstractField col8 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);

                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");

                StringField col13Finish = null;
                // For one corporation, an extra column shows the finished product's description as
                // a link to PartInfo in a new tab.
                if ("194005".equals(getCorpNo())) {
                    col13Finish = new StringField(grid, Lang.as("成品品名规格"), "DescSpec", 12);
                    col13Finish.createText((ds, bs) -> {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("PartInfo");
                        urlRecord.putParam("code", ds.getString("finishCode"));
                        urlRecord.setTarget("_blank");
                        String desc = ds.getString("finishDesc");
                        String spec = ds.getString("finishSpec");
                        // The spec gets its own colour only when it is non-empty, so an empty spec
                        // adds nothing after the link.
                        if (!"".equals(spec))
                            spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                        urlRecord.setName(desc);
                        bs.println("<a href=\"%s\" target=\"%s\">%s</a> %s", urlRecord.getUrl(), urlRecord.getTarget(), urlRecord.getName(), spec);
                    });
                }

                DoubleField col15 = null;
                if ("214007".equals(getCorpNo()))
                    col15 = new DoubleField(grid, Lang.as("需求数"), "NeedNum_");

                AbstractField col5 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);

                AbstractField col7 = new DoubleField(grid, Lang.as("平衡量"), "BalanceNum", 4);
                // The balance figure links to the MRP view of the row's part.
                col7.createUrl((ds, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", ds.getString("PartCode_"));
                });

                AbstractField col9 = new DoubleField(grid, Lang.as("采购数量"), "Num_", 4);
                // Under that plugin, quantity stays editable while unapproved rows are listed and
                // becomes read-only once the approved filter is selected.
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                    col9.setReadonly(headIn.getBoolean("Approval_"));

                AbstractField col16 = null;
                AbstractField col17 = null;
                // The usage and order quantity columns exist only for these two corporation
                // numbers and stay null otherwise.
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                    col16 = new StringField(grid, Lang.as("材料用量"), "UseNum", 3);
                    col17 = new StringField(grid, Lang.as("订单数量"), "MakeNum", 3);
                }

                AbstractField col10 = null, col11 = null;
                ReportOptions report = new ReportOptions(this);
                // Price and amount are built only when the user's price setting is not upHide; the
                // phone layout at 311 repeats this test because both fields are null otherwise.
                if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                    col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                    col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                }
                BooleanField col12 = new BooleanField(grid, Lang.as("审核状态"), "Approval_", 4);
                col12.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));

                // 审核人员 时间
                AbstractField col18 = new StringField(grid, Lang.as("审核人员"), "ApprovalName_", 6).setAlign("center")
                        .createText((ds, bs) -> {
                            // Time and approver print only when both have values, stacked as time,
                            // a line break, then the name.
                            if (ds.hasValue("ApprovalTime_") && ds.hasValue("ApprovalName_"))
                                bs.println(String.join("<br>", ds.getString("ApprovalTime_"), ds.getString("ApprovalName_")));
                        });
                StringField col19 = new StringField(grid, Lang.as("备注"), "Remark_", 10);
                AbstractField opera = new OperaField(grid).setShortName("");
                // The operation link opens detail for this row, passing the order number and line
                // number.
                opera.createUrl((ds, url) -> {
                    url.setSite("TFrmApprovalDA.detail");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });

                pluginsList.forEach(item -> item.execute_setOperaColumn(grid));

                // Each record gets a second grid line for MKRemark: a blank first cell, then the
                // remark cell spanning the rest. For example, 20 master fields give the remark a
                // span of 19.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "MKRemark", 10);
                // The span is taken from the master line's field count at this point, so it must
                // run after every column above has been created.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phone rows are laid out by hand; each optional field is placed under the same
                // condition that created it, and the two must change together.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col3, opera);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2, col13).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col18).setTable(true);
                    if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col9, col12).setTable(true);
                    if ("214007".equals(getCorpNo()))
                        grid.addLine().addItem(col14, col15).setTable(true);
                    if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                        grid.addLine().addItem(col16, col17).setTable(true);
                    }
                    if ("194005".equals(getCorpNo())) {
                        grid.addLine().addItem(col13Finish).setTable(true);
                    }
                } else {
                    // On PC the remark line is hidden for any record whose MKRemark is empty.
                    grid.setBeforeOutput(ds -> {
                        ds.setVisible(!"".equals(ds.dataSet().getString("MKRemark")));
                    });
                    // 固定保留的列
                    ArrayList<AbstractField> list = new ArrayList<>();
                    list.add(col8);
                    list.add(col18);
                    list.add(col19);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmApprovalDA", list, true);
                }
                // The check-all box toggles the checkboxes named "items".
                footer.setCheckAllTargetId("items");
                // Footer buttons follow the current filter: the approved list offers only undo
                // ('0'), and the unapproved list offers approve ('1') and approve-and-take-effect
                // ('2').
                if (search.dataRow().getBoolean("Approval_")) {
                    footer.addButton(Lang.as("设为未审核"), "javascript:submitForm('form2','0')");
                } else {
                    footer.addButton(Lang.as("设为已审核"), "javascript:submitForm('form2','1')");
                    footer.addButton(Lang.as("审核并生效"), "javascript:submitForm('form2','2')");

                    if (!getClient().isPhone()) { // PC版
                        //插件类
                        pluginsList.forEach(item -> item.execute_setFooter(footer));
                    }
                }
                // Opens the hidden supplier panel built at 105.
                footer.addButton(Lang.as("变更供应商"), "javascript:updateSup()");
                // Posts with opera '0', so mergeDetail sets MergeTBNotMergeNum to false; the
                // toolbar link at 364 posts 'true' instead.
                footer.addButton(Lang.as("合并采购"), "javascript:submitForm('form2','0','TFrmApprovalDA.mergeDetail')");
            } else if (button) {
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("在此对采购订单进行审核、变更供应商、合并采购"));
            section.addLine(Lang.as("变更交期只需勾选一单的一笔明细变更即可"));

            // The Excel export link carries the search service id and its export key.
            UISheetExportUrl sectionExport = new UISheetExportUrl(toolbar);
            UrlRecord url = sectionExport.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TFrmApprovalDA.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetUrl sectionUrl = new UISheetUrl(toolbar);
            // The merge variant that joins orders without adding up quantities.
            sectionUrl.addUrl().setSite("javascript:submitForm('form2','true','TFrmApprovalDA.mergeDetail')").setName(Lang.as("合并采购（合单不合数）"));
            // Posts an empty opera, so changeDate first shows its date form instead of saving.
            sectionUrl.addUrl().setSite("javascript:submitForm('form2','','TFrmApprovalDA.changeDate')").setName(Lang.as("变更交期"));

            pluginsList.forEach(item -> item.execute_attachMenu(sectionUrl));

            // Grid customization is offered only on PC, the same case in which GridColumnsManager
            // applies a saved layout.
            if (!getClient().isPhone()) { // PC版
                sectionUrl.addUrl()
                        .setName(Lang.as("表格自定义"))
                        .setSite("TFrmApprovalDA.setExecuteCustomGrid");
            }

            // Shows the message an action left in the shared buffer, then blanks it so a reload
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Works in two passes. A post from the list carries checked items: their order numbers are
     * stored and the date form is shown. Saving posts opera "modify" without items, so the stored
     * order numbers are read back and sent to changeReceiveDate. Its own buffer,
     * "TFrmApprovalDA.changeDate", holds the order numbers between the passes.
     */
    public IPage changeDate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmApprovalDA", Lang.as("请购审核"));
        header.setPageTitle(Lang.as("订单交期变更"));
        try (MemoryBuffer buffDate = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA.changeDate"); MemoryBuffer buffList = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            // 选中的明细
            String[] tbNos = getRequest().getParameterValues("items");
            String submit = getRequest().getParameter("opera");
            // With no selection and no save, the stored list is cleared and the user is sent back
            // with a prompt.
            if (tbNos == null && Utils.isEmpty(submit)) {
                buffDate.clear();
                buffList.setValue("msg", Lang.as("您未选择任何需要变更交期的订单明细，请选中后再进行订单交期变更！"));
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            if (tbNos != null) {
                DataSet data = new DataSet();
                // Keeps one row per order number: items "A=p1=1=s", "A=p2=2=s" and "B=p3=1=s" give
                // rows A and B. The new date therefore applies to whole orders, as the help text
                // says.
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("=");
                    if (!data.locate("TBNo_", arr[0])) {
                        data.append();
                        data.setValue("TBNo_", arr[0]);
                    }
                }
                // Stored as JSON so the save pass can rebuild the DataSet.
                buffDate.setValue("tbNos", data.json());
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmApprovalDA.changeDate");
            search.setId("form1");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            DateField fdOutDate = new DateField(search, Lang.as("变更交期"), "ReceiveDate_");
            fdOutDate.setPlaceholder("yyyy-MM-dd");
            fdOutDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdOutDate.setRequired(true);
            fdOutDate.setAutofocus(true);
            // The date defaults to seven days from today; readAll then takes a submitted value if
            // one was posted.
            search.current().setValue(fdOutDate.getField(), new Datetime().inc(Datetime.DateType.Day, 7).getDate());
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sectionHelp = new UISheetHelp(toolbar);
            sectionHelp.addLine(Lang.as("变更采购订单交期"));

            // The first pass stops here and only renders the form.
            if ((submit == null) || "".equals(submit)) {
                return jspPage;
            }
            // A save with no date is rejected, and the stored order list stays in place for
            // another try.
            if ((fdOutDate.getDate() == null) || "".equals(fdOutDate.getString())) {
                jspPage.setMessage(Lang.as("交期不允许为空"));
                return jspPage;
            }
            DataSet dataIn = new DataSet();
            // The rows come from the stored order list, and the new date goes in the head.
            dataIn.setJson(buffDate.getString("tbNos"));
            dataIn.head().setValue("ReceiveDate_", fdOutDate.getDate());

            // 执行service
            DataSet dataOut = SpringBean.get(TAppTranDA.class).changeReceiveDate(this, dataIn);
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // The success text goes to the list page's buffer; the stored order list is cleared
            // only after success.
            buffList.setValue("msg", Lang.as("交期变更成功！"));
            buffDate.clear();
            return new RedirectPage(this, "TFrmApprovalDA");
        }
    }

    /**
     * Endpoint for inline grid edits that writes a ResultMessage straight to the response. The
     * "data" parameter is JSON rows with TBNo_, It_, Num_ and ReceiveDateB, which matches the
     * editable columns shown under the plugin.
     */
    public void saveData() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");

        // 从data中提取信息
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty payload is answered at once without calling any service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        StringBuilder str = new StringBuilder();
        dataSet.first();
        // Rows are sent one by one; a row with a bad date stops the loop and replies with an
        // error, so rows before it have already been sent to updatePurNum.
        while (dataSet.fetch()) {
            // The date must be present and its text must match yyyy-MM-dd, for example
            // "2024-05-01".
            if ((dataSet.getFastDate("ReceiveDateB").isEmpty()) || !dataSet.getFastDate("ReceiveDateB").getDate().matches("\\d{4}-\\d{2}-\\d{2}")) {
                result.setMessage(Lang.as("交期格式有误，请重新输入"));
                getResponse().getWriter().print(result);
                return;
            }

            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataRow.setValue("It_", dataSet.getString("It_"));
            dataRow.setValue("Num_", dataSet.getDouble("Num_"));
            // ReceiveDateB from the grid is passed to the service as ReceiveDate_.
            dataRow.setValue("ReceiveDate_", dataSet.getFastDate("ReceiveDateB"));

            // 执行service
            ServiceSign svr = TradeServices.TAppTranDA.updatePurNum.callLocal(this, dataRow);
            // A service failure does not stop the loop; its message is collected and the reply
            // still reports success.
            if (!svr.isOk()) {
                str.append(svr.message()).append("\r\n");
            }
        }
        result.setResult(true);
        // Collected failures follow the "saved" text, one per line.
        if (!Utils.isEmpty(str.toString())) {
            result.setMessage(Lang.as("保存成功，其中：") + str.toString());
        } else {
            result.setMessage(Lang.as("保存成功"));
        }
        getResponse().getWriter().print(result);
    }

    // 单身删除操作
    public IPage deleteDetail() {
        // Deletes one line, named by the tbNo and it request parameters, then leaves the outcome
        // for the list page and redirects there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");

            // 执行service
            ServiceSign svr = TradeServices.TAppTranDA.deleteDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        // 跳转回列表页
        return new RedirectPage(this, "TFrmApprovalDA");
    }

    /**
     * Opens the column customization page for the list, with owner "TFrmApprovalDA", the key
     * execute loads its layout from.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmApprovalDA", Lang.as("请购审核"));
        page.setOwnerPage("TFrmApprovalDA");
        page.setAction("TFrmApprovalDA.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmApprovalDA", "TFrmApprovalDA.export");
    }

    // 变更选中明细的审核状态
    public IPage updateStatus() throws WorkingException {
        // 单据编号
        String[] tbNos = getRequest().getParameterValues("items");
        // 操作指令
        String newStatus = getRequest().getParameter("opera");

        // Selected rows arrive as packed "items" values; with none selected the user is sent back
        // with a prompt.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请您先选择至少一条单据再执行此操作！"));
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            DataSet dataIn = new DataSet();
            // Code "2" means approve and take effect: TakeEffect is set and the status becomes
            // "1", so "2" never reaches the service as a status.
            if ("2".equals(newStatus)) {
                dataIn.head().setValue("TakeEffect", true);
                newStatus = "1";
            }
            dataIn.head().setValue("NewStatus_", newStatus);
            for (String tbNo : tbNos) {
                String[] arr = tbNo.split("=");
                // Uses order, part and line from each packed value; the supplier part is ignored.
                dataIn.append().setValue("TBNo_", arr[0]).setValue("PartCode_", arr[1]).setValue("It_", arr[2]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.ApprovalDA.callLocal(this, dataIn);
            if (svr.isFail()) {
                // The service message is passed through Lang.as before being stored.
                buff.setValue("msg", Lang.as(svr.message()));
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            // 回显操作字段
            if ("1".equals(newStatus)) {
                // newStatus is "1" here for both approve and approve-and-take-effect; any other
                // code, such as "0", gets the undo message.
                buff.setValue("msg", Lang.as("审核单据成功"));
            } else {
                buff.setValue("msg", Lang.as("取消审核单据成功！"));
            }
        }
        // 跳转回列表页
        return new RedirectPage(this, "TFrmApprovalDA");
    }

    // 单身明细
    public IPage detail() {
        // Detail page for one request line, which also saves a changed purchase quantity.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmApprovalDA", Lang.as("请购审核"));
        header.setPageTitle(Lang.as("内容"));

        String tbNo, it;
        // The order and line numbers come through the "TFrmApprovalDA.detail" buffer, which is
        // closed before the service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA.detail")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            it = jspPage.getValue(buff, "it");
        }

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmApprovalDA.detail");

        // Reuses the search service, narrowed by TBNo_ and It_.
        ServiceSign svrDetail = TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
        if (svrDetail.isFail()) {
            jspPage.setMessage(svrDetail.message());
            return jspPage;
        }
        DataSet dataOut = svrDetail.dataOut();
        if (dataOut.size() == 0) {
            jspPage.setMessage(String.format(Lang.as("没能找到it=%s的单身数据"), it));
            return jspPage;
        }

        // Save is offered only while the line is unapproved.
        if (!dataOut.getBoolean("Approval_")) {
            // 保存
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
        }
        // The form is bound to the returned row; every field below is read-only except Num_.
        search.setRecord(dataOut.current());
        // 只读
        new StringField(search, Lang.as("单据编号"), "TBNo_").setReadonly(true);
        new StringField(search, Lang.as("单据序号"), "It_").setReadonly(true);
        new StringField(search, Lang.as("供应商名称"), "ShortName_").setReadonly(true);
        new StringField(search, Lang.as("品名规格"), "").createText((ds, html) -> {
            html.print(ds.getString("Desc_"));
            if (!"".equals(ds.getString("Spec_"))) {
                html.print(",%s", ds.getString("Spec_"));
            }
        }).setReadonly(true);
        new DoubleField(search, Lang.as("最小安全库存"), "WarnNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待出货量"), "OrdNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待领料量"), "PlanNum_").setReadonly(true);
        new DoubleField(search, Lang.as("当前库存"), "Stock_").setReadonly(true);
        new DoubleField(search, Lang.as("待进货量"), "PurNum_").setReadonly(true);
        new DoubleField(search, Lang.as("待生产量"), "SumMakeNum_").setReadonly(true);
        new StringField(search, Lang.as("单位包装量"), "BoxNum_").setReadonly(true);
        new StringField(search, Lang.as("最大安全库存"), "MaxStock_").setReadonly(true);
        AbstractField col1 = new DoubleField(search, Lang.as("平衡量"), "BalanceNum").setReadonly(true);
        // The field caption becomes a link to the MRP view for this part.
        col1.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>", dataOut.getString("PartCode_"), col1.getName()));
        new DoubleField(search, Lang.as("采购数量"), "Num_", 3);
        // 保存
        if (search.readAll() != null) {
            DataRow headIn = search.current();
            ServiceSign svrUpdate = TradeServices.TAppTranDA.updatePurNum.callLocal(this, headIn);
            if (svrUpdate.isFail()) {
                jspPage.setMessage(svrUpdate.message());
            } else {
                // A negative quantity counts as deleting the line: after a successful update with
                // Num_ such as -1, the user is sent back to the list with a "deleted" message.
                if (headIn.getDouble("Num_") < 0) {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
                        buff.setValue("msg", String.format(Lang.as("单据 %s-%s 删除成功！"), tbNo, it));
                        // 跳转回列表页
                        return new RedirectPage(this, "TFrmApprovalDA");
                    }
                }
                jspPage.setMessage(Lang.as("保存成功！"));
            }
        }
        // 帮助说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmApprovalDA.detail");

        UISheetUrl section = new UISheetUrl(toolbar);
        // Passes the part code in the query string to searchDemandDetail.
        section.addUrl().setName(Lang.as("查询需求明细")).setSite("TFrmApprovalDA.searchDemandDetail?partCode=" + dataOut.getString("PartCode_"));
        return jspPage;
    }

    // 打印
    public IPage print() throws IOException, DocumentException {
        // Prints the selected lines as a PDF written straight to the response.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            // 如果没有选中要打印的明细
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要打印的记录！"));
                return new RedirectPage(this, "TFrmApprovalDA");
            }

            //　判断选中的明细是否相同供应商
            DataSet dataIn = new DataSet();
            // The supplier check compares each item with the one before it, starting from empty,
            // so the first item always passes; suppliers S1, S1, S2 are rejected at the third
            // item.
            String oldSupCode = "";
            for (String item : items) {
                String[] args = item.split("=");
                String supCode = args[3];
                if (!Utils.isEmpty(oldSupCode) && !oldSupCode.equals(supCode)) {
                    buff.setValue("msg", Lang.as("请勾选相同供应商明细进行打印"));
                    return new RedirectPage(this, "TFrmApprovalDA");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
                oldSupCode = supCode;
            }

            ServiceSign svr = TradeServices.TAppTranDA.getPrintData.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            // The PDF is written to the response here; returning null means no page is rendered
            // after it.
            TranReportDA31_A4 export = new TranReportDA31_A4(getResponse());
            export.export(svr.dataOut());
            return null;
        }
    }

    // 变更供应商
    public IPage changeSupCode() {
        // Moves the selected lines to the supplier chosen in the hidden panel.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            // 如果没有选中要变更的明细
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更供应商的记录！"));
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            // 组装选中的明细
            String newSupCode = getRequest().getParameter("newSupCode");
            DataSet dataIn = new DataSet();
            // The new supplier code comes from the hidden field filled by the dialog on the list
            // page.
            dataIn.head().setValue("NewSupCode_", newSupCode);
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更供应商完成！"));
            }
            return new RedirectPage(this, "TFrmApprovalDA");
        }
    }

    // 合并采购
    public IPage mergeDetail() {
        // Merges the selected lines through the mergeDetail service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            // 如果没有选中要合并的明细
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要合并的采购记录！"));
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            // 组装选中的明细
            DataSet dataIn = new DataSet();
            // Only the opera value "true" sent by the toolbar link sets this flag; the footer
            // button sends '0', giving false.
            dataIn.head().setValue("MergeTBNotMergeNum", "true".equals(getRequest().getParameter("opera")));
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder msg = new StringBuilder(Lang.as("合并明细成功，合并后单号："));
                DataSet dataOut = svr.dataOut();
                // Each resulting order number becomes a link to its edit page: merged orders X and
                // Y give "X Y" as two links after the success text.
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmApprovalDA");
        }
    }

    // 明细查询
    public IPage searchDemandDetail() {
        // Lists the demand records behind one part, with totals in the toolbar.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmApprovalDA", Lang.as("请购审核"));
        header.addLeftMenu("TFrmApprovalDA.detail", Lang.as("内容"));
        header.setPageTitle(Lang.as("查询需求明细"));

        // The part code comes through the "TFrmApprovalDA.searchDemandDetail" buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA.searchDemandDetail")) {
            String partCode = jspPage.getValue(buff, "partCode");
            jspPage.addScriptCode(html -> {
                html.print("trPosition();");
            });

            // Demand rows are fetched by part code from the order-to-BOM service.
            ServiceSign svr = TradeServices.TAppODToBOMDA.DownloadMakelistB.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6);
            AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col3 = new StringField(grid, Lang.as("本次需求量"), "NeedNum_");
            AbstractField col4 = new StringField(grid, Lang.as("请购数量"), "ReqNum_", 4);
            // The request quantity is printed as a double turned into text, so 5 shows as "5.0",
            // and it links to the part's MRP view.
            col4.createText((ds, html) -> html.print(ds.getDouble("ReqNum_") + ""))
                    .createUrl((ds, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", ds.getString("PartCode_"));
                    });
            AbstractField col5 = new DoubleField(grid, Lang.as("消耗数量"), "DullAdd_", 4);
            AbstractField col6 = new DoubleField(grid, Lang.as("备用数量"), "DullDel_", 4);
            AbstractField col7 = new DoubleField(grid, Lang.as("已领数量"), "TakeNum_", 4);
            AbstractField col8 = new DoubleField(grid, Lang.as("当时库存"), "CurStock_", 4);
            AbstractField col9 = new DoubleField(grid, Lang.as("库存上限"), "MaxStock_", 4);
            AbstractField col10 = new DoubleField(grid, Lang.as("呆滞库存"), "DullStock_", 4);
            // WaitNum_ is shown as approved or unapproved.
            BooleanField col11 = new BooleanField(grid, Lang.as("审核状态"), "WaitNum_", 4);
            col11.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
            // Only phones get a hand-built layout; on PC the grid keeps the columns in the order
            // they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmApprovalDA.searchDemandDetail");

            // Sums need and request quantities over all returned rows: NeedNum_ values 3 and 4
            // give a need total of 7.
            double totalNeedNum = 0, totalReqNum = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalNeedNum += dataOut.getDouble("NeedNum_");
                totalReqNum += dataOut.getDouble("ReqNum_");
            }
            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption(Lang.as("数据汇总"));
            UIComponent line1 = new UIComponent(section);
            new StrongItem(line1).setName(Lang.as("明细需求汇总")).setValue(totalNeedNum).setId("totalNeedNum");
            UIComponent line2 = new UIComponent(section);
            new StrongItem(line2).setName(Lang.as("明细请购汇总")).setValue(totalReqNum).setId("totalReqNum");
            return jspPage;
        }
    }

    /**
     * Sends function calls to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
