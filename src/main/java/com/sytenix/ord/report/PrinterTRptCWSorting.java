package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.CspServer;

/**
 * The sorting slips of FrmPrintCWSorting.sendPrint: tbNos holds "TBNo`PrintCWAccount" pairs, comma-separated;
 * each slip's lines are printed under the head of the first, as the page's exportPdf does, and each slip's
 * print is counted in its table (tableName).
 */
@Component
public class PrinterTRptCWSorting implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet result = new DataSet();
        // Every entry needs a backtick, else split("`")[1] throws. "BC001`A1" is read as TBNo_
        // BC001 and account A1. An empty tbNos also throws.
        String[] tbNos = head.getString("tbNos").split(",");
        for (String arr : tbNos) {
            DataSet dataOut = TradeServices.TAppTranBC.getPrintCWData
                    .callLocal(handle, DataRow.of("TBNo_", arr.split("`")[0], "PrintCWAccount_", arr.split("`")[1]))
                    .elseThrow();
            // The head comes from the first slip only.
            if (result.size() == 0)
                result.head().copyValues(dataOut.head());
            result.appendDataSet(dataOut);
        }
        // 记录打印次数
        ApiReport apiService = CspServer.target(ApiReport.class);
        // Counted only after every slip has loaded; elseThrow on any slip means none are counted.
        for (String arr : tbNos)
            apiService.MultPrintTimes(handle, DataRow.of("Data_Table", head.getString("tableName"), "Data_TBNo",
                    arr.split("`")[0], "PrintCWAccount_", arr.split("`")[1]).toDataSet());
        return result;
    }

    @Override
    public String getRptClass() {
        return "TRptCWSorting";
    }

    @Override
    public String getRptName() {
        return Lang.as("仓别分拣单");
    }

}
