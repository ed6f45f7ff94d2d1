/*
 * Binds the shared document dataset to the TAppTranAB services by naming each operation's service.
 * Deletion goes through the modify service.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranABRecord extends TbDataSet {

    public TranABRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAB.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAB.append";
    }

    /**
     * Delete uses the modify service, so a deletion is sent as a modify call.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAB.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAB.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAB.update_status";
    }

}
