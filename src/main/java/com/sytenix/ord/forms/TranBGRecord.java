/*
 * Loads one TAppTranBG document and writes it back through the modify service with a recalculated
 * header total. open must run first, since it creates the download service and fills dataSet,
 * which the other methods use. modify, append and delete each send the header and lines through
 * the one modify service created in the constructor. updateStatus reuses the download service
 * object with the status service id.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.sign.TradeServices;

public class TranBGRecord {
    private DataSet dataSet = null;
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private AbstractForm owner = null;
    private String tbNo;
    private String message;

    public TranBGRecord(AbstractForm owner) {
        this.owner = owner;
        svr2 = new LocalService(this.owner, TradeServices.TAppTranBG.modify);

    }

    /**
     * Keeps tbNo for updateStatus and throws RuntimeException with the service message if the
     * download fails.
     */
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(owner, TradeServices.TAppTranBG.download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            throw new RuntimeException(svr1.message());
        }
        dataSet = svr1.dataOut();
        return dataSet;
    }

    /**
     * Lines keep their existing It_. TOriAmount_ is re-summed from every line's OriAmount_.
     */
    public boolean modify() {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            TOriAmount += dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    public boolean delete(String it) {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = dataSet.head().getDouble("TOriAmount_");
        int It = 1;
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.getString("It_").equals(it)) {
                TOriAmount -= dataSet.getDouble("OriAmount_");
                continue;
            }
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            svr2.dataIn().setValue("It_", It++);
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    /**
     * Renumbers It_ from each row's recNo and re-sums the total.
     */
    public boolean append() {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            svr2.dataIn().setValue("It_", dataSet.recNo());
            TOriAmount += dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    public boolean updateStatus(int status) {
        svr1.setService(TradeServices.TAppTranBG.update_status.id());
        svr1.dataIn().head().setValue("Status_", status);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        boolean result = svr1.exec();
        this.message = svr1.message();
        return result;
    }


    /**
     * Returns the updateStatus message once one exists, and otherwise the modify service's
     * message.
     */
    public String getMessage() {
        return message == null ? svr2.message() : message;
    }

    /**
     * Falls back to the modify service's output when open was never called.
     */
    public DataSet dataSet() {
        if (dataSet == null) {
            dataSet = svr2.dataOut();
        }
        return dataSet;
    }
}
