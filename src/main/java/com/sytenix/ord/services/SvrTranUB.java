/*
 * Manages sales-order change documents of type UB, whose header and body rows live in
 * t_tranb1_change_h and t_tranb1_change_b and whose body rows each point at one sales line
 * (src_no_, src_it_) in TranB1B. A document is created by append, filled by appendBody from a
 * customer's sales lines found with selectSales, edited by save and trimmed by deleteBody. It is
 * then confirmed or voided through update_status. Confirming writes the new quantities and prices
 * back into the sales lines and headers inside the caller's transaction. search, download and
 * getReportData only read, adding customer and user display names looked up from caches.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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

import com.sytenix.ord.entity.Tranb1ChangeBEntity;
import com.sytenix.ord.entity.Tranb1ChangeHEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;

/**
 * Keeps no per-call state, only injected lookups: userList and ourInfoList turn user and corp
 * codes into names, and currencyRate rounds amounts when a document is confirmed.
 */
@Component
public class SvrTranUB implements IService {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private UserList userList;
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 单头完全查询，并显示单身记录
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, IOException {
        // download reads the number from TBNo_, while save and getReportData use lower-case
        // tb_no_, so callers must send the key each method expects.
        String tbNo = headIn.getString("TBNo_");
        EntityOne<Tranb1ChangeHEntity> head = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        DataSet dataOut = new DataSet();
        // Copies every stored header column first, and the display fields below are then added to
        // or overwrite that copy.
        dataOut.head().copyValues(head.dataSet().current());

        // 自定义属性处理
        var headEntity = head.get();
        // Customer short names are read through one batch cache for this call, so unknown codes
        // fall back to the default of getOrDefault and raise no error.
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);

        dataOut.head().setValue("CreateName", userList.getName(headEntity.getCreate_user_()));
        dataOut.head().setValue("UpdateName", userList.getName(headEntity.getUpdate_user_()));
        String cusName = curInfo.getOrDefault(CusInfoEntity::getShortName_, headEntity.getCus_code_());
        dataOut.head().setValue("CusName", cusName);
        dataOut.head().setValue("Status_", headEntity.getStatus_());
        dataOut.head().setValue("TB_", headEntity.getTb_());

        // 单身数据返回
        BuildQuery f = new BuildQuery(handle);
        // Both filters are needed because document numbers are unique only within one corp, and
        // the join below also matches on corp.
        f.byField("cb.corp_no_", handle.getCorpNo());
        f.byField("cb.tb_no_", tbNo);
        f.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_ from %s cb", "t_tranb1_change_b");
        // Inner join: a change line whose source sales line no longer exists in TranB1B is left
        // out of the result.
        f.add("inner join %s b on b.TBNo_= cb.src_no_ and b.CorpNo_=cb.corp_no_ and cb.src_it_=b.It_", "TranB1B");
        DataSet query = f.openReadonly();

