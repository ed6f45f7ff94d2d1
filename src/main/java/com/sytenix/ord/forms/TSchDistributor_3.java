/*
 * Builds a report of sales orders shipped in a date range that have gone three or more days
 * without being received. execute sets default dates, lets the user's buffer and submitted request
 * replace them, and calls the local GetDistributor_3List service with the result. A data grid is
 * built only when rows come back, and a "none found" message appears only after an explicit
 * submit. The export link, shown only off phone, passes the service id and export key to export,
 * which queues an Excel export under this form's name.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Listed under module TLink in the management-report group; prototype scope gives each lookup its
 * own instance.
 */
@Webform(module = "TLink", name = "出货3天未收货", group = MenuGroupEnum.管理报表)
@Permission({"sell.order.wholesale"})
@Scope("prototype")
@Component
public class TSchDistributor_3 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("出货三天未收货订单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_3")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            {// 默认查询最近半年数据
                // Defaults are stored as plain dates, starting on the first day of the month six
                // months back.
                dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
                // Ends three days before today, so shipments made within the last three days are
                // excluded by default.
                dataIn.setValue("TBDate_To", new FastDate().inc(Datetime.DateType.Day, -3).getDate());
            }
            search.buffer(buff);
            search.strict(false);
            search.action("TSchDistributor_3");
            search.dataRow(dataIn);
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Only the required date range, with placeholder and date pattern, sits beside the
            // search button; this form has no customer filter or row limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // User config loads after the defaults, and readAll then lets submitted values
            // override both.
            search.loadConfig(this);// 加载用户配置参数
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppDistributor.GetDistributor_3List.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 查询结果
            DataSet dataOut = svr.dataOut();
            // The grid is created only when the service returned at least one row.
            if (!dataOut.eof()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField it = new ItField(grid);
                CusField col1 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "ShortName_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
                DateField col3 = new DateField(grid, Lang.as("出货日期"), "TBDate_");
                UserField col4 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                // Phones get explicit lines: item number with customer first, then order, date and
                // salesperson as table rows; other clients keep the columns as created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
            } else if (getRequest().getParameter("submit") != null) {
                jspPage.setMessage(Lang.as("不存在滞留超过三天的数据！"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            // Help for the toolbar is looked up under this form's name.
            PageHelp.get(toolbar, "TSchDistributor_3");

            // Export is offered only on non-phone clients.
            if (!getClient().isPhone()) {
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出到Excel"));
                url.setSite("TSchDistributor_3.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A pending buffer message is displayed once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues the Excel export under this form's name and the export function the toolbar link
        // targets.
        return new ExportExcelQueue(this).export("TSchDistributor_3", "TSchDistributor_3.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes named function calls, such as export, through the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
