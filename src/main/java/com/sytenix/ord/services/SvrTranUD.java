/*
 * Handles purchase-order change documents: a PurChangeHEntity head with PurChangeBEntity lines.
 * Each line either modifies an existing purchase line (quantity, price or part) or adds a new one.
 * Lines are created by appendBody, addBody, appendHeadAndBody or createUD_changePart, edited by
 * save and deleteBody, and read back by download, downloadUD, search and getReportData.
 * Confirmation runs update_status into updateStatus1, which validates every line, queues
 * stock-book entries, may divert to electronic sign-off, and only then rewrites purchase lines,
 * linked receipt lines, head totals and the baselines of pending changes. All these methods share
 * the injected user, company and currency caches.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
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
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurChangeBEntity;
import site.diteng.common.pur.entity.PurChangeBEntity.PurChangeType;
import site.diteng.common.pur.entity.PurChangeHEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.trade.api.ApiTranUD;

@Component
public class SvrTranUD implements IService, ApiTranUD {

    /**
     * Used only during confirmation, to round recomputed head amounts in each document's own
     * currency and in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Resolves user codes to display names for the creator, updater and printer fields in
     * download, search and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the company short name printed on the change report.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Returns one change document for editing: the head row plus creator, updater and supplier
     * short names, and every body line enriched from its source purchase line and from the part it
     * changes to. A number with no stored head throws TBNoNotFindException.
     */
    public DataSet download(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, IOException {
        final String tbNo = headIn.getString("TBNo_");
        EntityOne<PurChangeHEntity> head = EntityOne.open(handle, PurChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.dataSet().current());
        PurChangeHEntity headEntity = head.get();
        // 输入当前制单人与过账人
        BatchCache<SupInfoEntity> supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class);
        dataOut.head().setValue("CreateName", userList.getName(headEntity.getCreate_user_()));
        dataOut.head().setValue("UpdateName", userList.getName(headEntity.getUpdate_user_()));
        String cusName = supInfo.getOrDefault(SupInfoEntity::getShortName_, headEntity.getSup_code_());
        dataOut.head().setValue("CusName", cusName);
        // 返回单据状态及单别
        dataOut.head().setValue("Status_", headEntity.getStatus_());
        dataOut.head().setValue("TB_", headEntity.getTb_());
        // 获取商品数据
        MysqlQuery query = new MysqlQuery(handle);
        // The NewDesc_ and NewSpec_ aliases keep the replacement part's text apart from the
        // original line's Desc_ and Spec_ in the same row.
        query.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_,b.InNum_,pi.Desc_ as NewDesc_,pi.Spec_ as NewSpec_ from %s cb", "t_pur_change_b");
        // Left joins keep a change line in the result even when no purchase line or part matches;
        // the joined columns are then null.
        query.add("left join %s b on b.CorpNo_=cb.corp_no_ and b.TBNo_=cb.pur_no_ and b.It_=cb.pur_it_", "purb");
        query.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=cb.new_part_code_", "PartInfo", handle.getCorpNo());
        query.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), tbNo);
        query.openReadonly();
        dataOut.appendDataSet(query);
        return dataOut.setState(1);
    }

    /**
     * Creates an empty change head under a freshly generated number, recording the supplier from
     * SupCode_ and, when given, order_no_, with Final_ false. The returned data set holds the
     * inserted head row, from which callers read tb_no_.
     */
    @Description("新增采购订单变更单")
    public DataSet append(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataQueryException {
        // The number comes from the UD sequence. If a head with it already exists the call fails
        // before anything is written, so orElseInsert below only ever inserts.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UD);
        EntityOne<PurChangeHEntity> ocH = EntityOne.open(handle, PurChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单号已存在！")));
        ocH.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UD.name());
            item.setSup_code_(headIn.getString("SupCode_"));
            item.setFinal_(false);
            if (headIn.hasValue("order_no_"))
                item.setOrder_no_(headIn.getString("order_no_"));
        });

        return ocH.dataSet().setState(1);
    }

    /**
     * Removes the line whose It_ equals it, then renumbers the remaining lines from their record
     * positions so the item sequence has no gap. appendBody relies on this when it numbers a new
     * line as count plus one.
     */
    @Description("删除采购订单变更单单身")
    @DataValidates({
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"),
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！")
    })
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");
        var entity = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
        entity.deleteIf(item -> item.getIt_() == it);
        entity.updateAll(item -> item.setIt_(item.findRecNo()));
        return entity.dataSet().setOk();
    }

    /**
     * Saves edits to a draft: the head's remark_ and tb_date_, then num_, ori_up_ and remark_ of
     * each incoming line, located by tb_no_ and it_. All writes happen before the single commit,
     * so a rejected line stops the call before anything is committed.
     */
    @Description("保存采购订单变更单")
    public DataSet save(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, DataException {
        DataSet dataOut = new DataSet();
        DataRow head = dataIn.head();

        // Final_ is read from the caller's head row, not from the stored document.
        if (head.getBoolean("Final_"))
            throw new DataQueryException(Lang.as("调用错误，不能保存已生效的数据！"));

        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("tb_no_");
            // 修改采购订单变更单单头
            EntityOne<PurChangeHEntity> entityH = EntityOne.open(handle, PurChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // Each new price must be positive; updateStatus1 checks the same rule again at
                    // confirmation, which also covers lines written by other methods.
                    if (dataIn.getDouble("ori_up_") <= 0)
                        throw new DataValidateException(Lang.as("新单价不允许小于等于0"));
                    // 修改采购订单变更单单身
                    EntityOne<PurChangeBEntity> entityB = EntityOne.open(handle, PurChangeBEntity.class, tbNo, dataIn.getString("it_"));
                    // Opening with tb_no_ and it_ addresses exactly one line. Fields not set here,
                    // such as pur_no_ or change_type_, keep their stored values.
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setOri_up_(dataIn.getDouble("ori_up_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * Moves a change document to the status given in status_. Only 已生效 and 已作废 are accepted,
     * dispatching to updateStatus1 and updateStatus3. 未生效 is always refused, and any other status
     * fails with its ordinal in the message. The handler and the commit share one transaction.
     */
    @Description(value = "更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn)
            throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // The head and all its lines are loaded once here and handed to the handler, which
            // reads and posts through these same entity objects.
            TBStatusEnum newStatus = (TBStatusEnum) headIn.getEnum("status_", TBStatusEnum.class);

            String tbNo = headIn.getString("tb_no_");
            EntityOne<PurChangeHEntity> entityH = EntityOne.open(handle, PurChangeHEntity.class, tbNo);
            EntityMany<PurChangeBEntity> entityB = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
            DataSet dataOut = switch (newStatus) {
                case 未生效 -> throw new DataValidateException(Lang.as("不可撤消单据，请重新变更！"));
                case 已生效 -> updateStatus1(handle, entityH, entityB, tbNo);
                case 已作废 -> updateStatus3(handle, entityH, entityB, tbNo);
                default -> throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + newStatus.ordinal());
            };
            tx.commit();
            return dataOut.setOk();
        }
    }

    //处理状态为作废的结果
    private DataSet updateStatus3(IHandle handle, EntityOne<PurChangeHEntity> entityH, EntityMany<PurChangeBEntity> entityB,
                                  String tbNo) throws DataValidateException, WorkingException {
        // Voids only a draft: a head that is already 已作废 or already final is refused. The lines
        // are left untouched; only the head status changes, and a one-year history entry records
        // the user and the number.
        if (entityH.get().getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        if (entityH.get().getFinal_())
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废));

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的变更单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    //处理状态为生效的结果
    private DataSet updateStatus1(IHandle handle, EntityOne<PurChangeHEntity> entityH, EntityMany<PurChangeBEntity> entityB,
                                  String tbNo) throws DataException {
        // Confirming needs the cancel right on purchase.order. The checks below then refuse a head
        // that is already 已生效 or 已作废, and a document with no lines, all before any entry is
        // queued.
        PassportRecord ps = new PassportRecord(handle, "purchase.order");
        DataValidateException.stopRun(Lang.as("您没有采购订单撤销权限，不允许生效采购订单变更单！"), !ps.isCancel());
        PurChangeHEntity headEntity = entityH.get();
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), headEntity.getStatus_() == TBStatusEnum.已生效);
        DataValidateException.stopRun(Lang.as("不可以确认已作废的单据！"), headEntity.getStatus_() == TBStatusEnum.已作废);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.isEmpty());
        // 重新过账
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(headEntity.getTb_date_().getYearMonth());
        um.addBook(new StockTotalBook());
        // 校验采购单单头是否一致
        String oldPur = "";
        // With the business template on, every line must point at the same purchase order. oldPur
        // holds the previous line's pur_no_, so lines for orders A, A, B throw on the third.
        // createBusinessNo relies on this when it reads only the first line.
        boolean enableBus = EnableBusinessTemplate.isOn(handle);
        for (PurChangeBEntity entity : entityB) {
            if (enableBus && Utils.isNotEmpty(oldPur) && !oldPur.equals(entity.getPur_no_()))
                throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同采购订单！"));
            oldPur = entity.getPur_no_();
            // 处理逻辑
            if (entity.getOri_up_() <= 0)
                throw new DataValidateException(Lang.as("新单价不允许小于等于0"));
            String newPartCode = entity.getNew_part_code_();
            // Modify lines validate against and book quantities for the source purchase line,
            // which must exist.
            if (entity.getChange_type_() == PurChangeType.修改) {
                String purNo = entity.getPur_no_();
                Integer purIt = entity.getPur_it_();
                String partCode = entity.getPart_code_();
                EntityOne<PurBodyEntity> entityPurB = EntityOne.open(handle, PurBodyEntity.class, purNo, String.valueOf(purIt));
                if (entityPurB.isEmpty())
                    throw new DataValidateException(String.format(Lang.as("采购订单：%s-%s 不存在！"), purNo, purIt));
                PurBodyEntity purItem = entityPurB.get();
                double inNum = purItem.getInNum_();
                double purNum = purItem.getNum_();
                // No replacement part, or the same part, means only the quantity changes. When
                // inNum > 0 the new quantity may not be below the received quantity. A purchase
                // line with a non-zero Finish_ only accepts a quantity equal to inNum.
                if (Utils.isEmpty(newPartCode) || partCode.equals(newPartCode)) {
                    double purChangeNum = entity.getNum_();
                    double purChangePurNum = entity.getPur_num_();
                    // 不允许变更数量小于已进货数量
                    if (inNum > 0 && purChangeNum < inNum)
                        throw new DataValidateException(String.format(Lang.as("采购订单：%s-%s 已进货，变更数量 %s 不允许小于进货数量 %s！"), purNo, purIt, purChangeNum, inNum));
                    // 已完成或已结案的采购单身不允许变更数量
                    if (purItem.getFinish_() != 0 && purChangeNum != inNum)
                        throw new DataValidateException(String.format(Lang.as("采购订单：%s-%s，已完成或已结案，不允许变更数量！"), purNo, purIt));
                    // 最新订货量 = 变更数量 - 变更原数量
                    Double num = purChangeNum - purChangePurNum;
                    // Books only the difference from the quantity recorded on the change line. For
                    // example, pur_num_ 100 and num_ 120 give +20 on order for the part at the
                    // purchase line's warehouse, while num_ 80 gives -20.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(headEntity.getTb_date_());
                    data.setCwCode(purItem.getCWCode_());
                    data.setPartCode(partCode);
                    data.setPurNum(num);
                } else {
                    // 新增商品订货量
                    MrpNumStockData dataN = um.add(new MrpNumStockData());
                    // For a part swap, the whole purchase quantity moves between parts: with
                    // purNum 50 the new part gets +50 and the old part -50. The change line's own
                    // num_ is not used in this branch.
                    dataN.setDate(headEntity.getTb_date_());
                    dataN.setCwCode(purItem.getCWCode_());
                    dataN.setPartCode(newPartCode);
                    dataN.setPurNum(purNum);

                    // 回冲被变更商品订货量
                    MrpNumStockData dataO = um.add(new MrpNumStockData());
                    dataO.setDate(headEntity.getTb_date_());
                    dataO.setCwCode(purItem.getCWCode_());
                    dataO.setPartCode(partCode);
                    dataO.setPurNum(-purNum);
                }
            } else {
                // Any line not of type 修改 books its num_ for the new part at that part's CWCode_.
                // The part is read with get(), so a new_part_code_ with no part record ends the
                // confirmation with NoSuchElementException.
                PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, entity.getNew_part_code_()).get();
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(headEntity.getTb_date_());
                data.setCwCode(part.getCWCode_());
                data.setPartCode(newPartCode);
                data.setPurNum(entity.getNum_());
            }
        }

        // 判断是否启用电子签核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.UD.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When sign-off is enabled for this document type, the configured workflow bean judges the
        // head. If check returns false, the head becomes 已送签 and the call returns with work_flow_
        // true, leaving the queued stock entries unposted and the purchase data unchanged.
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.UD);
            var obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                var dataSet = new DataSet();
                dataSet.head().setValue("work_flow_", true);
                return dataSet.setOk();
            }
        }
        // Posts the queued stock-book entries, reached only after every line passed validation and
        // sign-off did not intercept.
        um.execute();
        // 计算采购单价变化，统一处理进货单
        Map<String, Double[]> changeMap = new HashMap<String, Double[]>();
        // changeMap collects, per document number (a purchase order or a receipt), the accumulated
        // deltas of three head totals, always stored as amount, quantity, box amount. The head
        // loop further down applies them to each head once.
        for (var entity : entityB) {
            if (entity.getChange_type_() == PurChangeType.修改) {
                // 修改采购订单上的数量
                var trana2b = EntityOne.open(handle, PurBodyEntity.class, entity.getPur_no_(), String.valueOf(entity.getPur_it_())).isEmptyThrow(
                        () -> new DataQueryException(Lang.as("找不到单据：%s-%s"), entity.getPur_no_(), entity.getPur_it_()));
                // rc1_1, rc1_2 and rc1_3 first hold the line's amount, box amount and quantity
                // before the change; later they are turned into differences.
                PurBodyEntity purbEntity = trana2b.get();
                //修改前合计
                Double rc1_1 = purbEntity.getOriAmount_();
                Double rc1_2 = purbEntity.getBoxOriAmount_();
                Double rc1_3 = purbEntity.getNum_();
                // The purchase line is rewritten only when quantity or price differ. Otherwise
                // nothing is added to changeMap, but the change line is still marked final below.
                if (!rc1_3.equals(entity.getNum_()) || !purbEntity.getOriUP_().equals(entity.getOri_up_())) {
                    //修改明细
                    purbEntity.setNum_(entity.getNum_());
                    // A line that carried spare quantity gets its spare set equal to the new
                    // quantity, so the OriAmount_ computed next becomes zero.
                    if (purbEntity.getSpareNum_() != 0) {
                        purbEntity.setSpareNum_(entity.getNum_());
                    }
                    purbEntity.setOriUP_(entity.getOri_up_());//修改采购订单单价
                    // The amount excludes spare units. Example: Num_ 100, SpareNum_ 0 and a new
                    // price of 5 give OriAmount_ 500.
                    double oriAmount = (purbEntity.getNum_() - purbEntity.getSpareNum_()) * entity.getOri_up_();
                    purbEntity.setOriAmount_(oriAmount);
                    // The discount is recomputed as the new price over the list price GoodUP_,
                    // e.g. 4.5 / 5 = 0.9. It is left unchanged when either price is zero, which
                    // also avoids dividing by zero.
                    if (purbEntity.getGoodUP_() != 0 && purbEntity.getOriUP_() != 0) {
                        purbEntity.setDiscount_(entity.getOri_up_() / purbEntity.getGoodUP_());
                    }
                    // Num1_ is recomputed only for a non-zero Rate1_. With Rate1_ 12, Num_ 100 and
                    // price 5, Num1_ becomes 8.333, BoxOriUP_ becomes 60, and BoxOriAmount_ is
                    // about 500, matching OriAmount_ when there is no spare.
                    if (purbEntity.getRate1_() != 0) {
                        purbEntity.setNum1_(purbEntity.getNum_() / purbEntity.getRate1_());
                    }
                    purbEntity.setBoxOriUP_(purbEntity.getRate1_() * purbEntity.getOriUP_());
                    purbEntity.setBoxOriAmount_(purbEntity.getNum1_() * purbEntity.getBoxOriUP_());
                    // Turns the before values into deltas. An amount of 400 before and 500 after
                    // gives rc1_1 = 100, and a quantity going from 80 to 100 gives rc1_3 = 20.
                    rc1_1 = purbEntity.getOriAmount_() - rc1_1;
                    rc1_2 = purbEntity.getBoxOriAmount_() - rc1_2;
                    rc1_3 = purbEntity.getNum_() - rc1_3;
                    trana2b.post(purbEntity);
                    // Several change lines may hit the same order, so deltas accumulate: an
                    // existing entry of 100, 20, 100 plus a new 50, 10, 50 is stored as 150, 30,
                    // 150.
                    if (changeMap.containsKey(entity.getPur_no_())) {
                        rc1_1 += changeMap.get(entity.getPur_no_())[0];
                        rc1_3 += changeMap.get(entity.getPur_no_())[1];
                        rc1_2 += changeMap.get(entity.getPur_no_())[2];
                    }
                    changeMap.put(entity.getPur_no_(),
                            new Double[]{rc1_1, rc1_3, rc1_2});
                    // Finds every TranA2B receipt line drawn from this purchase line whose receipt
                    // head Status_ is not -1, along with the head's BillNo_.
                    MysqlQuery ds = new MysqlQuery(handle);
                    ds.add("select b.TBNo_,b.It_,h.BillNo_ from %s b", "TranA2B");
                    ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
                    ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).neq("h.Status_", -1)
                            .eq("PurNo_", purbEntity.getTBNo_()).eq("PurIt_", purbEntity.getIt_()).build();
                    ds.open();
                    // If any such receipt already has a BillNo_, the whole confirmation throws and
                    // lists the distinct receipt numbers. Nothing after this point runs and no
                    // commit is reached.
                    List<DataRow> list = ds.records().stream().filter(item -> item.hasValue("BillNo_")).toList();
                    if (list.size() > 0)
                        throw new DataQueryException(Lang.as("存在已生成应收对账单的进货单：%s"), list.stream().map(item -> item.getString("TBNo_")).distinct().collect(Collectors.joining(",")));
                    // Only the price propagates to receipts. Received quantities stay as they are,
                    // so each receipt's quantity delta adds zero.
                    while (ds.fetch()) {
                        var abTbNo = ds.getString("TBNo_");
                        var purBodyEntity = EntityOne.open(handle, Trana2b.class, abTbNo, ds.getString("It_")).isEmptyThrow(
                                () -> new DataQueryException(Lang.as("找不到单据：%s-%s"), abTbNo, ds.getString("It_")));
                        var trana2bEntity = purBodyEntity.get();
                        rc1_1 = trana2bEntity.getOriAmount_();
                        rc1_2 = trana2bEntity.getBoxOriAmount_();
                        rc1_3 = trana2bEntity.getNum_();
                        // Receipt lines already at the new price are skipped and contribute no
                        // delta. Otherwise amount, discount and box values are recomputed as on
                        // the purchase line, keeping the receipt's existing Num1_ and Rate1_.
                        if (!trana2bEntity.getOriUP_().equals(entity.getOri_up_())) {
                            trana2bEntity.setOriUP_(entity.getOri_up_());
                            oriAmount = (trana2bEntity.getNum_() - trana2bEntity.getSpareNum_()) * entity.getOri_up_();
                            trana2bEntity.setOriAmount_(oriAmount);
                            if (trana2bEntity.getGoodUP_() != 0 && trana2bEntity.getOriUP_() != 0) {
                                trana2bEntity.setDiscount_(entity.getOri_up_() / trana2bEntity.getGoodUP_());
                            }
                            trana2bEntity.setBoxOriUP_(trana2bEntity.getRate1_() * trana2bEntity.getOriUP_());
                            trana2bEntity.setBoxOriAmount_(trana2bEntity.getNum1_() * trana2bEntity.getBoxOriUP_());
                            purBodyEntity.post(trana2bEntity);
                            rc1_1 = trana2bEntity.getOriAmount_() - rc1_1;
                            rc1_2 = trana2bEntity.getBoxOriAmount_() - rc1_2;
                            rc1_3 = trana2bEntity.getNum_() - rc1_3;
                            if (changeMap.containsKey(abTbNo)) {
                                rc1_1 += changeMap.get(abTbNo)[0];
                                rc1_3 += changeMap.get(abTbNo)[1];
                                rc1_2 += changeMap.get(abTbNo)[2];
                            }
                            changeMap.put(abTbNo, new Double[]{rc1_1, rc1_3, rc1_2});
                        }
                    }
                }
                // Every modify line is marked final and posted, whether or not its purchase line
                // needed rewriting.
                entity.setFinal_(true);
                entityB.post(entity);
            } else {
                // 新增采购订单单身
                Optional<PartinfoEntity> partOptional = EntityQuery.findOne(handle, PartinfoEntity.class, entity.getNew_part_code_());
                if (partOptional.isEmpty())
                    throw new DataQueryException("未查询到商品信息");
                PartinfoEntity part = partOptional.get();
                // A new line needs both an existing part and a purchase order with at least one
                // line; if either is missing, the confirmation throws.
                var many = EntityMany.open(handle, PurBodyEntity.class, entity.getPur_no_()).isEmptyThrow(
                        () -> new DataQueryException(Lang.as("找不到单据：%s"), entity.getPur_no_()));
                // The order's existing lines, keyed by part code, decide whether the new part is
                // merged into a line that already carries it or added as a separate line.
                LinkedHashMap<String, PurBodyEntity> map = many.map(item -> item.getPartCode_());
                var oriUp = entity.getOri_up_();
                var rc2_2 = 0.0;
                if (map.containsKey(entity.getNew_part_code_())) {
                    PurBodyEntity purItem = map.get(entity.getNew_part_code_());
                    // A merge keeps the existing line's price, so oriUp switches to it and the
                    // amount delta below uses that price instead of the change line's ori_up_. For
                    // example, Num_ 40 at 5 plus 10 gives Num_ 50 and OriAmount_ 250.
                    oriUp = purItem.getOriUP_();
                    purItem.setNum_(purItem.getNum_() + entity.getNum_());//数量
                    purItem.setOriAmount_(purItem.getNum_() * purItem.getOriUP_());//未税总金额
                    purItem.setNum1_(Utils.roundTo(purItem.getNum_() / purItem.getRate1_(), -4));//参考数量
                    double boxOriAmount = purItem.getBoxOriUP_() * purItem.getNum1_();
                    purItem.setBoxOriAmount_(boxOriAmount);//含税总金额
                    purItem.post();
                    // The box-amount delta for a merge is the added quantity converted to boxes,
                    // rounded like Num1_, times the line's box price.
                    rc2_2 = Utils.roundTo(entity.getNum_() / purItem.getRate1_(), -4) * purItem.getBoxOriUP_();
                } else {
                    // A new purchase line uses pur_it_ as its item number and the change line's
                    // price as both list and actual price, with discount 1. It copies the part's
                    // description, unit and warehouse, and is created final and approved with
                    // nothing received.
                    PurBodyEntity purItem = new PurBodyEntity();
                    purItem.setTBNo_(entity.getPur_no_());//自订单号(|tbno|)
                    purItem.setIt_(entity.getPur_it_());//自订单项次
                    purItem.setPartCode_(entity.getNew_part_code_());
                    purItem.setSupPart_(""); //供应商料号
                    purItem.setDesc_(part.getDesc_());
                    purItem.setSpec_(part.getSpec_());
                    purItem.setUnit_(part.getUnit_());
                    purItem.setNum_(entity.getNum_());
                    purItem.setSpareNum_(0.0);
                    purItem.setInNum_(0.0);
                    purItem.setSpareIn_(0.0);
                    purItem.setRetNum_(0.0);
                    purItem.setReqNum_(0.0);
                    purItem.setCWCode_(part.getCWCode_());
                    purItem.setLastUP_(0.0);
                    purItem.setGoodUP_(entity.getOri_up_());
                    purItem.setDiscount_(1D);
                    purItem.setOriUP_(entity.getOri_up_());
                    purItem.setOriAmount_(entity.getNum_() * entity.getOri_up_());
                    purItem.setUPControl_(0);
                    purItem.setFinal_(true);
                    purItem.setFinish_(0);
                    purItem.setReceiveDate_(new Datetime());
                    purItem.setIsReturn_(false);
                    purItem.setSupAccept_(0);
                    purItem.setUnit1_(part.getBoxUnit_());
                    // A part without a box quantity gets Rate1_ 1, so Num1_ equals the quantity
                    // and BoxOriUP_ equals OriUP_; this also keeps the division below away from
                    // zero.
                    purItem.setRate1_(part.getBoxNum_() == 0 ? 1D : part.getBoxNum_());
                    purItem.setNum1_(Utils.roundTo(entity.getNum_() / purItem.getRate1_(), -4));
                    purItem.setBoxOriUP_(purItem.getRate1_() * purItem.getOriUP_());
                    double boxOriAmount = purItem.getBoxOriUP_() * purItem.getNum1_();
                    purItem.setBoxOriAmount_(boxOriAmount);
                    purItem.setUpdateKey_(Utils.newGuid());
                    purItem.setProcess_(0);
                    purItem.setApproval_(true);
                    many.post(purItem);
                    rc2_2 = boxOriAmount;
                }
                // The amount and quantity deltas for a new line: num_ 10 at oriUp 5 adds 50 and
                // 10. These are merged into any deltas already gathered for the same order.
                var rc2_1 = entity.getNum_() * oriUp;
                var rc2_3 = entity.getNum_();
                if (changeMap.containsKey(entity.getPur_no_())) {
                    rc2_1 += changeMap.get(entity.getPur_no_())[0];
                    rc2_3 += changeMap.get(entity.getPur_no_())[1];
                    rc2_2 += changeMap.get(entity.getPur_no_())[2];
                }
                changeMap.put(entity.getPur_no_(), new Double[]{rc2_1, rc2_3, rc2_2});
            }
        }
        // 更新单头合计
        for (var key : changeMap.keySet()) {
            // The first two characters of each key pick the head type. Keys of TBType.AB update a
            // Trana2h head, keys of TBType.DA update a PurHeadEntity head, and any other type
            // fails the confirmation.
            var tb = TBType.of(key.substring(0, 2));
            switch (tb) {
                case AB: {
                    var trana2h = EntityOne.open(handle, Trana2h.class, key).isEmptyThrow(
                            () -> new DataQueryException(Lang.as("找不到单据编号：%s"), key));
                    Trana2h trana2hEntity = trana2h.get();
                    // 单头金额合计
                    var tAmount = trana2hEntity.getAmount_() + changeMap.get(key)[0];
                    var toriNum = trana2hEntity.getSumNum_() + changeMap.get(key)[1];
                    var boxAmount = trana2hEntity.getBoxAmount_() + changeMap.get(key)[2];
                    // Each total is the stored total plus its accumulated delta, rounded through
                    // currencyRate in the document's currency.
                    trana2hEntity.setAmount_(currencyRate.formatAmount(handle, trana2hEntity.getCurrency_(), tAmount));
                    // The local-currency total is the new amount times ExRate_, rounded in the
                    // default currency; for example, 500 at rate 7 becomes 3500.
                    trana2hEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * trana2hEntity.getExRate_()));
                    trana2hEntity.setSumNum_(toriNum);
                    Double taxRate = trana2hEntity.getTaxRate_();
                    // Tax is extracted from the tax-inclusive local total: 113 with TaxRate_ 0.13
                    // gives 113 / 1.13 × 0.13 = 13. The value is formatted with at most two
                    // decimals and parsed back; if parsing fails, the previous Tax_ is kept.
                    String tax = Utils.formatFloat("0.##", (trana2hEntity.getTOriAmount_() / (1 + taxRate) * taxRate));
                    trana2hEntity.setTax_(Utils.strToDoubleDef(tax, trana2hEntity.getTax_()));
                    trana2hEntity.setBoxAmount_(currencyRate.formatAmount(handle, trana2hEntity.getCurrency_(), boxAmount));
                    trana2h.post(trana2hEntity);
                    break;
                }
                // Purchase order heads get the same amount, local amount, quantity and box
                // recalculation, but without the tax step.
                case DA: {
                    var purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, key).isEmptyThrow(
                            () -> new DataQueryException(Lang.as("找不到单据编号：%s"), key));
                    PurHeadEntity purhEntity = purHeadEntity.get();
                    // 单头金额合计
                    var tAmount = purhEntity.getAmount_() + changeMap.get(key)[0];
                    var toriNum = purhEntity.getSumNum_() + changeMap.get(key)[1];
                    var boxAmount = purhEntity.getBoxAmount_() + changeMap.get(key)[2];
                    purhEntity.setAmount_(currencyRate.formatAmount(handle, purhEntity.getCurrency_(), tAmount));
                    purhEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * purhEntity.getExRate_()));
                    purhEntity.setSumNum_(toriNum);
                    purhEntity.setBoxAmount_(currencyRate.formatAmount(handle, purhEntity.getCurrency_(), boxAmount));
                    purHeadEntity.post(purhEntity);
                    break;
                }
                default:
                    throw new DataValidateException(String.format(Lang.as("不支持的单别：%s"), tb.name()));
            }
        }
        // 修改采购变更单订单上的数量
        entityB.forEach(entity -> {
            // Every change line in any document that is not final and references the same purchase
            // line gets pur_num_ and pur_ori_up_ set to the values just applied. Later
            // confirmations then measure their deltas from the current order quantity.
            EntityMany<PurChangeBEntity> otherOrdb = EntityMany.open(handle, PurChangeBEntity.class, (SqlWhere cond) -> {
                cond.eq("pur_no_", entity.getPur_no_()).eq("pur_it_", entity.getPur_it_()).eq("final_", 0);
            });
            otherOrdb.updateAll(other -> {
                other.setPur_num_(entity.getNum_());
                other.setPur_ori_up_(entity.getOri_up_());
            });
        });
        // The head becomes 已生效 and final only after all purchase, receipt and head updates have
        // succeeded.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        // 生成虚拟编号
        if (EnableBusinessTemplate.isOn(handle))
            createBusinessNo(handle, entityB.get(0).getPur_no_(), headEntity.getOrder_no_(), tbNo, headEntity.getTb_());

        // Writes a one-year history entry naming the confirming user and the change number.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的变更单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    /**
     * Creates a business number only when purchase order odNo exists, carries a TemplateNo_, and
     * the change head has no order_no_; in every other case it returns without action. A failed
     * result from SvrBusinessOrder becomes a DataValidateException, which aborts the surrounding
     * confirmation.
     */
    private void createBusinessNo(IHandle handle, String odNo, String orderNo, String tbNo, String tb) throws DataException {
        EntityOne<PurHeadEntity> entityOne = EntityOne.open(handle, PurHeadEntity.class, odNo);
        if (entityOne.isEmpty())
            return;
        var purH = entityOne.get();
        if (Utils.isEmpty(purH.getTemplateNo_()))
            return;
        if (Utils.isEmpty(orderNo)) {
            var businessRow = new DataRow().setValue("tbNo", tbNo).setValue("templateNo", purH.getTemplateNo_()).setValue("tb", tb)
                    .setValue("parentOrderNo", purH.getOrderNo_());
            var svr = SpringBean.get(SvrBusinessOrder.class);
            var svrOut = svr.createBusinessNo(handle, businessRow);
            if (svrOut.isFail())
                throw new DataValidateException(svrOut.message());
        }
    }

    /**
     * Lists change heads filtered by optional date range, status, number, supplier, remark keyword
     * and purchase order. Each row then gets the supplier short name, the creator name and, for
     * documents awaiting sign-off, the audit record.
     */
    @Description("根据条件查询采购订单变更单")
    public DataSet search(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, IOException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.corp_no_", handle.getCorpNo());
        // TBDate_From turns on the date-range filter, and TBDate_To is read alongside it as the
        // upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            // A status_ above -2 filters on that exact ordinal. A value of -2 or lower returns
            // every status other than 已作废.
            if (status > -2) {
                f.byField("h.status_", status);
            } else {
                f.byParam(String.format("h.status_<>%s", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("tb_no_"))
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        if (headIn.hasValue("sup_code_"))
            f.byField("h.sup_code_", headIn.getString("sup_code_"));
        // 使用关键字查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.remark_"}, headIn.getString("SearchText_"));
        f.add("select h.* from %s h", "t_pur_change_h");
        // A pur_no_ filter keeps only heads with at least one line pointing at that purchase
        // order.
        if (headIn.hasValue("pur_no_")) {
            // 转义单号中的引号与反斜杠，防止拼接SQL注入
            String purNo = headIn.getString("pur_no_").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b on ob.pur_no_=b.TBNo_ and ob.corp_no_=b.CorpNo_ where b.TBNo_='%s' and ob.corp_no_='%s')", "t_pur_change_b", "purb", purNo, handle.getCorpNo()));
        }
        // Each returned row is enriched in place, adding Name_, User_ and possibly check_record
        // columns to the query result.
        var query = f.openReadonly();
        // 处理返回结果
        BatchCache<SupInfoEntity> supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (query.fetch()) {
            query.setValue("Name_", supInfo.getOrDefault(SupInfoEntity::getShortName_, query.getString("sup_code_")));
            query.setValue("User_", userList.getName(query.getString("create_user_")));
            TBStatusEnum status = (TBStatusEnum) query.getEnum("status_", TBStatusEnum.class);
            var tbNo = query.getString("tb_no_");
            // Only 已送签 documents call the workflow service; its result has <br> replaced by &nbsp;
            // before being stored on the row.
            if (status == TBStatusEnum.已送签) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo, "data", ""))
                        .getHeadOutElseThrow().getString("result");
                query.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return query.setState(1);
    }

    /**
     * Lists lines of confirmed purchase orders (Status_ 1, Final_ 1, type TBType.DA) for one
     * supplier, newest order date first, as candidates for a change. Optional filters are order
     * number, date range, and substrings of description and specification.
     */
    @Description("查找厂商的采购订单")
    public DataSet selectSales(IHandle handle, DataRow headIn)
            throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        query.add("from %s h", "purh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "purb");
        // Every user-supplied text passes through escapeSqlText before it is placed inside quotes
        // in the statement.
        query.add("where h.CorpNo_='%s' and h.SupCode_='%s' and h.TB_='%s'", handle.getCorpNo(), escapeSqlText(headIn.getString("SupCode_")), TBType.DA.name());
        if (headIn.hasValue("TBNo_"))
            query.add("and h.TBNo_='%s'", escapeSqlText(headIn.getString("TBNo_")));
        if (headIn.hasValue("TBDate_From"))
            query.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // The doubled %% produce literal percent signs, so a Desc_ of bolt becomes like '%bolt%',
        // a substring match.
        if (headIn.hasValue("Desc_"))
            query.add("and b.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_")));
        if (headIn.hasValue("Spec_"))
            query.add("and b.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_")));
        query.add("and h.Status_=1 and h.Final_=1");
        query.add("order by h.TBDate_ desc");
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Escapes a value for use inside single quotes in SQL text. Backslashes are doubled first,
     * then single quotes, so ab'c becomes ab''c. A null value becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Copies purchase lines (pur_no_, pur_it_) into change document tbNo, one change line per
     * input row. A line already present is refreshed with the purchase line's current Num_.
     * Otherwise a new line starts with the purchase quantity and price as both new and original
     * values, plus NewPartCode_ and an optional OriUP_ override. Everything commits together.
     */
    @Description("新增采购订单变更单单身")
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 获取单据编号
            String tbNo = dataIn.head().hasValue("tbNo") ? dataIn.head().getString("tbNo") : dataIn.getString("tbNo");
            // 取出当前单号的所有单据信息
            EntityMany<PurChangeBEntity> ordMany = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
            //处理变更前采购单
            Map<String, PurChangeBEntity> ordMap = ordMany.map(item -> item.getPur_no_() + ";" + item.getPur_it_());
            // ordNoMap records the purchase order numbers already in use, from stored lines and
            // from rows processed so far. The placeholder entity put below serves only as a
            // membership mark.
            Map<String, PurChangeBEntity> ordNoMap = ordMany.map(item -> item.getPur_no_());
            BatchCache<PurBodyEntity> tranb1bList = EntityQuery.findBatch(handle, PurBodyEntity.class);
            // 判断是否启用三角贸易
            boolean enableBus = EnableBusinessTemplate.isOn(handle);
            while (dataIn.fetch()) {
                String srcNo = dataIn.getString("pur_no_");
                int it = dataIn.getInt("pur_it_");
                if (enableBus) {
                    // With the business template on, once any order number is known, a row for a
                    // different order throws, so a change document draws from a single order.
                    if (ordNoMap.size() != 0 && !ordNoMap.containsKey(srcNo))
                        throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同销售订单！"));
                }
                ordNoMap.put(srcNo, new PurChangeBEntity());
                // Looks up the purchase line through the batch cache; a missing order and item
                // pair throws before anything is written for this row.
                PurBodyEntity entityb = tranb1bList.get(srcNo, String.valueOf(it)).orElseThrow(
                        () -> new DataQueryException(Lang.as("找不到单据：%s-%s"), srcNo, it));
                if (ordMap.containsKey(srcNo + ";" + it)) {
                    //相同采购单存在，更新采购数量
                    PurChangeBEntity entity = ordMap.get(srcNo + ";" + it);
                    entity.setNum_(entityb.getNum_());
                    ordMany.post(entity);
                } else {
                    //不存在，新增订单信息
                    ordMany.insert(entity -> {
                        entity.setCorp_no_(handle.getCorpNo());
                        entity.setTb_no_(tbNo);
                        // The new item number is one past the current line count, which stays
                        // gap-free because deleteBody renumbers after removals.
                        entity.setIt_(ordMany.size() + 1);
                        entity.setPart_code_(entityb.getPartCode_());
                        entity.setNew_part_code_(dataIn.getString("NewPartCode_"));
                        entity.setPur_no_(srcNo);
                        entity.setPur_it_(it);
                        entity.setNum_(entityb.getNum_());
                        entity.setOri_up_(entityb.getOriUP_());
                        // OriUP_ from the input row overrides the new price, while pur_ori_up_
                        // below keeps the original purchase price.
                        if (dataIn.current().hasValue("OriUP_")) {
                            entity.setOri_up_(dataIn.getDouble("OriUP_"));
                        }
                        entity.setPur_num_(entityb.getNum_());
                        entity.setPur_ori_up_(entityb.getOriUP_());
                        entity.setDesc_(entityb.getDesc_());
                        entity.setSpec_(entityb.getSpec_());
                    });
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Withdraws a document from sign-off. It is refused when the head is already 已生效 or 已作废;
     * otherwise the workflow records are revoked and the status returns to 未生效, so the document
     * can be edited and confirmed again.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");

        final EntityOne<PurChangeHEntity> one = EntityOne.open(handle, PurChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        PurChangeHEntity entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效)
            throw new DataQueryException(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo);
        if (entity.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        //撤销电子签核记录
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(TBStatusEnum.未生效));
        return true;
    }

    /**
     * Builds print data: head values from the entity plus supplier, creator, company and
     * printing-user names, and one row per change line with description, specification and unit
     * from the purchase line.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getReportData(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        Optional<PurChangeHEntity> headOne = EntityQuery.findOne(handle, PurChangeHEntity.class, tbNo);
        if (headOne.isEmpty())
            throw new TBNoNotFindException(tbNo);
        // 获取变更单单身的打印数据
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select cb.*,b.Desc_,b.Spec_,b.Unit_ from %s cb", "t_pur_change_b");
        // The inner join returns only change lines whose pur_no_ and pur_it_ already exist as a
        // purchase line.
        dataOut.add("inner join %s b on b.TBNo_= cb.pur_no_ and b.CorpNo_=cb.corp_no_ and cb.pur_it_=b.It_", "purb");
        dataOut.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), tbNo);
        dataOut.openReadonly();
        // 整理单头信息
        DataRow headOut = dataOut.head();
        // Head fields come from the entity rather than the query, because the query selects only
        // line columns.
        headOut.loadFromEntity(headOne.get());

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        headOut
                .setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, headOut.getString("sup_code_")))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("print_name_", userList.getName(handle.getUserCode()));

        // 重算未税金额
        dataOut.first();
        // OriAmount_ is recalculated as num_ × ori_up_ and rounded by the price-decimal setting
        // for this document type; a setting of 2 passes -2 to roundTo.
        int oriUPPoint = TbUtils.getTBOriUPPoint(handle, TBType.UD);
        while (dataOut.fetch()) {
            // 未税金额
            double oriAmount = dataOut.getDouble("num_") * dataOut.getDouble("ori_up_");
            dataOut.setValue("OriAmount_", Utils.roundTo(oriAmount, -1 * oriUPPoint));
        }
        return dataOut.setOk();
    }

    /**
     * Adds new-part lines (type 新增) to document TBNo_ for purchase order ODNo_, one per input row
     * with its PartCode_, Num_ and OriUP_, and with zero original quantity and price. The lines
     * are inserted together at the end.
     */
    public DataSet addBody(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        String odNo = dataIn.head().getString("ODNo_");
        var ordMany = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
        // 三角贸易不允许新增单号不一致的数据
        if (EnableBusinessTemplate.isOn(handle)) {
            // With the business template on, any existing line for a different order rejects the
            // whole call.
            List<PurChangeBEntity> orderList = ordMany.stream().filter(f -> !f.getPur_no_().equals(odNo)).toList();
            if (orderList.size() > 0)
                throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同销售订单！"));
        }
        //判断采购单是否存在
        var ordB = EntityMany.open(handle, PurBodyEntity.class, odNo).isEmptyThrow(
                () -> new DataQueryException(Lang.as("订单号%s不存在！"), odNo));
        //获取采购订单中项次最大值
        int maxIt = ordB.stream().max(Comparator.comparingInt(PurBodyEntity::getIt_)).get().getIt_();
        //获取采购变更单单中该采购单项次最大值
        Optional<PurChangeBEntity> optional = ordMany.stream()
                .filter(item -> item.getChange_type_() == PurChangeType.新增 && item.getPur_no_().equals(odNo))
                .max(Comparator.comparingInt(PurChangeBEntity::getPur_it_));
        // New lines need purchase item numbers beyond the order's own. Pending 新增 lines for this
        // order already reserve numbers, so their highest pur_it_ replaces maxIt: order items 1 to
        // 3 plus a pending line at 4 make the next rows 5 and 6.
        if (optional.isPresent()) {
            maxIt = optional.get().getPur_it_();
        }
        // Change-line numbers continue from the current line count, independent of the purchase
        // item numbers.
        int uoIt = ordMany.size();
        List<PurChangeBEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            PurChangeBEntity entity = new PurChangeBEntity();
            entity.setTb_no_(tbNo);
            uoIt++;
            entity.setIt_(uoIt);
            entity.setChange_type_(PurChangeType.新增);
            entity.setPart_code_("");
            entity.setNew_part_code_(dataIn.getString("PartCode_"));
            entity.setPur_no_(odNo);
            maxIt++;
            entity.setPur_it_(maxIt);
            // 变更数量
            entity.setNum_(dataIn.getDouble("Num_"));
            // 单价
            entity.setOri_up_(dataIn.getDouble("OriUP_"));
            // 默认为0
            entity.setPur_num_(0D);
            // 默认为0
            entity.setPur_ori_up_(0D);

            items.add(entity);
        }
        ordMany.insert(items);
        return new DataSet().setOk();
    }

    /**
     * 新增采购变更单头和单身
     */
    public DataSet appendHeadAndBody(IHandle handle, DataSet dataIn) {
        // Creates a head through append, then its lines from dataIn, returning tb_no_ in the head
        // on success. Modify rows take part_code_, num_ and ori_up_ as original values and copy
        // description and specification from the part when found. Rows of type 新增 take
        // new_part_code_ with zero originals. Any DataException becomes a message result instead
        // of propagating.
        DataRow headIn = dataIn.head();
        var data = new DataSet();
        try {
            // 新增单头
            DataSet head = this.append(handle, headIn);
            String tbNo = head.getString("tb_no_");
            data.head().setValue("tb_no_", tbNo);
            //新增单身
            EntityMany<PurChangeBEntity> entityB = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
            var list = new ArrayList<PurChangeBEntity>();
            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            while (dataIn.fetch()) {
                PurChangeType changeType = (PurChangeType) dataIn.getEnum("change_type_", PurChangeBEntity.PurChangeType.class);
                var item = new PurChangeBEntity();
                item.setTb_no_(tbNo);
                // Line numbers follow the input row positions.
                item.setIt_(dataIn.recNo());
                item.setChange_type_(changeType);
                item.setNum_(dataIn.getDouble("new_num_"));
                item.setOri_up_(dataIn.getDouble("new_ori_up_"));
                item.setPur_no_(dataIn.getString("pur_no_"));
                item.setPur_it_(dataIn.getInt("pur_it_"));
                item.setFinal_(false);
                item.setDesc_("");
                if (changeType == PurChangeType.修改) {
                    item.setPart_code_(dataIn.getString("part_code_"));
                    Optional<PartinfoEntity> part = partBatch.get(dataIn.getString("part_code_"));
                    if (part.isPresent()) {
                        item.setDesc_(part.get().getDesc_());
                        item.setSpec_(part.get().getSpec_());
                    }
                    item.setNew_part_code_("");
                    item.setPur_num_(dataIn.getDouble("num_"));
                    item.setPur_ori_up_(dataIn.getDouble("ori_up_"));
                } else if (changeType == PurChangeType.新增) {
                    item.setPart_code_("");
                    item.setNew_part_code_(dataIn.getString("new_part_code_"));
                    item.setPur_num_(0D);
                    item.setPur_ori_up_(0D);
                }
                list.add(item);
            }
            entityB.insert(list);
        } catch (DataException e) {
            // The error message is returned in an otherwise empty data set, without tb_no_.
            return new DataSet().setMessage(e.getMessage());
        }

        return data.setOk();
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; no service
     * method calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranUD.class);
    }

    /**
     * Plain export of one change document for ApiTranUD: the head as stored and all lines without
     * joins. An unknown number returns a message result rather than throwing.
     */
    @Override
    public DataSet downloadUD(IHandle handle, DataRow headIn) {
        // 获取前端介面提供的单据编号
        final String tbNo = headIn.getString("TBNo_");
        var data = new DataSet();
        // 打开采购订单变更单单头
        EntityOne<PurChangeHEntity> entityH = EntityOne.open(handle, PurChangeHEntity.class, tbNo);
        if (entityH.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("采购订单变更单 %s 不存在！"), tbNo));
        // 输出单头
        data.head().copyValues(entityH.current());

        // 打开采购订单变更单单身
        EntityMany<PurChangeBEntity> entityB = EntityMany.open(handle, PurChangeBEntity.class, tbNo);
        data.appendDataSet(entityB.dataSet());
        return data.setOk();
    }

    /**
     * Creates and immediately confirms a change that moves purchase line PurNo_/PurIt_ to other
     * parts. A single input row with Num_ 0 swaps the part for the whole line; otherwise the line
     * keeps a remainder and each input row becomes a new line. Everything, including confirmation,
     * runs in one transaction, and any DataException is returned as a message.
     */
    public DataSet createUD_changePart(IHandle handle, DataSet dataIn) {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String purNo = headIn.getString("PurNo_");
            int purIt = headIn.getInt("PurIt_");
            //计算变更数之合计，
            double totalNum = dataIn.records().stream().mapToDouble(item -> item.getDouble("Num_")).sum();

            // The purchase order must exist. Its highest item number seeds the pur_it_ values of
            // split lines, and the requested item must be among its lines and not finished.
            var purB = EntityMany.open(handle, PurBodyEntity.class, purNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("订单号%s不存在！"), purNo));
            int maxIt = purB.stream().max(Comparator.comparingInt(PurBodyEntity::getIt_)).get().getIt_();
            PurBodyEntity entityB = purB.stream().filter(item -> item.getIt_() == purIt).findAny().get();
            if (entityB.getFinish_() != 0) {
                throw new DataValidateException(Lang.as("订单已进货完成或结案，不允许变更"));
            }

            // The supplier is taken from the purchase head, so the new change document belongs to
            // the same supplier.
            String supCode = EntityOne.open(handle, PurHeadEntity.class, purNo)
                    .get().getSupCode_();
            DataSet data = this.append(handle, new DataRow().setValue("SupCode_", supCode));
            String udNo = data.getString("tb_no_");
            // The open quantity is ordered minus received; for example, Num_ 100 and InNum_ 30
            // give 70.
            double num = entityB.getNum_() - entityB.getInNum_();
            //整批变更
            if (dataIn.size() == 1 && dataIn.getDouble("Num_") == 0) {
                // For a whole-line swap, this delegates to appendBody with the order line and
                // NewPartCode_. The change line keeps the full quantity and, unless OriUP_ is
                // non-zero, the current price.
                DataSet dataBody = new DataSet();
                dataBody.head().setValue("tbNo", udNo);
                dataBody.append()
                        .setValue("pur_no_", purNo)
                        .setValue("pur_it_", purIt)
                        .setValue("NewPartCode_", dataIn.getString("PartCode_"));
                if (dataIn.getDouble("OriUP_") != 0) {
                    dataBody.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                }
                this.appendBody(handle, dataBody);
            } else {
                //有拆分部分
                double remainNum = num - totalNum;
                var purMany = EntityMany.open(handle, PurChangeBEntity.class, udNo);
                //修改一条
                int uoIt = 1;
                // In a split, the modify line keeps the unrequested open quantity plus what was
                // already received. With Num_ 100, InNum_ 30 and split rows of 20 and 10, the
                // original line gets 40 + 30 = 70 and the new lines get 20 and 10, so the total
                // stays 100.
                var items = new ArrayList<PurChangeBEntity>();
                PurChangeBEntity item = new PurChangeBEntity();
                item.setTb_no_(udNo);
                item.setIt_(uoIt);
                item.setChange_type_(PurChangeType.修改);
                item.setPart_code_(entityB.getPartCode_());
                Optional<PartinfoEntity> part = EntityQuery.findOne(handle, PartinfoEntity.class, entityB.getPartCode_());
                if (part.isPresent()) {
                    item.setDesc_(part.get().getDesc_());
                    item.setSpec_(part.get().getSpec_());
                }
                item.setPur_no_(purNo);
                item.setPur_it_(purIt);
                // 变更数量
                item.setNum_(remainNum + entityB.getInNum_());
                // 单价
                item.setOri_up_(entityB.getOriUP_());
                // 原数量
                item.setPur_num_(entityB.getNum_());
                // 原单价
                item.setPur_ori_up_(entityB.getOriUP_());
                items.add(item);
                //其余新增
                while (dataIn.fetch()) {
                    PurChangeBEntity entity = new PurChangeBEntity();
                    entity.setTb_no_(udNo);
                    // Split lines are numbered after the modify line, starting at 2, and get
                    // purchase item numbers past the order's highest one.
                    uoIt++;
                    entity.setIt_(uoIt);
                    entity.setChange_type_(PurChangeType.新增);
                    entity.setPart_code_("");
                    entity.setNew_part_code_(dataIn.getString("PartCode_"));
                    entity.setPur_no_(purNo);
                    maxIt++;
                    entity.setPur_it_(maxIt);
                    // 变更数量
                    entity.setNum_(dataIn.getDouble("Num_"));
                    // 单价
                    entity.setOri_up_(dataIn.getDouble("OriUP_"));
                    // 默认为0
                    entity.setPur_num_(0D);
                    // 默认为0
                    entity.setPur_ori_up_(0D);
                    items.add(entity);
                }
                // All split lines are inserted in one batch before confirmation reads them.
                purMany.insert(items);
            }
            // 确认变更单并生效
            update_status(handle, DataRow.of("tb_no_", udNo, "status_", TBStatusEnum.已生效));
            // 返回变更单号
            var dataOut = new DataSet();
            // The caller receives the new change number in TBNo_; the commit comes last, after
            // confirmation has succeeded.
            dataOut.head().setValue("TBNo_", udNo);
            tx.commit();
            return dataOut.setOk();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
    }
}
