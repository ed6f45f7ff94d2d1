/*
 * Supplies data for the TRptTranBackOD report on OrdH records. Each print call has TAppTranOD load
 * the back-order detail for the record's TBNo_, then copies its output head and rows into a new
 * dataset.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;

import com.sytenix.ord.services.TAppTranOD;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;

@Component
public class PrinterTRptTranBackOD extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
	DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        // A bean is fetched per call, and TBNo_ must be placed in its dataIn before
        // getDetailData_BackOD runs.
        TAppTranOD obj = Application.getBean(handle, TAppTranOD.class);
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.getDetailData_BackOD();
        // The head values are copied explicitly before the output rows are appended.
        dataSet.head().copyValues(obj.dataOut().head());
        dataSet.appendDataSet(obj.dataOut());
	return dataSet;
    }

    @Override
    public String getRptClass() {
	return "TRptTranBackOD";
    }

    @Override
    public String getRptName() {
	return Lang.as("欠货单");
    }

    @Override
    public String getTable() {
	return "OrdH";
    }
}
