package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.entity.PurBatchBEntity;
import com.sytenix.ord.entity.PurBatchHEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranDA;
import site.diteng.trade.api.ApiTranUD;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Override
    public DataSet createUDToUO(IHandle handle, DataRow headIn) {
        String tbNo_UO = "";
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            // 1、变更单的业务单号
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                throw new DataValidateException(Lang.as("业务单号不允许为空！"));
            // 2、查询业务单
            var entityBusUO = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            var busUOItem = entityBusUO.get();
            if (entityBusUO.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            // A filled order number means a sales change order was already created for this
            // record, so a second one is refused.
            if (Utils.isNotEmpty(busUOItem.getTb_no_()))
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在销售订单变更单 %s，不允许重复生成！"), handle.getCorpNo(), busUOItem.getTb_no_()));
            autoConfirm = busUOItem.getAuto_confirm_();
            // 3、查询上游变更单
            var entityBusUD = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo, String.valueOf(busUOItem.getIt_() - 1));
            if (entityBusUD.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, busUOItem.getIt_() - 1));
            var busUDItem = entityBusUD.get();
            var tbNo_UD = busUDItem.getTb_no_();
            if (Utils.isEmpty(tbNo_UD))
                throw new DataValidateException(Lang.as("采购订单变更单不存在！"));
            // 4、查询父关联业务单
            var parentOrderNo = busUDItem.getParent_order_no_();
            var entityParent = EntityMany.open(handle, BusinessOrderRecordEntity.class, parentOrderNo);
            if (entityParent.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 不存在！"), parentOrderNo));
            // 判断是否存在销售订单单号
            var listOD = entityParent.stream()
                    .filter(f -> handle.getCorpNo().equals(f.getTarget_corp_no_()) && TBType.OD.name().equals(f.getTb_()))
                    .toList();
            if (listOD.size() == 0)
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), parentOrderNo, handle.getCorpNo()));
            // 5、查询销售订单
            var busODItem = listOD.get(0);
            // The parent business records are checked before any sales order data is read.
            SvrBusinessOrder.checkParent(handle, entityParent);
            String cusCode = busODItem.getCus_code_();
            // 交易单号
            var tbNo_OD = busODItem.getTb_no_();
            if (Utils.isEmpty(tbNo_OD))
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            var entityODH = EntityOne.open(handle, OrdHeadEntity.class, tbNo_OD);
            // Unlike the other checks, a missing sales order returns a failed data set without
            // throwing, and the transaction closes without commit.
            if (entityODH.isEmpty())
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), tbNo_OD));
            var itemODH = entityODH.get();
            if (itemODH.getStatus_() != 1)
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", tbNo_OD)));
            // 销售订单明细
            var entityODB = EntityMany.open(handle, OrdBodyEntity.class, tbNo_OD);
            Map<String, OrdBodyEntity> ordbMap = entityODB.stream()
                    .collect(Collectors.toMap(k -> k.getCusPurNo_() + "`" + k.getCusPurIt_(), v -> v));
            if (Utils.isEmpty(cusCode))
                cusCode = itemODH.getCusCode_();
            String finalCusCode = cusCode;
            String vineCorpNo = busUDItem.getTarget_corp_no_();
            // 客户资料
            Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
            if (cus.isEmpty())
                throw new DataValidateException(String.format(Lang.as("客户 %s 不存在！"), cusCode));
            // 从下游账套获取采购订单变更单
            ApiTranUD apiTranUD = ErpServer.target(ApiTranUD.class, vineCorpNo);
            DataSet dsUD = apiTranUD.downloadUD(handle, DataRow.of("TBNo_", tbNo_UD));
            if (dsUD.isFail())
                throw new DataValidateException(dsUD.message());

            // The downstream status is compared with the enum position of the effective state, so
            // reordering that enum changes this check.
            if (dsUD.head().getInt("status_") != TBStatusEnum.已生效.ordinal())
                throw new DataValidateException(Lang.as(String.format("下游 %s 的采购订单变更单 %s 未生效，无法转单！", vineCorpNo, tbNo_UD)));

            var dsUO = new DataSet();
            var head = dsUO.head();
            head.setValue("CusCode_", cusCode);
            head.setValue("order_no_", tbNo);
            // New lines are numbered on from the current line count, so with 5 order lines the
            // first added line gets 6; this assumes existing line numbers run from 1 without gaps.
            int i = entityODB.size();
            while (dsUD.fetch()) {
                var purNo = dsUD.getString("pur_no_");
                var purIt = dsUD.getInt("pur_it_");
                String key = purNo + "`" + purIt;
                dsUO.append();
                // 若已存在，表示为修改
                if (ordbMap.containsKey(key)) {
                    var itemOrdb = ordbMap.get(key);
                    dsUO.setValue("order_no_", tbNo_OD);
                    dsUO.setValue("order_it_", itemOrdb.getIt_());
                    dsUO.setValue("part_code_", itemOrdb.getPartCode_());
                    dsUO.setValue("num_", itemOrdb.getNum_());
                    dsUO.setValue("ori_up_", itemOrdb.getOriUP_());
                    dsUO.setValue("change_type_", OrderChangeB.OrderChangeType.修改);
                } else {
                    // A purchase line with no matching order line becomes an added line, and its
                    // part code is resolved from the supplier, customer and downstream book.
                    var part = searchPart(handle, dsUD.head().getString("sup_code_"), cusCode, vineCorpNo, dsUD.getString("new_part_code_"), new DataSet());
                    dsUO.setValue("order_no_", tbNo_OD);
                    dsUO.setValue("order_it_", ++i);
                    dsUO.setValue("change_type_", OrderChangeB.OrderChangeType.新增);
                    dsUO.setValue("new_part_code_", part.getString("Code_"));
                }
                dsUO.setValue("new_num_", dsUD.getDouble("num_"));
                dsUO.setValue("new_ori_up_", dsUD.getDouble("ori_up_"));
            }


            var svr = SpringBean.get(SvrTranUO.class);
            var svr1 = svr.appendHeadAndBody(handle, dsUO);
            if (svr1.isFail())
                throw new DataValidateException(svr1.message());
            tbNo_UO = svr1.head().getString("tb_no_");
            String uoNo = tbNo_UO;
            // 回写业务单的销售订单变更单号
            entityBusUO.update(item -> {
                item.setTb_no_(uoNo);
                if (Utils.isEmpty(item.getCus_code_())) {
                    item.setCus_code_(finalCusCode);
                    item.setCus_name_(cus.get().getShortName_());
                }
            });
            // The sales change order and the write-back are committed together; confirmation runs
            // after the commit and outside the transaction.
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        // 若需要自动确认
        if (Utils.isNotEmpty(tbNo_UO) && autoConfirm) {
            var svr = TradeServices.SvrTranUO.update_status;
            ServiceSign svr2 = svr.callLocal(handle, DataRow.of("TBNo_", tbNo_UO, "Status_", 1));
            if (svr2.isFail())
                return new DataSet().setMessage(svr2.message());
        }
        return new DataSet().setOk();
    }

    @Override
    public DataSet getPurH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("单号不允许为空！"));
        return EntityOne.open(handle, PurHeadEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    public DataSet downloadDA(IHandle handle, DataRow headIn) {
        // The inner download reads its order number from this service's own input, so the number
        // is copied there first.
        dataIn().head().setValue("TBNo_", headIn.getString("TBNo_"));
        try {
            download();
        } catch (DataValidateException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        var entityB = EntityMany.open(handle, PurBatchBEntity.class, headIn.getString("TBNo_"));
        dataOut().first();
        // Each returned line gets the total already put into batches for its line number, summed
        // over all batches.
        while (dataOut().fetch()) {
            double sum = entityB.stream()
                    .filter(f -> f.getIt_() == dataOut().getInt("It_"))
                    .mapToDouble(PurBatchBEntity::getNum_)
                    .sum();
            dataOut().setValue("ConfirmOutNum_", sum);
        }
        return dataOut().setOk();
    }

    @Override
    public DataSet createQRCodeDA(IHandle handle, DataSet dataIn) {
        try (Transaction tx = new Transaction(handle)) {
            // A request with no lines is refused before any batch header is written.
            if (dataIn.eof())
                return new DataSet().setMessage(Lang.as("需要生成二维码的明细为空！"));
            var tbNo = dataIn.head().getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                return new DataSet().setMessage(Lang.as("采购单号为空！"));
            var entityH = EntityMany.open(handle, PurBatchHEntity.class, tbNo);
            // Batch numbers start at 1 and then run one past the highest existing batch for this
            // purchase order.
            int lotNo = 1;
            if (entityH.isPresent()) {
                Optional<PurBatchHEntity> maxLotNo = entityH.stream()
                        .max(Comparator.comparing(PurBatchHEntity::getLot_no_));
                if (maxLotNo.isPresent()) {
                    lotNo = maxLotNo.get().getLot_no_() + 1;
                }
            }
            var itemH = new PurBatchHEntity();
            itemH.setTb_no_(tbNo);
            itemH.setLot_no_(lotNo);
            itemH.setTb_date_(new FastDate());
            itemH.setIn_status_(false);
            // The header is posted before the lines are checked; every early return below leaves
            // without commit, so the header is rolled back with them.
            entityH.post(itemH);

            var entityB = EntityMany.open(handle, PurBatchBEntity.class, tbNo);
            List<PurBatchBEntity> list = new ArrayList<>();
            while (dataIn.fetch()) {
                Integer it = dataIn.getInt("It_");
                // 查询已发货数量
                double sum = entityB.stream()
                        .filter(f -> it.equals(f.getIt_()))
                        .mapToDouble(PurBatchBEntity::getNum_)
                        .sum();
                double num = dataIn.getDouble("OutNum_");
                if (num == 0)
                    return new DataSet().setMessage(Lang.as("发货数量不允许为零！"));
                var entityPur = EntityOne.open(handle, PurBodyEntity.class, tbNo, String.valueOf(it));
                if (entityPur.isEmpty())
                    return new DataSet().setMessage(String.format(Lang.as("采购订单明细 %s-%s 不存在！"), tbNo, it));
                var purItem = entityPur.get();
                // Earlier batches plus this batch may not exceed the ordered quantity; for example
                // 60 sent plus 50 now against an order of 100 is refused.
                if (sum + num > purItem.getNum_())
                    return new DataSet().setMessage(String.format(Lang.as("已发货批次数量 %s 当前批次数量 %s，总发货数量大于采购单明细数量 %s！"), sum, num, purItem.getNum_()));
                var itemB = new PurBatchBEntity();
                itemB.setTb_no_(tbNo);
                itemB.setIt_(it);
                itemB.setLot_no_(lotNo);
                itemB.setNum_(num);
                itemB.setPart_code_(purItem.getPartCode_());
                list.add(itemB);
            }
            entityB.insert(list);
            try {
                // A failed QR code request undoes the whole batch, because the transaction is not
                // committed.
                createBatchQRCode(handle, tbNo, lotNo);
            } catch (DataValidateException e) {
                return new DataSet().setMessage(e.getMessage());
            }
            tx.commit();
            var data = new DataSet();
            data.head().setValue("lot_no_", lotNo);
            return data.setOk();
        }
    }

    /**
     * 创建采购单批次二维码
     */
    private DataRow createBatchQRCode(IHandle handle, String tbNo, int lotNo) throws DataValidateException {
        var qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", handle.getCorpNo(), "tb_no_", tbNo, "lot_no_", lotNo).json());
        qrEntity.setName_(Lang.as("采购单批次二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo + "-" + lotNo);
        qrEntity.setClass_("FrmCreateDAToAB");
        var qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            throw new DataValidateException(svrQR.message());
        }
        String qrCode = svrQR.getString("code_");
        DataRow dataRow = new DataRow();
        dataRow.setValue("qrCode", qrCode);
        // The link is built only when the service returns a code; it is the external site address
        // with "/i" added, then a dot and the code.
        if (Utils.isNotEmpty(qrCode)) {
            // 生成二维码地址
            MyConfig config = SpringBean.get(MyConfig.class);
            final String qrUrl = UrlRecord.builder(String.join("/", config.external(), "i"))
                    .build().getUrl();
            // 保存完整的二维码地址
            dataRow.setValue("qrUrl", String.join(".", qrUrl, qrCode));
        }
        return dataRow;
    }

    @Override
    public DataSet searchBatchDA(IHandle handle, DataRow headIn) {
        var tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("采购单号为空！"));
        var data = new DataSet();
        // 查询采购订单
        var entityPur = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        if (entityPur.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        data.head().setValue("TBDate_", entityPur.get().getTBDate_());
        data.head().setValue("ReceiveDate_", entityPur.get().getReceiveDate_());
        data.head().setValue("TBNo_", tbNo);

        // All batch headers of the order are added as the lines of the result, under the order
        // dates in the head.
        var entity = EntityMany.open(handle, PurBatchHEntity.class, tbNo);
        data.appendDataSet(entity.dataSet());
        return data.setOk();
    }

}
