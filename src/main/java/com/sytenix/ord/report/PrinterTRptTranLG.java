/*
 * Spring component that supplies print data for one document, found by the TBNo_ value in the
 * request head. It calls the local detail service and repackages the result, and its other three
 * methods return fixed report class, name and table identifiers.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranLG extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        String TBNo_ = headIn.getString("TBNo_");
        // 从服务获取相关数据
        DataSet data = null;
        // elseThrow turns a failed service result into an exception, so no partial data set is
        // returned.
        data = CsmServices.SvrTranLG.getDetailData.callLocal(handle,
                        DataRow.of("TBNo_", TBNo_)).elseThrow();
        dataOut.head().copyValues(data.head());
        dataOut.appendDataSet(data);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranLG";
    }

    @Override
    public String getRptName() {
        return Lang.as("委托销售退货单");
    }

    @Override
    public String getTable() {
        return "TranB2H";
    }

}
