/*
 * Supplies print data for the return receipt report. The document number TBNo_ read from the
 * incoming row is the only key passed to the trade service's print-report call. The class, name
 * and table methods describe the report to the printing framework.
 */
package com.sytenix.retail.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptTranAI extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        String tbNo = dataRow.getString("TBNo_");
        DataSet dataSet = new DataSet();
        // The service result replaces the empty DataSet created above.
        dataSet = TradeServices.TAppTranAI.GetPrintReport1.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranAI";
    }

    @Override
    public String getRptName() {
        return Lang.as("退货小票");
    }

    @Override
    public String getTable() {
        return "TranB2H";
    }
}
