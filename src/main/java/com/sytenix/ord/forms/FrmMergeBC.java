/*
 * Finds receiving customers that have several draft sales documents within a date window, and
 * merges the drafts the user picks into one. execute shows a search form whose conditions persist
 * in a per-user buffer keyed "FrmMergeBC". It then calls searchDraftBCNum and lists each customer
 * with its draft count, and each count links to detail. detail takes the customer code through the
 * "FrmMergeBC.detail" buffer and the date range from the search buffer, then lists the drafts as
 * checkboxes inside form2. Submitting form2 posts to merge, which calls mergeBC, stores a message
 * in the detail buffer and redirects back to detail, which shows the message once.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "合并销售单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmMergeBC extends CustomForm {

    /**
     * 搜索各收货客户的销售单草稿笔数
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("默认查询当天往前30天以及当天往后30天这个范围内，所有收货客户存在2笔及以上的销售单草稿数量，点击数量链接，可进行销售单合并"));

        // 读取上次搜索条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMergeBC"})) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer keyed by user and "FrmMergeBC" is what lets detail later read
            // DateFrom_ and DateTo_ from the same key.
            search.buffer(buff).action("FrmMergeBC").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    // 收货客户
                    .getCodeName(Lang.as("收货客户"), "RecCode_", new String[]{DialogConfig.showCusDialog()})
                    // 提示
                    .placeholder(Lang.as("请点击获取收货客户"))));

            // 单据日期
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "DateFrom_", "DateTo_") //
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // These defaults cover 30 days either side of today. They are set before loadConfig
            // and readAll, so submitted or remembered values can replace them.
            search.dataRow().setValue("DateFrom_", new FastDate().inc(Datetime.DateType.Day, -30).getDate());
            search.dataRow().setValue("DateTo_", new FastDate().inc(Datetime.DateType.Day, 30).getDate());

            search.loadConfig(this);
            // The request is read only after the defaults and the form config are in place;
            // reading it earlier would let the defaults overwrite what the user entered.
            search.readAll(getRequest(), "submit");

            // 调用服务
            ServiceSign svr = TradeServices.TAppTranBC.searchDraftBCNum.callLocal(this, search.dataRow());
            // On failure the page is returned with only the message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Each row of dataOut is one receiving customer, with RecCode_, RecName and its draft
            // count in Num_.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // 收货客户
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "RecCode_", "RecName");
            // 重写字段名
            col1.setShortName("");
            // 笔数
            DoubleField col2 = new DoubleField(grid, Lang.as("销售单草稿"), "Num_");
            // 点击跳转销售单草稿界面
            col2.createUrl((record, url) -> {
                // The link passes RecCode_ as "recCode", which detail reads back through getValue
                // on its own buffer.
                url.setSite("FrmMergeBC.detail").putParam("recCode", record.getString("RecCode_"));
            });

            // Only phones get this explicit two-line layout per record; other clients use the
            // grid's default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
            }

        }
        return jspPage;
    }

    /**
     * 根据客户code,获取客户存在2笔及以上的销售单草稿
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("合并明细"));

        UIFooter footer = jspPage.getFooter();
        // The check-all target id must match the id given to each checkbox printed below, or
        // check-all would select nothing.
        footer.setCheckAllTargetId("checkBoxName");
        // 添加合并按钮
        footer.addButton(Lang.as("合并"), "javascript: submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("此处明细以单号升序排序，进行销售单合并的时候会把后面的单合并到前面的单中，如勾选第1，2，3进行合并，则2，3中的明细会合并到1当中，合并后2，3会作废"));

        // There are two buffers: the detail one holds recCode and the pending message, and the
        // search one is shared with execute for the date range.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMergeBC.detail"})) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "FrmMergeBC"})) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));

                ReportOptions report = new ReportOptions(this);
                // Amounts are shown for every price setting except upHide.
                boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;

                String recCode = jspPage.getValue(buff, "recCode");
                String dateFrom = jspPage.getValue(buffSearch, "DateFrom_");
                String dateTo = jspPage.getValue(buffSearch, "DateTo_");
                // If no start date was ever searched, both bounds fall back to today ±30 days.
                // dateTo is replaced together with dateFrom, so a stored end date without a start
                // date is ignored.
                if ("".equals(dateFrom)) {
                    dateFrom = new FastDate().inc(Datetime.DateType.Day, -30).getDate();
                    dateTo = new FastDate().inc(Datetime.DateType.Day, 30).getDate();
                }

                // 调用服务
                ServiceSign svr = TradeServices.TAppTranBC.searchDraftDetail.callLocal(this, DataRow.of("RecCode_", recCode, "DateFrom_", dateFrom, "DateTo_", dateTo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // form2 posts to merge, and the footer's "合并" button submits it by the id "form2".
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setAction("FrmMergeBC.merge");
                form2.setId("form2");

                // The grid sits inside form2, so the ticked checkboxes are sent with the submit.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // 选择
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // Each checkbox is named checkBoxName and carries TBNo_ as its value; merge
                    // collects these with getParameterValues.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
                });

                ItField it = new ItField(grid);
                AbstractField col1 = new TBNoField(grid, Lang.as("销售单号"), "TBNo_", "Status_")
                        // 重写字段名
                        .setShortName("");
                // The document number opens TFrmTranBC.modify for that document.
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranBC.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, Lang.as("出货日期"), "TBDate_");
                CusField col3 = new CusField(grid, Lang.as("收货客户"), "RecCode_", "RecName");
                UserField col4 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
                // col5 stays null when prices are hidden, and that null is what reaches the phone
                // layout below.
                DoubleField col5 = null;
                if (showWholesaleUP) {
                    col5 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }

                // 弹出消息
                String msg = jspPage.getValue(buff, "msg");
                // The message is set by merge before its redirect. Clearing it after display means
                // a page refresh does not show it again.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * 合并按钮方法
     */
    public IPage merge() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMergeBC.detail"})) {
            // 要合并的单号
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            // If nothing was ticked, only a prompt is stored, and the redirect returns to the same
            // list.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需进行合并的记录！"));
                return new RedirectPage(this, "FrmMergeBC.detail");
            }
            // One row per ticked document number. Numbers sent twice would give duplicate rows.
            DataSet dataIn = new DataSet();
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("MergeTBNo", tbNo);
            }
            // After sorting, the first row is the target. For example, ticks A3, A1, A2 give A1 as
            // target and A2, A3 as the rows merged into it.
            dataIn.setSort("MergeTBNo");
            dataIn.first();
            String tbNo = dataIn.getString("MergeTBNo");
            // 最小的单号作为合并的目标单号，其余单号留在明细中
            dataIn.head().setValue("TBNo_", tbNo);
            // Deleting the target row leaves the body holding only the numbers to merge, while the
            // head's TBNo_ names the target.
            dataIn.delete();
            // The cursor is moved back to the start so the fetch loop walks all remaining rows.
            dataIn.first();
            String str = "";
            // The list keeps a trailing comma, e.g. "A2,A3,". With a single ticked number the body
            // is empty and str stays "".
            while (dataIn.fetch()) {
                str += dataIn.getString("MergeTBNo") + ",";
            }
            // 已合并【单号】到【单号】中
            String msg = String.format(Lang.as("单号 %s 已合并到单号 %s 中！"), str, tbNo);
            // mergeBC receives the head TBNo_ as target and each body row's MergeTBNo as a source.
            ServiceSign svr = TradeServices.TAppTranBC.mergeBC.callLocal(this, dataIn);
            // A failure message replaces the prepared success text. Both outcomes redirect to
            // detail, which displays the stored message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this, "FrmMergeBC.detail");
        }
    }

    /**
     * Action dispatch goes through the base class default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
