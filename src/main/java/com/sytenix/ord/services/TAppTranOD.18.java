package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.entity.OrderChangeH;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurChangeBEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    // Turns a sales order change into a purchase order change: it checks the linked records,
    // builds the purchase change lines and saves them, then confirms the result when
    // auto-confirm is set.
    @Override
    public DataSet createUOToUD(IHandle handle, DataRow headIn) {
        String udNo = "";
        boolean autoConfirm = true;

        // Everything up to the commit runs in one transaction; a DataException thrown on the way
        // ends the call with its message instead of committing.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }

            // 业务单号对应的当前账套的采购订单变更单记录
            var entityBusUD = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.DA.name());
            });
            var busUDItem = entityBusUD.get();
            if (entityBusUD.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // A purchase change number already on the record means a change was generated before,
            // so a second run for the same business number is refused.
            if (Utils.isNotEmpty(busUDItem.getTb_no_())) {
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 已存在采购订单变更单 %s，不允许重复生成！"), handle.getCorpNo(), busUDItem.getTb_no_()));
            }
            // 如果没有设置自动生效，则不能提交生效
            autoConfirm = busUDItem.getAuto_confirm_();
            double ratio = busUDItem.getRatio_();

            // 业务单号对应的当前账套的销售订单变更单记录
            var entityBusUO = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            if (entityBusUO.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            var busUOItem = entityBusUO.get();
            String uoNo = busUOItem.getTb_no_();
            if (Utils.isEmpty(uoNo)) {
                throw new DataValidateException(Lang.as("销售订单变更单不存在！"));
            }

            // 获得销售订单，对应的采购订单
            String parentOrderNo = busUOItem.getParent_order_no_(); // 订单编号
            var entityParent = EntityMany.open(handle, BusinessOrderRecordEntity.class, parentOrderNo);
            if (entityParent.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 不存在！"), parentOrderNo));
            }
            List<BusinessOrderRecordEntity> listDA = entityParent.stream().filter(
                    f -> handle.getCorpNo().equals(f.getTarget_corp_no_()) && TBType.DA.name().equals(f.getTb_()))
                    .toList();
            if (listDA.size() == 0) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"), parentOrderNo, handle.getCorpNo()));
            }
            // Only the first purchase order record for this account set is used when several
            // match.
            var busDAItem = listDA.get(0);
            // 检查父业务单记录
            SvrBusinessOrder.checkParent(handle, entityParent);

            String supCode = busDAItem.getSup_code_();
            // 采购订单
            String daNo = busDAItem.getTb_no_();
            if (Utils.isEmpty(daNo)) {
                throw new DataValidateException(Lang.as("采购订单不存在！"));
            }
            EntityOne<PurHeadEntity> entityDAH = EntityOne.open(handle, PurHeadEntity.class, daNo);
            if (entityDAH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), daNo));
            }
            PurHeadEntity itemDAH = entityDAH.get();
            // Both the purchase order and the sales change order must have status 1 before a
            // change can be made from them.
            if (itemDAH.getStatus_().intValue() != 1) {
                throw new DataValidateException(String.format(Lang.as("采购订单 %s 未生效，无法转单！"), daNo));
            }

            // 采购订单明细
            EntityMany<PurBodyEntity> entityDAB = EntityMany.open(handle, PurBodyEntity.class, daNo);
            // Purchase lines are keyed by their source sales order number and item joined with a
            // backtick, so each sales change line can find the purchase line it came from. Two
            // purchase lines with the same source key make toMap throw IllegalStateException.
            Map<String, PurBodyEntity> purbMap = entityDAB.stream()
                    .collect(Collectors.toMap(k -> k.getODNo_() + "`" + k.getODIt_(), v -> v));
            // The supplier comes from the business record first and falls back to the purchase
            // order header.
            if (Utils.isEmpty(supCode)) {
                supCode = itemDAH.getSupCode_();
            }
            String supCode1 = supCode;

            // 销售订单变更单
            EntityOne<OrderChangeH> entityUOH = EntityOne.open(handle, OrderChangeH.class, uoNo);
            if (entityUOH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("销售订单变更单 %s 不存在！"), uoNo));
            }
            OrderChangeH itemUOH = entityUOH.get();
            if (itemUOH.getStatus_().intValue() != 1) {
                throw new DataValidateException(String.format(Lang.as("销售订单变更单 %s 未生效，无法转单！"), uoNo));
            }
            EntityMany<OrderChangeB> entityUOB = EntityMany.open(handle, OrderChangeB.class, uoNo);
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));

            DataSet dsUD = new DataSet();
            DataRow head = dsUD.head();
            head.setValue("SupCode_", supCode1);
            head.setValue("order_no_", tbNo);
            // The counter starts at the number of existing purchase lines.
            int i = entityDAB.size();
            for (var itemUOB : entityUOB) {
                String orderNo = itemUOB.getOrder_no_();
                Integer orderIt = itemUOB.getOrder_it_();
                String key = orderNo + "`" + orderIt;
                dsUD.append();
                // A sales change line with a matching purchase line becomes a modification that
                // keeps the old part, quantity and price; any other line is added as a new
                // purchase line.
                if (purbMap.containsKey(key)) {
                    PurBodyEntity itemPurb = purbMap.get(key);
                    dsUD.setValue("pur_no_", daNo); // 采购订单号
                    dsUD.setValue("pur_it_", itemPurb.getIt_()); // 采购订单项次
                    dsUD.setValue("part_code_", itemPurb.getPartCode_()); // 原部件编号
                    dsUD.setValue("num_", itemPurb.getNum_());
                    dsUD.setValue("ori_up_", itemPurb.getOriUP_());
                    dsUD.setValue("change_type_", PurChangeBEntity.PurChangeType.修改);
                } else {
                    dsUD.setValue("pur_no_", daNo); // 采购订单号
                    // New lines are numbered after the current purchase order lines: with 5
                    // existing lines, two unmatched change lines become items 6 and 7.
                    dsUD.setValue("pur_it_", ++i);
                    dsUD.setValue("change_type_", PurChangeBEntity.PurChangeType.新增);
                }
                dsUD.setValue("new_num_", itemUOB.getNum_());
                // The new purchase price is the sales price times the ratio stored on the purchase
                // change record, so a price of 100 with ratio 0.8 gives 80.
                dsUD.setValue("new_ori_up_", itemUOB.getPrice_() * ratio);
                dsUD.setValue("new_part_code_", itemUOB.getNew_part_code_());
            }
            SvrTranUD svr = SpringBean.get(SvrTranUD.class);
            DataSet svr1 = svr.appendHeadAndBody(handle, dsUD);
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.message());
            }
            udNo = svr1.head().getString("tb_no_");

            // 变更单写回业务单
            String udNo1 = udNo;
            entityBusUD.update(item -> {
                item.setTb_no_(udNo1);
                // 业务表中已有供应商时不再赋值，否则写入当前供应商
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode1);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        // 如果设置了自动生效，调用采购变更单的生效服务
        if (Utils.isNotEmpty(udNo) && autoConfirm) {
            ServiceSign svr2 = TradeServices.SvrTranUD.update_status.callLocal(handle,
                    DataRow.of("tb_no_", udNo, "status_", TBStatusEnum.已生效.ordinal()));
            if (svr2.isFail()) {
                return new DataSet().setMessage(svr2.message());
            }
        }

        return new DataSet().setOk();
    }
}
