/*
 * Builds the print data of the merged picking list from the entries the user ticked and saved in a
 * form buffer. getPrintData turns each backquote-separated entry into one row and hands the set to
 * the TAppTranBC getMergePrintCWData service. getRptClass and getRptName give the report class key
 * and its display name.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.sign.TradeServices;

/**
 * The merged picking list of FrmPrintCWSorting.sendPrintCW: the ticked "TBNo`PrintCWAccount`CusCode`Contact"
 * values are read from the user's buffer "FrmPrintCWSorting.printCWPDF", as the page's printCWPDF does.
 */
@Component
public class PrinterTRptTranBCCW implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        // The buffer is opened in try-with-resources, so it is closed both on return and when the
        // service call throws.
        try (MemoryBuffer buffPrint = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmPrintCWSorting.printCWPDF")) {
            ArrayList<String> items = JsonTool.fromJson(buffPrint.getString("items"), ArrayList.class, String.class);
            DataSet dataIn = new DataSet();
            for (String arr : items) {
                // split drops trailing empty parts, so "N1`A1`C1`" gives three parts and an empty
                // Contact_. An entry with fewer than three parts throws when it is indexed.
                String[] item = arr.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", item[0]);
                // PrintCWAccount_ is set on the head, not on the row, so each entry overwrites it
                // and the last entry's account is the one sent.
                dataIn.head().setValue("PrintCWAccount_", item[1]);
                dataIn.setValue("CusCode_", item[2]);
                dataIn.setValue("Contact_", item.length > 3 ? item[3] : "");
            }
            return TradeServices.TAppTranBC.getMergePrintCWData.callLocal(handle, dataIn).elseThrow();
        }
    }

    @Override
    public String getRptClass() {
        return "TRptTranBCCW";
    }

    @Override
    public String getRptName() {
        return Lang.as("拣货单");
    }

}
