/*
 * Fetches document data from a customer's own account. It takes a document number and the
 * customer's account code and calls the remote TAppTranDA download service under a token bound to
 * that account. It returns the remote result dataset as the output.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.sign.TradeServices;

@Component
public class SvrSearchCusDAModifyExport
        extends CustomEntityService<SvrSearchCusDAModifyExport.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    public static class HeadInEntity extends CustomEntity {
        /**
         * Both fields are declared non-nullable; cusCorpNo selects the account the remote call
         * runs against.
         */
        @Column(name = "单号", nullable = false)
        String TBNo_;
        @Column(name = "客户账套", nullable = false)
        String cusCorpNo;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws DataException {
        // elseThrow turns a failed remote result into an exception instead of returning it.
        DataSet headOut = TradeServices.TAppTranDA.download.callRemote(new RemoteToken(handle, headIn.cusCorpNo),
                DataRow.of("TBNo_", headIn.TBNo_)).elseThrow();
        return headOut;
    }
}
