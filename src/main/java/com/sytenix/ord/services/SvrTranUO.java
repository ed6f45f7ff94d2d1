/*
 * Handles sales-order change documents from draft to confirmation. A change has a head
 * (OrderChangeH) and lines (OrderChangeB). Each line either edits an existing sales-order line
 * (quantity, price or part code, type 修改) or adds a new part to the order (type 新增). append,
 * appendBody, addBody, appendHeadAndBody and createUO_changePart build drafts, and save edits
 * them. update_status voids a draft or confirms it through updateStatus1. Confirming rewrites OrdB
 * lines and OrdH totals, queues MRP stock deltas, follows part swaps into t_make_plan and
 * refreshes baselines on other open changes. checkMakeListB and appendMakeListB then rework the
 * material lines of orders already in production.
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
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.Makelistb.PurStatusEnum;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.entity.OrderChangeB.OrderChangeType;
import site.diteng.common.make.entity.OrderChangeH;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.trade.api.ApiTranUO;

@Component
public class SvrTranUO implements IService, ApiTranUO {
    /**
     * Resolves user codes to display names for the head and list outputs.
     */
    @Autowired
    private UserList userList;
    /**
     * Formats recomputed order-head amounts to the precision of the order currency or of the
     * default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Supplies the corp short name printed on the report header.
     */
    @Autowired
    public OurInfoList ourInfoList;

    /**
     * Returns the change head, enriched with applicant, updater and customer names, plus every
     * change line. Each line is left-joined to its sales-order line (description, spec, spare and
     * shipped quantities) and to the replacement part's PartInfo record. Throws
     * TBNoNotFindException when the change number does not exist.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, IOException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<OrderChangeH> head = EntityOne.open(handle, OrderChangeH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.dataSet().current());
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        dataOut.head().setValue("AppName", userList.getName(head.get().getApp_user_()));
        dataOut.head().setValue("UpdateName", userList.getName(head.get().getUpdate_user_()));
        dataOut.head().setValue("CusName", curInfo.getOrDefault(CusInfoEntity::getName_, head.get().getCus_code_()));

        MysqlQuery query = new MysqlQuery(handle);
        // NewDesc and NewSpec come from the replacement part, so they stay null for lines with no
        // new_part_code_.
        query.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_,b.OutNum_,pi.Desc_ as NewDesc,pi.Spec_ as NewSpec");
        query.add("from %s cb", "t_ord_change_b");
        query.add("left join %s b on b.CorpNo_=cb.corp_no_ and b.TBNo_= cb.order_no_ and cb.order_it_=b.It_", "OrdB");
        query.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=cb.new_part_code_",
                "PartInfo", handle.getCorpNo());
        query.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), tbNo);
        query.openReadonly();
        dataOut.appendDataSet(query);

        // Set to true when at least one line carries a replacement part code, so the caller can
        // tell whether any part swap is pending.
        boolean existsNewPart = query.records().stream().filter(item -> !Utils.isEmpty(item.getString("new_part_code_"))).findAny().isPresent();
        dataOut.head().setValue("existsNewPart", existsNewPart);
        return dataOut.setState(1);
    }

    @Description("新增销售订单变更单")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // The number comes from the UO sequence, so the existence check below only guards against
        // the sequence returning a number that is already in use.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UO);
        EntityOne<OrderChangeH> ocH = EntityOne.open(handle, OrderChangeH.class, tbNo).isPresentThrow(() -> {
            return new WorkingException(Lang.as("单号已存在！"));

        });
        // A new head starts as a non-final draft dated today. order_no_ is copied only when
        // supplied; updateStatus1 later uses an empty order_no_ to decide whether business numbers
        // are created.
        ocH.orElseInsert((item) -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UO.name());
            item.setCus_code_(headIn.getString("CusCode_"));
            item.setFinal_(false);
            if (headIn.hasValue("order_no_")) {
                item.setOrder_no_(headIn.getString("order_no_"));
            }
        });
        return ocH.dataSet().setState(1);
    }

    @Description("删除销售订单变更单单身")
    @DataValidates({
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"),
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！"),
    })
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        // Both values are declared required by the DataValidates annotation above, so they are
        // present when this body runs.
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");
        EntityMany<OrderChangeB> entity = EntityMany.open(handle, OrderChangeB.class, tbNo);
        // Removes every line whose It_ matches. A number that matches nothing deletes nothing, and
        // the renumbering below still runs.
        entity.deleteIf(item -> item.getIt_() == it);
        // For each line that remains, all rows of this change in t_ord_change_b are re-read and
        // it_ is rewritten as 1, 2, 3… in fetch order. If no line remains, the loop body never
        // runs and nothing is renumbered.
        entity.forEach(item -> {
            int itNo = 1;
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_ord_change_b");
            query.add("where corp_no_='%s' and tb_no_='%s'", handle.getCorpNo(), item.getTb_no_());
            query.open();
            if (!query.eof()) {
                while (query.fetch()) {
                    query.edit().setValue("it_", itNo++).post();
                }
            }
        });
        return entity.dataSet().setOk();
    }

    @Description("保存销售订单变更单")
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataSet dataOut = new DataSet();
        DataRow head = dataIn.head();
        // The caller's head flag is checked rather than the stored one, so a finalized change is
        // refused only when the client reports Final_ as true.
        if (head.getBoolean("Final_")) {
            throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
        }
        // The head update and all line updates share one transaction. The first rejected line
        // throws before commit, so nothing from this call is kept.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("tb_no_");
            EntityOne<OrderChangeH> entityH = EntityOne.open(handle, OrderChangeH.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // Each incoming row is matched to the stored line by the change number and its
                    // it_. The incoming row only supplies num_, price_ and remark_.
                    EntityOne<OrderChangeB> entityB = EntityOne.open(handle, OrderChangeB.class, tbNo, dataIn.getString("it_"));
                    // A stored line that has both an old and a new part code is a part swap. Such
                    // a line may not also change quantity or price. For example, stored num_ 10
                    // with incoming num_ 12 is rejected with the line number.
                    if (!Utils.isEmpty(entityB.get().getNew_part_code_())
                            && !Utils.isEmpty(entityB.get().getPart_code_())
                            && (entityB.get().getNum_() != dataIn.getDouble("num_")
                            || entityB.get().getPrice_() != dataIn.getDouble("price_"))) {
                        throw new WorkingException(String.format(Lang.as("序%s为料号变更，不允许同时变更数量或单价"),
                                dataIn.getString("it_")));
                    }
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setPrice_(dataIn.getDouble("price_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }
            tx.commit();
        }
        // The output carries no rows; only the state tells the caller the save succeeded.
        return dataOut.disableStorage().setState(1);
    }

    @Description("更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // The void or confirm work and the commit share this transaction. Any exception thrown by
        // the branch methods skips commit, so no partial status change is kept.
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_"); // -1:作废;1:确认单据
            String tbNo = headIn.getString("TBNo_");
            // 查找变更单主档资料
            EntityOne<OrderChangeH> entityH = EntityOne.open(handle, OrderChangeH.class, tbNo);
            // 查找变更单单身
            EntityMany<OrderChangeB> entityB = EntityMany.open(handle, OrderChangeB.class, tbNo);
            // -1 voids a draft and 1 confirms it. 0 (undo) is always refused, and any other value
            // is an invalid call.
            switch (status) {
                case -1: // 作废
                    updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0:
                    throw new WorkingException(Lang.as("不可撤消单据，请重新变更！"));
                case 1: // 已过账
                    updateStatus1(handle, entityH, entityB, tbNo, headIn);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.appendDataSet(entityH.dataSet());
            // workFlowMessage is written into headIn by updateStatus1 when the change was sent to
            // approval, and it is echoed here so the client can show that outcome.
            dataOut.head().setValue("workFlowMessage", headIn.getBoolean("workFlowMessage"));
            return dataOut.setState(1);
        }
    }

    /**
     * Voids a draft. A change already at -1, or one whose stored Final_ is true, is refused. Only
     * the head status changes, and the lines are left as they are. A one-year history entry
     * records who voided which number.
     */
    private void updateStatus3(IHandle handle, EntityOne<OrderChangeH> entityH, EntityMany<OrderChangeB> entityB,
                               String tbNo) throws DataValidateException, WorkingException {
        if (entityH.get().getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (entityH.get().getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        entityH.update(item -> item.setStatus_(-1));
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的变更单 %s"), handle.getSession().getUserName(),
                tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    private void updateStatus1(IHandle handle, EntityOne<OrderChangeH> entityH,
                               EntityMany<OrderChangeB> entityB, String tbNo, DataRow headIn) throws DataException {
        // 如果当前状态已经为过帐状态，则不允许重复确认
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), entityH.get().getStatus_() == 1);
        DataValidateException.stopRun(Lang.as("不可以确认已作废的单据！"), entityH.get().getStatus_() == -1);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.isEmpty());
        DataSet cdsTranH = entityH.dataSet();
        DataSet cdsTranB = entityB.dataSet();
        // Collects MRP stock deltas in a book for the month of the change's tb_date_. The deltas
        // are applied only by um.execute() further down.
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getDatetime("tb_date_").getYearMonth());
        um.addBook(new StockTotalBook());

        String oldOrder = "";
        // In business-template mode every line must reference one sales order. oldOrder holds the
        // previous line's order number, so the first line sets it and any later line with a
        // different order fails.
        boolean enableBus = EnableBusinessTemplate.isOn(handle);
        while (cdsTranB.fetch()) {
            if (enableBus) {
                if (Utils.isNotEmpty(oldOrder) && !oldOrder.equals(cdsTranB.getString("order_no_"))) {
                    throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同销售订单！"));
                }
            }
            oldOrder = cdsTranB.getString("order_no_");

            // A 修改 line needs its sales-order line to exist. The query reads the live quantities,
            // shipped amount, production amount, price, warehouse and MRP flag that the checks
            // below compare against.
            if (cdsTranB.getEnum("change_type_", OrderChangeType.class) == OrderChangeType.修改) {
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select PartCode_,Num_,OutNum_,MakeNum_,Finish_,OriUP_,CWCode_,MRPDisable_ from %s",
                        "OrdB");
                query.add("where CorpNo_='%s' and TBNo_='%s' ", handle.getCorpNo(),
                        cdsTranB.getString("order_no_"));
                query.add("and It_='%s'", cdsTranB.getString("order_it_"));
                query.openReadonly();
                if (query.eof()) {
                    throw new WorkingException(String.format(Lang.as("销售订单：%s-%s 不存在！"),
                            cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
                }
                // Part swap: the order's quantity and production quantity move from the old part
                // to the new part in the same warehouse. Example: Num_ 50 and MakeNum_ 20 give
                // +50/+20 on the new part and -50/-20 on the old part. The order quantity is
                // skipped when MRPDisable_ is set.
                if (!Utils.isEmpty(cdsTranB.getString("new_part_code_"))
                        && !cdsTranB.getString("part_code_").equals(cdsTranB.getString("new_part_code_"))) {
                    MrpNumStockData dataN = um.add(new MrpNumStockData());
                    dataN.setDate(cdsTranH.getFastDate("tb_date_"));
                    dataN.setCwCode(query.getString("CWCode_"));
                    dataN.setPartCode(cdsTranB.getString("new_part_code_"));
                    dataN.setMakeNum(query.getDouble("MakeNum_"));
                    if (!query.getBoolean("MRPDisable_")) {
                        dataN.setOrdNum(query.getDouble("Num_"));
                    }
                    MrpNumStockData dataO = um.add(new MrpNumStockData());
                    dataO.setDate(cdsTranH.getFastDate("tb_date_"));
                    dataO.setCwCode(query.getString("CWCode_"));
                    dataO.setPartCode(cdsTranB.getString("part_code_"));
                    dataO.setMakeNum(-query.getDouble("MakeNum_"));
                    if (!query.getBoolean("MRPDisable_")) {
                        dataO.setOrdNum(-query.getDouble("Num_"));
                    }
                } else {
                    // The shipped-price check is skipped only for the corp number in this
                    // condition. For all other corps, a line with any shipped quantity cannot
                    // change price.
                    if (!"224005".equals(handle.getCorpNo())) {
                        if (query.getDouble("OutNum_") > 0 && cdsTranB.getDouble("price_") != query.getDouble("OriUP_")) {
                            throw new WorkingException(String.format(Lang.as("销售订单：%s-%s 已出货，不允许变更单价！"),
                                    cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
                        }
                    }
                    // Example: OutNum_ 30 with a requested num_ of 25 is refused, while 30 or more
                    // passes.
                    if (query.getDouble("OutNum_") > 0 && cdsTranB.getDouble("num_") < query.getDouble("OutNum_")) {
                        throw new WorkingException(String.format(Lang.as("销售订单：%s-%s 已出货，变更数量 %s 不允许小于出货数量 %s！"),
                                cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_"),
                                cdsTranB.getDouble("num_"), query.getDouble("OutNum_")));
                    }
                    // A finished or closed line (Finish_ not 0) may not differ from the current
                    // order in either quantity or price.
                    if (query.getInt("Finish_") != 0 && (cdsTranB.getDouble("num_") != query.getDouble("Num_")
                            || cdsTranB.getDouble("price_") != query.getDouble("OriUP_"))) {
                        throw new WorkingException(String.format(Lang.as("销售订单：%s-%s，已完成或已结案，不允许变更！"),
                                cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
                    }
                    // The MRP order delta is the change against the line's recorded baseline. For
                    // example, ori_num_ 100 and num_ 80 queue -20 for the part. The baseline is
                    // ori_num_, not the live Num_.
                    Double num = (cdsTranB.getDouble("num_") - cdsTranB.getDouble("ori_num_"));
                    if (!query.getBoolean("MRPDisable_")) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("tb_date_"));
                        data.setCwCode(query.getString("CWCode_"));
                        data.setPartCode(query.getString("PartCode_"));
                        data.setOrdNum(num);
                    }
                }
            } else {
                // Any line that is not 修改 is treated as an added part. Its full quantity is queued
                // as new order demand in the warehouse set on the part's master record. The part
                // lookup uses get(), so a missing part code throws.
                PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class,
                        cdsTranB.getString("new_part_code_")).get();
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("tb_date_"));
                data.setCwCode(part.getCWCode_());
                data.setPartCode(cdsTranB.getString("new_part_code_"));
                data.setOrdNum(cdsTranB.getDouble("num_"));
            }
        }
        // 检查是否启用单据审批流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", TBType.UO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        boolean workFlow = headIn.getBoolean("WorkFlow_");
        if (workFlowEnabled && !workFlow) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.UO);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            if (!obj.check(cdsTranH.current())) {
                entityH.update(item -> {
                    item.setStatus_(2); // 审核中
                });
                headIn.setValue("workFlowMessage", true);
            }
            return;
        }

        // From here the confirmation is applied: the stock deltas are written first, then each
        // line updates its sales order. changeMap maps an order number to accumulated [amount,
        // quantity, box amount] deltas for the head totals.
        um.execute();
        Map<String, Double[]> changeMap = new HashMap<>();
        for (OrderChangeB entity : entityB) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "OrdB");
            query.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", handle.getCorpNo(),
                    entity.getOrder_no_(), entity.getOrder_it_());
            query.open();
            // Sales-order lines are rewritten only when quantity or price actually differs.
            if (entity.getChange_type_() == OrderChangeType.修改) {
                double oldAmount = query.getDouble("OriAmount_");
                double oldBoxAmount = query.getDouble("BoxOriAmount_");
                double oldNum = query.getDouble("Num_");
                // Example with Num_ 100, OriUP_ 5, SpareNum_ 0, Rate1_ 10, changed to 80 at 6:
                // OriAmount_ becomes 480 (a delta of -20 from 500), Num1_ becomes 8, BoxOriUP_ 60
                // and BoxOriAmount_ 480. When SpareNum_ was nonzero, it is set to the new Num_, so
                // (Num_ - SpareNum_) makes OriAmount_ zero.
                if (oldNum != entity.getNum_() || query.getDouble("OriUP_") != entity.getPrice_()) {
                    query.edit();
                    query.setValue("Num_", entity.getNum_());
                    if (query.getDouble("SpareNum_") != 0) {
                        query.setValue("SpareNum_", entity.getNum_());
                    }
                    query.setValue("OriUP_", entity.getPrice_());
                    query.setValue("OriAmount_",
                            (query.getDouble("Num_") - query.getDouble("SpareNum_")) * entity.getPrice_());
                    // Discount_ is recomputed as the new price over GoodUP_ only when both are
                    // nonzero, which avoids division by zero.
                    if (query.getDouble("GoodUP_") != 0 && query.getDouble("OriUP_") != 0) {
                        query.setValue("Discount_", entity.getPrice_() / query.getDouble("GoodUP_"));
                    }
                    query.setValue("Num1_", query.getDouble("Num_") / query.getDouble("Rate1_"));
                    query.setValue("BoxOriUP_", query.getDouble("Rate1_") * query.getDouble("OriUP_"));
                    query.setValue("BoxOriAmount_", query.getDouble("Num1_") * query.getDouble("BoxOriUP_"));
                    query.post();

                    double changeAmount = query.getDouble("OriAmount_") - oldAmount;
                    double changeNum = query.getDouble("Num_") - oldNum;
                    double changeBoxAmount = query.getDouble("BoxOriAmount_") - oldBoxAmount;
                    // Several lines of the same order add their deltas together. For example, -20
                    // from one line and +15 from another leave -5 for that order head.
                    if (changeMap.containsKey(entity.getOrder_no_())) {
                        changeAmount += changeMap.get(entity.getOrder_no_())[0];
                        changeNum += changeMap.get(entity.getOrder_no_())[1];
                        changeBoxAmount += changeMap.get(entity.getOrder_no_())[2];
                    }
                    changeMap.put(entity.getOrder_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
                }

                // After any quantity or price update, a real part swap rewrites the order line's
                // part, description, spec and units. Rate1_ falls back to 1 when the part has no
                // box quantity, and box figures are rederived from the current Num_ and OriUP_.
                if (!Utils.isEmpty(entity.getNew_part_code_()) && !Utils.isEmpty(entity.getPart_code_())
                        && !entity.getPart_code_().equals(entity.getNew_part_code_())) {
                    PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, entity.getNew_part_code_()).get();
                    query.edit();
                    query.setValue("PartCode_", entity.getNew_part_code_());
                    query.setValue("Desc_", part.getDesc_());
                    query.setValue("Spec_", part.getSpec_());
                    query.setValue("Unit_", part.getUnit_());
                    query.setValue("Unit1_", part.getBoxUnit_());
                    query.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                    query.setValue("Num1_", query.getDouble("Num_") / query.getDouble("Rate1_"));
                    query.setValue("BoxOriUP_", query.getDouble("OriUP_") * query.getDouble("Rate1_"));
                    query.post();

                    // 同步更新生产计划中的料号资料
                    MysqlQuery dsPlan = new MysqlQuery(handle);
                    dsPlan.add("select * from %s", "t_make_plan");
                    dsPlan.addWhere().eq("corp_no_", handle.getCorpNo())
                            .eq("make_no_", entity.getOrder_no_())
                            .eq("make_it_", entity.getOrder_it_())
                            .build();
                    dsPlan.open();
                    while (dsPlan.fetch()) {
                        dsPlan.edit();
                        dsPlan.setValue("part_code_", entity.getNew_part_code_());
                        dsPlan.setValue("desc_", part.getDesc_());
                        dsPlan.setValue("model_", part.getModelCode_());
                        dsPlan.setValue("unit_", part.getUnit_());
                        dsPlan.setValue("update_user_", handle.getUserCode());
                        dsPlan.setValue("update_time_", new Datetime());
                        dsPlan.setValue("version_", dsPlan.getInt("version_") + 1);
                        dsPlan.post();
                    }
                }
            } else {
                // 查找新料号信息
                PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, entity.getNew_part_code_()).get();
                // 查询原订单头
                MysqlQuery ordH = new MysqlQuery(handle);
                ordH.add("select * from %s", "OrdH");
                ordH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), entity.getOrder_no_());
                ordH.open();
                // 查询原订单全部单身
                EntityMany<OrdBodyEntity> many = EntityMany
                        .open(handle, OrdBodyEntity.class, entity.getOrder_no_())
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据：%s"), entity.getOrder_no_()));
                // 把料号加入到销售单身资料
                LinkedHashMap<String, OrdBodyEntity> map = many.map(item -> item.getPartCode_());
                double changeAmount = 0d;
                double changeNum = 0d;
                double changeBoxAmount = 0d;
                // When the added part is already on the order, its quantity is merged into the
                // line that query11 is positioned on (the first match) rather than creating a new
                // line. The deltas are computed from the added quantity alone.
                if (map.containsKey(entity.getNew_part_code_())) { // 料号已存在订单中
                    // 修改单身数量
                    MysqlQuery query11 = new MysqlQuery(handle);
                    query11.add("select * from %s", "OrdB");
                    query11.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", handle.getCorpNo(),
                            entity.getOrder_no_(), entity.getNew_part_code_());
                    query11.open();
                    query11.edit();
                    query11.setValue("Num_", entity.getNum_() + query11.getDouble("Num_"));
                    query11.setValue("OriAmount_", query11.getDouble("Num_") * query11.getDouble("OriUP_"));
                    // Num1_ is rounded to 4 decimals here and in the matching delta below, so the
                    // head's box amount moves by the same amount as the line's.
                    query11.setValue("Num1_", Utils.roundTo(query11.getDouble("Num_") / query11.getDouble("Rate1_"), -4));
                    query11.setValue("BoxOriAmount_", query11.getDouble("Num1_") * query11.getDouble("BoxOriUP_"));
                    query11.post();

                    changeAmount = entity.getNum_() * query11.getDouble("OriUP_");
                    changeNum = entity.getNum_();
                    changeBoxAmount = Utils.roundTo(entity.getNum_() / query11.getDouble("Rate1_"), -4) * query11.getDouble("BoxOriUP_");
                } else {
                    // 构建单身资料
                    query.append();
                    query.setValue("CorpNo_", handle.getCorpNo());
                    query.setValue("TBNo_", entity.getOrder_no_())
                            .setValue("It_", entity.getOrder_it_());
                    query.setValue("PartCode_", entity.getNew_part_code_())
                            .setValue("Desc_", part.getDesc_());
                    query.setValue("Spec_", part.getSpec_())
                            .setValue("Unit_", part.getUnit_())
                            .setValue("OutNum_", 0);
                    query.setValue("CWCode_", part.getCWCode_())
                            .setValue("Num_", entity.getNum_());
                    query.setValue("SpareNum_", 0)
                            .setValue("OutDate_", ordH.getFastDate("OutDate_"));
                    query.setValue("SpareOut_", 0)
                            .setValue("RetNum_", 0).setValue("GoodUP_", entity.getPrice_());
                    query.setValue("Discount_", 1)
                            .setValue("OriUP_", entity.getPrice_()).setValue("LastUP_", 0);
                    query.setValue("OriAmount_", entity.getNum_() * entity.getPrice_())
                            .setValue("UPControl_", 0);
                    query.setValue("CurStock_", GetStockDetail.getStockNum(handle, entity.getNew_part_code_(),
                            part.getCWCode_()));
                    query.setValue("CostUP_", part.getInUP_()).setValue("MakeNum_", 0)
                            .setValue("InNum_", 0);
                    query.setValue("Final_", true)
                            .setValue("Finish_", 0).setValue("Unit1_", part.getBoxUnit_());
                    query.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                    query.setValue("Num1_", query.getDouble("Num_") / query.getDouble("Rate1_"));
                    query.setValue("UpdateKey_", Utils.newGuid()).setValue("MKFinish_", 0);
                    query.setValue("BoxOriUP_", query.getDouble("OriUP_") * query.getDouble("Rate1_"));
                    query.setValue("BoxOriAmount_", query.getDouble("Num1_") * query.getDouble("BoxOriUP_"));
                    query.post();
                    changeAmount = query.getDouble("OriAmount_");
                    changeNum = query.getDouble("Num_");
                    changeBoxAmount = query.getDouble("BoxOriAmount_");
                }

                // Adds this line's deltas to those already gathered for the same order, as in the
                // 修改 branch.
                if (changeMap.containsKey(entity.getOrder_no_())) {
                    changeAmount += changeMap.get(entity.getOrder_no_())[0];
                    changeNum += changeMap.get(entity.getOrder_no_())[1];
                    changeBoxAmount += changeMap.get(entity.getOrder_no_())[2];
                }
                changeMap.put(entity.getOrder_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
            }
            // Each change line is marked final as it is processed. That flag keeps it out of the
            // baseline refresh for other open changes below.
            entity.setFinal_(true);
            entityB.post(entity);
        }

        // 更新订单头金额
        MysqlQuery query = new MysqlQuery(handle);
        // Each affected order head is adjusted by its summed deltas. Example: Amount_ 1000, delta
        // -20 and ExRate_ 7 give Amount_ 980 and TOriAmount_ 6860, each formatted to its currency.
        // A head that no longer exists is skipped.
        for (String key : changeMap.keySet()) {
            query.clear();
            query.add("select * from %s", "OrdH");
            query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), key);
            query.open();
            if (!query.eof()) {
                query.edit();
                double tAmount = query.getDouble("Amount_") + changeMap.get(key)[0];
                double toriNum = query.getDouble("SumNum_") + changeMap.get(key)[1];
                double boxAmount = query.getDouble("BoxAmount_") + changeMap.get(key)[2];
                query.setValue("Amount_", currencyRate.formatAmount(handle, query.getString("Currency_"),
                        tAmount));
                query.setValue("TOriAmount_", currencyRate.formatAmount(handle,
                        currencyRate.getDefaultCurrency(handle), tAmount * query.getDouble("ExRate_")));
                query.setValue("SumNum_", toriNum);
                query.setValue("BoxAmount_", currencyRate.formatAmount(handle, query.getString("Currency_"), boxAmount));
                query.post();
            }
        }

        // 更新其他同轴变更单
        entityB.forEach(entity1 -> {
            EntityMany<OrderChangeB> otherOrdb = EntityMany.open(handle, OrderChangeB.class, where -> {
                where.eq("order_no_", entity1.getOrder_no_())
                        .eq("order_it_", entity1.getOrder_it_())
                        .eq("final_", 0);
            });
            otherOrdb.updateAll(other -> {
                other.setOri_num_(entity1.getNum_());
                other.setOri_price_(entity1.getPrice_());
            });
        });

        /** 更新状态 */
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        //更新三角贸易相关业务单号
        if (EnableBusinessTemplate.isOn(handle)) {
            // cdsTranB is read after the loop, so it gives the order number of its last row. In
            // template mode every line shares one order (checked above), so that is the order of
            // the whole change.
            createBusinessNo(handle, cdsTranB.getString("order_no_"), cdsTranH.getString("order_no_"), tbNo, cdsTranH.getString("tb_"));
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的变更单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 更新三角贸易相关业务单号
     */
    private void createBusinessNo(IHandle handle, String odNo, String orderNo, String tbNo, String tb) throws DataException {
        EntityOne<OrdHeadEntity> entityOne = EntityOne.open(handle, OrdHeadEntity.class, odNo);
        if (entityOne.isEmpty()) {
            return;
        }
        OrdHeadEntity ordH = entityOne.get();
        if (Utils.isEmpty(ordH.getTemplateNo_())) {
            return;
        }
        if (Utils.isEmpty(orderNo)) {
            DataRow businessRow = new DataRow()
                    .setValue("tbNo", tbNo)
                    .setValue("templateNo", ordH.getTemplateNo_())
                    .setValue("tb", tb)
                    .setValue("parentOrderNo", ordH.getOrderNo_());
            DataSet svr = SpringBean.get(SvrBusinessOrder.class).createBusinessNo(handle, businessRow);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
        }

    }

    @Description("根据条件查询销售订单变更单")
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        // 打开销售单头档数据
        BuildQuery f = new BuildQuery(handle);
        // All filters are ANDed, and results are always limited to the session's corp.
        f.byField("h.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("status_")) {
            // 按单据状态进行筛选
            int status = headIn.getInt("status_");
            // A status above -2 is matched exactly. -2 or lower means "all except voided" (status
            // > -1).
            if (status > -2)
                f.byField("h.status_", status);
            else
                f.byParam("h.status_>-1"); // -1：已作废
        }
        if (headIn.hasValue("tb_no_"))
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        if (headIn.hasValue("cus_code_"))
            f.byField("h.cus_code_", headIn.getString("cus_code_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.remark_"}, headIn.getString("SearchText_"));
        f.add("select h.* from %s h", "t_ord_change_h");
        // Keeps only changes that have at least one line pointing at lines of the given sales
        // order.
        if (headIn.hasValue("order_no_")) {
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b " +
                            "on ob.order_no_=b.TBNo_ and ob.corp_no_=b.CorpNo_ where b.TBNo_='%s' and ob.corp_no_='%s')",
                    "t_ord_change_b", "OrdB", Utils.safeString(headIn.getString("order_no_")), handle.getCorpNo()));
        }
        DataSet query = f.openReadonly();
        //查询客户名称,更新状态
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Adds the customer name and the applicant's name to each result row. Customers are read
        // through one batch cache instead of one lookup per row.
        while (query.fetch()) {
            query.setValue("Name_", curInfo.getOrDefault(CusInfoEntity::getName_, query.getString("cus_code_")));
            query.setValue("User_", userList.getName(query.getString("app_user_")));
        }
        return query.setState(1);
    }

    @Description("查找客户的销售订单")
    public DataSet selectSales(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // 打开销售单头档数据
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.ManageNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.TB_='%s'", handle.getCorpNo(),
                Utils.safeString(headIn.getString("CusCode_")), TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            query.add("and h.TBNo_='%s'", Utils.safeString(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Desc_")) {
            query.add("and b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_")));
        }
        if (headIn.hasValue("Spec_")) {
            query.add("and b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_")));
        }
        if (headIn.hasValue("ManageNo_")) {
            query.add("and h.ManageNo_ like '%%%s%%'", Utils.safeString(headIn.getString("ManageNo_")));
        }
        query.add("and h.Status_=1 and h.Final_=1 and b.Finish_=0");
        query.add("order by h.TBDate_ desc");
        query.openReadonly();
        return query.setState(1);
    }

    @Description("新增销售订单变更单单身")
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("tbNo");
            EntityMany<OrderChangeB> ordMany = EntityMany.open(handle, OrderChangeB.class, tbNo);
            Map<String, OrderChangeB> ordMap = ordMany.map(item -> item.getOrder_no_() + ";" + item.getOrder_it_());
            Map<String, OrderChangeB> ordNoMap = ordMany.map(item -> item.getOrder_no_());
            boolean enableBus = EnableBusinessTemplate.isOn(handle);
            while (dataIn.fetch()) {
                String orderNo = dataIn.getString("orderNo");
                int it = dataIn.getInt("orderIt");
                // In template mode the first order seen (stored or incoming) fixes the allowed
                // order. Putting each accepted order in ordNoMap lets later rows of the same call
                // be checked as well.
                if (enableBus) {
                    if (ordNoMap.size() != 0 && !ordNoMap.containsKey(orderNo)) {
                        throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同销售订单！"));
                    }
                    ordNoMap.put(orderNo, new OrderChangeB());
                }
                // The sales-order line must exist, because get() throws when it is missing.
                OrdBodyEntity entityb = EntityOne.open(handle, OrdBodyEntity.class, sqlWhere -> {
                    sqlWhere.eq("TBNo_", orderNo);
                    sqlWhere.eq("It_", it);
                }).get();
                if (ordMap.containsKey(orderNo + ";" + it)) {
                    OrderChangeB entity = ordMap.get(orderNo + ";" + it);
                    entity.setNum_(entityb.getNum_());
                    ordMany.post(entity);
                } else {
                    ordMany.insert(entity1 -> {
                        entity1.setTb_no_(tbNo);
                        // It_ follows the current line count, so in a change holding 2 lines the
                        // next insert gets 3.
                        entity1.setIt_(ordMany.size() + 1);
                        entity1.setChange_type_(OrderChangeType.修改);
                        entity1.setPart_code_(entityb.getPartCode_());
                        entity1.setNew_part_code_(dataIn.getString("NewPartCode_"));
                        entity1.setOrder_no_(orderNo);
                        entity1.setOrder_it_(it);
                        entity1.setNum_(entityb.getNum_());
                        // The price defaults to the order's current OriUP_ unless the row supplies
                        // Price_. Baselines always take the order's current values.
                        if (dataIn.current().hasValue("Price_")) {
                            entity1.setPrice_(dataIn.getDouble("Price_"));
                        } else {
                            entity1.setPrice_(entityb.getOriUP_());
                        }
                        entity1.setOri_num_(entityb.getNum_());
                        entity1.setOri_price_(entityb.getOriUP_());
                    });
                }
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Appends 新增 lines that add new parts to one sales order. Unlike appendBody it opens no
     * transaction of its own. In template mode any existing line for another order is refused.
     */
    public boolean addBody(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        String odNo = dataIn.head().getString("ODNo_");
        EntityMany<OrderChangeB> ordMany = EntityMany.open(handle, OrderChangeB.class, tbNo);
        if (EnableBusinessTemplate.isOn(handle)) {
            List<OrderChangeB> orderList = ordMany.stream().filter(f -> !f.getOrder_no_().equals(odNo)).toList();
            if (orderList.size() > 0) {
                throw new DataValidateException(Lang.as("已启用三角贸易模式，单身明细不允许存在不同销售订单！"));
            }
        }
        EntityMany<OrdBodyEntity> ordB =
                EntityMany.open(handle, OrdBodyEntity.class, odNo).isEmptyThrow(() ->
                        new DataQueryException(Lang.as("订单号%s不存在！"), odNo));
        // 获取源订单单号it最大
        int maxIt = ordB.stream().max(Comparator.comparingInt(OrdBodyEntity::getIt_)).get().getIt_();
        // 获取变更单单号it最大
        Optional<OrderChangeB> optional = ordMany.stream().filter(item -> {
            return item.getChange_type_() == OrderChangeType.新增 && item.getOrder_no_().equals(odNo);
        }).max(Comparator.comparingInt(OrderChangeB::getOrder_it_));
        if (optional.isPresent()) {
            maxIt = optional.get().getOrder_it_();
        }
        // Change line numbers continue from the current line count. All lines are inserted in one
        // batch after the loop.
        int uoIt = ordMany.size();
        List<OrderChangeB> items = new ArrayList<>();
        while (dataIn.fetch()) {
            OrderChangeB entity = new OrderChangeB();
            entity.setTb_no_(tbNo);
            uoIt++;
            entity.setIt_(uoIt);
            entity.setChange_type_(OrderChangeType.新增);
            entity.setPart_code_("");
            entity.setNew_part_code_(dataIn.getString("PartCode_"));
            entity.setOrder_no_(odNo);
            maxIt++;
            entity.setOrder_it_(maxIt);
            entity.setNum_(dataIn.getDouble("Num_"));
            entity.setPrice_(dataIn.getDouble("OriUP_"));
            entity.setOri_num_(0.0);
            entity.setOri_price_(0.0);
            items.add(entity);
        }
        // 变更单插入新增
        ordMany.insert(items);
        return true;
    }


    /**
     * Builds print data: change lines inner-joined to their sales-order lines, so a line whose
     * order line is missing does not appear. The head gets the corp short name, applicant,
     * printing user and customer name.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn)
            throws DataValidateException, TBNoNotFindException {
        // 检查传入参数
        String tbNo = headIn.getString("tb_no_");
        // Only an empty string is rejected here. A missing change is reported by
        // TBNoNotFindException below.
        DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));

        // 检查单据是否存在
        Optional<OrderChangeH> headOne = EntityQuery.findOne(handle, OrderChangeH.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        // 读取资料
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select cb.*,b.Desc_,b.Spec_,b.Unit_");
        dataOut.add("from %s cb", "t_ord_change_b");
        dataOut.add("inner join %s b on b.TBNo_= cb.order_no_ and b.CorpNo_=cb.corp_no_ and cb.order_it_=b.It_", "OrdB");
        dataOut.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), tbNo);
        dataOut.openReadonly().disableStorage();

        // 赋值表头的其他资讯
        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(headOne.get());
        //查询客户，操作人员名称
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        headOut
                .setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("app_name_", userList.getName(headOut.getString("app_user_")))
                .setValue("print_name_", userList.getName(handle.getUserCode()))
                .setValue("cus_name_", curInfo.getOrDefault(CusInfoEntity::getName_, headOut.getString("cus_code_")));
        return dataOut.setOk();
    }

    /**
     * Creates and immediately confirms a change that splits one sales-order line into new parts.
     * It runs as a series of separate calls (append, appendBody or insert, update_status) rather
     * than one transaction. Lines finished in sales or in production are refused.
     */
    public DataSet createUO_changePart(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        final String ordNo = headIn.getString("OrdNo_");
        final int ordIt = headIn.getInt("OrdIt_");
        double totalNum = dataIn.records().stream().mapToDouble(item -> item.getDouble("Num_")).sum();

        // 查询原订单全部单身
        EntityMany<OrdBodyEntity> ordB = EntityMany.open(handle, OrdBodyEntity.class, ordNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("订单号%s不存在！"), ordNo));

        int maxIt = ordB.stream().max(Comparator.comparingInt(OrdBodyEntity::getIt_)).get().getIt_();
        // The requested line must be on the order, because get() on the empty result throws.
        OrdBodyEntity entityB = ordB.stream().filter(item -> item.getIt_() == ordIt).findAny().get();
        if (entityB.getFinish_() != 0) {
            throw new DataValidateException(Lang.as("订单已销售完成或结案，不允许变更"));
        }
        if (entityB.getMKFinish_() != 0) {
            throw new DataValidateException(Lang.as("订单已生产完成或结案，不允许变更"));
        }
        String cusCode = EntityOne.open(handle, OrdHeadEntity.class, ordNo).get().getCusCode_();
        DataSet data = append(handle, DataRow.of("CusCode_", cusCode));
        String uoNo = data.getString("tb_no_");
        // num is the open quantity, which is ordered minus shipped.
        double num = entityB.getNum_() - entityB.getOutNum_();

        // A single input row with zero quantity means "replace the part": appendBody creates one
        // 修改 line carrying the new part code, with a price only when OriUP_ is nonzero.
        if (dataIn.size() == 1 && dataIn.getDouble("Num_") == 0.0) {
            DataSet dataBody = new DataSet();
            dataBody.head().setValue("tbNo", uoNo);
            dataBody.append().setValue("orderNo", ordNo).setValue("orderIt", ordIt)
                    .setValue("NewPartCode_", dataIn.getString("PartCode_"));
            if (dataIn.getDouble("OriUP_") != 0) {
                dataBody.setValue("Price_", dataIn.getDouble("OriUP_"));
            }
            appendBody(handle, dataBody);
        } else {
            // Split: the original line keeps its shipped quantity plus whatever is not moved to
            // new parts. Example: Num_ 100, OutNum_ 30 and input totalling 50 give remainNum 20
            // and a new num_ of 50. Each input row then becomes a 新增 line with the next order line
            // number.
            double remainNum = num - totalNum;
            EntityMany<OrderChangeB> ordMany = EntityMany.open(handle, OrderChangeB.class, uoNo);

            int uoIt = 1;
            List<OrderChangeB> items = new ArrayList<>();
            OrderChangeB item = new OrderChangeB();
            item.setTb_no_(uoNo);
            item.setIt_(uoIt);
            item.setChange_type_(OrderChangeType.修改);
            item.setPart_code_(entityB.getPartCode_());
            item.setOrder_no_(ordNo);
            item.setOrder_it_(ordIt);
            item.setNum_(remainNum + entityB.getOutNum_());
            item.setPrice_(entityB.getOriUP_());
            item.setOri_num_(entityB.getNum_());
            item.setOri_price_(entityB.getOriUP_());
            items.add(item);

            while (dataIn.fetch()) {
                OrderChangeB entity = new OrderChangeB();
                entity.setTb_no_(uoNo);
                uoIt++;
                entity.setIt_(uoIt);
                entity.setChange_type_(OrderChangeType.新增);
                entity.setPart_code_("");
                entity.setNew_part_code_(dataIn.getString("PartCode_"));
                entity.setOrder_no_(ordNo);
                maxIt++;
                entity.setOrder_it_(maxIt);
                entity.setNum_(dataIn.getDouble("Num_"));
                entity.setPrice_(dataIn.getDouble("OriUP_"));
                entity.setOri_num_(0.0);
                entity.setOri_price_(0.0);
                items.add(entity);
            }

            // 变更单插入单身
            ordMany.insert(items);
        }
        // 变更单生成更新
        update_status(handle, DataRow.of("TBNo_", uoNo, "Status_", 1));

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", uoNo);
        return dataOut.setOk();
    }


    /**
     * @param headIn 必须包含：TBNo_
     */
    public DataSet checkMakeListB(IHandle handle, DataRow headIn)
            throws DataValidateException, PartNotFindException {
        String tbNo = headIn.getString("TBNo_");
        String cusCode = EntityOne.open(handle, OrderChangeH.class, tbNo).get().getCus_code_();
        EntityMany<OrderChangeB> entityMany = EntityMany.open(handle, OrderChangeB.class, tbNo);
        DataSet dataOut = new DataSet();
        for (OrderChangeB entity : entityMany) {
            if (Utils.isEmpty(entity.getNew_part_code_())) {
                continue;
            }
            String ordNo = entity.getOrder_no_();
            Integer ordIt = entity.getOrder_it_();
            double makeNum = EntityOne.open(handle, OrdBodyEntity.class, ordNo, String.valueOf(ordIt)).get().getMakeNum_();
            if (makeNum == 0) {
                continue;
            }
            // 如果已经有生产单了，则需要将原料号用料单身的资料先查询出来
            MysqlQuery dsMake = new MysqlQuery(handle);
            dsMake.add("select '0' as Type_,m.PartCode_,m.OrdNo_,m.OrdIt_,p.Desc_,p.Spec_,p.Unit_,m.NeedNum_,");
            dsMake.add("m.ReqNum_ from %s m", "MakeListB");
            dsMake.add("inner join %s p on m.CorpNo_=p.CorpNo_ and m.PartCode_=p.Code_", "PartInfo");
            dsMake.addWhere().eq("m.CorpNo_", handle.getCorpNo())
                    .eq("m.OrdNo_", ordNo)
                    .eq("m.OrdIt_", ordIt)
                    .build();
            dsMake.open();
            dataOut.appendDataSet(dsMake);
            // 查找用料单身
            String partCode = entity.getNew_part_code_();
            // Required quantities are based on the line's ori_num_, the order quantity recorded
            // when the line was created.
            double num = entity.getOri_num_();
            ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
            extendBom.init(handle, partCode);
            extendBom.setFromDB(false);
            extendBom.setEnableMakelistbByIt(true);
            DataSet cdsBOM = extendBom.open(cusCode);
            while (cdsBOM.fetch()) {
                // A BOM part is added once per output: a Type_ 1 row for the same part code, even
                // one from an earlier change line, blocks a duplicate.
                if (!dataOut.locate("Type_;PartCode_", 1, cdsBOM.getString("PartCode_"))) {
                    dataOut.append();
                    dataOut.setValue("Type_", 1);
                    dataOut.copyRecord(cdsBOM.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_"});
                    // 重新计算需求量
                    int point = DitengCommon.getPoint(handle, cdsBOM.getString("Unit_"));
                    // Example: num 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05 and FixedLoss_ 1
                    // give 100*2/1*1.05+1 = 211. The result is rounded to the decimal places
                    // configured for the unit.
                    double needNum = Utils.roundTo(num * cdsBOM.getDouble("AssNum_") / cdsBOM.getDouble("BaseNum_")
                            * (1 + cdsBOM.getDouble("LoseRate_")) + cdsBOM.getDouble("FixedLoss_"), -point);
                    dataOut.setValue("NeedNum_", needNum);
                    dataOut.setValue("ReqNum_", 0).setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt);
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Applies the rows chosen from checkMakeListB in one transaction. Type_ 0 rows delete the old
     * material lines, and other rows insert new ones. Each deletion or insertion queues a
     * planned-quantity delta in the default warehouse for the current month. The deltas are
     * executed just before commit.
     */
    public DataSet appendMakeListB(IHandle handle, DataSet dataIn) throws DataException {
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        String cwCode = DefaultCWCode.getString(handle);
        try (Transaction tx = new Transaction(handle)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String ordNo = dataIn.getString("OrdNo_");
                int ordIt = dataIn.getInt("OrdIt_");
                double needNum = dataIn.getDouble("NeedNum_");
                int type = dataIn.getInt("Type_");
                // 原单据的用料信息，需删除
                EntityMany<Makelistb> entityMany = EntityMany.open(handle, Makelistb.class, ordNo);
                // Groups this order line's material rows by part code, so a Type_ 0 row removes
                // every row of that part at that order line.
                Map<String, List<Makelistb>> map = entityMany.stream().filter(k -> k.getOrdIt_() == ordIt)
                        .collect(Collectors.groupingBy(k -> k.getPartCode_()));
                // 删除原用料
                if (type == 0) {
                    if (map.get(partCode) != null) {
                        List<Makelistb> list = map.get(partCode);
                        for (Makelistb makeB : list) {
                            // Any row already turned into a purchase blocks the deletion. The
                            // exception rolls back all rows of this call.
                            if (makeB.getPurStatus_() == PurStatusEnum.已转采购) {
                                throw new DataValidateException(String.format("原订单用料-%s已转采购，无法删除", partCode));
                            }
                            MrpNumStockData data = um.add(new MrpNumStockData());
                            data.setDate(new FastDate());
                            data.setPartCode(partCode);
                            data.setCwCode(cwCode);
                            data.setPlanNum(-makeB.getNeedNum_());
                        }
                        entityMany.deleteAll(list);
                    }
                } else { // 插入变更后的用料
                    entityMany.insert(item -> {
                        // The material line number is one above the highest It_ among the order's
                        // material lines, or 1 when there are none.
                        item.setIt_(entityMany.stream().mapToInt(Makelistb::getIt_).max().orElse(0) + 1);
                        item.setOrdNo_(ordNo);
                        item.setPartCode_(partCode);
                        item.setOrdIt_(ordIt);
                        item.setNeedNum_(needNum);
                        item.setOrdNum_(0.0);
                        item.setTakeNum_(0.0);
                        item.setReqNum_(0.0);
                        item.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                        item.setDullAdd_(0.0);
                        item.setDullDel_(0.0);
                        item.setFinal_(false);
                        item.setRemark_("");
                    });
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(needNum);
                }
            }
            um.execute();
            tx.commit();
        }

        return new DataSet().setOk();
    }

    /**
     * 根据传入的单头及单身资料，新建变更单并写入单身
     *
     * @param dataIn 单头为变更单资料，单身为一对多的变更明细，按新生成的 tb_no_ 写入
     */
    public DataSet appendHeadAndBody(IHandle handle, DataSet dataIn) {
        // Creates a change head through append and inserts one line per input row in a single
        // batch. Line numbers follow recNo. A DataException in either step is returned as a
        // message instead of being thrown.
        var headIn = dataIn.head();
        DataSet data = new DataSet();
        try {
            DataSet head = append(handle, headIn);
            String tbNo = head.getString("tb_no_");
            data.head().setValue("tb_no_", tbNo);
            EntityMany<OrderChangeB> entityB = EntityMany.open(handle, OrderChangeB.class, tbNo);
            List<OrderChangeB> list = new ArrayList<>();
            while (dataIn.fetch()) {
                OrderChangeType changeType = dataIn.getEnum("change_type_", OrderChangeType.class);
                OrderChangeB item = new OrderChangeB();
                item.setTb_no_(tbNo);
                item.setIt_(dataIn.recNo());
                item.setChange_type_(changeType);
                item.setNum_(dataIn.getDouble("new_num_"));
                item.setPrice_(dataIn.getDouble("new_ori_up_"));
                item.setOrder_no_(dataIn.getString("order_no_"));
                item.setOrder_it_(dataIn.getInt("order_it_"));
                item.setFinal_(false);
                // 修改 rows take their baselines from the row's num_ and ori_up_ and keep the old
                // part. 新增 rows carry only the new part and zero baselines. Any other change type
                // leaves the part and baseline fields unset.
                if (changeType == OrderChangeType.修改) {
                    item.setPart_code_(dataIn.getString("part_code_"));
                    item.setNew_part_code_("");
                    item.setOri_num_(dataIn.getDouble("num_"));
                    item.setOri_price_(dataIn.getDouble("ori_up_"));
                } else if (changeType == OrderChangeType.新增) {
                    item.setPart_code_("");
                    item.setNew_part_code_(dataIn.getString("new_part_code_"));
                    item.setOri_num_(0.0);
                    item.setOri_price_(0.0);
                }
                list.add(item);
            }
            entityB.insert(list);
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        return data.setOk();
    }

    @Override
    public DataSet downloadUO(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet data = new DataSet();
        EntityOne<OrderChangeH> entityH = EntityOne.open(handle, OrderChangeH.class, tbNo);
        if (entityH.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("销售订单变更单 %s 不存在！"), tbNo));
        }
        data.head().copyValues(entityH.current());
        EntityMany<OrderChangeB> entityB = EntityMany.open(handle, OrderChangeB.class, tbNo);
        data.appendDataSet(entityB.dataSet());
        return data.setOk();
    }

}
