/*
 * Builds print data for the retail receipt report by calling the trade service with the handle's
 * company and the document number TBNo_. The result is then copied into a fresh DataSet, while the
 * remaining methods identify the report class, display name and TranB2H table.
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
public class PrinterTRptTranBE extends UpdateReportPrintTimes implements IRemotePrinter  {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        DataSet dataSet = new DataSet();
        String tbNo = dataRow.getString("TBNo_");
        DataSet dataOut = TradeServices.TAppTranBE.GetPrintReport1.callLocal(handle, DataRow.of(
                "CorpNo_", handle.getCorpNo(),
                "TBNo_", tbNo
        )).elseThrow();
        // Head values are copied first so the new DataSet carries the service's header fields as
        // well as the detail rows appended on the next line.
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBE";
    }

    @Override
    public String getRptName() {
        return Lang.as("零售小票");
    }

    @Override
    public String getTable() {
        return "TranB2H";
    }
}
