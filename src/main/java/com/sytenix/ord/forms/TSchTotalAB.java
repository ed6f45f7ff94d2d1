/*
 * Builds the purchase statistics page. It takes a date range, by default the whole current month,
 * and passes it to the FinanceServices getABAmount service. The service's single result record is
 * turned into seven name/value rows, covering purchase, return, cash, payable increase and
 * decrease, payment and unpaid amounts. These rows are shown as cards on phones or a two-column
 * grid on PC. When the service fails, only its message is shown.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TPur", name = "进货统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchTotalAB extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // A left-menu link goes back to the daily business analysis page, TSchTotalBC.
        header.addLeftMenu("TSchTotalBC", Lang.as("每日营业分析"));
        header.setPageTitle(Lang.as("进货统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        new UISheetHelp(toolbar).addLine(Lang.as("进货统计"));

        // A toolbar shortcut opens the purchase reconciliation form TFrmCheckAP.
        new UISheetUrl(toolbar).addUrl().setName(Lang.as("采购对账单")).setSite("TFrmCheckAP");

        // Search values persist per user under this form's name between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalAB")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchTotalAB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 日期范围选择
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            // Unlike most reports, the default end is the last day of the month, so the full
            // current month is queried.
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // getFastDate sends only the date values. No other search field reaches the service.
            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.getABAmount.callLocal(this,
                    DataRow.of("TBDate_From", search.dataRow().getFastDate("TBDate_From"), "TBDate_To", search.dataRow().getFastDate("TBDate_To")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Each amount is read from the current record of dataOut and becomes one row. For
            // example, InAmount_ 1000 becomes the row Name=进货金额, Value=1000. This lets both
            // layouts render a fixed list instead of a single wide record.
            DataSet dataSet = new DataSet();
            dataSet.append().setValue("Name", Lang.as("进货金额")).setValue("Value", dataOut.getDouble("InAmount_"));
            dataSet.append().setValue("Name", Lang.as("退回金额")).setValue("Value", dataOut.getDouble("ReturnAmount_"));
            dataSet.append().setValue("Name", Lang.as("现金付款")).setValue("Value", dataOut.getDouble("CashAmount_"));
            dataSet.append().setValue("Name", Lang.as("应付增加")).setValue("Value", dataOut.getDouble("RAAmount_"));
            dataSet.append().setValue("Name", Lang.as("应付减少")).setValue("Value", dataOut.getDouble("RBAmount_"));
            dataSet.append().setValue("Name", Lang.as("付款金额")).setValue("Value", dataOut.getDouble("APAmount_"));
            dataSet.append().setValue("Name", Lang.as("未付金额")).setValue("Value", dataOut.getDouble("NotPayAmount_"));

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataSet);

                VuiBlock2101 line = new VuiBlock2101(chunk);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                line.slot0(style.getIt());
                line.slot1(style.getString(Lang.as("类别"), "Name").hideTitle(true));

                new VuiBlock1101(chunk).slot0(style.getRowString(Lang.as("金额"), "Value"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataSet);
                grid.setId("grid");
                ItField it = new ItField(grid);
                // The sequence column is kept narrow, while the label and amount columns share the
                // remaining width equally.
                it.setWidth(1);
                new StringField(grid, Lang.as("类别"), "Name", 13);
                new DoubleField(grid, Lang.as("金额"), "Value", 13);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatches named functions through the default handler, since this form defines no extra
        // entry points.
        return super.callDefault(funcCode);
    }
}
