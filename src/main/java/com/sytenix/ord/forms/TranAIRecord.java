/*
 * Binds the shared document dataset to the TAppTranAI services by naming each operation's service.
 * Deletion goes through the modify service.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranAIRecord extends TbDataSet {

    public TranAIRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAI.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAI.append";
    }

    /**
     * Delete uses the modify service, so a deletion is sent as a modify call.
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAI.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAI.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAI.update_status";
    }

}
