/*
 * Converts the order named in a queued BusinessOrderData message by calling createODToBC, then
 * records the outcome on the matching BusinessOrderRecordEntity. The work runs locally through
 * TAppTranOD when the target company equals the handle's company. Otherwise it goes to the target
 * company through ErpServer, carrying a token from a link-card lookup when one is found. execute
 * returns true on every path, and only the remark shows a failure.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.RemoteProxy;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ord.queue.data.BusinessOrderData;
import com.sytenix.ord.services.TAppTranOD;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranOD;

@Component
@Description("销售订单转销售单")
public class QueueCreateODToBC extends AbstractObjectQueue<BusinessOrderData> {

    /**
     * Returns the payload type, matching the generic argument given to AbstractObjectQueue.
     */
    public Class<BusinessOrderData> getClazz() {
        return BusinessOrderData.class;
    }

    @Override
    public boolean execute(IHandle handle, BusinessOrderData entity, MessageProps props) {
        String targetCorpNo = entity.getTargetCorpNo();
        DataSet svr = new DataSet();
        // The target corp number must be non-null, because equals is called on it.
        if (targetCorpNo.equals(handle.getCorpNo())) {
            TAppTranOD svrOd = SpringBean.get(TAppTranOD.class);
            svr = svrOd.createODToBC(handle, DataRow.of("TBNo_", entity.getTbNo()));
        } else {
            String token = "";
            // The customer pairing wins when both corp numbers are set. For example, customer C
            // and target T read the card for C and T and take its supplier token.
            if (Utils.isNotEmpty(entity.getCusTargetCorpNo())) {
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", entity.getCusTargetCorpNo(), "SupCorpNo_", targetCorpNo));
                token = dataOut.eof() ? "" : dataOut.getString("SupUserToken_");
            } else if (Utils.isNotEmpty(entity.getSupTargetCorpNo())) {
                // With only a supplier corp number set, the target fills the customer slot and the
                // customer-side token is read.
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", targetCorpNo, "SupCorpNo_", entity.getSupTargetCorpNo()));
                token = dataOut.eof() ? "" : dataOut.getString("CusUserToken_");
            }
            // Neither corp number being set, no card row, or a blank token field all lead to the
            // tokenless call.
            if (Utils.isNotEmpty(token)) {
                ErpServer erpServer = new ErpServer(targetCorpNo);
                erpServer.setTargetToken(token);
                svr = new RemoteProxy()
                        .server(erpServer)
                        .target(ApiTranOD.class)
                        .createODToBC(handle, DataRow.of("TBNo_", entity.getTbNo()));
            } else {
                svr = ErpServer.target(ApiTranOD.class, targetCorpNo).createODToBC(handle, DataRow.of("TBNo_", entity.getTbNo()));
            }
        }
        // The record is matched on order number, target company and the OD type. If none is found,
        // the result is not saved.
        var entityBus = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("order_no_", entity.getTbNo());
            where.eq("target_corp_no_", targetCorpNo);
            where.eq("tb_", TBType.OD.name());
        });
        if (entityBus.isEmpty()) {
            return true;
        }
        // A failure stores its message as the remark. Success blanks the remark, so a successful
        // retry removes an old error.
        if (svr.isFail()) {
            String message = svr.message();
            entityBus.update(item -> item.setRemark_(message));
        } else {
            entityBus.update(item -> item.setRemark_(""));
        }
        return true;
    }
}
