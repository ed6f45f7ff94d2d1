/*
 * Supplies return-bill print data. TAppTranAG.getDetailData is called locally with the bill
 * number, a failed call throws through elseThrow, and the result's head and rows are copied into a
 * fresh DataSet. getTable names TranB2H as this report's table.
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
public class PrinterTRptTranAG extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet result = new DataSet();
        String tbNo = head.getString("TBNo_");
        DataSet dataOut = null;
        dataOut = TradeServices.TAppTranAG.getDetailData
                .callLocal(handle, DataRow.of("TBNo_", tbNo))
                .elseThrow();
        result.head().copyValues(dataOut.head());
        result.appendDataSet(dataOut);
        return result;
    }

    @Override
    public String getRptClass() {
        return "TRptTranAG";
    }

    @Override
    public String getRptName() {
        return Lang.as("退货单");
    }

    @Override
    public String getTable() {
        return "TranB2H";
    }

}
