/*
 * Supplies the TAppTranOD service names that the inherited TbDataSet uses to append, change,
 * delete, download and update the status of records. Each getter returns a fixed string and holds
 * no state.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TFrmTranODRecord extends TbDataSet {

    public TFrmTranODRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranOD_append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranOD.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranOD.update_status";
    }
}
