/*
 * Lays out the columns of the cash duty print as a prototype bean, so each print builds its own
 * column list, found under the template id TFrmCashDuty. Each column reads the row field it names.
 */
package com.sytenix.ord.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.InvoiceTemplate;

/** The printed cash duty sheet (TFrmCashDuty.exportPdf): the duty's takings from opening to closing. */
@Component
@Scope("prototype")
public class TFrmCashDutyInvoice extends InvoiceTemplate {

    /**
     * Columns print in the order they are added here; the order number and remark take 20 as their
     * width, the others 10.
     */
    public TFrmCashDutyInvoice() {
        setFileName(Lang.as("值班交接单"));
        addColumn(new StringColumn("TBNo_", Lang.as("值班单号"), 20));
        addColumn(new StringColumn("TBDate_", Lang.as("单据日期"), 10));
        addColumn(new StringColumn("AppName_", Lang.as("值班人员"), 10));
        addColumn(new NumberColumn("InitAmount_", Lang.as("期初金额"), 10));
        addColumn(new NumberColumn("OriAmount_", Lang.as("销售金额"), 10));
        addColumn(new NumberColumn("CashAmount_", Lang.as("现金收款"), 10));
        addColumn(new NumberColumn("OtherAmount_", Lang.as("其它收款"), 10));
        addColumn(new NumberColumn("FreeAmount_", Lang.as("优惠金额"), 10));
        addColumn(new NumberColumn("PreAmount_", Lang.as("预收金额"), 10));
        addColumn(new NumberColumn("EndAmount_", Lang.as("期末金额"), 10));
        addColumn(new StringColumn("Remark_", Lang.as("备注"), 20));
    }

    @Override
    public String getTemplateId() {
        return "TFrmCashDuty";
    }
}
