/*
 * Produces print data for the retail order report from the trade service's detail query, keyed
 * only on TBNo_. The returned header and rows are repackaged into a new DataSet.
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
public class PrinterTRptTranOutBE extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        DataSet dataSet = new DataSet();
        String tbNo = dataRow.getString("TBNo_");
        // Unlike the receipt printers, this reads the output straight from dataOut() with no
        // elseThrow check, and sends no company number in the request.
        DataSet dataOut = TradeServices.TAppTranBE.getDetailData1.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);

        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOutBE";
    }

    @Override
    public String getRptName() {
        return Lang.as("零售单");
    }

    @Override
    public String getTable() {
        return "TranB2H";
    }
}
