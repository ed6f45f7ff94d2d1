/*
 * Builds packing-list print data for one box. It calls the local getReportData service with the SB
 * number and box number and maps the result's head fields onto the names the report reads. It then
 * rewrites each row's description and appends the rows after the mapped head.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptScanBCList implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet dataOutDetail = new DataSet();
        String tbNo = head.getString("TBNo_");
        // TBNo_ packs both keys around a backtick with the box number first, so "X`Y" gives box X
        // and SB number Y.
        String sbNo = tbNo.split("`")[1];
        String boxNo = tbNo.split("`")[0];
        var svr = StockServices.TAppTranSN.getReportData.callLocal(handle, DataRow.of("SBNo_", sbNo,"BoxNo_", boxNo));
        if (svr.isFail())
            throw new RuntimeException(svr.message());
        DataSet dataOut = svr.dataOut();
        DataRow dataOutHead = dataOut.head();
        dataOutDetail.head().copyValues(dataOutHead);
        dataOutDetail.head().setValue("Destination_" , dataOutHead.getString("Address_"));
        // Short name and contact are joined with a full-width comma; weight is read from the field
        // spelled Wight_, and the counts below set to 0 or empty are fixed for every box.
        dataOutDetail.head().setValue("Consignee_" , dataOutHead.getString("ShortName_") + "，" + dataOutHead.getString("Contact_"));
        dataOutDetail.head().setValue("PhoneNumber_" , dataOutHead.getString("Mobile_") );
        dataOutDetail.head().setValue("Tel_" , dataOutHead.getString("Tel1_") );
        dataOutDetail.head().setValue("BCNo_" , dataOutHead.getString("TBNo_") );
        dataOutDetail.head().setValue("Weight_" , dataOutHead.getDouble("Wight_"));
        dataOutDetail.head().setValue("LargeSpeciesNum_" , "");
        dataOutDetail.head().setValue("SpecificationsNum_" ,dataOutHead.getInt("TotalSize") );
        dataOutDetail.head().setValue("TotalNum_" ,dataOutHead.getInt("TNum_"));
        dataOutDetail.head().setValue("IsList_" ,  dataOutHead.getBoolean("IsList_") ? Lang.as("有") : Lang.as("无") );
        dataOutDetail.head().setValue("InBox_" , 0);
        dataOutDetail.head().setValue("SmallBox_" , 0);
        dataOutDetail.head().setValue("IndependentNum_" , 0 );
        dataOutDetail.head().setValue("TotalPiece_" ,dataOutHead.getInt("TNum_") );
        Set<String> items = new HashSet<>();
        // Changes Desc_ in place to "Desc,Spec" before the rows are copied. ODManageNo values go
        // into a HashSet, so duplicates appear once and the join follows the set's order rather
        // than row order; with no rows the result is "".
        while (dataOut.fetch()){
            dataOut.setValue("Desc_" ,dataOut.getString("Desc_") + "," + dataOut.getString("Spec_"));
            items.add(dataOut.getString("ODManageNo"));
        }
        dataOutDetail.head().setValue("ODManageNo" , items.isEmpty() ? "" : String.join(",", items) );
        dataOutDetail.appendDataSet(dataOut);
        return dataOutDetail;
    }

    @Override
    public String getRptClass() {
        return "TRptScanBCList";
    }

    @Override
    public String getRptName() {
        return Lang.as("装箱明细");
    }

}
