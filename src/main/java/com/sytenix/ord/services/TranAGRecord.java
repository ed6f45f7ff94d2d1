/*
 * Maps each record operation to a TAppTranAG service name. Deletion goes to the same modify
 * service as edits, and a separate status-update service name is also offered.
 */
package com.sytenix.ord.services;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TranAGRecord extends TbDataSet {

    public TranAGRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAG.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAG.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAG.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAG.download";
    }

    public String getUpdateStatusService() {
        return "TAppTranAG.update_status";
    }
}
