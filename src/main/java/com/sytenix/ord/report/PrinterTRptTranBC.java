/*
 * Supplies sales-bill print data. GetReportData1 is called locally with the bill number, elseThrow
 * raises on a failed call, and the head and rows are copied into a new DataSet. getTable names
 * TranB1H as this report's table.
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
public class PrinterTRptTranBC extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet result = new DataSet();
        String tbNo = head.getString("TBNo_");
        DataSet obj = TradeServices.TAppTranBC.GetReportData1
                .callLocal(handle, DataRow.of("TBNo_", tbNo))
                .elseThrow();
        result.head().copyValues(obj.head());
        result.appendDataSet(obj);
        return result;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBC";
    }

    @Override
    public String getRptName() {
        return Lang.as("销售单");
    }

    @Override
    public String getTable() {
        return "TranB1H";
    }

}
