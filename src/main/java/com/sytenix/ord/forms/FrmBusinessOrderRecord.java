/*
 * Serves a web form for tracking the progress of business orders. `execute` searches order records
 * through `SvrBusinessOrder` and lists them, with each row linking to `detail`. `detail` resolves
 * the order number and loads the transfer, return-receipt and transfer-change records. It then
 * either hands off to a queue progress page while a queue group is running, or renders one table
 * per record set with links to `sendQueue` and `sendQueueAll`, which redirect back to `detail`.
 * Actions pass messages to the page they redirect to through per-user `MemoryBuffer`s keyed by
 * form name; the target page shows the `msg` value once and then clears it. `showLogisticsInfo`
 * shows a read-only waybill loaded from the current corp or from another corp's server.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.ord.services.SvrBusinessOrder;
import com.sytenix.ord.services.SvrPlatformLoginsics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.entity.BusinessOrderNoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.enclosure.ApiEnclosure;
import site.diteng.trade.api.ApiPlatformLoginsics;

/**
 * Prototype scope makes Spring build a new instance each time this bean is looked up, rather than
 * reusing one shared instance.
 */
@Webform(module = "Scm", name = "转单进度查询", group = MenuGroupEnum.日常操作)
@Component
@Scope(org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Permission("purchase.base.manage")
public class FrmBusinessOrderRecord extends CustomForm {

    /**
     * Used only by `detail`, to check whether a queue group named after the order number is still
     * in progress.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Builds the list page: a search form whose values are kept in the user's buffer, a grid
     * filled by `searchRecordList` with those values, and any message left in the buffer by an
     * earlier redirect.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // 定义表头资讯
        var header = page.getHeader();
        header.setPageTitle(Lang.as("转单进度列表"));

        // 定义工具栏资讯
        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看转单进度"));

        // This buffer is also the one `detail` writes `msg` into before redirecting here, so
        // messages from failed detail lookups show up on this list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBusinessOrderRecord");) {

            // 定义查询条件
            var search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmBusinessOrderRecord");
            // The empty key is the "请选择" choice that selects no type. Every other key is the enum
            // constant's ordinal as a string, mapped to its name; the first constant, for example,
            // becomes key "0".
            var busMap = new HashMap<String, String>();
            busMap.put("", "请选择");
            for (BusinessOrderNoEntity.BusTypeEnum enums : BusinessOrderNoEntity.BusTypeEnum.values()) {
                busMap.put(String.valueOf(enums.ordinal()), enums.name());
            }
            var style = search.defaultStyle();
            // 搜索内容
            search.addBlock(style.getSearchTextButton()
                    .field("search_text_")
                    .autofocus(true));
            // This template id holds only on phones; for other clients the `isPhone()` branch
            // below replaces it with the `_pc` variant.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getDateRange(Lang.as("创建日期"), "date_from", "date_to")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getString(Lang.as("业务类型"), "bus_type_")
                    .toMap(busMap));
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // 从业务模块获取表身资讯
            var svr = SpringBean.get(SvrBusinessOrder.class);
            // The criteria row passed here carries the fields declared above: `search_text_`,
            // `date_from`, `date_to` and `bus_type_`.
            var searchHead = svr.searchRecordList(this, search.dataRow());

            // 显示表身资讯
            DataGrid grid = page.createGrid(page.getContent(), searchHead);

            ItField itField = new ItField(grid);

            StringField orderNoField = new StringField(grid, Lang.as("业务单号"), "order_no_", 5);

            StringField nameField = new StringField(grid, Lang.as("模版名称"), "name_", 5);

            RadioField busTypeField = new RadioField(grid, Lang.as("业务类型"), "bus_type_", 5);
            busTypeField.add(BusinessOrderNoEntity.BusTypeEnum.values());

            StringField supNameField = new StringField(grid, Lang.as("最终供应商"), "sup_name_", 5);

            DateTimeField createTimeField = new DateTimeField(grid, Lang.as("创建时间"), "create_time_");

            // Each row's link opens `detail` with that row's `order_no_` as the `orderNo`
            // parameter.
            OperaField oper = new OperaField(grid);
            oper.setWidth(3);
            oper.setShortName("")
                .setValue(Lang.as("内容"))
                .createUrl((record, url) -> url
                    .setSite("FrmBusinessOrderRecord.detail")
                    .setText(Lang.as("内容"))
                    .putParam("orderNo", record.getString("order_no_")));

            // Only phones get these explicit two-column lines. Other clients see the fields in the
            // order they were created on the grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, oper).setTable(true);
                grid.addLine().addItem(orderNoField, nameField).setTable(true);
                grid.addLine().addItem(supNameField, createTimeField).setTable(true);
            }

            // 显示消息内容
            String msg = page.getValue(buff, "msg");
            // The message is cleared right after it is shown, so it appears on one page load only
            // and not again on refresh.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Loads the records for one order and shows their progress. Error paths either redirect to the
     * list page with a message or return this page with the message set. If a transfer or return
     * queue group is still running, the progress page is returned instead of the tables.
     */
    public IPage detail() {

        UICustomPage page = new UICustomPage(this);
        // 定义表头资讯
        var header = page.getHeader();
        header.setPageTitle(Lang.as("转单进度详情"));
        // 添加左侧按钮
        header.addLeftMenu("FrmBusinessOrderRecord", Lang.as("转单进度列表"));

        // 定义工具栏资讯
        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("转单进度详情查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBusinessOrderRecord.detail");) {

            // `formBuff` is the list page's buffer, so messages written to it are displayed by
            // `execute` after the redirect, not by this page.
            try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmBusinessOrderRecord");) {
                // 获取页面参数
                String orderNo = page.getValue(buff, "orderNo");
                // 参数判空，为空时返回列表页并提示
                if (Utils.isEmpty(orderNo)) {
                    formBuff.setValue("msg", "业务单号不允许为空");
                    return new RedirectPage(this, "FrmBusinessOrderRecord");
                }
                // Every later query uses the `order_no_` returned by this lookup, which can differ
                // from the number the request supplied.
                DataSet svr = SpringBean.get(SvrBusinessOrder.class)
                        .searchParentOrderNo(this, DataRow.of("order_no_", orderNo));
                if (svr.isFail()) {
                    page.setMessage(svr.message());
                    return page;
                }
                orderNo = svr.getString("order_no_");
                DataSet dataSet = new DataSet();
                // If the query throws, `dataSet` stays the empty set created above. The `eof`
                // check below then redirects to the list, and the message set on `page` here is
                // not shown because a different page is returned.
                try {
                    dataSet = SpringBean.get(SvrBusinessOrder.class)
                            .searchRecordDetail(this, DataRow.of("order_no_", orderNo));
                } catch (Exception e) {
                    page.setMessage(String.format("业务单号使用记录查询错误: %s", e.getMessage()));
                }
                if (dataSet.eof()) {
                    formBuff.setValue("msg", "未查询到业务单号使用记录");
                    return new RedirectPage(this, "FrmBusinessOrderRecord");
                }
                // `isShow` has to run before `clearOldName` and `showTable`. It stores the
                // `showAll`/`showDetail` flags in the head that those calls read.
                isShow(dataSet);

                // This is the same service call as the change query below; only `type_` differs,
                // here `回单` for return-receipt records.
                DataSet reverseSet = SpringBean.get(SvrBusinessOrder.class)
                        .searchReverseDetail(this,
                                DataRow.of("order_no_", orderNo, "type_", BusinessOrderNoEntity.TypeEnum.回单));
                if (reverseSet.isFail()) {
                    page.setMessage(reverseSet.message());
                    return page;
                }
                isShow(reverseSet);

                DataSet changeSet = SpringBean.get(SvrBusinessOrder.class)
                        .searchReverseDetail(this,
                                DataRow.of("order_no_", orderNo, "type_", BusinessOrderNoEntity.TypeEnum.转单变更));
                if (changeSet.isFail()) {
                    page.setMessage(changeSet.message());
                    return page;
                }
                // 转单队列
                String project = String.format(Lang.as("业务单号【%s】转单"), orderNo);
                // The project name is built from the resolved order number. If a queue group with
                // that name is in progress, its progress page replaces the whole detail view and
                // nothing below runs.
                Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
                if (groupRecordOpt.isPresent()) {
                    return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
                }
                // 回单队列
                project = String.format(Lang.as("业务单号【%s】回单"), reverseSet.getString("order_no_"));
                groupRecordOpt = sqlmqContainer.inProgress(project);
                if (groupRecordOpt.isPresent()) {
                    return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
                }

                // 显示表头
                DataRow row = dataSet.head();
                var form = page.createSearch();
                form.setCssClass("modify");
                form.setRecord(row);
                form.setAction("FrmBusinessOrderRecord.detail");
                form.setSearchTitle("详情");
                {
                    new StringField(form, Lang.as("业务单号"), "order_no_")
                            .setReadonly(true);

                    new StringField(form, Lang.as("模版名称"), "name_")
                            .setReadonly(true);

                    var fdBusType = new RadioField(form, Lang.as("业务类型"), "bus_type_", 0);
                    fdBusType.add(BusinessOrderNoEntity.BusTypeEnum.values());
                    fdBusType.setReadonly(true);

                    new StringField(form, Lang.as("最终供应商"), "sup_name_")
                            .setReadonly(true);
                }
                form.readAll();

                clearOldName(dataSet);
                // The bulk 转单 link appears in at most one place, the earliest stage that still has
                // untransferred rows. For example, with transfer `showAll` false and return
                // `showAll` true, only the return table shows it, and every change table shows
                // none.
                boolean showAllTransfer = dataSet.head().getBoolean("showAll");
                showTable(page, dataSet, showAllTransfer, Lang.as("转单进度"));

                clearOldName(reverseSet);
                boolean showAllReverse = reverseSet.head().getBoolean("showAll");
                showTable(page, reverseSet, !showAllTransfer && showAllReverse, Lang.as("回单进度"));

                if (!changeSet.eof()) {
                    // Change records are split by `order_no_` so each order gets its own table.
                    // `groupingBy` gives no ordering guarantee, so tables may not follow the query
                    // order.
                    Map<String, List<DataRow>> changeMap = changeSet.records().stream()
                            .collect(Collectors.groupingBy(k -> k.getString("order_no_")));
                    for (Map.Entry<String, List<DataRow>> item : changeMap.entrySet()) {
                        List<DataRow> list = item.getValue();
                        // Copying each group into its own `DataSet` gives it a separate head,
                        // where `isShow` stores that group's flags.
                        DataSet data = new DataSet();
                        for (DataRow dataRow : list) {
                            data.append().copyRecord(dataRow);
                        }
                        isShow(data);
                        clearOldName(data);
                        boolean showAllChange = data.head().getBoolean("showAll");
                        showTable(page, data, !showAllTransfer && showAllReverse && showAllChange,
                                Lang.as("转单变更进度"));
                    }
                }

                // 物流详情
                dataSet.first();
                // The button is added only when that record has both a document number and a
                // target corp, the two parameters `showLogisticsInfo` requires.
                if (dataSet.current().hasValue("tb_no_") && dataSet.current().hasValue("target_corp_no_")) {
                    var logistics = new UrlRecord();
                    logistics.setSite("FrmBusinessOrderRecord.showLogisticsInfo");
                    logistics.putParam("targetCorpNo", dataSet.getString("target_corp_no_"));
                    logistics.putParam("tbNo", dataSet.getString("tb_no_"));
                    // 添加底部按钮
                    page.getFooter().addButton(Lang.as("查看物流信息"), logistics.getUrl());
                }

                // 显示消息内容
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Scans every record and writes two flags into the head. `showAll` is true if any record has
     * an empty `tb_no_`. `showDetail` is true if any record has an empty `tb_no_` and a non-empty
     * `remark_`. An empty set leaves both false. For example, rows with (`tb_no_`="",
     * `remark_`="") and (`tb_no_`="X", `remark_`="r") give `showAll` true and `showDetail` false.
     */
    private void isShow(DataSet dataSet) {
        dataSet.first();

        boolean showAll = false;
        boolean showDetail = false;

        while (dataSet.fetch()) {
            // 判断该记录是否显示转单按钮
            if (Utils.isEmpty(dataSet.getString("tb_no_"))) {
                // 发送队列按钮
                showAll = true;
            }

            // 是否显示转单操作列
            if (Utils.isEmpty(dataSet.getString("tb_no_")) && Utils.isNotEmpty(dataSet.getString("remark_"))) {
                // 转单操作
                showDetail = true;
            }
        }

        dataSet.head().setValue("showAll", showAll).setValue("showDetail", showDetail);
    }

    /**
     * Blanks `target_corp_name_` on each record whose original name equals the previous record's,
     * so runs of one corp show the name once. For example, A, A, A, B becomes A, "", "", B.
     * `oldName` takes the value read before blanking, so a long run keeps matching. An empty first
     * name never causes blanking on the next row.
     */
    private void clearOldName(DataSet dataSet) {
        if (dataSet.eof()) {
            return;
        }
        dataSet.first();
        String oldName = "";
        while (dataSet.fetch()) {
            String name = dataSet.getString("target_corp_name_");
            if (Utils.isNotEmpty(oldName) && oldName.equals(name)) {
                dataSet.setValue("target_corp_name_", "");
            }
            oldName = name;
        }
    }

    /**
     * Draws one titled grid for a record set. The `showAll` argument decides whether the caption
     * carries the bulk 转单 link. The `showDetail` flag stored by `isShow` decides whether the
     * per-row operation column exists.
     */
    private void showTable(UICustomPage page, DataSet dataSet, boolean showAll, String text) {
        boolean showDetail = dataSet.head().getBoolean("showDetail");

        // 表身的选项卡
        UIGroupBox box = new UIGroupBox(page.getContent());
        box.setCssClass("boml1List");

        UILabel lb1 = new UILabel(box);
        var sendAllUrl = new UrlRecord();
        sendAllUrl.setSite("FrmBusinessOrderRecord.sendQueueAll");
        // `order_no_` is read from the set's current record and used both in the bulk link and in
        // the caption.
        sendAllUrl.putParam("orderNo", dataSet.getString("order_no_"));
        String label = String.format(Lang.as("<a href='%s'>转单</a>"), sendAllUrl.getUrl());
        lb1.setText(String.format("%s（%s）%s", text, dataSet.getString("order_no_"), showAll ? label : ""));

        // 显示表身资讯
        DataGrid grid = page.createGrid(box, dataSet);

        StringField itField = new StringField(grid, Lang.as("序"), "it_", 1);

        StringField sourceCorpNameField = new StringField(grid, Lang.as("目标公司"), "target_corp_name_", 5);

        StringField tbField = new StringField(grid, Lang.as("单别"), "tb_", 2);

        StringField tbNoField = new StringField(grid, Lang.as("单号"), "tb_no_", 5);

        StringField cusNameField = new StringField(grid, Lang.as("客户"), "cus_name_", 4);

        StringField supNameField = new StringField(grid, Lang.as("供应商"), "sup_name_", 4);

        StringField deptNameField = new StringField(grid, Lang.as("部门"), "dept_name_", 4);

        StringField ratioField = new StringField(grid, Lang.as("比率"), "ratio_", 2);

        BooleanField autoConfirmField = new BooleanField(grid, Lang.as("自动确认"), "auto_confirm_", 2);

        StringField remarkField = new StringField(grid, Lang.as("备注"), "remark_", 10);

        // `detail` stays null when `showDetail` is false. The phone layout below checks the flag
        // again so it never adds a null field.
        OperaField detail = null;
        if (showDetail) {
            detail = new OperaField(grid, Lang.as("操作"), 4);
            detail.setAlign("center");
            detail.setShortName("")
                    .setValue(Lang.as("转单"));
            detail.createText((record, html) -> {
                // The column can exist even if some rows already have a document number. Those
                // rows print nothing, and only rows with an empty `tb_no_` get a 转单 link carrying
                // their `it_`.
                if (!record.hasValue("tb_no_")) {
                    var sendUrl = new UrlRecord();
                    sendUrl.setSite("FrmBusinessOrderRecord.sendQueue")
                            .putParam("orderNo", record.getString("order_no_"))
                            .putParam("it", record.getString("it_"));
                    html.print(String.format(Lang.as("<a href=\"%s\">转单</a>"), sendUrl.getUrl()));
                } else {
                    html.print("");
                }
            });
        }

        if (getClient().isPhone()) {
            if (showDetail) {
                grid.addLine().addItem(itField, detail).setTable(true);
            } else {
                grid.addLine().addItem(itField).setTable(true);
            }

            grid.addLine().addItem(sourceCorpNameField, tbField).setTable(true);
            grid.addLine().addItem(tbNoField, cusNameField).setTable(true);
            grid.addLine().addItem(supNameField, deptNameField).setTable(true);
            grid.addLine().addItem(ratioField, autoConfirmField).setTable(true);
            grid.addLine().addItem(remarkField).setTable(true);
        }
    }

    /**
     * Sends the single record identified by `orderNo` and `it` to the queue. On failure it stores
     * the service message in the detail buffer, which `detail` shows after the redirect.
     */
    public IPage sendQueue() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBusinessOrderRecord.detail");) {
            String orderNo = getRequest().getParameter("orderNo");
            String it = getRequest().getParameter("it");
            DataSet svr = SpringBean.get(SvrBusinessOrder.class)
                    .sendQueue(this, DataRow.of("order_no_", orderNo, "it_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
            // The redirect carries no `orderNo` parameter, so `detail` depends on
            // `page.getValue(buff, "orderNo")` to find the order again.
            return new RedirectPage(this, "FrmBusinessOrderRecord.detail");
        }
    }

    /**
     * Works like `sendQueue`, but passes only `orderNo`, so the service call covers the whole
     * order instead of one `it_`.
     */
    public IPage sendQueueAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBusinessOrderRecord.detail");) {
            String orderNo = getRequest().getParameter("orderNo");
            DataSet svr = SpringBean.get(SvrBusinessOrder.class)
                    .sendQueueAll(this, DataRow.of("order_no_", orderNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
            return new RedirectPage(this, "FrmBusinessOrderRecord.detail");
        }
    }

    /**
     * Shows a read-only waybill for the document number `tbNo` in the corp `targetCorpNo`.
     * Assignment details and attachment images are added only when the downloaded data includes a
     * car number.
     */
    public IPage showLogisticsInfo() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        UrlRecord leftMenu = new UrlRecord();
        leftMenu.setSite("FrmBusinessOrderRecord.detail");
        // 添加左侧按钮
        header.addLeftMenu(leftMenu.getUrl(), Lang.as("转单进度详情"));
        header.setPageTitle(Lang.as("物流信息"));

        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看物流信息"));

        try (var tranRecord = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmBusinessOrderRecord.showLogisticsInfo")) {
                // 获取页面参数
                String targetCorpNo = page.getValue(buff, "targetCorpNo");

                // 为空显示指定提示页面
                if (Utils.isEmpty(targetCorpNo)) {
                    // Missing parameters end the request with a message before the form is created
                    // or any service is called.
                    return page.setMessage(Lang.as("目标公司别不能为空"));
                }
                String tbNo = page.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    return page.setMessage(Lang.as("销售订单号不能为空"));
                }
                // 表单创建
                UIFormVertical form = page.createForm();

                // 取出api的方法检索数据
                DataRow row = new DataRow();
                DataSet dataOut;
                // When the target is the current corp, the local service bean is used. Any other
                // corp is reached through `ErpServer.target`, using the same `download` request.
                if (getCorpNo().equals(targetCorpNo)) {
                    dataOut = SpringBean.get(SvrPlatformLoginsics.class).download(this, DataRow.of("tb_no_", tbNo));
                } else {
                    dataOut = ErpServer
                            .target(ApiPlatformLoginsics.class, targetCorpNo).download(this, DataRow.of("tb_no_", tbNo));
                }
                // The row is filled only when the call succeeds and returns a `tb_no_`. Otherwise
                // the form renders with every field empty.
                if (dataOut.isOk() && dataOut.head().hasValue("tb_no_")) {
                    // 如果存在返回数据，赋值给主表
                    row.copyValues(dataOut.head());
                }

                // 表单添加记录
                form.setRecord(row);
                // 设置表单 id
                form.setId("append");
                form.setCssClass("modify");

                page.addScriptCode(html -> {
                    html.println("initGoodsListener();");
                    html.println("initEnableLossEvent();");
                    html.println("initLineDefaultEvent();");
                    // js动态删除多余的必填*，只处理只读表单
                    html.println("$('span[role=suffix-icon]').remove();");
                });
                {
                    {
                        // `readonly` is never changed, so every field built below is display-only.
                        boolean readonly = true;
                        form.addGroup(Lang.as("运单信息")).setId("arrange_info_");
                        // 物流编号
                        new StringField(form, Lang.as("物流编号"), "logistics_code_")
                            .setHidden(true);
                        // 客户代码
                        new StringField(form, Lang.as("客户代码"), "CusCode_")
                            .setHidden(true);
                        // 收货地址代码
                        new StringField(form, Lang.as("收货地址代码"), "receive_address_code_")
                            .setHidden(true);
                        // 抛单模版编号
                        new StringField(form, Lang.as("抛单模版编号"), "template_no_")
                            .setHidden(true);
                        // 取消原因
                        new StringField(form, Lang.as("取消原因"), "invalid_message_")
                            .setHidden(true);
                        // 物流公司别
                        new StringField(form, Lang.as("物流公司别"), "logistics_corp_no_")
                            .setHidden(true);
                        // 物流公司
                        StringField col1 = new StringField(form, Lang.as("物流公司"), "logistics_name_");
                        col1.setReadonly(readonly);
                        // 运单号
                        new StringField(form, Lang.as("运单号"), "arrange_no_").setShowStar(true)
                            .setReadonly(readonly);
                        // 总吨数
                        new StringField(form, Lang.as("总吨数"), "total_").setReadonly(readonly);
                        // 货物单价
                        new StringField(form, Lang.as("货物单价"), "cargo_unit_price_").setShowStar(readonly)
                            .setReadonly(readonly);

                        {
                            form.addGroup(Lang.as("发货信息")).setId("send_info_");
                            // 发货人
                            new StringField(form, Lang.as("发货人"), "send_name_").setShowStar(true)
                                .setReadonly(readonly);
                            // 发货人手机
                            new StringField(form, Lang.as("发货人手机"), "send_phone_").setShowStar(true)
                                .setReadonly(readonly);
                            // 发货地
                            new SelectAddressField(form, Lang.as("发货地"), "depart_",
                                    "send_detail_", "send_lonlat_").setReadonly(readonly);
                        }

                        {
                            form.addGroup(Lang.as("收货信息")).setId("receive_info_");
                            // 收货人
                            new StringField(form, Lang.as("收货人"), "receive_name_").setShowStar(true)
                                .setReadonly(readonly);
                            // 收货人手机
                            new StringField(form, Lang.as("收货人手机"), "receive_phone_").setShowStar(true)
                                .setReadonly(readonly);
                            // 收货地
                            new SelectAddressField(form, Lang.as("收货地"), "destination_",
                                    "receive_detail_", "receive_lonlat_").setReadonly(readonly);
                        }

                        // 该物流单是否已有信息
                        if (row.hasValue("car_num_")) {
                            {
                                // This group, the image viewer and the attachment lists appear
                                // only when the downloaded row has `car_num_`.
                                form.addGroup(Lang.as("物流信息")).setId("receive_info_");
                                // 车牌号
                                new StringField(form, Lang.as("车牌号"), "car_num_")
                                    .setReadonly(true);
                                // 司机名称
                                new StringField(form, Lang.as("司机名称"), "driver_name_")
                                    .setReadonly(true);
                                // 运单状态
                                new StringField(form, Lang.as("运单状态"), "status_")
                                    .setReadonly(true);
                            }
                            // The viewer script and stylesheet are loaded only in this branch,
                            // because only the script added just below uses them.
                            page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                            page.addSummerCssFile("css/viewer/viewer.min.css");

                            page.addScriptCode(html -> {
                                // 查看图片
                                html.println("$('ul[role=imageBox]').viewer({");
                                html.println("  url: 'data-original',");
                                html.println("  rotatable: true,");
                                html.println("  scalable: false,");
                                html.println("  fullscreen: false,");
                                html.println("  title: false,");
                                html.println("});");
                            });
                            // 创建一个显示区域
                            var group = new UIGroupBox(page.getContent());
                            group.setCssClass("scrollArea image_block");

                            // 查询运单附件
                            var accessorys = DplServer.target(ApiEnclosure.class).authSearch(this,
                                    DataRow.of("obj_code_", row.getString("arrange_no_")).toDataSet());
                            // 物流附件
                            var contractImg = new UIImageList(group, Lang.as("运单附件"));
                            // Delete links are enabled only when `status_` is exactly "未发货"; any
                            // other status shows the images without deletion.
                            boolean isDelete = "未发货".equals(row.getString("status_"));
                            accessorys.first();
                            while (accessorys.fetch()) {
                                // 运单附件图片，仅未发货状态下允许删除
                                if (accessorys.getInt("obj_type_") == 13
                                        && (accessorys.getString("path_").endsWith(".png")
                                                || accessorys.getString("path_").endsWith(".jpg"))) {
                                    // Only attachments with `obj_type_` 13 and a `.png` or `.jpg`
                                    // path reach this point. Each one gets a delete link built
                                    // from its `UID_` and `obj_code_`.
                                    var deleteUrl = new UrlRecord();
                                    deleteUrl.setSite("TFrmTranOD.logisticsDelete");
                                    deleteUrl.putParam("uid", accessorys.getString("UID_"));
                                    deleteUrl.putParam("objCode", accessorys.getString("obj_code_"));

                                    contractImg.add(accessorys.getString("path_"), deleteUrl.getUrl(), isDelete);
                                }
                            }
                            // The first pass left the cursor at the end, so the set is rewound
                            // before the second filter pass.
                            accessorys.first();
                            // 托运清单图片
                            var arrangeImg = new UIImageList(group, Lang.as("运单图片"));
                            // This pass keeps `type_` 2 or 3 and excludes `obj_type_` 21 and 13,
                            // so images already listed above are not repeated. The images here are
                            // view-only, with no delete link.
                            while (accessorys.fetch()) {
                                // 除去多余的文件类型，剩下托运清单的图片
                                if ((accessorys.getInt("type_") == 2 || accessorys.getInt("type_") == 3)
                                        && accessorys.getInt("obj_type_") != 21
                                        && accessorys.getInt("obj_type_") != 13) {
                                    if (accessorys.getString("path_").endsWith(".png")
                                            || accessorys.getString("path_").endsWith(".jpg")) {
                                        arrangeImg.add(accessorys.getString("path_"), "", false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reads the form after all fields exist, so the copied row values fill every field
                // declared above.
                form.readAll();

                // 显示消息内容
                String msg = page.getValue(buff, "msg");
                // Shows a message left in this form's buffer once, then clears it.
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Delegates to `callDefault`, which dispatches this form's entry points by `funcCode`.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
