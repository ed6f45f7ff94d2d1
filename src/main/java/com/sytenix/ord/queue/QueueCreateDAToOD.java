/*
 * Converts the order named in a queued BusinessOrderData message by calling createDAToOD, then
 * writes the result into the matching business order record. The call runs locally through
 * TAppTranDA when the target company is the handle's company. Otherwise it goes through ErpServer,
 * using a supplier token from the link card when one exists. execute returns true whether or not
 * the conversion succeeded.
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
@Description("采购订单转销售订单")
public class QueueCreateDAToOD extends AbstractObjectQueue<BusinessOrderData> {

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
        // targetCorpNo must be non-null here, since equals is called on it.
        if (targetCorpNo.equals(handle.getCorpNo())) {
            TAppTranDA svrOd = SpringBean.get(TAppTranDA.class);
            svr = svrOd.createDAToOD(handle, DataRow.of("TBNo_", entity.getTbNo()));
        } else {
            // Only the customer pairing is looked up here, even when getCusTargetCorpNo() is
            // empty; getSupTargetCorpNo() is never consulted.
            String cusTargetCorpNo = entity.getCusTargetCorpNo();
            DataSet dataOut = CspServer.target(ApiLinkCard.class)
                    .getLinkCard(handle, DataRow.of("CusCorpNo_", cusTargetCorpNo, "SupCorpNo_", targetCorpNo));
            // Either no card row or a blank SupUserToken_ selects the tokenless call. Otherwise
            // the token is attached to a new ErpServer for the target company.
            if (dataOut.eof() || Utils.isEmpty(dataOut.getString("SupUserToken_"))) {
                svr = ErpServer.target(ApiTranDA.class, targetCorpNo).createDAToOD(handle, DataRow.of("TBNo_", entity.getTbNo()));
            } else {
                ErpServer erpServer = new ErpServer(targetCorpNo);
                erpServer.setTargetToken(dataOut.getString("SupUserToken_"));
                svr = new RemoteProxy()
                        .server(erpServer)
                        .target(ApiTranDA.class)
                        .createDAToOD(handle, DataRow.of("TBNo_", entity.getTbNo()));
            }
        }
        // The record is matched on order number, target company and the OD type. A missing record
        // means the result is dropped.
        var entityBus = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("order_no_", entity.getTbNo());
            where.eq("target_corp_no_", targetCorpNo);
            where.eq("tb_", TBType.OD.name());
        });
        if (entityBus.isEmpty()) {
            return true;
        }
        // A failure stores its message as the remark. Success resets the remark to empty, clearing
        // any earlier error.
        if (svr.isFail()) {
            String message = svr.message();
            entityBus.update(item -> item.setRemark_(message));
        } else {
            entityBus.update(item -> item.setRemark_(""));
        }
        return true;
    }
}
