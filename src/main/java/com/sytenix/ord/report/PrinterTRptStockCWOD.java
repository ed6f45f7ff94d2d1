/*
 * Supplies shipment-notice print data. The local GetReportData5 service is called with the bill
 * number, elseThrow turns a failed call into an exception, and the result's head and rows are
 * copied into a new DataSet. getTable names OrdH as this report's table.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptStockCWOD extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet result = new DataSet();
        String tbNo = head.getString("TBNo_");
        DataSet dataOut = null;
        dataOut = StockServices.TAppStockCW.GetReportData5
                .callLocal(handle, DataRow.of("TBNo_", tbNo))
                .elseThrow();
        result.head().copyValues(dataOut.head());
        result.appendDataSet(dataOut);
        return result;
    }

    @Override
    public String getRptClass() {
        return "TRptStockCWOD";
    }

    @Override
    public String getRptName() {
        return Lang.as("出货通知单");
    }

    @Override
    public String getTable() {
        return "OrdH";
    }

}
