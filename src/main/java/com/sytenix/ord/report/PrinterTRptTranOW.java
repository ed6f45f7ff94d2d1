/*
 * Supplies print data for an outbound application document keyed by TBNo_, calling the local
 * report service and copying its head values and rows into a new data set. The remaining methods
 * return the fixed report class, display name and table that go with this data.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranOW extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();

        String TBNo_ = headIn.getString("TBNo_");
        // elseThrow raises when the service reports failure instead of returning its data.
        DataSet data = CsmServices.SvrTranOW.getReportData.callLocal(handle,
                        DataRow.of("TBNo_", TBNo_)).elseThrow();
        dataOut.head().copyValues(data.head());
        dataOut.appendDataSet(data);

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOW";
    }

    @Override
    public String getRptName() {
        return Lang.as("出库申请单");
    }

    @Override
    public String getTable() {
        return "outbound_apply_h";
    }

}
