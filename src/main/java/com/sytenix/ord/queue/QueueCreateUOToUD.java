/*
 * Turns the change order named in a queued BusinessOrderData message into its counterpart by
 * calling createUOToUD, then writes the result onto the matching business order record. The call
 * runs locally through TAppTranOD when the target company is the handle's own company. Otherwise
 * it goes to the target company through ErpServer, with a token from a link-card lookup when one
 * is found. execute returns true on every path, including a failed conversion, which only shows up
 * in the remark.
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
@Description("销售订单变更单转采购订单变更单")
public class QueueCreateUOToUD extends AbstractObjectQueue<BusinessOrderData> {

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
        // targetCorpNo must be non-null, because equals is called on it.
        if (targetCorpNo.equals(handle.getCorpNo())) {
            TAppTranOD svrOd = SpringBean.get(TAppTranOD.class);
            svr = svrOd.createUOToUD(handle, DataRow.of("TBNo_", entity.getTbNo()));
        } else {
            // 获取相关 token
            String token = "";
            // The customer pairing takes precedence when both corp numbers are set. For example,
            // customer C and target T read the card for C and T and use its supplier token.
            if (Utils.isNotEmpty(entity.getCusTargetCorpNo())) {
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", entity.getCusTargetCorpNo(), "SupCorpNo_", targetCorpNo));
                token = dataOut.eof() ? "" : dataOut.getString("SupUserToken_");
            } else if (Utils.isNotEmpty(entity.getSupTargetCorpNo())) {
                // Here the target fills the customer slot and the customer-side token is read.
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", targetCorpNo, "SupCorpNo_", entity.getSupTargetCorpNo()));
                token = dataOut.eof() ? "" : dataOut.getString("CusUserToken_");
            }
            // No corp number set, no card row, or an empty token field all end up on the tokenless
            // call below.
            if (Utils.isNotEmpty(token)) {
                ErpServer erpServer = new ErpServer(targetCorpNo);
                erpServer.setTargetToken(token);
                svr = new RemoteProxy()
                        .server(erpServer)
                        .target(ApiTranOD.class)
                        .createUOToUD(handle, DataRow.of("TBNo_", entity.getTbNo()));
            } else {
                svr = ErpServer.target(ApiTranOD.class, targetCorpNo).createUOToUD(handle, DataRow.of("TBNo_", entity.getTbNo()));
            }
        }
        // The record is matched on order number, target company and the DA type. If nothing
        // matches, the result is discarded.
        var entityBus = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("order_no_", entity.getTbNo());
            where.eq("target_corp_no_", targetCorpNo);
            where.eq("tb_", TBType.DA.name());
        });
        if (entityBus.isEmpty()) {
            return true;
        }
        // A failure stores its message as the remark. Success resets the remark to empty, so an
        // old error does not linger after a good run.
        if (svr.isFail()) {
            String message = svr.message();
            entityBus.update(item -> item.setRemark_(message));
        } else {
            entityBus.update(item -> item.setRemark_(""));
        }
        return true;
    }
}
