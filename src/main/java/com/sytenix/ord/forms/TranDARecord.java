package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

/**
 * Binds the shared document dataset to the TAppTranDA services by naming each operation's service.
 * Deletion goes through the modify service.
 */
public class TranDARecord extends TbDataSet {

    public TranDARecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranDA.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranDA.append";
    }

    /**
     * Delete uses the modify service, so a deletion is sent as a modify call.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranDA.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranDA.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranDA.update_status";
    }

}
