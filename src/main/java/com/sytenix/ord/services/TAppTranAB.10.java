package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    /**
     * Builds one pick list (BA) for an effective goods receipt. The BOM of each receipt line is
     * expanded at that line's quantity, and the materials are drawn from the supplier's
     * outsourcing warehouse. It fails if the receipt already has a pick list that has not been
     * voided.
     */
    public DataSet createBA(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            String deptCode = headIn.getString("DeptCode_");
            DataValidateException.stopRun(Lang.as("\u8fdb\u8d27\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                    Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("\u9886\u6599\u90e8\u95e8\u4e3a\u7a7a\uff01\u8bf7\u91cd\u65b0\u9009\u62e9\uff01"),
                    Utils.isEmpty(deptCode));
            // 判断收发类别是否在字典表中
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                EntityOne.open(handle,
                        ReceiveDispatchEntity.class, headIn.getString("RDCode_")).isEmptyThrow(() -> new DataQueryException(Lang.as("\u9009\u62e9\u7684\u6536\u53d1\u7c7b\u522b\u4e0d\u5b58\u5728\uff01\u8bf7\u91cd\u65b0\u9009\u62e9\uff01")));
            }

            // This must run before a new BA number is generated. A receipt with a live (status >
            // -1) pick list stops here, before any number or row is created.
            searchBA(handle, tbNo);

            // 进货单头信息
            EntityOne<Trana2h> TranH = EntityOne.open(handle, Trana2h.class, where -> {
                where.eq("TBNo_", tbNo);
                where.eq("Status_", 1);
            }).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u8fd8\u672a\u751f\u6548\uff0c\u8bf7\u751f\u6548\u540e\u518d\u751f\u6210\u9886\u6599\u5355\uff01"), tbNo)));
            // 进货单明细
            EntityMany<Trana2b> TranB = EntityMany.open(handle, Trana2b.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u6ca1\u6709\u5355\u8eab\u660e\u7ec6\uff0c\u65e0\u6cd5\u751f\u6210\u9886\u6599\u5355\uff01"), tbNo)));

            // 取得供应商的委外仓别
            String supCode = TranH.get().getSupCode_();
            String cwCode = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new DataQueryException(String.format(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801 %s \u5bf9\u5e94\u7684\u4f9b\u5e94\u5546\u4e0d\u5b58\u5728\uff01"), supCode)))
                    .getCWCode_()
                    .orElseThrow(() -> new DataQueryException(String.format(Lang.as("\u59d4\u5916\u4f9b\u5e94\u5546 %s \u5bf9\u5e94\u7684\u59d4\u5916\u4ed3\u522b\u4e3a\u7a7a\uff0c\u8bf7\u5148\u5728\u4f9b\u5e94\u5546\u8d44\u6599\u7ef4\u62a4\u59d4\u5916\u4ed3\u522b\uff01"), supCode)));
            // The Optional check above already throws when the warehouse is absent. This extra
            // check also rejects a present but empty string.
            DataValidateException.stopRun(String.format(Lang.as("\u59d4\u5916\u4f9b\u5e94\u5546 %s \u5bf9\u5e94\u7684\u59d4\u5916\u4ed3\u522b\u4e3a\u7a7a\uff0c\u8bf7\u5148\u5728\u4f9b\u5e94\u5546\u8d44\u6599\u7ef4\u62a4\u59d4\u5916\u4ed3\u522b\uff01"), supCode),
                    Utils.isEmpty(cwCode));

            // 取得对应的采购单信息
            List<Object[]> purNos = TranB.stream().map(m -> new Object[]{m.getPurNo_(), m.getPurIt_()}).collect(Collectors.toList());
            DataSet dataPur = new DataSet();
            if (!Utils.isEmpty(purNos)) {
                EntityMany<PurBodyEntity> entityPur = EntityMany.open(handle, PurBodyEntity.class, (SqlWhere where) -> {
                    where.inGroup(Arrays.asList("TBNo_", "It_"), purNos);
                    where.eq("Final_", true);
                });
                dataPur = entityPur.dataSet();
            }

            // 领料单头信息
            String BANo = BuildTBNo.CreateOfTB(this, TBType.BA);
            // The number was just generated, so an existing header with it means a numbering
            // clash. Failing here keeps two pick lists from sharing a number.
            EntityOne<Tranc2hEntity> entityBAH = EntityOne.open(handle, Tranc2hEntity.class, BANo)
                    .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("\u9886\u6599\u5355\u53f7 %s \u5df2\u5b58\u5728!"), BANo)));
            entityBAH.orElseInsert((Tranc2hEntity bah) -> {
                bah.setTB_(TBType.BA.name());
                bah.setTBNo_(BANo);
                bah.setID_(Utils.newGuid());
                bah.setDeptCode_(deptCode);
                bah.setStatus_(0);
                bah.setExRate_(1D);
                bah.setTOriAmount_(0D);
                bah.setFinal_(false);
                bah.setTax_(0D);
                bah.setPayType_(1);
                bah.setTBDate_(new FastDate());
                bah.setCurrency_("CNY");
                bah.setWHCode_(cwCode);
                bah.setManageNo_(tbNo);
                bah.setRDCode_(headIn.getString("RDCode_"));
            });

            // 领料单明细信息
            EntityMany<Tranc2bEntity> entityBAB = EntityMany.open(handle, Tranc2bEntity.class, BANo);
            for (Trana2b tranB : TranB) {
                String partCode = tranB.getPartCode_();
                double num = tranB.getNum_();
                String purNo = tranB.getPurNo_();
                int purIt = tranB.getPurIt_();

                // 取得对应的采购单信息，通过采购单找对应的委外采购订单信息
                String ordNo = "";
                String ordIt = "";
                // Receipt lines with no final purchase line matching on (TBNo_, It_) keep empty
                // order values. Their materials are grouped under order number "".
                if (dataPur.locate("TBNo_;It_", purNo, purIt)) {
                    ordNo = dataPur.getString("ODNo_");
                    ordIt = dataPur.getString("ODIt_");
                }
                // These are effectively final copies, so the lambdas below can capture them.
                final String ordNo1 = ordNo;
                final String ordIt1 = ordIt;

                // 调用PDM服务展开BOM，取得所需物料明细
                DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(
                                "product", partCode,
                                "makeNum", num,
                                "cusCode", supCode))
                        .elseThrow();
                while (dsDetail.fetch()) {
                    String BACode = dsDetail.getString("PartCode_");
                    EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, BACode)
                            .isEmptyThrow(() -> new PartNotFindException(BACode));
                    // 领料单存在此物料信息
                    if (entityBAB.dataSet().locate("PartCode_;OrdNo_", BACode, ordNo)) {
                        entityBAB.updateAll((Tranc2bEntity bab) -> {
                            if (bab.getPartCode_().equals(BACode) && bab.getOrdNo_().equals(ordNo1)) {
                                // Quantities for the same part and order line are summed, because
                                // the same material can come from several BOM expansions or
                                // several receipt lines. Num1_ and OriAmount_ are then worked out
                                // again from the new total so the three fields stay in step.
                                bab.setNum_(Utils.roundTo(bab.getNum_() + dsDetail.getDouble("Num_"), -4));
                                bab.setNum1_(Utils.roundTo(bab.getNum_() / bab.getRate1_(), -4));
                                bab.setOriAmount_(Utils.roundTo(bab.getNum_() * bab.getOriUP_(), -2));

                                //如果为专用版本则计算
                                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                    // 如果轴数不为0
                                    if (bab.getAxleNum_() != 0) {
                                        // 计算单根重量
                                        bab.setSingleWeight_(Utils.roundTo(bab.getNum_() / bab.getAxleNum_(), -2));
                                        // 计算单根长度
                                        if (part.get().getVolume_() != null && part.get().getVolume_() != 0) {
                                            // Length = single weight × 1000 / Volume_ × 1000,
                                            // rounded up to a whole number. Example: weight 2.5,
                                            // volume 7850 gives ceil(2.5 × 1000 / 7850 × 1000) =
                                            // ceil(318.47) = 319.
                                            bab.setSingleLength_((double) Utils.ceil(bab.getSingleWeight_() * 1000 / part.get().getVolume_() * 1000));
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // 领料单不存在此物料信息，则新增
                    else {
                        entityBAB.insert((Tranc2bEntity bab) -> {
                            bab.setTBNo_(BANo);
                            // Line numbers run 1, 2, 3 … in insertion order. This relies on rows
                            // only being added, never removed, within this method.
                            bab.setIt_(entityBAB.dataSet().size() + 1);
                            bab.setPartCode_(BACode);
                            bab.setCWCode_(cwCode);
                            bab.setDesc_(part.get().getDesc_());
                            bab.setSpec_(part.get().getSpec_());
                            bab.setUnit_(part.get().getUnit_());
                            bab.setNum_(dsDetail.getDouble("Num_"));
                            // A box count of 0 is replaced by 1 so the Num1_ division below never
                            // divides by zero. Example: Num_ 12 with BoxNum_ 0 gives Num1_ 12.
                            bab.setRate1_(part.get().getBoxNum_() == 0 ? 1 : part.get().getBoxNum_());
                            bab.setNum1_(Utils.roundTo(bab.getNum_() / bab.getRate1_(), -4));
                            bab.setCostUP_(part.get().getCostUP_());
                            bab.setOriUP_(part.get().getInUP_());
                            bab.setCurStock_(GetStockDetail.getStockNum(this, BACode, cwCode));
                            bab.setOriAmount_(Utils.roundTo(bab.getNum_() * bab.getOriUP_(), -2));
                            bab.setOrdNo_(ordNo1);
                            // An empty order line number becomes 0. Any other value must parse as
                            // an integer, or NumberFormatException is thrown.
                            bab.setOrdIt_(Utils.isEmpty(ordIt1) ? 0 : Integer.valueOf(ordIt1));
                            bab.setProcCode_(dsDetail.getString("ProcCode_"));
                            bab.setRemark_(dsDetail.getString("Remark_"));

                            //如果为专用版本则计算
                            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                bab.setAxleNum_(dsDetail.getDouble("AxleNum_"));
                                // 如果轴数不为0
                                if (bab.getAxleNum_() != 0) {
                                    // 计算单根重量
                                    bab.setSingleWeight_(Utils.roundTo(bab.getNum_() / bab.getAxleNum_(), -2));
                                    // 计算单根长度
                                    if (part.get().getVolume_() != null && part.get().getVolume_() != 0) {
                                        bab.setSingleLength_((double) Utils.ceil(bab.getSingleWeight_() * 1000 / part.get().getVolume_() * 1000));
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // The receipt had lines, but the BOM expansion can still yield no materials. An empty
            // pick list is rejected so that no header is committed without a body.
            if (entityBAB.dataSet().eof()) {
                throw new DataQueryException(Lang.as("\u8be5\u8fdb\u8d27\u5355\u6ca1\u6709\u53ef\u751f\u6210\u9886\u6599\u5355\u7684\u660e\u7ec6\uff01"));
            }
            // The header and all body rows are written in one transaction. Any exception above
            // leaves none of them saved.
            tx.commit();
            return entityBAH.dataSet().setState(1);
        }
    }

    // 检查进货单是否已生成未作废的领料单，如有则需先将其作废
    private void searchBA(IHandle handle, String tbNo) throws DataValidateException {
        // Status_ greater than -1 counts any header that is not voided, including unconfirmed
        // ones.
        EntityOne<Tranc2hEntity> entityBA = EntityOne.open(handle, Tranc2hEntity.class, where -> {
            where.eq("ManageNo_", tbNo);
            where.gt("Status_", -1);
        });
        if (entityBA.isPresent()) {
            StringBuilder msg = new StringBuilder(Lang.as("\u8be5\u8fdb\u8d27\u5355\u5df2\u751f\u6210\u5982\u4e0b\u9886\u6599\u5355\uff0c\u8bf7\u5148\u5c06\u8be5\u9886\u6599\u5355\u4f5c\u5e9f\uff1a"));
            msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                    entityBA.get().getTBNo_(), entityBA.get().getTBNo_()));
            throw new DataValidateException(msg.toString());
        }
    }

    /**
     * Deletes every ProdayDetail row that matches the bill number and part code. When OrdNo_ has a
     * value, only rows with that order number are deleted; otherwise rows for all order numbers
     * go.
     */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                Utils.isEmpty(tbNo));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("\u6599\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                Utils.isEmpty(partCode));
        EntityMany.open(handle, ProdayDetailEntity.class, where -> {
            where.eq("TBNo_", tbNo)
                    .eq("PartCode_", partCode);
            if (headIn.hasValue("OrdNo_")) {
                where.eq("OrdNo_", headIn.getString("OrdNo_"));
            }
        })
                .deleteAll();
        return new DataSet().setOk();
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"),
            @DataValidate(value = "It_", name = "\u5355\u5e8f")
    })
    public boolean copyBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        dataIn().head().setValue("TBNo_", tbNo);
        download();// 结果写入dataOut

        //检查商品编号与It_重复问题
        DataSet dataOut = dataOut();
        // The key is part code plus the free-gift flag, joined with a backtick, so a part's gift
        // row can be looked up directly.
        Map<String, List<DataRow>> map = dataOut.records().stream().collect(Collectors.groupingBy(
                // 按商品编号与是否赠品分组
                item -> String.join("`", item.getString("PartCode_"), item.getBoolean("IsFree_") ? "true" : "false")));
        DataRow copyRow = new DataRow();
        dataOut.first();
        while (dataOut.fetch()) {
            // Free-gift lines cannot be copied. A paid line also cannot be copied when the same
            // part already has a gift line.
            if (dataOut.getInt("It_") == it) {
                if (dataOut.getBoolean("IsFree_")) {
                    throw new DataQueryException(Lang.as("\u8d60\u54c1\u4e0d\u5141\u8bb8\u590d\u5236"));
                }
                List<DataRow> records = map.get(String.join("`", dataOut.getString("PartCode_"), "true"));
                if (records != null && records.size() > 0) {
                    DataRow record = records.get(0);
                    throw new DataQueryException(String.format(Lang.as("\u5546\u54c1\u7f16\u53f7\uff1a%s \u5df2\u5b58\u5728\u8d60\u54c1\uff0c\u8d60\u54c1\u5e8f\u4e3a\uff1a%s"), record.getString("PartCode_"), record.getInt("It_")));
                }
                DataRow dataRow = dataOut.current();
                copyRow.copyValues(dataRow);
                copyRow.setValue("It_", it + 1);
                // The copy starts with a quantity of 1 and an amount of 0, and carries no purchase
                // link, so it does not duplicate the source's purchase allocation.
                copyRow.setValue("Num_", 1);
                copyRow.setValue("Num1_", 1);
                copyRow.setValue("SpareNum_", 1);
                copyRow.setValue("OriAmount_", 0);
                copyRow.setValue("PurNo_", null);
                copyRow.setValue("PurIt_", 0);
            } else if (dataOut.getInt("It_") > it) {
                dataOut.setValue("It_", dataOut.getInt("It_") + 1);
            }
        }
        // If no row has It_ equal to it, copyRow stays empty and an empty record is still
        // appended.
        dataOut.append().copyRecord(copyRow);
        dataOut.setSort("TBNo_", "It_");
        // The renumbered lines plus the copy are passed in as input, so that modify() saves the
        // whole bill.
        dataIn().appendDataSet(dataOut);

        // 复制单头后保存
        dataIn().head().copyValues(dataOut.head());
        modify();
        return true;
    }

    @DataValidate(value = "RemoteCorpNo_", message = "\u4e91\u4ed3\u4f9b\u5e94\u5546\u4e0d\u5141\u8bb8\u4e3a\u7a7a")
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {
        // RemoteCorpNo_ is expected to hold a backtick-separated value whose second part is the
        // corporation number. Without a backtick this throws ArrayIndexOutOfBoundsException.
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);
        ServiceSign svr = CsmServices.SvrTranOS.searchOSToAB.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());

        DataSet dataOut = svr.dataOut();

        // For non-returns, outsourcing bills already used by any receipt that is not voided are
        // dropped from the remote result.
        if (!headIn.getBoolean("IsReturn_")) {
            while (dataOut.fetch()) {
                EntityMany<Trana2b> bodies = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                });
                boolean exists = false;
                for (DataRow row : bodies.dataSet().records()) {
                    String bodyTBNo = row.getString("TBNo_");
                    if (EntityOne.open(handle, Trana2h.class, where -> {
                        where.eq("TBNo_", bodyTBNo);
                        where.gt("Status_", -1);
                    }).isPresent()) {
                        exists = true;
                        break;
                    }
                }
                if (exists)
                    dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    @DataValidate(value = "RemoteCorpNo_", message = "\u4e91\u4ed3\u4f9b\u5e94\u5546\u4e0d\u5141\u8bb8\u4e3a\u7a7a")
    public DataSet searchOSDetail(IHandle handle, DataRow headIn)
            throws DataValidateException {
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);
        ServiceSign svr = CsmServices.SvrTranOS.searchOSDetail.callRemote(new RemoteToken(this, remoteCorpNo),
                headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());

        DataSet dataOut = svr.dataOut();
        // For non-returns, a remote line is dropped once a final receipt line already refers to
        // that bill and line number.
        if (!headIn.getBoolean("IsReturn_")) {
            while (dataOut.fetch()) {
                EntityMany<Trana2b> entityMany = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                    where.eq("SupBCIt_", dataOut.getInt("It_"));
                    where.eq("Final_", true);
                });
                if (entityMany.isPresent())
                    dataOut.delete();
            }
        }
        return dataOut.setOk();
    }
}
