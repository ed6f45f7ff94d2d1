/*
 * Supplies the TAppTranBC service names that the inherited TbDataSet uses to append, change,
 * delete, download and update the status of records. Each getter returns a fixed string and holds
 * no state.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TFrmTranBCRecord extends TbDataSet {

    public TFrmTranBCRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBC.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBC.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBC.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBC.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranBC.update_status";
    }

}
