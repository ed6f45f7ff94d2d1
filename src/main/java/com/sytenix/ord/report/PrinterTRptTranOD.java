/*
 * Supplies print data for one order, keyed by TBNo_. It picks one of two local services depending
 * on which page asked for the print, then copies the chosen result's head and rows into a fresh
 * data set.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptTranOD extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        String TBNo_ = headIn.getString("TBNo_");
        DataSet data;
        // Only a request whose lastUrl is exactly Frm214021ReviewOD uses printReviewOD; a missing
        // lastUrl or any other value falls through to getDetailData.
        if (headIn.hasValue("lastUrl")
                && "Frm214021ReviewOD".equals(headIn.getString("lastUrl"))) {
            data = TradeServices.TAppTranOD.printReviewOD.callLocal(handle,
                            DataRow.of("TBNo_", TBNo_)).elseThrow();
        } else {
            data = TradeServices.TAppTranOD.getDetailData.callLocal(handle,
                            DataRow.of("TBNo_", TBNo_)).elseThrow();
        }
        // Head fields are copied first and the detail rows appended after, so the output mirrors
        // the service result.
        dataOut.head().copyValues(data.head());
        dataOut.appendDataSet(data);

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOD";
    }

    @Override
    public String getRptName() {
        return Lang.as("订货单");
    }

    @Override
    public String getTable() {
        return "OrdH";
    }

}
