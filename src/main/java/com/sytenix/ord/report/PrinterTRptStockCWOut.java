/*
 * Supplies stock-out notice print data and queues a print-count update for the source bill. The
 * bill-number prefix chooses the report service in getPrintData and the header table in
 * updatePrintTimes.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.QueueUpdateTBPrintTimes;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.report.UpdateTBPrintTimesData;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptStockCWOut extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet result = new DataSet();
        String tbNo = head.getString("TBNo_");
        DataSet dataOut = null;
        // BC and BE bills go to GetReportData4, with Table_ set to TranB1 for BC and TranB2 for
        // BE; every other prefix, BG included, uses GetReportData3.
        if(tbNo.startsWith(TBType.BC.name()) || tbNo.startsWith(TBType.BE.name())){
            dataOut = StockServices.TAppStockCW.GetReportData4
                    .callLocal(handle, DataRow.of("TBNo_", tbNo, "Table_", tbNo.startsWith(TBType.BC.name()) ?  "TranB1" : "TranB2" ))
                    .dataOut();
        }else{
            dataOut = StockServices.TAppStockCW.GetReportData3
                    .callLocal(handle, DataRow.of("TBNo_", tbNo))
                    .dataOut();
        }
        result.head().copyValues(dataOut.head());
        result.appendDataSet(dataOut);
        return result;
    }

    @Override
    public String getRptClass() {
        return "TRptStockCWOut";
    }

    @Override
    public String getRptName() {
        return Lang.as("出仓通知单");
    }

    @Override
    public String getTable() {
        return "TranB1H";
    }

    @Override
    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        String table = this.getTable();
        if(tbNo.startsWith(TBType.BE.name())){
            table = "TranB2H";
        }else if(tbNo.startsWith(TBType.BG.name())){
            table = "TranA2H";
        }
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, table);
        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        Original original = ourInfoList.get(corpNo).get().getOriginal_();
        queue.setOriginal(original.name().toLowerCase());
        queue.appendToRemote(handle, new RemoteToken(handle, corpNo), data);
    }

}
