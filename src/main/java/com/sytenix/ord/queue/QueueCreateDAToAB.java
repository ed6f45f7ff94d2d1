/*
 * Converts the order named in a queued BusinessOrderData message by calling createDAToAB with its
 * TBNo_, then writes the result into the matching BusinessOrderRecordEntity. The call runs through
 * the local TAppTranDA bean when the target company is the handle's own company. Otherwise it goes
 * to the target company through ErpServer, with a token from a link-card lookup when one is found.
 * The returned DataSet is the only state carried into the record update, and execute returns true
 * on every path, including a failed conversion.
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
@Description("采购订单转进货单")
public class QueueCreateDAToAB extends AbstractObjectQueue<BusinessOrderData> {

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

        // getTargetCorpNo() must be non-null because equals is called on it.
        if (targetCorpNo.equals(handle.getCorpNo())) {
            TAppTranDA svrOd = SpringBean.get(TAppTranDA.class);
            svr = svrOd.createDAToAB(handle, DataRow.of("TBNo_", entity.getTbNo()));
        } else {
            // 获取相关 token
            String token = "";
            // The customer side is checked first, so if both corp numbers are set only this lookup
            // runs. For example, with customer C and target T the card for C and T is read, and
            // its supplier token is used.
            if (Utils.isNotEmpty(entity.getCusTargetCorpNo())) {
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", entity.getCusTargetCorpNo(), "SupCorpNo_", targetCorpNo));
                token = dataOut.eof() ? "" : dataOut.getString("SupUserToken_");
            } else if (Utils.isNotEmpty(entity.getSupTargetCorpNo())) {
                // The reverse pairing puts the target in the customer slot and reads the
                // customer-side token instead.
                DataSet dataOut = CspServer.target(ApiLinkCard.class)
                        .getLinkCard(handle, DataRow.of("CusCorpNo_", targetCorpNo, "SupCorpNo_", entity.getSupTargetCorpNo()));
                token = dataOut.eof() ? "" : dataOut.getString("CusUserToken_");
            }
            // An empty token can mean neither corp number was set, no card row was found, or the
            // token field was blank. All three cases use the tokenless call below.
            if (Utils.isNotEmpty(token)) {
                ErpServer erpServer = new ErpServer(targetCorpNo);
                erpServer.setTargetToken(token);
                svr = new RemoteProxy()
                        .server(erpServer)
                        .target(ApiTranDA.class)
                        .createDAToAB(handle, DataRow.of("TBNo_", entity.getTbNo()));
            } else {
                svr = ErpServer.target(ApiTranDA.class, targetCorpNo).createDAToAB(handle, DataRow.of("TBNo_", entity.getTbNo()));
            }
        }
        // The record is matched on order number, target company and the DA type. If no record
        // matches, the outcome is not stored anywhere.
        var entityBus = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("order_no_", entity.getTbNo());
            where.eq("target_corp_no_", targetCorpNo);
            where.eq("tb_", TBType.DA.name());
        });
        if (entityBus.isEmpty()) {
            return true;
        }
        // A failure stores its message as the remark. Success clears the remark, so a later good
        // run erases an older error.
        if (svr.isFail()) {
            String message = svr.message();
            entityBus.update(item -> item.setRemark_(message));
        } else {
            entityBus.update(item -> item.setRemark_(""));
        }
        return true;
    }
}
