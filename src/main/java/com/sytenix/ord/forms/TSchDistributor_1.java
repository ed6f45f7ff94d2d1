/*
 * Lists orders that are still not accepted after three days. The date range defaults to the first
 * day of the month six months back up to three days ago, and the request or buffer may change it.
 * execute calls TradeServices.TAppDistributor.GetDistributor_1List on every load, shows any rows
 * in a grid, and adds an Excel export link for non-phone clients only. export hands the service id
 * and export key from that link to ExportExcelQueue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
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

@Webform(module = "TLink", name = "3天未受理订单", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TSchDistributor_1 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header=jspPage.getHeader();
        header.setPageTitle(Lang.as("三天未受理订单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),TSchDistributor_1.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // For example, if today is the 20th, From becomes the first day of the month six
            // months earlier and To becomes the 17th of the current month.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate().inc(Datetime.DateType.Day,-3).getDate());
            search.buffer(buff);
            search.strict(false);
            search.action("TSchDistributor_1");
            // The default row is attached before readAll, so the values read from the request or
            // buffer are applied on top of these dates.
            search.dataRow(dataIn);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Both dates are required and must match yyyy-MM-dd.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.loadConfig(this);
            search.readAll(getRequest(),"submit");
            // Unlike a submit-only query, the service runs on every load, so the default range
            // gives results on the first visit.
            var svr = TradeServices.TAppDistributor.GetDistributor_1List.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField it = new ItField(grid);
                CusField col1 = new CusField(grid, Lang.as("客户名称"), "CorpNo_", "Name_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("客户订单"), "TBNo_");
                DateField col3 = new DateField(grid, Lang.as("下单日期"), "TBDate_");
                UserField col4 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                DoubleField col5 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }
            } else {
                // The "none found" message appears only after an explicit submit, so a first visit
                // with no rows shows no message.
                if (getRequest().getParameter("submit") != null)
                    jspPage.setMessage(Lang.as("没有滞留超过三天的数据"));
            }
            UIToolbar toolbar=jspPage.getToolBar(this);
            PageHelp.get(toolbar,"TSchDistributor_1");

            // Only non-phone clients get the export link, which carries this query's service id
            // and export key.
            if (!getClient().isPhone()){
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("导出到Excel"));
                url.setSite("TSchDistributor_1.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Uses the class name as the source route (execute) and ".export" as the export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchDistributor_1.class.getSimpleName(),
                TSchDistributor_1.class.getSimpleName() + ".export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
