/*
 * Copies an upstream company's sales bill into a local purchase receipt. It looks up the publisher
 * linked to the message's sync code and fetches the bill head and lines from that company's ERP
 * through a remote proxy. It checks that every line has a local part code, then builds the receipt
 * against the supplier linked to that company. The receipt is appended inside a transaction, and
 * its status is set to 1 after commit. The user is messaged on success or failure, and every
 * return gives ok.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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

import com.sytenix.cus.forms.TFrmCusInfo;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranBC;

@Component
@Description("销售单同步进货单队列")
public class QueueSyncBCToAB extends AbstractDataRowQueue {

    @Override
    public StateMessage execute(IHandle handle, DataRow bc, MessageProps props) {

        String tbNo = bc.getString("TBNo_");
        String syncCode = bc.getString("sync_code_");
        String subject = Lang.as("销售单同步进货单-") + tbNo;

        try {
            DataSet dataSet = CspServer.target(ApiMenuSyncSet.class).getPublisherInfo(handle,
                    TFrmCusInfo.class.getSimpleName(), syncCode);

            // No publisher for this sync code means nothing to sync: it returns ok without sending
            // either message.
            if (dataSet.eof()) {
                return SimpleMessage.ok();
            }

            // The remote calls target the publisher's corp and use its sync token.
            ErpServer server = new ErpServer(dataSet.getString("corp_no_"));
            server.setTargetToken(dataSet.getString("sync_token_"));
            ApiTranBC bcInfo = new RemoteProxy().server(server).target(ApiTranBC.class);

            DataSet bcH = bcInfo.getBCH(handle, DataRow.of("TBNo_", tbNo));
            if (bcH.eof()) {
                throw new DataValidateException(String.format(Lang.as("找不到上游销售单 %s"), tbNo));
            }
            // Asks for the lines with CusCorpNo_ set to the local corp number.
            DataSet bcB = bcInfo.getBCB(handle, DataRow.of("TBNo_", tbNo, "CusCorpNo_", handle.getCorpNo()));
            if (bcB.eof()) {
                throw new DataValidateException(String.format(Lang.as("找不到上游销售单 %s 单身明细"), tbNo));
            }

            //检查是否都上游成品料号是否都已经同步
            StringBuilder str1 = new StringBuilder();
            // Gathers every line lacking CusPartCode_ into one message before failing, so the user
            // sees all unsynced parts at once; two missing parts give two sentences joined without
            // a separator.
            while (bcB.fetch()) {
                if (Utils.isEmpty(bcB.getString("CusPartCode_"))) {
                    str1.append(String.format(Lang.as("上游成品料号 %s 还未同步"), bcB.getString("PartCode_")));
                }
            }
            if (!Utils.isEmpty(str1.toString())) {
                throw new DataValidateException(str1.toString());
            }


            //查询供应商信息
            EntityOne<SupInfoEntity> entitySup = EntityOne.open(handle, SupInfoEntity.class, sql -> {
                sql.eq("VineCorp_", dataSet.getString("corp_no_"));
            });
            // The local supplier is the one whose VineCorp_ equals the publisher's corp_no_; its
            // code fills both RecCode_ and SupCode_, and its tax rate and currency feed the head.
            if (entitySup.isEmpty()) {
                throw new DataValidateException(Lang.as("未找到对应的互联厂商"));
            }
            SupInfoEntity supInfo = entitySup.get();
            String supCode = entitySup.get().getCode_();

            CurrencyRate currencyRate = SpringBean.get(CurrencyRate.class);

            BatchCache<StockCWListEntity> cwBatch = EntityQuery.findBatch(handle, StockCWListEntity.class);

            String ordNo = "";
            // Only the append runs inside this transaction; the status update below happens after
            // commit, so a failure there leaves the receipt saved with status 0 and still reports
            // failure.
            try (Transaction tx = new Transaction(handle)) {
                var dataHB = new DataSet();
                //TODO 下游仓编单头仓别    此处采用上游出货单单头仓别

                //从bcH整理进货单单头自动生成dataHB
                var headHB = dataHB.head();
                // Both the head warehouse and each line's CWCode_ are taken from the upstream bill
                // and must already exist locally, or the sync fails.
                Optional<StockCWListEntity> headCW = cwBatch.get(bcH.getString("WHCode_"));
                if(headCW.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("下游仓别 %s 不存在！"), bcH.getString("WHCode_")));
                }
                headHB.setValue("WHCode_", bcH.getString("WHCode_"));
                headHB.setValue("RecCode_", supCode);
                headHB.setValue("SupCode_", supCode);
                headHB.setValue("PayType_", 1);
                //TODO 下游币别    此处采用菜单中币别
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    // When the FrmCurrencyRate menu is ordered, the supplier's currency is used;
                    // otherwise the default currency from CurrencyRate is used.
                    headHB.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headHB.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                }
                //TODO 下游单头税率    此处采用供应商档案中税率
                headHB.setValue("TaxRate_", supInfo.getTaxRate_());

                //TODO 下游汇率    此处采用币种表中汇率
                headHB.setValue("ExRate_", EntityQuery.findOne(handle,
                                CurrencyHeadEntity.class, headHB.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1d));

                // The exchange rate above falls back to 1 when no currency head matches Currency_;
                // totals start at zero, status at 0, and SupBCNo_ links the receipt to the
                // upstream bill.
                headHB.setValue("Tax_", 0);
                headHB.setValue("TOriAmount_", 0);
                headHB.setValue("Status_", 0);
                headHB.setValue("TBDate_", new FastDate());
                headHB.setValue("IsReturn_", false);
                headHB.setValue("Final_", false);
                headHB.setValue("SupBCNo_", tbNo);
                headHB.setValue("FastMail_", bcH.getString("FastMail_"));
                headHB.setValue("Logistics_", bcH.getString("Logistics_"));

                //从bcB整理进货单单身自动生成dataHB
                bcB.first();
                // bcB was rewound just above because the validation loop had already walked it to
                // the end.
                BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
                while (bcB.fetch()) {
                    // The local part is the line's CusPartCode_, and the upstream PartCode_ is
                    // kept in SupPart_; description, spec and units come from the local part
                    // record.
                    String cusPartCode = bcB.getString("CusPartCode_");
                    Optional<PartinfoEntity> part = partBatch.get(cusPartCode);
                    if (part.isEmpty()) {
                        throw new DataValidateException(String.format(Lang.as("料号 %s 不存在！"), cusPartCode));
                    }
                    PartinfoEntity partInfo = part.get();
                    dataHB.append();
                    dataHB.setValue("It_", bcB.getInt("It_"));
                    dataHB.setValue("PartCode_", cusPartCode);
                    dataHB.setValue("SupPart_", bcB.getString("PartCode_"));
                    dataHB.setValue("Desc_", partInfo.getDesc_());
                    dataHB.setValue("Spec_", partInfo.getSpec_());
                    //TODO 单位    可直接采用上游单位？或者采用下游供应商料件档案中采购单位
                    dataHB.setValue("Unit_", partInfo.getUnit_());
                    dataHB.setValue("Unit1_", partInfo.getBoxUnit_());

                    // Prices, rate, quantities and amounts are copied unchanged from the upstream
                    // line.
                    dataHB.setValue("GoodUP_", bcB.getDouble("GoodUP_"));
                    dataHB.setValue("OriUP_", bcB.getDouble("OriUP_"));
                    dataHB.setValue("Rate1_", bcB.getDouble("Rate1_"));
                    dataHB.setValue("UPControl_", bcB.getInt("UPControl_"));
                    dataHB.setValue("Num_", bcB.getDouble("Num_"));
                    dataHB.setValue("SpareNum_", bcB.getDouble("SpareNum_"));

                    //TODO 下游仓级采用上游出货单中仓别
                    Optional<StockCWListEntity> bodyCW = cwBatch.get(bcB.getString("CWCode_"));
                    if(bodyCW.isEmpty()) {
                        throw new DataValidateException(String.format(Lang.as("下游仓别 %s 不存在！"), bcB.getString("CWCode_")));
                    }
                    dataHB.setValue("CWCode_", bcB.getString("CWCode_"));

                    dataHB.setValue("Remark_", bcB.getString("Remark_"));
                    dataHB.setValue("Discount_", bcB.getDouble("Discount_"));
                    dataHB.setValue("Num1_", bcB.getDouble("Num1_"));
                    dataHB.setValue("OriAmount_", bcB.getDouble("OriAmount_"));
                    dataHB.setValue("BoxOriUP_", bcB.getDouble("BoxOriUP_"));
                    dataHB.setValue("BoxOriAmount_", bcB.getDouble("BoxOriAmount_"));
                    // SupBCNo_ and SupBCIt_ tie each receipt line to its upstream bill and line
                    // number.
                    dataHB.setValue("SupBCNo_", tbNo);
                    dataHB.setValue("SupBCIt_", bcB.getInt("It_"));
                }

                //调用TAppTranAB新增进货单
                var dataOrd = StockServices.TAppTranAB.append.callLocal(handle, dataHB).elseThrow();

                //提交单据
                ordNo = dataOrd.head().getString("TBNo_");
                // ordNo is set before commit, so it holds a number only when append returned one;
                // an exception before this point leaves it empty and jumps to the catch.
                tx.commit();
            }

            // Posts the committed receipt by setting status 1, and is skipped if append returned
            // no number.
            if (Utils.isNotEmpty(ordNo))
                StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("TBNo_",
                        ordNo, "Status_", 1)).isOkElseThrow();

        } catch (Exception e) {
            // Any failure, from the remote calls through to the status update, is reported to the
            // user as a message with the bill number and error text, and the method still returns
            // ok.
            new MVDefaultSender(handle.getUserCode(), subject,
                    String.format(Lang.as("上游销售单同步进货单 %s 同步失败：%s，请知悉！"), tbNo, e.getMessage())).send(handle);
            return SimpleMessage.ok();
        }

        new MVDefaultSender(handle.getUserCode(), subject,
                String.format(Lang.as("上游销售单同步进货单 %s 已同步完成"), tbNo)).send(handle);
        return SimpleMessage.ok();
    }
}
