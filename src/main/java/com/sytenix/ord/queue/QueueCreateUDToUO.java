/*
 * Turns the change order named in a queued BusinessOrderData message into its counterpart by
 * calling createUDToUO, then records the outcome on the matching BusinessOrderRecordEntity. The
 * call runs locally through TAppTranDA when the target company equals the handle's company.
 * Otherwise it goes to the target company through ErpServer, with a token from a link-card lookup
 * when one is found. execute returns true on every path, and the remark alone shows whether the
 * call failed.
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
import com.sytenix.ord.services.TAppTranDA;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranDA;

@Component
@Description("采购订单变更单转销售订单变更单")
public class QueueCreateUDToUO extends AbstractObjectQueue<BusinessOrderData> {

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

        // getTargetCorpNo() must be non-null, since equals is called on it.
        if (targetCorpNo.equals(handle.getCorpNo())) {
            TAppTranDA svrOd = SpringBean.get(TAppTranDA.class);
            svr = svrOd.createUDToUO(handle, DataRow.of("TBNo_", entity.getTbNo()));
        } else {
            // 获取相关 token
            String token = "";
            // The customer side is tried first, so when both corp numbers are set the supplier
            // lookup is skipped. For example, customer C and target T read the card for C and T
            // and take its supplier token.
            if (Utils.isNotEmpty(entity.getCusTargetCorpNo())) {
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", entity.getCusTargetCorpNo(), "SupCorpNo_", targetCorpNo));
                token = dataOut.eof() ? "" : dataOut.getString("SupUserToken_");
            } else if (Utils.isNotEmpty(entity.getSupTargetCorpNo())) {
                // Here the target sits in the customer slot and the customer-side token is read.
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", targetCorpNo, "SupCorpNo_", entity.getSupTargetCorpNo()));
                token = dataOut.eof() ? "" : dataOut.getString("CusUserToken_");
            }
            // A blank token, whether because no corp number was set, no card row was found or the
            // field was empty, falls back to the tokenless call.
            if (Utils.isNotEmpty(token)) {
                ErpServer erpServer = new ErpServer(targetCorpNo);
                erpServer.setTargetToken(token);
                svr = new RemoteProxy()
                        .server(erpServer)
                        .target(ApiTranDA.class)
                        .createUDToUO(handle, DataRow.of("TBNo_", entity.getTbNo()));
            } else {
                svr = ErpServer.target(ApiTranDA.class, targetCorpNo).createUDToUO(handle, DataRow.of("TBNo_", entity.getTbNo()));
            }
        }
        // The record is matched on order number, target company and the OD type. Without a match,
        // the result is not stored.
        var entityBus = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("order_no_", entity.getTbNo());
            where.eq("target_corp_no_", targetCorpNo);
            where.eq("tb_", TBType.OD.name());
        });
        if (entityBus.isEmpty()) {
            return true;
        }
        // A failure stores its message as the remark. Success clears the remark, so a later good
        // run erases a previous error.
        if (svr.isFail()) {
            String message = svr.message();
            entityBus.update(item -> item.setRemark_(message));
        } else {
            entityBus.update(item -> item.setRemark_(""));
        }
        return true;
    }
}
