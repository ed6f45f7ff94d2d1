/*
 * Implements the purchase receipt service: a receipt head and its lines are drafted from purchase
 * order lines, moved through draft (0), pending sign-off (2), effective (1) and void (-1), and
 * then handed on to inbound documents. Lot-controlled parts also get per-box detail rows that are
 * generated, edited, copied and moved between documents. Box quantities are summed back into the
 * receipt lines by updateBody after every box edit. Most write paths run inside a Transaction that
 * is committed only after all checks pass.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurReceiptBEntity;
import site.diteng.common.pur.entity.PurReceiptHEntity;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * Stateless service bean. Every public method takes the caller's IHandle, which supplies the
 * corporation and connection, so one instance can serve any request.
 */
@Component
public class SvrTranRN implements IService {

    // 取单据列表
    @DataValidates({@DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")})
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Lists receipt heads whose tb_date_ falls within the whole days from start_date_ to
        // end_date_. disableStorage lets the rows be edited below without writing back.
        DataSet ds = EntityQuery.findDataSet(handle, PurReceiptHEntity.class, (SqlWhere where) -> {
            where.between("tb_date_",
                    headIn.getDatetime("start_date_").toDayStart(),
                    headIn.getDatetime("end_date_").toDayEnd());
            // With no status_ given, every status is returned.
            if (headIn.hasValue("status_")) {
                // For example, status_ 0 returns only drafts, while -2 or lower returns every head
                // with a status above -1, which is all heads except voided ones.
                if (headIn.getInt("status_") > -2) {
                    where.eq("status_", headIn.getInt("status_"));
                } else {
                    // 显示除作废以外的单据
                    where.gt("status_", -1);
                }
            }

            // 使用OR模糊查找
            if (headIn.hasValue("search_text_")) {
                where.AND().or().like("tb_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();
        // The supplier cache is loaded once before the loop, so each row's short name is a lookup
        // rather than a query.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // Each row gets sup_name_, and rows pending sign-off also get their audit text.
        while (ds.fetch()) {
            String supCode = ds.getString("sup_code_");
            ds.setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            // Only status 2 (pending sign-off) rows call the workflow audit service.
            // getHeadOutElseThrow means a failed call aborts the whole search. The "<br>" breaks
            // become "&nbsp;" so the record shows on one line.
            if (ds.getInt("status_") == 2) {
                var ds2 = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", ds.getString("tb_no_"), "data", "")).getHeadOutElseThrow();
                String result = ds2.getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setOk();
    }

    /**
     * Returns the unfinished purchase order lines that may still be received. Heads are filtered
     * by date range, status, supplier and order-number text. Lines already on a non-void receipt
     * are then removed, and each remaining line gets its supplier's short name.
     */
    @DataValidates({@DataValidate(value = "StartDate_", name = "起始日期"),
            @DataValidate(value = "EndDate_", name = "截止日期")})
    public DataSet searchDA(IHandle handle, DataRow headIn) {
        // The date bounds are expanded to the start and end of day, so a single-day range still
        // matches.
        Set<PurHeadEntity> headSet = EntityQuery.findMany(handle, PurHeadEntity.class, where -> {
            where.between("TBDate_",
                    headIn.getDatetime("StartDate_").toDayStart(),
                    headIn.getDatetime("EndDate_").toDayEnd());
            if (headIn.hasValue("Status_"))
                where.eq("Status_", headIn.getInt("Status_"));
            if (headIn.hasValue("SupCode_"))
                where.eq("SupCode_", headIn.getString("SupCode_"));
            // 使用OR模糊查找
            if (headIn.hasValue("SearchText_")) {
                where.AND().or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        });
        // Heads are keyed by order number so each line can find its supplier code. A duplicate
        // TBNo_ would make Collectors.toMap throw IllegalStateException.
        Map<String, PurHeadEntity> map = headSet.stream().collect(Collectors.toMap(PurHeadEntity::getTBNo_, item -> item));
        // With no matching heads, an empty result is returned, and the IN query below is never
        // built with an empty key set.
        if (Utils.isEmpty(map)) {
            return new DataSet().setOk();
        }
        // Only lines with Finish_ false are loaded, so fully closed order lines never appear.
        DataSet ds = EntityQuery.findDataSet(handle, PurBodyEntity.PurbEntity.class, where -> {
            where.in("TBNo_", map.keySet());
            where.eq("Finish_", false);
        }).disableStorage();

        // 找出已经填写到其它采购收料单中的采购单号
        MysqlQuery query = new MysqlQuery(handle);
        // Receipt lines are joined to their heads so that the head status can filter them.
        query.add("select b.src_no_ from %s h", "t_pur_receipth");
        query.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_pur_receiptb");
        // Heads with status above -1 count, so a voided receipt frees its order numbers for reuse.
        query.addWhere().in("b.src_no_", map.keySet()).gt("h.status_", -1).build();
        // The exclusion set holds order numbers, not order-plus-line pairs. One line on a live
        // receipt therefore hides every line of that order.
        Set<String> set = query.openReadonly().records().stream().map(item -> item.getString("src_no_")).collect(Collectors.toSet());

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // Excluded lines are deleted from the disabled-storage dataset, so only the response
        // changes.
        while (ds.fetch()) {
            String tbNo = ds.getString("TBNo_");
            // For example, if order X already sits on a draft receipt, all of X's open lines are
            // dropped here.
            if (set.contains(tbNo)) {
                ds.delete();
            } else {
                var supCode = map.get(tbNo).getSupCode_();
                ds.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            }

        }
        return ds.setOk();
    }

    /**
     * Creates a new draft receipt for the order named by TBNo_ in the current row of dataIn. The
     * selected order lines are then appended under the new number, and the number is returned in
     * tb_no_.
     */
    public DataSet appendFromDA(IHandle handle, DataSet dataIn) throws DataException {
        String daNo = dataIn.getString("TBNo_");
        // The order must exist before a number is allocated. Otherwise a DataQueryException is
        // thrown.
        Optional<PurHeadEntity> optional = EntityQuery.findOne(handle, PurHeadEntity.class, daNo);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), daNo);
        }
        PurHeadEntity purhEntity = optional.get();
        // The number is allocated before the transaction opens, so it is consumed even if the
        // insert below fails.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RN);
        // The head insert and the line appends share this transaction, so either both are
        // committed or neither is.
        try (Transaction tx = new Transaction(handle)) {
            // 检查采购暂收单是否存在，如果不存在则自动建立
            EntityOne.open(handle, PurReceiptHEntity.class, tbNo) //
                    .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号：%s 已存在"), tbNo)) //
                    .orElseInsert(head -> {
                        // The new head is a draft (status 0, not final), dated today, with the
                        // order's supplier.
                        head.setTb_no_(tbNo);
                        head.setTb_date_(new FastDate());
                        head.setSup_code_(purhEntity.getSupCode_());
                        head.setStatus_(0);
                        head.setFinal_(false);
                    });
            // 开始添加明细
            dataIn.head().setValue("tb_no_", tbNo);
            // appendBody reads tb_no_ from dataIn's head, which is why that value is set just
            // above. appendBody opens its own Transaction inside this one.
            this.appendBody(handle, dataIn);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    // 取单据信息
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // Loads one receipt head, with the supplier short name, and all its lines for display.
        String tbNo = headIn.getString("tb_no_");
        Optional<PurReceiptHEntity> optional = EntityQuery.findOne(handle, PurReceiptHEntity.class, tbNo);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        }
        PurReceiptHEntity purReceiptHEntity = optional.get();

        DataSet dataOut = new DataSet();
        // All head columns are copied straight from the entity, and sup_name_ is then added beside
        // them.
        dataOut.head().loadFromEntity(purReceiptHEntity);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String supCode = purReceiptHEntity.getSup_code_();
        dataOut.head().setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));

        // 取出单身明细
        Set<PurReceiptBEntity> many = EntityQuery.findMany(handle, PurReceiptBEntity.class, tbNo);
        // Each line is appended as one output row.
        for (var entity : many) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            // 转换判断字段
            dataOut.setValue("is_free_", entity.getSpare_num_() > 0);
            // 转换单号
            dataOut.setValue("src_it_", String.format("%s-%s", entity.getSrc_no_(), entity.getSrc_it_()));
        }
        return dataOut.setOk();
    }

    // 更新状态
    @DataValidates({@DataValidate(value = "tb_no_", name = "单据日期"),
            @DataValidate(value = "status_", name = "单据状态")})
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        // Only -1 (void), 0 (revoke to draft) and 1 (make effective) are accepted. Any other value
        // throws DataValidateException, so status 2 can only be set inside updateStatus1.
        DataSet set = switch (status) {
            case -1 -> updateStatus3(handle, tbNo);
            case 0 -> updateStatus0(handle, tbNo);
            case 1 -> updateStatus1(handle, tbNo);
            default -> throw new DataValidateException(String.format(Lang.as("无效的单据状态：%s"), status));
        };
        return set;
    }

    /**
     * Voids a receipt. Voided heads and effective heads are rejected, so only drafts and pending
     * heads reach status -1. Lines are left unchanged, and this runs without its own Transaction.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        PurReceiptHEntity purReceiptHEntity = head.get();
        // 检查状态，仅允许草稿与待审状态进入此功能
        if (purReceiptHEntity.getStatus_() == -1)
            throw new DataQueryException(Lang.as("该单已被作废，不允许重复作废"));
        if (purReceiptHEntity.getStatus_() == 1)
            throw new DataQueryException(Lang.as("该单已生效，请先撤销后作废"));
        // Only the head status changes here.
        head.update(item -> item.setStatus_(-1));
        return new DataSet().setOk();
    }

    /**
     * Makes a receipt effective, or sends it to sign-off when the workflow requires it. All
     * changes share one transaction, so a check that throws leaves the head update uncommitted.
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 检查状态，仅允许草稿与待审状态进入此功能
            EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            PurReceiptHEntity purReceiptHEntity = head.get();
            if (purReceiptHEntity.getStatus_() == 1)
                throw new DataQueryException(Lang.as("该单据已生效，不允许重复生效"));
            if (purReceiptHEntity.getStatus_() == -1)
                throw new DataQueryException(Lang.as("该单据已作废，不允许生效"));
            // 检查是否启用了工作流签核
            TBType tb = TBType.RN;
            // Asks the admin service whether sign-off is enabled for the receipt document type. A
            // failed call throws.
            var dataSet = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", tb.name()))
                    .getHeadOutElseThrow();
            boolean workFlowEnabled = dataSet.getBoolean("WorkFlowEnabled_");
            // With sign-off disabled, the code skips straight to the line checks and makes the
            // receipt effective.
            if (workFlowEnabled) {
                // 启用了工作流签核
                String flowClass = TbUtils.getFlowClass(handle, tb);
                WorkflowImpl flow = (WorkflowImpl) Application.getBean(handle, flowClass);
                // The workflow bean is named by class in the type's configuration. When check
                // returns false, the head waits for sign-off (status 2) and the method returns
                // early with WorkFlow_ true, so none of the line checks below run.
                if (!flow.check(new DataRow().loadFromEntity(purReceiptHEntity))) {
                    // 置为待签核状态
                    head.update(item -> item.setStatus_(2));
                    tx.commit();
                    // 设置已经生成单据申请
                    dataOut.head().setValue("WorkFlow_", true);
                    return dataOut.setOk();
                }
            }
            // 不需要启动工作流
            head.update(item -> {
                // The head is marked effective and final before the line checks. Those checks can
                // still throw, and then nothing is committed.
                item.setStatus_(1);
                item.setFinal_(true);
            });
            // 检查单身
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("单身记录为空")));
            // A receipt with no lines throws "单身记录为空" before this loop starts.
            for (var entity : many) {
                // 判断采购单的单数是否超单
                var one = EntityOne.open(handle, PurBodyEntity.class, entity.getSrc_no_(), entity.getSrc_it_().toString());
                // Each line must still point at an existing purchase order line, keyed by order
                // number and line number as text.
                if (one.isEmpty()) {
                    throw new DataQueryException(Lang.as("找不到采购订单：%s-%s"), entity.getSrc_no_(), entity.getSrc_it_());
                }
                // Each line is compared only with its own order line's quantity. For example,
                // ordered 100 and received 120 throws, while 100 passes. Quantities on other
                // receipts for the same order line are not added in.
                if (entity.getNum_() > one.get().getNum_()) {
                    throw new DataQueryException(Lang.as("商品 %s 进货数量不允许大于采购数量"), entity.getPart_code_());
                }
                // 判断商品有启用的批号，是否在分箱明细有填写数据
                if (isUseLotNo(handle, entity.getPart_code_())) {
                    // For lot-controlled parts, at least one box detail row must exist for this
                    // receipt, part and order line.
                    var prodayDetailSet = EntityQuery.findMany(handle, ProdayDetailEntity.class,
                            where -> {
                                where.eq("TBNo_", tbNo)
                                        .eq("PartCode_", entity.getPart_code_())
                                        .eq("OrdNo_", entity.getSrc_no_())
                                        .eq("OrdIt_", entity.getSrc_it_());
                            });
                    // An empty set means no boxes were maintained, so the receipt cannot become
                    // effective.
                    if (Utils.isEmpty(prodayDetailSet)) {
                        throw new DataQueryException(Lang.as("商品 %s 启用了批号管理，分箱数据维护为空，不允许生效"), entity.getPart_code_());
                    }
                }
            }
            // 统一过账处理
            many.updateAll(item -> item.setFinal_(true));
            // 单据保存
            tx.commit();
        }
        // dataOut is empty here, with no WorkFlow_ flag, which tells the caller the receipt went
        // straight to effective.
        return dataOut.setOk();
    }

    /**
     * Revokes an effective or pending receipt back to draft, resetting the final flags on the head
     * and every line in one transaction.
     */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // The head is checked first, and drafts and voided heads are rejected.
        try (Transaction tx = new Transaction(handle)) {
            // 检查状态：草稿与作废状态不允许撤销
            var head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            PurReceiptHEntity purReceiptHEntity = head.get();
            if (purReceiptHEntity.getStatus_() == 0)
                throw new DataQueryException(Lang.as("该单已为草稿状态，不允许重复撤销"));
            if (purReceiptHEntity.getStatus_() == -1)
                throw new DataQueryException(Lang.as("该单已作废"));
            // 作废工作流签核
            var dataSet = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.RN.name()))
                    .getHeadOutElseThrow();
            boolean workFlowEnabled = dataSet.getBoolean("WorkFlowEnabled_");
            // When sign-off is enabled, the workflow record is updated through WorkflowConfig
            // before the line check. It is still inside the same transaction.
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(handle, tbNo);
            }
            // 检查单身是否有已转出到采购入库单
            EntityMany.open(handle, PurReceiptBEntity.class, where -> {
                        where.eq("tb_no_", tbNo)
                                .isNull("do_no_", false)
                                .neq("do_no_", "");
                    })
                    .isPresentThrow(() -> new DataQueryException(Lang.as("该暂收单已导入到其它单据，不允许撤销")));
            // 取消单据
            head.update(item -> {
                // The head goes back to draft and non-final, and the next statement clears the
                // final flag on every line.
                item.setStatus_(0);
                item.setFinal_(false);
            });
            // 取消单身
            EntityMany.open(handle, PurReceiptBEntity.class, tbNo) //
                    .updateAll(item -> item.setFinal_(false));
            // 单据保存
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Saves edited header fields and line quantities. Head fields are overwritten from headIn, so
     * a field missing there is written from whatever headIn returns for it.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        // The head update runs before the line transaction opens.
        EntityOne.open(handle, PurReceiptHEntity.class, tbNo) //
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo)) //
                .update(head -> {
                    head.setTb_date_(headIn.getDatetime("tb_date_"));
                    head.setSup_code_(headIn.getString("sup_code_"));
                    head.setRemark_(headIn.getString("remark_"));
                    head.setManage_no_(headIn.getString("manage_no_"));
                });
        // 修改单身
        try (Transaction tx = new Transaction(handle)) {
            // Existing lines are keyed by their line number as text, so they match the it_ strings
            // in the incoming rows.
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
            // For example, a line with it_ 2 is stored under the key "2".
            LinkedHashMap<String, PurReceiptBEntity> map = many.map(item -> String.valueOf(item.getIt_()));
            while (dataIn.fetch()) {
                String it = dataIn.getString("it_");
                // Incoming rows whose it_ has no existing line are ignored, so this method never
                // adds lines.
                if (map.containsKey(it)) {
                    PurReceiptBEntity entity = map.get(it);
                    entity.setNum_(dataIn.getDouble("num_"));
                    entity.setSpare_num_(dataIn.getDouble("spare_num_"));
                    entity.setRemark_(dataIn.getString("remark_"));
                    many.post(entity);
                }
            }
            // Line edits take effect only with this commit.
            tx.commit();
        }
        return true;
    }

    /**
     * Removes one receipt line and renumbers the rest.
     */
    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")})
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        // The delete and the renumbering share one transaction.
        try (Transaction tx = new Transaction(handle)) {
            // The line is addressed by receipt number and line number.
            EntityOne.open(handle, PurReceiptBEntity.class,
                    headIn.getString("tb_no_"),
                    headIn.getString("it_")).delete();
            //更新项次
            EntityMany.open(handle, PurReceiptBEntity.class, headIn.getString("tb_no_"))
                    .updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return true;
    }

    /**
     * Appends lines copied from purchase order lines to the receipt named in the head's tb_no_.
     * Each input row names an order line through TBNo_ and It_.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean appendBody(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            // The receipt's current lines are loaded so that new line numbers continue after them.
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
            // Order lines are fetched through a batch cache keyed by order number and line number.
            BatchCache<PurBodyEntity> purbList = EntityQuery.findBatch(handle, PurBodyEntity.class);
            while (dataIn.fetch()) {
                String daNo2 = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                // Input rows whose order line cannot be found are skipped without error.
                Optional<PurBodyEntity> optional2 = purbList.get(daNo2, it);
                if (optional2.isPresent()) {
                    PurBodyEntity purbEntity = optional2.get();
                    many.insert(item -> {
                        item.setTb_no_(tbNo);
                        // The line number is the current count plus one. For example, with two
                        // lines already present the next one is 3. This assumes existing numbers
                        // run 1..n, which deleteBody keeps by renumbering.
                        item.setIt_(many.size() + 1);
                        item.setPart_code_(purbEntity.getPartCode_());
                        item.setDesc_(purbEntity.getDesc_());
                        item.setSpec_(purbEntity.getSpec_());
                        item.setNum_(purbEntity.getNum_());
                        item.setSpare_num_(purbEntity.getSpareNum_());
                        item.setSrc_no_(daNo2);
                        // The source line is read back as an int from the input, while the cache
                        // lookup above used its string form.
                        item.setSrc_it_(dataIn.getInt("It_"));
                        item.setFinal_(false);
                    });
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Creates an empty draft receipt head for the given supplier and returns its new number in
     * tb_no_.
     */
    @DataValidate(value = "sup_code_", name = "厂商代码")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // The number comes from the shared document-number generator for the receipt type.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RN);
        // If a head with this number already exists, the supplier lambda runs and throws.
        // Otherwise a draft head dated today with an empty remark is inserted.
        EntityOne.open(handle, PurReceiptHEntity.class, tbNo) //
                .isPresentThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo)) //
                .orElseInsert(head -> {
                    head.setTb_no_(tbNo);
                    head.setTb_date_(new FastDate());
                    head.setSup_code_(headIn.getString("sup_code_"));
                    head.setStatus_(0);
                    head.setFinal_(false);
                    head.setRemark_("");
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    // 查询分箱明细，启用批号的商品若尚无分箱明细则按每箱数量自动生成
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataException {
        // For this receipt, box details are created for every lot-controlled line that has none
        // yet, and then all box rows are returned.
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));

        // Only receipt lines whose part has UseLotNumber_ 1 are selected, together with that
        // part's per-box quantity and English description.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.part_code_,b.src_no_,b.src_it_,b.num_,p.BoxNum_,p.EnDesc_");
        dsB.add("from %s b", "t_pur_receiptb");
        dsB.add("inner join %s p on b.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        // The corporation filter is explicit because this is a raw query.
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).eq("p.UseLotNumber_", 1).build();
        dsB.openReadonly();

        // The head is read to get manage_no_, which becomes the lot prefix. The head is assumed to
        // exist.
        EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo);
        PurReceiptHEntity headEntity = head.get();

        EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        // Existing box rows are keyed as "order-line", for example "X-3", so an order line that
        // already has boxes is not generated again.
        LinkedHashMap<String, ProdayDetailEntity> map = many.map(item -> String.format("%s-%s", item.getOrdNo_(), item.getOrdIt_()));

        // 整理批号，获得的信息如：250423
        String manageNo = "";
        // The lot prefix is the head's manage_no_, or today's date as yyMMdd when that is empty.
        if (!Utils.isEmpty(headEntity.getManage_no_())) {
            manageNo = headEntity.getManage_no_();
        } else {
            manageNo = new Datetime().format("yyMMdd");
        }

        // 获取最大箱码（BoxNo_编号）
        MysqlQuery max = new MysqlQuery(handle);
        // Looks for the highest box code already issued today under the same lot prefix. It is
        // found by the text sort on BoxNo_, which works because codes are zero-padded to three
        // digits.
        max.add("select BoxNo_ from %s", "t_proday_detail");
        // The date and the lot prefix are used as LIKE prefixes, so both must start the stored
        // values.
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), manageNo);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        // With no match the numbering starts from 0, and the loop raises it to 1 before the first
        // box.
        max.open();
        // 取当前最大箱码，无记录时为0，在for循环中+1
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        // Padding prefix, used so the last three characters form the box code.
        String no = "000";

        // Each lot-controlled receipt line is handled in order, and lastNo carries on across lines
        // so box codes do not repeat within this call.
        while (dsB.fetch()) {
            // 采购单号不允许为空
            if (Utils.isEmpty(dsB.getString("src_no_"))) {
                throw new DataValidateException(String.format(Lang.as("采购暂收单%s存在采购单号为空的单身！"), tbNo));
            }
            // 已生成分箱明细的不重复生成
            String srcNo = dsB.getString("src_no_");
            int srcIt = dsB.getInt("src_it_");
            String key = String.format("%s-%s", srcNo, srcIt);
            // Lines that already have boxes are skipped without any further checks.
            if (map.containsKey(key)) {
                continue;
            }
            // A zero or negative per-box quantity stops the run, which also avoids dividing by
            // zero below.
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 启用了批号管理，每箱数量必须大于0"),
                    dsB.getString("part_code_")), dsB.getDouble("BoxNum_") <= 0);
            // 默认最后一箱不一样,计算总共箱数
            int size = (int) (dsB.getDouble("num_") / dsB.getDouble("BoxNum_"));
            // 计算最后一箱箱内数量
            double remainder = Utils.roundTo(dsB.getDouble("num_") % dsB.getDouble("BoxNum_"), -2);
            // For example, num_ 25 with BoxNum_ 10 gives 2 full boxes and a remainder of 5, so a
            // third box is added. The boxes hold 10, 10 and 5.
            if (remainder > 0) {
                //说明需要新增一箱
                size++;
            }
            // Each box gets the next code, and the lot number is the prefix plus that code.
            for (int i = 1; i <= size; i++) {
                ProdayDetailEntity entity = new ProdayDetailEntity();
                entity.setTBNo_(tbNo);
                entity.setPartCode_(dsB.getString("part_code_"));
                entity.setEnDesc_(dsB.getString("EnDesc_"));
                entity.setOrdNo_(dsB.getString("src_no_"));
                entity.setOrdIt_(dsB.getInt("src_it_"));
                // 箱码 + 1
                lastNo += 1;
                // For example, lastNo 8 gives "0008", and the last three characters "008" become
                // the box code.
                String newBoxNo = no + lastNo;
                // 箱码保留后三位，拼接LotNo_
                entity.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 3));
                entity.setLotNo_(manageNo + entity.getBoxNo_());
                // Only the last box takes the remainder. When num_ divides evenly, every box holds
                // BoxNum_.
                if (i == size && remainder > 0) {
                    entity.setNum_(remainder);
                } else {
                    entity.setNum_(dsB.getDouble("BoxNum_"));
                }
                // Each new box row is posted at once, inside no explicit transaction.
                many.post(entity);
            }
        }
        // Returns every box row for this receipt joined to its part's name and specification,
        // ordered by part and box code.
        MysqlQuery query10 = new MysqlQuery(handle);
        query10.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        query10.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
        query10.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
        query10.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query10.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.TBNo_", tbNo).build();
        query10.add("order by d.PartCode_,d.BoxNo_");
        query10.open();
        // State 1 marks success. disableStorage leaves the result read-only for the caller.
        return query10.setState(1).disableStorage();
    }

    // 删除采购暂收单的分箱明细数据
    @DataValidate(value = "UID_", name = "记录号")
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, DataException {
        // Deletes one box row by UID_, then recalculates the receipt line quantities.
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            // The row is found by UID_ alone, and its receipt number is read from it.
            EntityOne<ProdayDetailEntity> one = EntityOne
                    .open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid)) //
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("记录不存在，无法删除")));
            String tbNo = one.get().getTBNo_();

            //生效后或已作废单据不允许删除分箱明细
            MysqlQuery mq = new MysqlQuery(handle);
            // Reads the owning receipt's status through a raw query scoped to the corporation.
            mq.add("select status_ from %s", "t_pur_receipth");
            mq.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
            mq.openReadonly();
            // Deletion is refused when the receipt is missing, effective (1) or void (-1). Drafts
            // and pending receipts allow it.
            DataValidateException.stopRun(String.format(Lang.as(
                    "采购暂收单 %s 不存在！"), tbNo), mq.eof());
            DataValidateException.stopRun(String.format(Lang.as(
                    "采购暂收单 %s 已生效！,不允许删除数据"), tbNo), mq.getInt("status_") == 1);
            DataValidateException.stopRun(String.format(Lang.as(
                    "采购暂收单 %s 已作废！,不允许删除数据"), tbNo), mq.getInt("status_") == -1);
            // The box is removed before updateBody re-sums. An order line left with no boxes keeps
            // its last quantity, because updateBody only touches lines it can locate.
            one.delete();
            // Line quantities are refreshed inside the same transaction as the delete.
            updateBody(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 保存采购暂收单的分箱明细实际数据
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException, WorkingException {
        // Saves edited box rows for the receipt in the head's TBNo_, then re-sums line quantities.
        // Everything runs in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            // An empty receipt number stops the run before any lookup.
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
            DataRow dataRow = new DataRow();
            EntityOne<PurReceiptHEntity> entity = EntityOne.open(handle, PurReceiptHEntity.class, tbNo) //
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            // The head's status is read from its loaded row so that effective and void receipts
            // can be refused.
            dataRow = entity.dataSet().current();
            DataValidateException.stopRun(String.format(Lang.as(
                    "采购收料单 %s 已生效！,不允许修改数据"), tbNo), dataRow.getInt("status_") == 1);
            DataValidateException.stopRun(String.format(Lang.as(
                    "采购收料单 %s 已作废！,不允许修改数据"), tbNo), dataRow.getInt("status_") == -1);
            // Each input row updates the existing box row whose UID_ it names. A missing row
            // throws and aborts the whole save.
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                String realityPartCode = dataIn.getString("RealityPartCode_");
                // Rows are found by UID_ only, with no check that they belong to TBNo_.
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class,
                        where -> where.eq("UID_", uid)).isEmptyThrow(() ->
                        new DataQueryException(Lang.as("分箱数据维护明细不存在！无法修改！")));
                // CompensateNum_ may be blank, but any other value must be numeric.
                DataValidateException.stopRun(Lang.as("【补偿数量】只能是数值类型"),
                        !Utils.isEmpty(dataIn.getString("CompensateNum_"))
                                && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));

                // 取实际产品的英文描述
                String enDesc = dataIn.getString("EnDesc_");
                // 如果填写了实际产品
                if (!Utils.isEmpty(realityPartCode)) {
                    // 查找实际产品是否存在，并取出
                    EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, realityPartCode).isEmptyThrow(() ->
                            new DataQueryException(String.format(Lang.as("实际产品 %s 不存在"), dataIn.getString("RealityPartCode_Name_"))));
                    // 如果传入的 realityPartCode 和数据集中存储的 realityPartCode 不同，更新 ENDesc_
                    if (Utils.isEmpty(entityOne.get().getRealityPartCode_()) || !entityOne.get().getRealityPartCode_().equals(realityPartCode)) {
                        // When a real part is named and it differs from the one stored, the
                        // English description is taken from that part. For example, stored empty
                        // and incoming P2 means P2's EnDesc_ is used instead of the submitted one.
                        enDesc = entityPart.get().getEnDesc_();
                    }
                }

                // 创建一个不可变变量来存储最终的 enDesc 值
                String finalEnDesc = enDesc;
                // The update lambda needs an effectively final value, which is why finalEnDesc is
                // copied out above.
                entityOne.update(item -> {
                    item.setRC_(dataIn.getString("RC_"));
                    item.setFK_(dataIn.getString("FK_"));
                    item.setFAW_(dataIn.getString("FAW_"));
                    // JTS_ is trimmed before saving. The other text fields are stored as given.
                    item.setJTS_(dataIn.getString("JTS_").trim());
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setGrossWeight_(dataIn.getDouble("GrossWeight_"));
                    item.setNetWeight_(dataIn.getDouble("NetWeight_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setCompensateNum_(dataIn.getDouble("CompensateNum_"));

                    // 使用最终生成的 finalEnDesc
                    item.setEnDesc_(finalEnDesc);

                    // 出现空字符，置空产品编号
                    if (Utils.isEmpty(dataIn.getString("RealityPartCode_Name_"))) {
                        item.setRealityPartCode_("");
                    } else {
                        item.setRealityPartCode_(dataIn.getString("RealityPartCode_"));
                    }
                    // QCNo_, Cause_, Balance_ and Worker_ are written only when present, so absent
                    // values keep what is stored.
                    if (dataIn.current().hasValue("QCNo_")){
                        item.setQCNo_(dataIn.getString("QCNo_"));
                    }
                    if (dataIn.current().hasValue("Cause_")){
                        item.setCause_(dataIn.getString("Cause_"));
                    }
                    if (dataIn.current().hasValue("Balance_")){
                        item.setBalance_(dataIn.getDouble("Balance_"));
                    }
                    if (dataIn.current().hasValue("Worker_")){
                        item.setWorker_(dataIn.getString("Worker_"));
                    }
                    // LotNo_ is always overwritten with the submitted value.
                    item.setLotNo_(dataIn.getString("LotNo_"));
                });
            }
            // Line quantities are re-summed from the saved boxes before commit.
            this.updateBody(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Sets each receipt line's quantity to the sum of its box quantities, grouped by order number
     * and order line.
     */
    private void updateBody(IHandle handle, String tbNo) throws DataValidateException {
        // Sums box Num_ per order line for this receipt.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // For example, boxes of 10, 10 and 5 for order line X-3 give 25 for that line.
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        //取采购暂收单分箱维护明细数量，填充至采购暂收单中（部分量采购生成暂收单将半成品变成成品需要）
        EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
        // Each receipt line is matched by its source order and line. Lines with no boxes keep
        // their quantity.
        for (PurReceiptBEntity entity : many) {
            // locate searches the grouped rows on both key fields at once.
            if (ds.locate("OrdNo_;OrdIt_", new Object[]{entity.getSrc_no_(), entity.getSrc_it_()})) {
                entity.setNum_(ds.getDouble("Num_"));
                many.post(entity);
            }
        }
    }

    /**
     * Duplicates one box row as a new row with the next box code and a new lot number, then
     * re-sums line quantities.
     */
    @DataValidate(value = "UID_", name = "记录号")
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataException {
        // The lookup, insert and re-sum share one transaction.
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            EntityOne<ProdayDetailEntity> one = EntityOne
                    .open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid)) //
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("记录不存在，无法复制")));
            ProdayDetailEntity prodayDetailEntity = one.get();
            String tbNo = prodayDetailEntity.getTBNo_();
            String manageNo = "";
            // The owning head is read for its status and lot prefix, and is assumed to exist.
            EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo);
            PurReceiptHEntity headEntity = head.get();
            // Only effective receipts are refused. Draft, pending and void receipts allow copying.
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException(Lang.as("进货单已生效，不允许复制，请重新进入此页面！"));
            }
            // The lot prefix follows the same rule as searchProdayDetail: manage_no_, or today as
            // yyMMdd.
            if (!Utils.isEmpty(headEntity.getManage_no_())) {
                manageNo = headEntity.getManage_no_();
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }

            // 获取当天最大箱码
            MysqlQuery max = new MysqlQuery(handle);
            // This max search filters by today's date only, not by lot prefix, so the new code
            // follows the highest code issued today under any prefix.
            max.add("select BoxNo_ from %s", "t_proday_detail");
            // The corporation and date are placed into the SQL text through format arguments.
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", handle.getCorpNo(), new FastDate());
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();

            // The target set is the box rows of the same receipt.
            EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            // 如果存在最新流水号，那么获取的是最大值加1，否则默认为1
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";
            // The loaded entity itself is reused. Clearing UID_ makes the post below insert a new
            // row while the original stays stored.
            ProdayDetailEntity entity = prodayDetailEntity;

            // 清空原数据的UID_
            entity.setUID_(null);
            // For example, a highest code of "012" gives lastNo 13, "00013", and box code "013".
            String newBoxNo = no + lastNo;
            String lotNo = "";

            // 箱码取后三位
            entity.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 3));
            lotNo = manageNo + entity.getBoxNo_();
            entity.setLotNo_(lotNo);
            // The copy keeps every other field, including quantity, so the line total grows by one
            // box.
            many.post(entity);
            // Re-summing adds the copied box's quantity to its order line.
            this.updateBody(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * For one supplier and date range, lists the receipt lines not yet carried into an inbound
     * document, with quantities taken from QC pass results.
     */
    @DataValidates({
            @DataValidate(value = "sup_code_", name = "供应商代码"),
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")
    })
    public DataSet searchBySup(IHandle handle, DataRow headIn) {
        // Heads are filtered by date range, supplier and an optional status.
        Set<PurReceiptHEntity> headSet = EntityQuery.findMany(handle, PurReceiptHEntity.class, (SqlWhere where) -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            where.eq("sup_code_", headIn.getString("sup_code_"));
            if (headIn.hasValue("status_")) {
                where.eq("status_", headIn.getInt("status_"));
            }
        });
        //哈希表快速判断
        Map<String, PurReceiptHEntity> map = headSet.stream().collect(Collectors.toMap(PurReceiptHEntity::getTb_no_, item -> item));
        // An empty output is returned when no heads match, and the line query never runs with an
        // empty IN list.
        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(map)) {
            return dataOut.setOk();
        }
        // Keeps only lines whose do_no_ is null or empty, meaning lines not yet carried forward.
        Set<PurReceiptBEntity> bodySet = EntityQuery.findMany(handle, PurReceiptBEntity.class, (SqlWhere where) -> {
            where.in("tb_no_", map.keySet());
            where.AND()
                    .or()
                    .isNull("do_no_", true)
                    .eq("do_no_", "");
            // 模糊查找采购单号
            if (headIn.hasValue("src_no_")) {
                where.like("src_no_", headIn.getString("src_no_"), SqlWhere.LinkOptionEnum.All);
            }
            // 使用OR模糊查找
            if (headIn.hasValue("search_text_")) {
                where.AND()
                        .or()
                        .like("desc_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .like("spec_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .like("src_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        });

        // The QC category and purchase line caches are loaded once and shared by each
        // getCheckPassNum call.
        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        BatchCache<PurBodyEntity> purList = EntityQuery.findBatch(handle, PurBodyEntity.class);
        // Each line takes its head's date and manage number, plus an order label such as "X-3".
        for (var entity : bodySet) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            // 转换字段
            PurReceiptHEntity headEntity = map.get(entity.getTb_no_());
            dataOut.setValue("tb_date_", headEntity.getTb_date_());
            //转换单号字段
            dataOut.setValue("src_it_", String.format("%s-%s", entity.getSrc_no_(), entity.getSrc_it_()));
            // 赋值其它字段值
            dataOut.setValue("manage_no_", headEntity.getManage_no_());

            // num_ is overwritten with the QC pass quantity rather than the received quantity.
            double num = this.getCheckPassNum(handle, entity, categoryList, purList);
            dataOut.setValue("num_", num);
        }
        return dataOut.setOk();
    }

    /**
     * Returns the pass quantity for one receipt line from effective QC registrations. Under an AQL
     * category, the order line's quantity is returned instead.
     */
    private double getCheckPassNum(IHandle handle, PurReceiptBEntity entity, BatchCache<QCCategoryCodeEntity> categoryList, BatchCache<PurBodyEntity> purList) {
        // One aggregate row sums pass_num_ over effective (status 1) QC registrations linked to
        // this receipt line.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select category_code_,sum(pass_num_) as num_ from %s", "qc_check_registerh");
        var where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("src_no_", entity.getTb_no_());
        where.eq("src_it_", entity.getIt_());
        where.eq("status_", 1);
        where.build();
        ds.openReadonly();

        // The sum is read before the category check, so it is the result unless the AQL rule below
        // replaces it.
        double num = ds.getDouble("num_");

        // Without a category code, the summed pass quantity stands.
        if (ds.current().hasValue("category_code_")) {
            String categoryCode = ds.getString("category_code_");
            Optional<QCCategoryCodeEntity> optional = categoryList.get(categoryCode);
            // Only the AQL standard switches to the ordered quantity. For example, 20 passed on a
            // 100-unit order line returns 100.
            if (optional.isPresent() && optional.get().getStandard_() == QCCategoryCodeEntity.QCCategoryCodeStandard.AQL) {
                String srcNo = entity.getSrc_no_();
                Integer srcIt = entity.getSrc_it_();
                Optional<PurBodyEntity> purOption = purList.get(srcNo, String.valueOf(srcIt));
                if (purOption.isPresent()) {
                    // 当有采购单且AQL时，使用采购数量
                    num = purOption.get().getNum_();
                }
            }
        }
        // If the category is unknown, not AQL, or has no order line, the summed pass quantity is
        // returned.
        return num;
    }

    // 从RN到AB时，取来源采购单资料
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public DataSet searchRNToAB(IHandle handle, DataRow headIn) throws DataException {
        // Given a receipt line, fetches its source order line through the order service and fills
        // in quantities for the inbound document from the pass quantity.
        String tbNo = headIn.getString("tb_no_");
        Optional<PurReceiptHEntity> optional = EntityQuery.findOne(handle, PurReceiptHEntity.class, tbNo);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        }
        String it = headIn.getString("it_");
        Optional<PurReceiptBEntity> optional2 = EntityQuery.findOne(handle, PurReceiptBEntity.class, tbNo, it);
        if (optional2.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s-%s"), tbNo, it);
        }
        PurReceiptHEntity headEntity = optional.get();
        PurReceiptBEntity bodyEntity = optional2.get();

        String supCode = headEntity.getSup_code_();
        String partCode = bodyEntity.getPart_code_();
        // The order number, order line, supplier and part identify the source order line for the
        // order service.
        String daNo = bodyEntity.getSrc_no_();
        Integer daNo_it = bodyEntity.getSrc_it_();

        // 根据供应商代码、采购单号、单序、商品编号，取出采购单档
        ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(handle, DataRow.of(
                "SupCode_", supCode,
                "TBNo_", daNo,
                "It_", daNo_it,
                "PartCode_", partCode
        ));
        // The service output is used as the result, and its quantities and amount are changed
        // below.
        var dataOut = svr.dataOut();

        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        BatchCache<PurBodyEntity> purList = EntityQuery.findBatch(handle, PurBodyEntity.class);

        // 特定帐套定制化：直接使用暂收单的合格数量
        double passNum = switch (handle.getCorpNo()) {
            // For this one account set, the pass quantity stored on the receipt line is used
            // directly.
            case "231185" -> bodyEntity.getPass_num_();
            // Every other corporation gets the QC-derived quantity from getCheckPassNum.
            default -> this.getCheckPassNum(handle, bodyEntity, categoryList, purList);
        };

        // 未完成数量=合格数量
        dataOut.setValue("NotFNum", passNum);
        // 有备品时，备品数量=合格数量
        dataOut.setValue("SpareNum_", bodyEntity.getSpare_num_() > 0 ? passNum : 0);
        // 金额=数量*单价
        dataOut.setValue("OriAmount_", passNum * dataOut.getDouble("OriUP_"));

        return dataOut.setOk();
    }

    // 送货单转出商品档时，将暂收单明细转入分箱数据维护
    @DataValidate(value = "TBNo_", name = "进货单号")
    public boolean appendProdayDetail(IHandle handle, DataSet dataIn) {
        // Marks the listed receipt lines as carried into document TBNo_ and copies their box rows
        // under that number.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // Box rows already under the target number are loaded, so order lines already present
        // there are not copied again.
        EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        SqlQuery dataSet = many.dataSet();
        ArrayList<ProdayDetailEntity> list = new ArrayList<>();
        // The line marks and the batch insert share one transaction.
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String rnNo = dataIn.getString("tb_no_");
                String rnNoIt = dataIn.getString("it_");
                // Each input row names a receipt line by tb_no_ and it_, and that line's do_no_ is
                // set to the target number.
                var one = EntityOne.open(handle, PurReceiptBEntity.class, rnNo, rnNoIt);
                one.update(item -> item.setDo_no_(tbNo));
                PurReceiptBEntity bodyEntity = one.get();
                // Boxes are copied only for lot-controlled parts whose order line is not yet in
                // the target's set. That set is the one loaded before the loop.
                if (this.isUseLotNo(handle, bodyEntity.getPart_code_())
                        && !dataSet.locate("OrdNo_;OrdIt_", new Object[]{bodyEntity.getSrc_no_(), bodyEntity.getSrc_it_()})) {
                    var prodayDetailSet = EntityQuery.findMany(handle, ProdayDetailEntity.class,
                            where -> {
                                where.eq("TBNo_", rnNo)
                                        .eq("PartCode_", bodyEntity.getPart_code_())
                                        .eq("OrdNo_", bodyEntity.getSrc_no_())
                                        .eq("OrdIt_", bodyEntity.getSrc_it_());
                            });
                    // Each copied box gets a cleared UID_ and the target number, so the insert
                    // creates new rows and the receipt's own boxes remain.
                    for (var entity : prodayDetailSet) {
                        entity.setUID_(null);
                        entity.setTBNo_(tbNo);
                        list.add(entity);
                    }
                }
            }
            // Rows are inserted in one batch only when at least one box was collected.
            if (!Utils.isEmpty(list)) {
                // 批量新增
                many.insert(list);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Reports whether a part uses lot numbers. A part code that is not found counts as not
     * lot-controlled.
     */
    private boolean isUseLotNo(IHandle handle, String partCode) {
        Optional<PartinfoEntity> optional = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
        if (optional.isEmpty()) {
            return false;
        }
        // Returns the part's UseLotNumber_ flag.
        return optional.get().getUseLotNumber_();
    }

    // 采购入库单删除时，清除采购暂收单的转出标识
    @DataValidates({
            // When an inbound document is deleted, clears do_no_ on the receipt lines that pointed
            // at it for the given order line. Those lines then show again in searchBySup and can
            // be revoked.
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "PurNo_", name = "采购单号"),
            @DataValidate(value = "PurIt_", name = "采购单序")
    })
    public boolean updateBodyByABDelete(IHandle handle, DataRow headIn) {
        // 进货单号
        String tbNo = headIn.getString("TBNo_");
        // 采购单号
        String purNo = headIn.getString("PurNo_");
        // 采购单序
        String purIt = headIn.getString("PurIt_");
        //修改已生成入库单的标识
        EntityMany.open(handle, PurReceiptBEntity.class, where -> {
            where.eq("src_no_", purNo)
                    .eq("src_it_", purIt)
                    .eq("do_no_", tbNo);
        }).updateAll(item -> item.setDo_no_(null));
        return true;
    }

    // 取单据信息
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        // Returns one receipt line as head fields, found by receipt number and line number.
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        Optional<PurReceiptBEntity> optional = EntityQuery.findOne(handle, PurReceiptBEntity.class, tbNo, it);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        }
        PurReceiptBEntity entity = optional.get();

        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(entity);

        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean modifyCheck(IHandle handle, DataRow headIn) throws DataException {
        // Records QC pass and fail quantities and a reason on one receipt line. The values are
        // overwritten as given, and they are not checked against each other.
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        EntityOne.open(handle, PurReceiptBEntity.class, tbNo, it) //
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), tbNo, it)) //
                .update(item -> {
                    item.setPass_num_(headIn.getDouble("pass_num_"));
                    item.setFail_num_(headIn.getDouble("fail_num_"));
                    item.setReason_(headIn.getString("reason_"));
                });
        return true;
    }

    // 拒绝，撤销后还原H，B档状态
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // Sets a rejected or withdrawn receipt back to draft after resetting its workflow data.
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PurReceiptHEntity> one = EntityOne.open(handle, PurReceiptHEntity.class, tbNo) //
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        PurReceiptHEntity entity = one.get();
        // Effective and voided receipts are refused, so only drafts and pending heads go on.
        if (entity.getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        if (entity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // The workflow reset runs before the status change. Neither runs inside an explicit
        // Transaction here.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(0));
        return true;
    }

    /**
     * Calls ServiceSign.buildSourceCode on this class when run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranRN.class);
    }

}
