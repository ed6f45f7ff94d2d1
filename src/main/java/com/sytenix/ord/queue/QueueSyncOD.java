/*
 * Consumes sales-order sync messages keyed by an upstream order number, status and sync code, and
 * mirrors that upstream order as a local order. When a local order already holds that number in
 * ManageNo_, only a status of 0 acts on it: the local order is un-approved if needed, voided, and
 * its ManageNo_ cleared. Otherwise, the publisher info for the sync code gives the upstream corp
 * and token. Through these, the remote ApiTranOD supplies head and body rows, which are checked
 * against local customers, parts and warehouses. They are then appended as a new order inside a
 * transaction and approved. Outcomes are reported to the current user by message, and the queue
 * result is ok.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.RemoteProxy;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import com.sytenix.ord.forms.TFrmTranOD;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranOD;

@Component
@Description("销售订单同步队列")
public class QueueSyncOD extends AbstractDataRowQueue {

    @Override
    public StateMessage execute(IHandle iHandle, DataRow data, MessageProps messageProps) {
        String tbNo = data.getString("TBNo_");
        int status = data.getInt("Status_");
        String syncCode = data.getString("sync_code_");

        // 如果记录不存在，只能新增不能取消
        EntityOne<OrdHeadEntity> entityOne = EntityOne.open(iHandle, OrdHeadEntity.class, where -> where.eq("ManageNo_", tbNo));
        // Only status 1 can create an order. For example, a status-0 cancel for an order that was
        // never synced is acknowledged with nothing to do.
        if (entityOne.isEmpty() && status != 1)
            return SimpleMessage.ok();

        // The subject is built before the try so that both the failure notice and the success
        // notice can use it.
        var subject = Lang.as("销售订单同步-") + tbNo;
        try {
            //  同步订单已存在 ，且状态一致，直接退出
            if (entityOne.isPresent()) {
                var ordhE = entityOne.get();
                // A local copy already exists, so the order is not re-created. Only a status of 0
                // goes on to void it.
                if (status != 0)
                    return SimpleMessage.ok();

                //  同步单取消
                if (status == 0) {
                    // cusTbNo is the local order's own number, which the status calls and the
                    // ManageNo_ reset address. tbNo stays the upstream number.
                    String cusTbNo = ordhE.getTBNo_();
                    //   如果当前同步订单已生效，则先撤销生效，再作废，并清除合并单号
                    if (ordhE.getStatus_() == 1) {
                        // For an approved order, the first call sets status 0, the incoming value,
                        // to withdraw approval, and the second sets -1 to void it. isOkElseThrow
                        // turns a refusal into an exception, which is caught below and reported by
                        // message.
                        TradeServices.TAppTranOD.update_status.callLocal(iHandle, DataRow.of(
                                        "TBNo_", cusTbNo, //下游订单
                                        "Status_", status))
                                .isOkElseThrow();
                        TradeServices.TAppTranOD.update_status.callLocal(iHandle, DataRow.of(
                                        "TBNo_", cusTbNo, //下游订单
                                        "Status_", -1))
                                .isOkElseThrow();
                        // Clearing ManageNo_ detaches the voided order from the upstream number. A
                        // later message for tbNo then no longer finds it in the lookup above, so a
                        // status-1 message would create a fresh copy.
                        EntityOne.open(iHandle, OrdHeadEntity.class, cusTbNo).update(item -> {
                            item.setManageNo_("");
                        });
                    }
                    //  如果当前同步订单未生效，直接作废，并清除合并单号
                    else if (ordhE.getStatus_() == 0) {
                        // An unapproved order needs no withdrawal and is voided directly.
                        TradeServices.TAppTranOD.update_status.callLocal(iHandle, DataRow.of(
                                        "TBNo_", cusTbNo, //下游订单
                                        "Status_", -1))
                                .isOkElseThrow();
                        EntityOne.open(iHandle, OrdHeadEntity.class, cusTbNo).update(item -> {
                            item.setManageNo_("");
                        });
                    }
                    // A local order in any other status is left unchanged, and the message is
                    // still acknowledged.
                    return SimpleMessage.ok();
                }
            }

            //  上游订单信息
            DataSet dataSet = CspServer.target(ApiMenuSyncSet.class).getPublisherInfo(iHandle, TFrmTranOD.class.getSimpleName(), syncCode);
            // If no publisher is registered for this sync code, processing ends here without
            // sending any notice.
            if (dataSet.eof()) {
                return SimpleMessage.ok();
            }

            //  查询上游订单详情
            var gift = new ErpServer(dataSet.getString("corp_no_"));
            gift.setTargetToken(dataSet.getString("sync_token_"));
            var ordInfo = new RemoteProxy().server(gift).target(ApiTranOD.class);
            DataSet ordH = ordInfo.getOrdH(iHandle, DataRow.of("TBNo_", tbNo));
            if (ordH.eof()) {
                throw new DataValidateException(String.format(Lang.as("找不到上游销售订单 %s"), tbNo));
            }
            String cusCode = ordH.getString("CusCode_");

            // Body rows are requested with this corp as CusCorpNo_. An empty CusPartCode_ on a row
            // is reported as an upstream part that has not been synced yet.
            DataSet ordB = ordInfo.getOrdB(iHandle, DataRow.of("TBNo_", tbNo, "CusCorpNo_", iHandle.getCorpNo()));
            if (ordB.eof()) {
                throw new DataValidateException(String.format(Lang.as("找不到上游销售订单 %s 单身明细"), tbNo));
            }

            //  检查上游料号是否已同步
            StringBuilder errMsg = new StringBuilder();
            // Every body row is checked before anything is written, with one message collected per
            // row that lacks CusPartCode_. A single exception therefore lists all unsynced parts,
            // with the messages joined without separators.
            while (ordB.fetch()) {
                if (Utils.isEmpty(ordB.getString("CusPartCode_"))) {
                    errMsg.append(String.format(Lang.as("上游成品料号 %s 还未同步"), ordB.getString("PartCode_")));
                }
            }
            //  错误信息
            if (!Utils.isEmpty(errMsg.toString())) {
                throw new DataValidateException(errMsg.toString());
            }


            //  取部门信息
            DataSet dataTB = AdminServices.TAppTBOptions.DeptDefault.callLocal(iHandle, DataRow.of(
                            "TB_", TBType.OD.name(),
                            "TBName_", Lang.as("销售订单")))
                    .elseThrow();


            //  部分基础信息
            EntityOne<CusInfoEntity> entityCus = EntityOne.open(iHandle, CusInfoEntity.class, cusCode);
            // The upstream order's customer code is used locally unchanged, so it must already
            // exist in CusInfo.
            if (entityCus.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("客户代码 %s 还未同步"), cusCode));
            }
            CusInfoEntity cusInfo = entityCus.get();
            // These two options decide fields below. SalesValueByCusInfo takes the salesperson
            // from the customer instead of the current user, and the FrmCurrencyRate menu takes
            // the currency from the customer instead of the default currency.
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(iHandle);
            boolean orderMenu = CusMenus.isOrderMenu(iHandle, "FrmCurrencyRate");
            CurrencyRate cRate = SpringBean.get(CurrencyRate.class);

            // Warehouse lookups for the head WHCode_ and for each body CWCode_ share this batch
            // cache.
            BatchCache<StockCWListEntity> cwBatch = EntityQuery.findBatch(iHandle, StockCWListEntity.class);

            // This stays empty unless the append inside the transaction returns a number, and that
            // number gates the approval step.
            String ordNo = "";
            //  开启事务
            try (Transaction tx = new Transaction(iHandle)) {
                //   主档数据
                DataSet dataHB = new DataSet();
                DataRow headHB = dataHB.head();
                headHB.setValue("TB_", TBType.OD.name());
                headHB.setValue("TBDate_", ordH.getFastDate("TBDate_"));
                // The order is created as status 0 and is approved only after the transaction
                // commits.
                headHB.setValue("Status_", 0); //  新增状态
                headHB.setValue("Final_", false);
                headHB.setValue("ManageNo_", tbNo);     // 对方的合并单号，相当于自己的外部单号
                headHB.setValue("CusCode_", cusCode); // 客户代码
                headHB.setValue("RecCode_", cusCode); // 客户代码
                headHB.setValue("DeptCode_", dataTB.head().getString("DeptCode_")); // 引用部门
                headHB.setValue("SalesCode_", salesValueByCusInfo ? cusInfo.getSalesCode_() : iHandle.getUserCode()); // 业务员
                headHB.setValue("PayType_", ordH.getInt("PayType_"));
                // The upstream warehouse code is used as is, so it must exist locally.
                Optional<StockCWListEntity> headCW = cwBatch.get(ordH.getString("WHCode_"));
                if (headCW.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("下游仓别 %s 不存在！"), ordH.getString("WHCode_")));
                }
                headHB.setValue("WHCode_", ordH.getString("WHCode_")); // 发货仓别
                headHB.setValue("Currency_", orderMenu ? cusInfo.getCurrency_() : cRate.getDefaultCurrency(iHandle)); // 币别
                // The rate is the currency's NewRate_, or 1.0 when no currency row is found. For
                // example, an unknown currency code gives ExRate_ 1.0.
                Double exRate = EntityQuery.findOne(iHandle, CurrencyHeadEntity.class, headHB.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_)
                        .orElse(1.0);
                headHB.setValue("ExRate_", exRate); // 汇率
                headHB.setValue("Remark_", Lang.as("同步上游销售订单生成"));
                // Totals are copied from the upstream head.
                headHB.setValue("TOriAmount_", ordH.getDouble("TOriAmount_"));
                headHB.setValue("Amount_", ordH.getDouble("Amount_"));
                headHB.setValue("Tax_", ordH.getString("Tax_")); //  税种
                headHB.setValue("MakeToMK_", false);
                headHB.setValue("MakeTB_", ordH.getString("MakeTB_"));
                headHB.setValue("BoxAmount_", ordH.getDouble("BoxAmount_"));


                //  表身数据
                ordB.first();
                // Local part data supplies name, spec and units, while prices, quantities and
                // amounts come from the upstream row.
                BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(iHandle, PartinfoEntity.class);

                while (ordB.fetch()) {
                    //  判断料件存在，料件名称等信息
                    String cusPartCode = ordB.getString("CusPartCode_");
                    // The mapped code must still exist as a local part. A missing part aborts the
                    // whole order before anything is appended.
                    Optional<PartinfoEntity> part = partBatch.get(cusPartCode);
                    if (part.isEmpty()) {
                        throw new DataValidateException(String.format(Lang.as("料号 %s 不存在！"), cusPartCode));
                    }

                    PartinfoEntity partInfo = part.get();

                    //  表身
                    dataHB.append();
                    // The upstream line number It_ is kept, so local lines line up with the
                    // upstream ones.
                    dataHB.setValue("It_", ordB.getInt("It_"));
                    dataHB.setValue("PartCode_", cusPartCode);//使用被合并方
                    dataHB.setValue("Desc_", partInfo.getDesc_()); //名称
                    dataHB.setValue("Spec_", partInfo.getSpec_()); //规格
                    dataHB.setValue("Unit_", partInfo.getUnit_()); //单位
                    dataHB.setValue("Unit1_", partInfo.getBoxUnit_()); //副单位
                    dataHB.setValue("GoodUP_", ordB.getDouble("GoodUP_")); // 本币未税单价
                    dataHB.setValue("OriUP_", ordB.getDouble("OriUP_")); // 原币单价
                    dataHB.setValue("Rate1_", ordB.getDouble("Rate1_")); //与单位比率
                    dataHB.setValue("UPControl_", ordB.getInt("UPControl_")); //单据价控
                    dataHB.setValue("Num_", ordB.getDouble("Num_")); //数量
                    dataHB.setValue("SpareNum_", ordB.getDouble("SpareNum_"));
                    //仓别
                    Optional<StockCWListEntity> bodyCW = cwBatch.get(ordB.getString("CWCode_"));
                    if (bodyCW.isEmpty()) {
                        throw new DataValidateException(String.format(Lang.as("下游仓别 %s 不存在！"), ordB.getString("CWCode_")));
                    }
                    dataHB.setValue("CWCode_", ordB.getString("CWCode_")); // 仓别
                    dataHB.setValue("Remark_", ordB.getString("Remark_"));
                    dataHB.setValue("Discount_", ordB.getDouble("Discount_"));   //折扣率
                    //数量取仓别当前量
                    double stockNum = GetStockDetail.getStockNum(iHandle, cusPartCode, dataHB.getString("CWCode_"));
                    dataHB.setValue("CurStock_", stockNum);
                    dataHB.setValue("Num1_", ordB.getDouble("Num1_"));  //副单位数量
                    dataHB.setValue("OriAmount_", ordB.getDouble("OriAmount_"));
                    dataHB.setValue("BoxOriUP_", ordB.getDouble("BoxOriUP_"));     //  含税单价
                    dataHB.setValue("BoxOriAmount_", ordB.getDouble("BoxOriAmount_"));   //  含税金额
                    // Production and received quantities start at zero on a new order.
                    dataHB.setValue("MakeNum_", 0); //  制程单量
                    dataHB.setValue("InNum_", 0);   //  入库量
                }

                //  插入订单
                DataSet dataOrd = TradeServices.TAppTranOD.append.callLocal(iHandle, dataHB).elseThrow();

                // This is the local number assigned by append. commit is reached only after append
                // succeeds, so any validation error or failed append throws before commit.
                ordNo = dataOrd.head().getString("TBNo_");
                tx.commit();
            }

            //  订单审核
            if (Utils.isNotEmpty(ordNo))
                TradeServices.TAppTranOD.update_status.callLocal(iHandle, DataRow.of(
                        "TBNo_", ordNo,
                        "Status_", 1)).isOkElseThrow();

        } catch (Exception e) {
            // Any failure, from validation to the remote calls, is reported to the current user
            // with the exception text, and the message is still acknowledged as ok.
            new MVDefaultSender(iHandle.getUserCode(), subject, String.format(Lang.as("上游销售订单 %s 同步失败：%s，请知悉！"), tbNo, e.getMessage())).send(iHandle);
            return SimpleMessage.ok();
        }

        // 消息模板
        new MVDefaultSender(iHandle.getUserCode(), subject, String.format(Lang.as("上游销售订单 %s 已同步完成"), tbNo))
                .send(iHandle);

        return SimpleMessage.ok();
    }

}
