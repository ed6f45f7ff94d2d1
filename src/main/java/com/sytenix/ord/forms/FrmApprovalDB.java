/*
 * Serves a review page for outsourced purchase lines, where `execute` builds a search form, calls
 * the approval search service and renders the matching lines as a checkbox grid with footer
 * actions. The action methods `approvalStatus`, `changeSupCode` and `mergeDetail` each read the
 * checked `items` values, send them to a trade service and redirect back to `FrmApprovalDB`. Every
 * checkbox value packs one line as `TBNo=PartCode=It=SupCode`, and the actions split it on `=`.
 * All four methods open the same per-user `MemoryBuffer`, keyed by user code and class name.
 * `changeSupCode` and `mergeDetail` always store their outcome under `msg`, and `approvalStatus`
 * does so except when it throws on a failed call. The next `execute` shows that message once and
 * then clears it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so request-bound state such
 * as `getRequest()` is not shared between calls.
 */
@LastModified(name = "王明", date = "2023-09-13")
@Webform(module = "TOut", name = "委外采购审核", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmApprovalDB extends CustomForm {

    /**
     * The page is built in a fixed order: search form, service call, grid, footer buttons,
     * toolbar, then the buffered message. A failed search returns early, so the toolbar and any
     * pending `msg` are skipped for that request.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("委外采购审核"));

        UIFooter footer = jspPage.getFooter();
        // The key is the user code plus this class's simple name, which is the same key the action
        // methods use. A message they write here is therefore read at the end of this method, and
        // try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmApprovalDB.class.getSimpleName())) {

            // 加载js脚本
            jspPage.addScriptFile("js/pur/TFrmApprovalDA-1.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 加载弹出框内容
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // The hidden `updateSup` block is the supplier picker. Its search icon calls
            // `showSupDialog` with the targets `newSupCode,newSupName`, and its confirm button
            // submits `form2` to `changeSupCode`, so the picked code travels in `form2`'s hidden
            // `newSupCode` field together with the checked items.
            jspPage.appendContent((html) -> {
                html.println("<div id='updateSup' style='display: none;'>");
                html.println("<div style=\"margin-top:2em\">");
                html.println("%s<input id='newSupName' name='newSupName' readonly='readonly'/>", Lang.as("供应商名称："));
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<button onclick=\"submitForm('form2','update','FrmApprovalDB.changeSupCode')\">%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 条件栏位
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmApprovalDB").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones keep the default-hidden display and the plain template id. Other clients
            // switch to the selectable display and the `_pc` template id, and the optional blocks
            // below receive this mode through `display(display)`.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // searchText,submit按钮行
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // The default of 500 records matches the grid page size set later. It is written
            // before `readAll`, so it acts as an initial value for the field.
            search.dataRow().setValue("MaxRecord_", 500);

            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both ends of the date range start at today's date, so an unchanged first search
            // covers a single day.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            // 单号
            search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_")).display(display);

            // 制单员工
            boolean showAllCus = ShowAllCus.isOn(this);
            // The maker filter is only added when the `ShowAllCus` option is on for this user.
            // Otherwise `AppUser_` is never offered as a search field.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员"))).display(display);
            }
            // 管理编号
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

            // 商品类别
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog()).placeholder(Lang.as("请点击选择大类")).readonly(true));

            // 审核状态
            search.addBlock(formStyle.getString(Lang.as("审核状态"), "Approval_").toMap("false", Lang.as("未审核")).toMap("true", Lang.as("已审核")));
            // The default shows unapproved lines. The final value of `Approval_` also decides
            // which footer buttons are offered.
            search.dataRow().setValue("Approval_", "false");

            // 加载配置
            search.loadConfig(this);
            // 读取栏位数据
            boolean button = search.readAll(getRequest(), "submit");

            // 去服务端取得委外单据数据
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // 商品类别拆分
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) { // 大类
                headIn.setValue("Class1_", partClass[0]); // 大类编号
            }
            if (partClass.length > 1) { // 中类
                headIn.setValue("Class2_", partClass[1]); // 中类编号
            }
            if (partClass.length > 2) { // 小类
                headIn.setValue("Class3_", partClass[2]); // 小类编号
            }
            // `TB_` carries the `DB` type name so the shared approval search returns lines of this
            // document type.
            headIn.setValue("TB_", TBType.DB.name());
            ServiceSign svr = site.diteng.common.sign.TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this, headIn);
            // On failure the service message replaces the page content and the method returns at
            // once.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 搜索结果
            if (!dataOut.eof()) {
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                // `approvalStatus` is the form's default target. The change-supplier and merge
                // buttons name their own methods in the `submitForm` call instead.
                aform.setAction("FrmApprovalDB.approvalStatus");
                aform.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
                aform.addHidden("newSupCode", "");

                // 表格
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // 表格设置分页
                grid.getPages().setPageSize(500);
                // 选择
                AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    // For example, a checked line renders as the value `TBNo=PartCode=It=SupCode`.
                    // `approvalStatus` reads positions 0 to 2, while `changeSupCode` and
                    // `mergeDetail` read only positions 0 and 2. No shown action reads the
                    // supplier code in position 3.
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s=%s=%s=%s\"/>", record.getString("TBNo_"), record.getString("PartCode_"), record.getString("It_"), record.getString("SupCode_"));
                });
                // 单序
                AbstractField it = new ItField(grid);
                // 委外单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
                // 单序
                AbstractField col4 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                // 管理编号
                StringField col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                // 订单数
                DoubleField col14 = null;
                // The order-quantity column exists only for this corporation number, otherwise
                // `col14` stays null. The phone layout adds it under the same test, so a null
                // field is never placed in a line.
                if ("214007".equals(getCorpNo())) {
                    col14 = new DoubleField(grid, Lang.as("订单数"), "ODNum");
                }
                // 供应商
                AbstractField col2 = new SupField(grid, Lang.as("供应商"), "SupCode_", "ShortName_");

                // 交期
                AbstractField col6 = new DateField(grid, Lang.as("交期"), "ReceiveDate_");
                // 品名规格
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                // The short name is cleared so this column has no abbreviated caption.
                col3.setShortName("");
                // 需求数
                DoubleField col15 = null;
                if ("214007".equals(getCorpNo())) {
                    col15 = new DoubleField(grid, Lang.as("需求数"), "NeedNum_");
                }
                // 当前库存
                AbstractField col5 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                // 平衡量
                AbstractField col7 = new DoubleField(grid, Lang.as("平衡量"), "BalanceNum", 4);
                // The balance figure links to `PartInfoMRP` with the row's part code as `code`.
                col7.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("PartCode_"));
                });
                // 委外数量
                AbstractField col9 = new DoubleField(grid, Lang.as("委外数量"), "Num_", 4);
                AbstractField col16 = null;
                AbstractField col17 = null;
                // `col16` and `col17` stay null for every other corporation, and the phone layout
                // repeats this exact condition before using them.
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                    // 材料用量
                    col16 = new StringField(grid, Lang.as("材料用量"), "UseNum", 3);
                    // 订单数量
                    col17 = new StringField(grid, Lang.as("订单数量"), "MakeNum", 3);
                }
                // 单价
                AbstractField col10 = null;
                // 金额
                AbstractField col11 = null;
                ReportOptions report = new ReportOptions(this);
                // Price and amount columns are created only when the user's price setting is not
                // `upHide`. The phone layout checks the same setting before adding `col10` and
                // `col11`.
                if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                    col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                    col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                }
                // 审核状态
                BooleanField col12 = new BooleanField(grid, Lang.as("审核状态"), "Approval_", 4);
                col12.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
                // 第二行备注
                AbstractGridLine line1 = grid.getLine(1);
                // The second grid line holds a blank leading cell and then the remark. The
                // remark's cell spans the master field count minus one: with 14 master fields it
                // spans 13, so the line lines up with the row above.
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "MKRemark", 10);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // On phones the columns are regrouped into stacked lines: select, sequence and
                // description first, then one line per field pair. The optional groups appear only
                // under the same conditions that created their fields.
                if (getClient().isPhone()) {
                    // 第一行
                    grid.addLine().addItem(fdSelect, it, col3);
                    // 第二行
                    grid.addLine().addItem(col1, col4).setTable(true);
                    // 第三行
                    grid.addLine().addItem(col2, col13).setTable(true);
                    // 第四行
                    grid.addLine().addItem(col5, col6).setTable(true);
                    // 第五行
                    grid.addLine().addItem(col7).setTable(true);
                    // 单价，金额
                    if (report.getShowInUP() != UserPriceControlEnum.upHide) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    // 第六行
                    grid.addLine().addItem(col9, col12).setTable(true);
                    // 订单数，需求数
                    if ("214007".equals(getCorpNo())) {
                        grid.addLine().addItem(col14, col15).setTable(true);
                    }
                    // 材料用量，订单数量
                    if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                        grid.addLine().addItem(col16, col17).setTable(true);
                    }
                } else {
                    // On other clients, each line is shown only when the current record's
                    // `MKRemark` is non-empty.
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("MKRemark")));
                    });
                }

                // 底部按钮
                footer.setCheckAllTargetId("items");
                // Buttons follow the status filter. An approved list only offers reverting, while
                // an unapproved list offers approving, changing the supplier and, for one
                // corporation, merging.
                if (search.dataRow().getBoolean("Approval_")) {
                    footer.addButton(Lang.as("设为未审核"), "javascript:submitForm('form2','0')");
                } else {
                    footer.addButton(Lang.as("设为已审核"), "javascript:submitForm('form2','1')");

                    footer.addButton(Lang.as("变更供应商"), "javascript:updateSup()");

                    // 合并委外采购
                    if ("222019".equals(getCorpNo())) {
                        footer.addButton(Lang.as("合并委外采购"), "javascript:submitForm('form2','0','FrmApprovalDB.mergeDetail')");
                    }
                }
            } else {
                // The no-data message appears only after an explicit submit, not on the first
                // visit.
                if (button) {
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
                }
            }

            // 表头工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            // 表头帮助信息
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("在此对委外采购订单进行审核及变更供应商"));

            // 数据导出
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("FrmApprovalDB.exportApprovalDetail");
            // The export link carries the search call's service id and export key, which ties the
            // Excel export to this search.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 下拉菜单
            UISheetUrl section2 = new UISheetUrl(toolbar);
            Plugins.attachMenu(this, section2, "execute");

            // `msg` is shown and then reset to an empty string, so a message stored by an action
            // appears on one page load only.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Approves or un-approves the checked lines in one service call. It reports success through
     * the buffer and a redirect, and signals failure by throwing.
     */
    public IPage approvalStatus() throws WorkingException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmApprovalDB.class.getSimpleName())) {

            // 获取页面所有选中记录，以=为分隔符拆分字符串
            String[] tbNos = this.getRequest().getParameterValues("items");
            String newStatus = this.getRequest().getParameter("opera");

            // With no checked items, nothing is sent to the service. The user is redirected back
            // with a prompt instead.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请您先选择至少一条单据再执行此操作！"));
                return new RedirectPage(this, "FrmApprovalDB");
            }

            // 重新拼接单号和品号
            DataSet dataIn = new DataSet();
            // The `opera` parameter becomes `NewStatus_`. Only the value `1` produces the approval
            // message, and any other value produces the cancel message.
            dataIn.head().setValue("NewStatus_", newStatus);
            for (String tbNo : tbNos) {
                // Each item contributes its document number, part code and sequence. The supplier
                // code in the fourth position is not used here.
                String[] arr = tbNo.split("=");
                dataIn.append().setValue("TBNo_", arr[0]).setValue("PartCode_", arr[1]).setValue("It_", arr[2]);
            }

            // 调用服务审核委外单据
            ServiceSign svr = site.diteng.common.sign.TradeServices.TAppTranDA.ApprovalDA.callLocal(this, dataIn);
            if (svr.isFail()) {
                // Unlike the other two actions, a failure here throws a `WorkingException` instead
                // of storing the message and redirecting.
                throw new WorkingException(svr.message());
            }

            if ("1".equals(newStatus)) {
                buff.setValue("msg", Lang.as("审核单据成功！"));
            } else {
                buff.setValue("msg", Lang.as("取消审核单据成功！"));
            }

            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    public IPage exportApprovalDetail() throws WorkingException {
        // The export is handed to the Excel queue under this class name and the
        // `exportApprovalDetail` action name.
        return new ExportExcelQueue(this).export(FrmApprovalDB.class.getSimpleName(), "FrmApprovalDB.exportApprovalDetail");
    }

    /**
     * Reassigns the checked lines to the supplier chosen in the picker dialog. The outcome is
     * reported through the buffered message.
     */
    public IPage changeSupCode() {

        // 获取页面所有选中记录，以=为分隔符拆分字符串
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmApprovalDB.class.getSimpleName())) {

            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要变更供应商的记录！"));
                return new RedirectPage(this, "FrmApprovalDB");
            }

            // The code comes from `form2`'s hidden field. It is sent as the head value
            // `NewSupCode_` shared by all rows.
            String newSupCode = this.getRequest().getParameter("newSupCode");

            // 组合变更供应商的委外单据
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewSupCode_", newSupCode);
            for (String item : items) {
                String[] args = item.split("=");
                // 单号 + 单序
                dataIn.append();
                // Only the document number and sequence identify each line for the supplier
                // update.
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }

            // 调用服务更新供应商
            ServiceSign svr = site.diteng.common.sign.TradeServices.TAppTranDA.updateSup.callLocal(this, dataIn);
            // Success or failure both end in a redirect, with the service message or the
            // completion text left in the buffer.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("变更供应商完成！"));
            }

            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    /**
     * 合并委外采购按钮
     */
    public IPage mergeDetail() {

        // 获取页面所有选中记录，以=为分隔符拆分字符串
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmApprovalDB.class.getSimpleName())) {

            // Merge requests also need at least one checked line. An empty selection only stores a
            // prompt and redirects.
            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要合并的委外记录！"));
                return new RedirectPage(this, "FrmApprovalDB");
            }

            // 组合合并委外单次数据
            DataSet dataIn = new DataSet();
            // Each checked line adds a row holding its document number and sequence. No head
            // values are set for the merge.
            for (String item : items) {
                String[] args = item.split("=");
                // 单号 + 单序
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }

            // 调用服务合并委外明细
            ServiceSign svr = site.diteng.common.sign.TradeServices.TAppTranDA.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // The success message is HTML. Each returned `TBNo_` becomes a link to
                // `FrmTranDB.modify`, followed by a space. For example, two result rows produce
                // two links in the order the service returned them.
                StringBuilder msg = new StringBuilder(Lang.as("合并明细成功，合并后单号："));
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='FrmTranDB.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }

            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes are passed straight to the base class's default dispatch.
        return super.callDefault(funcCode);
    }

}
