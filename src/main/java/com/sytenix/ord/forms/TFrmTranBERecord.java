/*
 * Supplies the TAppTranBE service names that the inherited TbDataSet uses to append, change,
 * delete, download and update the status of records. Each getter returns a fixed string and holds
 * no state.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class TFrmTranBERecord extends TbDataSet {

    public TFrmTranBERecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBE.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBE.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBE.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBE.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranBE.update_status";
    }

}