        dataOut.appendDataSet(query);
        // Rewinds to the start so the fetch loop visits every appended body row.
        dataOut.first();
        // oriUPPoint is the number of decimals for unit-price amounts on UB documents, negated for
        // roundTo, e.g. 2 gives roundTo(x, -2), so num 3 and price 1.333 give 3.999, shown as
        // 4.00.
        int oriUPPoint = TbUtils.getTBOriUPPoint(handle, TBType.UB);
        while (dataOut.fetch()) {
            var oriAmount = dataOut.getDouble("num_") * dataOut.getDouble("price_");
            dataOut.setValue("OriAmount_", Utils.roundTo(oriAmount, -1 * oriUPPoint));
        }
        return dataOut.setState(1);
    }

    @Description("新增销售单变更单")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException,
            DataQueryException {

        // A new UB number is generated on each call; the header is created from it, not from any
        // number the caller passes.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UB);

        // 自动新增
        EntityOne<Tranb1ChangeHEntity> ocH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单号已存在！")));

        // Runs only because the check above proved the header absent; only the customer code comes
        // from the caller.
        ocH.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UB.name());
            item.setCus_code_(headIn.getString("CusCode_"));
            item.setFinal_(false);
        });
        return ocH.dataSet().setState(1);
    }

    @Description("删除销售单变更单单身")
    @DataValidates({
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"),
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！")
    })
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");

        var entity = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);
        // Removes the body row whose It_ matches; no matching row leaves the set unchanged.
        entity.deleteIf(item -> item.getIt_() == it);
        // Renumbers the remaining rows by position so It_ stays contiguous, e.g. deleting 2 from
        // 1, 2, 3 turns the old 3 into 2.
        entity.updateAll(item -> item.setIt_(item.findRecNo()));
        return entity.dataSet().setOk();
    }

    @Description("保存销售单变更单")
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        DataSet dataOut = new DataSet();

        DataRow head = dataIn.head();

        // 仅在未生效状态下允许保存
        if (head.getBoolean("Final_")) {
            throw new DataQueryException(Lang.as("调用错误，不能保存已生效的数据！"));
        }

        // 事务中保存数据
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("tb_no_");
            EntityOne<Tranb1ChangeHEntity> entityH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // The stored flags decide, since the client copy may be stale: a header that is final,
            // 已生效 or 已作废 cannot be saved.
            if (Boolean.TRUE.equals(entityH.get().getFinal_())
                    || entityH.get().getStatus_() == TBStatusEnum.已生效
                    || entityH.get().getStatus_() == TBStatusEnum.已作废) {
                throw new DataQueryException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            // Only remark and date are taken from the incoming head; customer, status and number
            // stay as stored.
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });

            // An empty body skips the loop, so a header-only save is allowed.
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // Throwing here leaves tx uncommitted, so the header update and any body rows
                    // already written in this call are not committed.
                    if (dataIn.getDouble("price_") <= 0) {
                        throw new DataValidateException(Lang.as("新单价不允许小于等于0"));
                    }
                    // Each incoming row addresses its stored line by document number plus it_, so
                    // rows can only be changed, not added, through save.
                    var entityB = EntityOne.open(handle, Tranb1ChangeBEntity.class, tbNo, dataIn.getString("it_"));
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setPrice_(dataIn.getDouble("price_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }
            tx.commit();
        }

        return dataOut.setState(1);
    }

    @Description("更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // The requested target status picks the branch; an unreadable value fails here before
            // any entity is opened.
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
            String tbNo = headIn.getString("TBNo_");

            var entityH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo);
            var entityB = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);

            DataSet dataOut;
            // Only 已生效 and 已作废 are accepted as targets; 未生效 and anything else such as 已送签 are
            // rejected before any write.
            switch (status) {
                case 未生效:
                    throw new DataValidateException(Lang.as("不可撤消单据，请重新变更！"));
                case 已生效:
                    dataOut = updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                case 已作废:
                    dataOut = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.ordinal());
            }
            // Commits after either branch returns, including the early workflow return of
            // updateStatus1 that only sets 已送签; an exception in a branch skips the commit.
            tx.commit();

            // Passes the branch's data set back, so the work_flow_ head flag reaches the caller
            // when approval is pending.
            return dataOut.setOk();
        }
    }

    private DataSet updateStatus3(IHandle handle, EntityOne<Tranb1ChangeHEntity> entityH, EntityMany<Tranb1ChangeBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        // Voiding is allowed only for a header that is neither voided already nor final; body rows
        // are not touched.
        if (entityH.get().getStatus_() == TBStatusEnum.已作废) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        // 检查是否已生效
        if (entityH.get().getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废));

        // 生成日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的变更单 %s"), handle.getSession().getUserName(), tbNo);
        // Writes the action to the history log kept at the Year1 level, inside the same
        // transaction.
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    private DataSet updateStatus1(IHandle handle, EntityOne<Tranb1ChangeHEntity> entityH, EntityMany<Tranb1ChangeBEntity> entityB, String tbNo) throws DataException {
        // 检查销售单撤销权限
        var ps = new PassportRecord(handle, "sell.stock.out.wholesale");
        DataValidateException.stopRun(Lang.as("您没有销售单撤销权限，不允许生效销售单变更单！"), !ps.isCancel());

        var headEntity = entityH.get();
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                headEntity.getStatus_() == TBStatusEnum.已生效);
        DataValidateException.stopRun(Lang.as("不可以确认已作废的单据！"), headEntity.getStatus_() == TBStatusEnum.已作废);
        // An empty body is rejected before any sales line is read.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.isEmpty());

        // Map keys collapse duplicates, so each source sales number is queried once even when
        // several lines share it.
        var bcNos = entityB.map(Tranb1ChangeBEntity::getSrc_no_).keySet();
        // 检查销售是否生成对账单
        var tranb1hSet = EntityQuery.findMany(handle, Tranb1hEntity.class,
                where -> where.in("TBNo_", bcNos).neq("BillNo_", "").isNull("BillNo_", false));
        // 检查表体单价是否符合要求
        for (Tranb1ChangeBEntity entity : entityB) {
            if (entity.getPrice_() <= 0) {
                throw new DataValidateException(Lang.as("新单价不允许小于等于0"));
            }
        }
        // Price checks run before this, so a bad price is reported ahead of billed sales; billed
        // sales numbers are listed comma-separated.
        if (!Utils.isEmpty(tranb1hSet)) {
            throw new DataQueryException(Lang.as("存在已生成应收对账单的销售单：%s"),
                    tranb1hSet.stream().map(Tranb1hEntity::getTBNo_).collect(Collectors.joining(",")));
        }

        // 判断是否需要工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.UB.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.UB);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // When the configured flow class rejects the header, the document is set to 已送签 and
            // nothing is applied to sales lines until it is confirmed again.
            if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                DataSet dataSet = new DataSet();
                dataSet.head().setValue("work_flow_", true);
                return dataSet.setOk();
            }
        }

        // 更新订单中的金额
        Map<String, Double[]> changeMap = new HashMap<>();  // data 0-金额 1-数量 2-箱金额
        for (Tranb1ChangeBEntity entity : entityB) {
            // 更新出货单单身数量、单价与金额
            var tranb1b = EntityOne.open(handle, Tranb1bEntity.class, entity.getSrc_no_(), String.valueOf(entity.getSrc_it_()))
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据：%s-%s"), entity.getSrc_no_(), entity.getSrc_it_()));
            var tranb1bEntity = tranb1b.get();
            var oldAmount = tranb1bEntity.getOriAmount_();
            var oldBoxAmount = tranb1bEntity.getBoxOriAmount_();
            var oldNum = tranb1bEntity.getNum_();
            // Lines whose quantity and price already match the sales line are skipped but are
            // still marked final below.
            if (!oldNum.equals(entity.getNum_()) || !tranb1bEntity.getOriUP_().equals(entity.getPrice_())) {
                tranb1bEntity.setNum_(entity.getNum_());
                // A line with spare quantity has it set to the whole new quantity, e.g. num 12
                // then gives spare 12 and an amount of (12 - 12) x price = 0.
                if (tranb1bEntity.getSpareNum_() != 0) {
                    tranb1bEntity.setSpareNum_(entity.getNum_());
                }
                tranb1bEntity.setOriUP_(entity.getPrice_());
                // Amount counts only non-spare quantity, e.g. num 10, spare 0, price 5 gives 50.
                var oriAmount = (tranb1bEntity.getNum_() - tranb1bEntity.getSpareNum_()) * entity.getPrice_();
                tranb1bEntity.setOriAmount_(oriAmount);

                // 折扣处理
                if (tranb1bEntity.getGoodUP_() != 0 && tranb1bEntity.getOriUP_() != 0) {
                    tranb1bEntity.setDiscount_(entity.getPrice_() / tranb1bEntity.getGoodUP_());
                }
                // 更新箱数信息
                if (tranb1bEntity.getRate1_() != 0) {
                    tranb1bEntity.setNum1_(tranb1bEntity.getNum_() / tranb1bEntity.getRate1_());
                }
                tranb1bEntity.setBoxOriUP_(tranb1bEntity.getRate1_() * tranb1bEntity.getOriUP_());
                tranb1bEntity.setBoxOriAmount_(tranb1bEntity.getNum1_() * tranb1bEntity.getBoxOriUP_());
                tranb1b.post(tranb1bEntity);
                // Deltas are taken against the values read before this change and added to any
                // earlier delta of the same sale, e.g. +20 and -5 on two lines give +15.
                var changeAmount = tranb1bEntity.getOriAmount_() - oldAmount;
                var changeNum = tranb1bEntity.getNum_() - oldNum;
                var changeBoxAmount = tranb1bEntity.getBoxOriAmount_() - oldBoxAmount;
                if (changeMap.containsKey(entity.getSrc_no_())) {
                    changeAmount += changeMap.get(entity.getSrc_no_())[0];
                    changeNum += changeMap.get(entity.getSrc_no_())[1];
                    changeBoxAmount += changeMap.get(entity.getSrc_no_())[2];
                }
                changeMap.put(entity.getSrc_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
            }
            // 置已生效状态
            entity.setFinal_(true);
            entityB.post(entity);
        }
        // 更新出货单
        for (String key : changeMap.keySet()) {
            var tranb1h = EntityOne.open(handle, Tranb1hEntity.class, key)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), key));
            Tranb1hEntity tranb1hEntity = tranb1h.get();
            // Header totals are adjusted by the summed delta instead of being rebuilt from all
            // lines, so they stay consistent only if they matched the lines before.
            double tAmount = tranb1hEntity.getAmount_() + changeMap.get(key)[0];
            double toriNum = tranb1hEntity.getSumNum_() + changeMap.get(key)[1];
            double boxAmount = tranb1hEntity.getBoxAmount_() + changeMap.get(key)[2];
            tranb1hEntity.setAmount_(currencyRate.formatAmount(handle, tranb1hEntity.getCurrency_(), tAmount));
            // The local-currency total uses the unrounded new amount times ExRate_, e.g. 115 x 7 =
            // 805, rounded for the default currency.
            tranb1hEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * tranb1hEntity.getExRate_()));
            tranb1hEntity.setSumNum_(toriNum);
            tranb1hEntity.setBoxAmount_(currencyRate.formatAmount(handle, tranb1hEntity.getCurrency_(), boxAmount));
            tranb1h.post(tranb1hEntity);
        }


        // 更新其它变更单价格
        entityB.forEach(entity -> {
            var otherOrdb = EntityMany.open(handle, Tranb1ChangeBEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("src_no_", entity.getSrc_no_())
                            .eq("src_it_", entity.getSrc_it_())
                            .eq("final_", 0));
            otherOrdb.updateAll(other -> {
                other.setSrc_num_(entity.getNum_());
                other.setSrc_price_(entity.getPrice_());
            });
        });

        // The header becomes final only after all sales lines and headers are written, all within
        // the caller's transaction.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });

        // 生成日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的变更单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    @Description("根据条件查询销售单变更单")
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.corp_no_", handle.getCorpNo());
        // A start date needs TBDate_To too; the range is applied only when TBDate_From is present.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            // A status above -2 matches exactly; -2 or lower means every status except 已作废,
            // compared by enum ordinal.
            if (status > -2) {
                f.byField("h.status_", status);
            } else {
                f.byParam(String.format("h.status_<>%s", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("tb_no_")) {
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("cus_code_")) {
            f.byField("h.cus_code_", headIn.getString("cus_code_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.remark_", "h.tb_no_"}, headIn.getString("SearchText_"));
        }
        f.add("select h.* from %s h", "t_tranb1_change_h");
        // This filter is built as text, so the quotes and backslashes in the number are doubled
        // before it is inserted.
        if (headIn.hasValue("src_no_")) {// 按来源单号过滤
            // 转义单引号与反斜杠，防止拼入的单号破坏语句
            String srcNo = headIn.getString("src_no_").replace("\\", "\\\\").replace("'", "''");
            // The subquery picks change documents that have a body line drawn from the given sales
            // number in this corp.
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b on ob.src_no_=b.TBNo_ and ob.corp_no_=b.CorpNo_ where b.TBNo_='%s' and ob.corp_no_='%s')"
                    , "t_tranb1_change_b", "TranB1B", srcNo, handle.getCorpNo()));
        }
        DataSet query = f.openReadonly();

        // 补充表格信息
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Adds customer name and creator name to every row, since the query returns only header
        // columns.
        while (query.fetch()) {
            query.setValue("Name_", curInfo.getOrDefault(CusInfoEntity::getShortName_, query.getString("cus_code_")));
            query.setValue("User_", userList.getName(query.getString("create_user_")));
            TBStatusEnum status = query.getEnum("status_", TBStatusEnum.class);
            String tbNo = query.getString("tb_no_");
            // Each row in 已送签 makes one call to the workflow service for its audit record, with
            // <br> turned into &nbsp; for display.
            if (status == TBStatusEnum.已送签) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow();
                query.setValue("check_record", result.getString("result").replace("<br>", "&nbsp;"));
            }
        }

        return query.setState(1);
    }

    @Description("查找客户的销售单")
    public DataSet selectSales(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.CusCode_", headIn.getString("CusCode_"));
        // Only sales documents of type BC are offered as sources.
        f.byField("h.TB_", TBType.BC.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Desc_")) {
            // %% in the format yields a literal %, so the escaped text is matched anywhere in
            // Desc_; Spec_ below works the same way.
            f.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSqlString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSqlString(headIn.getString("Spec_"))));
        }
        // Limits sources to effective, final sales without a BillNo_, the same condition that
        // blocks confirming in updateStatus1.
        f.byParam("h.Status_=1 and h.Final_=1 and (h.BillNo_='' or h.BillNo_ is null)");
        f.add("select h.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        f.add("from %s h", "TranB1H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Newest sales first; one row is returned per sales line, not per sales document.
        f.setOrderText("order by h.TBDate_ desc");
        DataSet query = f.openReadonly();
        return query.setState(1);
    }

    private static String escapeSqlString(String value) {
        // Doubles backslashes and single quotes so the value stays inside its quoted literal, e.g.
        // O'Neil becomes O''Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Description("新增销售单变更单单身")
    public boolean appendBody(IHandle handle, DataSet headIn) throws DataException {
        String tbNo = headIn.getString("tbNo");
        var ordMany = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);
        // Existing lines are keyed by source number and line joined with a semicolon, e.g.
        // "BC001;3".
        Map<String, Tranb1ChangeBEntity> ordMap = ordMany.map(item -> item.getSrc_no_() + ";" + item.getSrc_it_());

        BatchCache<Tranb1bEntity> tranb1bList = EntityQuery.findBatch(handle, Tranb1bEntity.class);

        // Each row of headIn names one sales line; a line not found in TranB1B stops the whole
        // call with an error.
        while (headIn.fetch()) {
            String srcNo = headIn.getString("src_no_");
            int it = headIn.getInt("src_it_");
            var entityb = tranb1bList.get(srcNo, String.valueOf(it))
                    .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据：%s-%s"), srcNo, it));
            // A sales line already in the document only has its quantity reset to the sales
            // quantity; its edited price is kept.
            if (ordMap.containsKey(srcNo + ";" + it)) {
                Tranb1ChangeBEntity entity = ordMap.get(srcNo + ";" + it);
                entity.setNum_(entityb.getNum_());
                ordMany.post(entity);
            } else {
                // New rows are not put into ordMap, so a sales line listed twice in one call is
                // inserted twice.
                ordMany.insert(entity -> {
                    entity.setCorp_no_(handle.getCorpNo());
                    entity.setTb_no_(tbNo);
                    entity.setIt_(ordMany.size() + 1);
                    entity.setPart_code_(entityb.getPartCode_());
                    entity.setSrc_no_(srcNo);
                    entity.setSrc_it_(it);
                    entity.setNum_(entityb.getNum_());
                    entity.setPrice_(entityb.getOriUP_());
                    // src_num_ and src_price_ keep the sales values at the time of adding, as the
                    // baseline the edited num_ and price_ are compared against.
                    entity.setSrc_num_(entityb.getNum_());
                    entity.setSrc_price_(entityb.getOriUP_());
                });
            }
        }
        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");

        // Resets a header back to 未生效, used to pull a document out of approval; 已生效 and 已作废
        // headers are refused.
        var one = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        var entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效) {
            throw new DataQueryException(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo);
        }
        if (entity.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // Workflow records are updated before the status, and no transaction is opened here, so
        // each write stands alone.
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        one.update(item -> item.setStatus_(TBStatusEnum.未生效));
        return true;
    }

    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");

        // Only an empty number is rejected here; an unknown number fails just below.
        DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));

        var headOne = EntityQuery.findOne(handle, Tranb1ChangeHEntity.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        // disableStorage makes the names and amounts set below part of the output only, never
        // written back to the change lines.
        DataSet dataOut = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo)
                .dataSet().disableStorage();

        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(headOne.get());
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);

        headOut.setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("print_name_", userList.getName(handle.getUserCode()))
                .setValue("cus_name_", curInfo.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("cus_code_")));

        if (!dataOut.eof()) {
            // 读取出货单单身的品名、规格与单位
            DataSet b1bSet = EntityQuery.findDataSet(handle, Tranb1bEntity.class, where -> where.in("TBNo_", dataOut
                    .records()
                    .stream()
                    .map(row -> row.getString("src_no_"))
                    .toList()));
            int oriUPPoint = TbUtils.getTBOriUPPoint(handle, TBType.UB);
            dataOut.first();
            while (dataOut.fetch()) {
                String srcNo = dataOut.getString("src_no_");
                String srcIt = dataOut.getString("src_it_");
                var oriAmount = dataOut.getDouble("num_") * dataOut.getDouble("price_");
                // Name, spec, unit and rounded amount are filled only when the source line is
                // found; otherwise those columns stay unset for that row.
                if (b1bSet.locate("TBNo_;It_", srcNo, srcIt)) {
                    dataOut.setValue("Desc_", b1bSet.getString("Desc_"))
                            .setValue("Spec_", b1bSet.getString("Spec_"))
                            .setValue("Unit_", b1bSet.getString("Unit_"))
                            .setValue("OriAmount_", Utils.roundTo(oriAmount, -1 * oriUPPoint));
                }
            }
        }
        return dataOut.setOk();
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranUB.class);
    }
}
