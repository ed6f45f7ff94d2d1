/*
 * Exposes the service operations for one kind of document that has a header (TranCXHEntity) and
 * numbered body lines (TranCXBEntity, keyed by tb_no_ plus it_). The operations let a caller
 * search headers, create and load documents, add, edit, import and delete lines, and edit the
 * header. Every change to lines or the header's cost inputs ends in calData, which rebuilds the
 * header's cost, sale, profit and rate figures from all current lines inside the same transaction.
 * updateStatus moves a document between the TBStatusEnum states, with an optional workflow check,
 * and keeps the Final_ flag of the header and lines in step with that state.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ord.entity.TranCXBEntity;
import com.sytenix.ord.entity.TranCXHEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
public class SvrTranCX implements IService {

    /**
     * Resolves user codes to display names for the create_user_, update_user_ and current-user
     * fields of download and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only by getReportData to put the company's short name, looked up by handle.getCorpNo(),
     * into the report header.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Returns the header rows that match whichever filters are present in headIn, each with an
     * extra cus_name_ column. An absent filter key adds no condition, so an empty headIn lists
     * every header the query can see.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<TranCXHEntity> entityMany = EntityMany.open(handle, TranCXHEntity.class, where -> {
            // Only TBDate_From is tested, but TBDate_To is read as the upper bound too, so callers
            // must send both for a range.
            if (headIn.hasValue("TBDate_From")) {
                where.between("tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            if (headIn.hasValue("TBNo_")) {
                where.eq("tb_no_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("CusCode_")) {
                where.eq("cus_code_", headIn.getString("CusCode_"));
            }
            if (headIn.hasValue("Status_")) {
                // -2 is a sentinel for "any status except TBStatusEnum.已作废"; any other number is
                // matched exactly against status_.
                if (headIn.getInt("Status_") == -2) {
                    where.neq("status_", TBStatusEnum.已作废);
                } else {
                    where.eq("status_", headIn.getInt("Status_"));
                }
            }
            // When the ShowAllCus option is on for this handle, results are limited to documents
            // created by the calling user.
            if (ShowAllCus.isOn(handle)) {
                where.eq("create_user_", handle.getUserCode());
            }
        });
        // disableStorage() is called before cus_name_ is written into every row, so the fetched
        // set is used only as output here.
        DataSet data = entityMany.dataSet().disableStorage();
        // One BatchCache serves every row's customer lookup, so the loop does not run a separate
        // query per row.
        final BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (data.fetch()) {
            // getOrDefault is handed the short-name getter and the row's cus_code_, and its result
            // becomes cus_name_.
            String cusName = cusBatch.getOrDefault(CusInfoEntity::getShortName_, data.getString("cus_code_"));
            data.setValue("cus_name_", cusName);
        }
        return data.setOk();
    }

    /**
     * Creates an empty header for the given customer under a freshly generated document number and
     * returns that number in the result head as tb_no_. An empty cus_code_ is rejected before any
     * number is generated.
     */
    public DataSet appendHead(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("cus_code_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(cusCode)) {
            return data.setMessage(Lang.as("客户代码不允许为空！"));
        }
        //新增表头
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CX);
        EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
        // The generated number is checked against the table, so a collision returns a message
        // instead of overwriting an existing document.
        if (entityH.isPresent()) {
            return data.setMessage(String.format(Lang.as("单据 %s 已存在！"), tbNo));
        }
        // A new header starts in TBStatusEnum.未生效 with Final_ false and a sale exchange rate of
        // 1.0, so calData's sale amount equals the sale unit price until modifyHead changes the
        // rate.
        entityH.orElseInsert(item -> {
            item.setTb_(TBType.CX.name());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setCus_code_(cusCode);
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            item.setSale_ex_rate_(1.0);
        });
        data.head().setValue("tb_no_", tbNo);
        return data.setOk();
    }

    /**
     * Loads one document: header fields plus resolved user and customer names in the head, and
     * every body line plus proc_name_ in the rows.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        //查找表头信息
        EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            return data.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        // The head is a copy of the stored header; the name fields added after it are output only.
        data.head().copyValues(entityH.current());
        data.head().setValue("update_name_", userList.getName(data.head().getString("update_user_")));
        data.head().setValue("create_name_", userList.getName(data.head().getString("create_user_")));
        Optional<CusInfoEntity> cusOptional = EntityQuery.findOne(handle, CusInfoEntity.class, data.head().getString("cus_code_"));
        // If the customer code has no match, cus_name_ is simply not set rather than being set to
        // an empty value.
        cusOptional.ifPresent(cusinfo -> data.head().setValue("cus_name_", cusinfo.getShortName_()));

        EntityMany<TranCXBEntity> entityB = EntityMany.open(handle, TranCXBEntity.class, tbNo);
        // Body rows are appended after the head is filled, so the fetch loop below visits only
        // body lines.
        data.appendDataSet(entityB.dataSet());
        final BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (data.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, data.getString("proc_code_"));
            data.setValue("proc_name_", procName);
        }
        return data.setOk();
    }

    /**
     * Adds one blank line to a document and returns its new it_ in the result head. The line gets
     * the default currency, the 材料 type and an exchange rate of 1.0.
     */
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        //获取默认币别
        EntityOne<CurrencyHeadEntity> entityOne = EntityOne.open(handle, CurrencyHeadEntity.class, where -> {
            where.eq("Default_", true);
        });

        // No header lookup is made here, so the caller must pass a tb_no_ that already has a
        // header.
        EntityMany<TranCXBEntity> entityMany = EntityMany.open(handle, TranCXBEntity.class, tbNo);
        //获取新增单身的所需数据
        int it = nextIt(entityMany);
        entityMany.insert(item -> {
            item.setTb_no_(tbNo);
            item.setIt_(it);
            // If no currency row is flagged Default_, the line's currency is stored as an empty
            // string rather than failing.
            item.setCurrency_(entityOne.isEmpty() ? "" : entityOne.get().getCode_());
            item.setType_(TranCXBEntity.TypeEnum.材料);
            item.setEx_rate_(1.0);
        });
        data.head().setValue("it_", it);
        return data.setOk();
    }

    private int nextIt(EntityMany<TranCXBEntity> entityB) {
        int max = 0;
        for (TranCXBEntity item : entityB) {
            max = Math.max(max, item.getIt_());
        }
        return max + 1;
    }

    /**
     * Withdraws a document from its workflow and puts its status back to TBStatusEnum.未生效.
     * Documents that are already 已生效 or 已作废 are refused with a message.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        EntityOne<TranCXHEntity> entityOne = EntityOne.open(handle, TranCXHEntity.class, tbNo);
        if (entityOne.isEmpty()) {
            return data.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        TranCXHEntity entity = entityOne.get();
        // 已生效的单据不允许撤销
        if (entity.getStatus_() == TBStatusEnum.已生效) {
            return data.setMessage(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        if (entity.getStatus_() == TBStatusEnum.已作废) {
            return data.setMessage(Lang.as("该单据已作废，不允许撤销"));
        }
        //调用 updateFlowH_B
        try {
            // Runs before the status change, so a DataValidateException from the workflow leaves
            // the status unchanged and is returned as the message. This method opens no
            // Transaction of its own.
            WorkflowConfig.updateFlowH_B(handle, tbNo);
        } catch (DataValidateException e) {
            return data.setMessage(e.getMessage());
        }
        entityOne.update(item -> item.setStatus_(TBStatusEnum.未生效));
        return data.setOk();
    }

    /**
     * Moves a document to the requested status_ by dispatching to updateStatus0, updateStatus2 or
     * updateStatus3 inside one transaction. Any DataException raised by the checks or by the
     * helpers is returned as the result's message.
     */
    public DataSet updateStatus(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            //查找表头信息
            EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
            if (entityH.isEmpty()) {
                return dataSet.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
            }
            //查找表体信息
            EntityMany<TranCXBEntity> entityB = EntityMany.open(handle, TranCXBEntity.class, tbNo);
            boolean result;
            // Only 未生效, 已生效 and 已作废 are valid targets; any other status value ends in a
            // DataValidateException whose message names that status.
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, entityH, entityB);
                    break;
                case 已生效:
                    result = updateStatus2(handle, entityH, entityB, dataSet);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.name());
            }
            // The commit happens only when the helper returns true; an exception skips it, so
            // nothing partially updated is committed.
            if (result) {
                tx.commit();
            }
        } catch (DataException e) {
            return dataSet.setMessage(e.getMessage());
        }
        return dataSet.setOk();
    }

    /**
     * Reverts a document to 未生效 and clears Final_ on the header and on every line. A document that
     * is already 未生效 or 已作废 is refused, so this runs from 已生效 or 已送签.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<TranCXHEntity> entityH, EntityMany<TranCXBEntity> entityB) throws DataException {
        TranCXHEntity itemH = entityH.get();
        String tbNo = itemH.getTb_no_();
        DataValidateException.stopRun(Lang.as("不可以重复撤消单据！"),
                itemH.getStatus_() == TBStatusEnum.未生效);
        DataValidateException.stopRun(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                itemH.getUpdate_time_(), itemH.getUpdate_user_()), itemH.getStatus_() == TBStatusEnum.已作废);
        // The workflow switch is looked up per document type, using TBType.CX as the tb key.
        DataSet tbData = SpringBean.get(TAppTBOptions.class).workflowEnabled(handle, DataRow.of("tb", TBType.CX.name()));
        boolean workFlowEnabled = tbData.head().getBoolean("WorkFlowEnabled_");
        //审批流启用时更新审批流状态
        if (workFlowEnabled) {
            // When workflow is on, its state is updated first, so the status changes below only
            // happen after that call returns without error.
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }
        //批量修改单身Final_=0
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        //修改单头状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的客户询价单 %s"), handle.getSession().getUserName(), tbNo);
        // Each successful revert appends a line to the history log, stored under
        // HistoryLevel.Year1.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Confirms a document. If workflow is on and its check rejects the header, the document
     * becomes 已送签 and WorkFlow_ is set in the result head; otherwise the header and all lines get
     * Final_ true and the header becomes 已生效.
     */
    private boolean updateStatus2(IHandle handle, EntityOne<TranCXHEntity> entityH, EntityMany<TranCXBEntity> entityB, DataSet dataSet) throws DataException {
        TranCXHEntity itemH = entityH.get();
        String tbNo = itemH.getTb_no_();
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                itemH.getStatus_() == TBStatusEnum.已生效);
        // A document with no lines cannot be confirmed.
        DataValidateException.stopRun(Lang.as("客户询价单明细不允许为空！"),
                entityB.isEmpty());
        //获取单据审批信息
        DataSet tbData = SpringBean.get(TAppTBOptions.class).workflowEnabled(handle, DataRow.of("tb", TBType.CX.name()));
        //判断是否开启了审批流
        boolean workFlowEnabled = tbData.head().getBoolean("WorkFlowEnabled_");
        //审批流启用后需先通过审批检查，未通过则转为送签
        if (workFlowEnabled) {
            // The workflow class is resolved by name for this document type and taken from the
            // application's beans, then cast to WorkflowImpl.
            String flowClass = TbUtils.getFlowClass(handle, TBType.CX);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // The check receives the current header row, not the lines.
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                dataSet.head().setValue("WorkFlow_", true);
                // Returning true here makes updateStatus commit the 已送签 status even though the
                // document was not confirmed; the WorkFlow_ flag tells the caller which outcome
                // happened.
                return true;
            }
        }
        //批量修改单身Final_=1
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });
        //修改单头状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的客户询价单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Voids a document by setting its header to 已作废 with Final_ false; the lines are not changed.
     * Documents that are already void, in workflow (已送签), or have Final_ true are refused.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<TranCXHEntity> entityH, EntityMany<TranCXBEntity> entityB) throws DataException {
        TranCXHEntity itemH = entityH.get();
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"),
                itemH.getStatus_() == TBStatusEnum.已作废);
        DataValidateException.stopRun(Lang.as("送签中的单据不允许作废！"),
                itemH.getStatus_() == TBStatusEnum.已送签);
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"),
                itemH.getFinal_());
        //修改单头状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的客户询价单 %s"), handle.getSession().getUserName(), itemH.getTb_no_());
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Rewrites one line, identified by it_, with the values in headIn, recomputes its amount and
     * then recalculates the header totals. All changes are committed in one transaction.
     */
    public DataSet modifyBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        if (Utils.isEmpty(it)) {
            return data.setMessage(Lang.as("单序不允许为空！"));
        }
        double assNum = headIn.getDouble("ass_num_");
        double oriUP = headIn.getDouble("ori_up_");
        double taxRate = headIn.getDouble("tax_rate_");
        double exRate = headIn.getDouble("ex_rate_");
        String desc = headIn.getString("desc_");
        // Length checks run before the transaction opens: at most 100 characters for desc_, 200
        // for spec_ and 4 for unit_.
        if (desc.length() > 100) {
            return data.setMessage(Lang.as("品名长度过长，请重新输入！"));
        }
        String spec = headIn.getString("spec_");
        if (spec.length() > 200) {
            return data.setMessage(Lang.as("规格长度过长，请重新输入！"));
        }
        String unit = headIn.getString("unit_");
        if (unit.length() > 4) {
            return data.setMessage(Lang.as("单位长度过长，请重新输入！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            //查找表头信息
            EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
            if (entityH.isEmpty()) {
                return data.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
            }
            EntityMany<TranCXBEntity> entityB = EntityMany.open(handle, TranCXBEntity.class, tbNo);
            boolean itExist = false;
            for (TranCXBEntity itemB : entityB) {
                // The line is matched on the numeric it_, while the string form of it_ is used
                // only in the not-found message.
                if (itemB.getIt_() == headIn.getInt("it_")) {
                    itemB.setProc_code_(headIn.getString("proc_code_"));
                    itemB.setType_(headIn.getEnum("type_", TranCXBEntity.TypeEnum.class));
                    itemB.setDesc_(desc);
                    itemB.setSpec_(spec);
                    itemB.setUnit_(unit);
                    itemB.setCurrency_(headIn.getString("currency_"));
                    itemB.setAss_num_(assNum);
                    itemB.setOri_up_(oriUP);
                    itemB.setTax_rate_(taxRate);
                    itemB.setEx_rate_(exRate);
                    // amount_ = ass_num_ × ori_up_ × (1 + tax_rate_) × ex_rate_, then rounded with
                    // roundTo at -2. For example 10 × 2.5 × 1.13 × 1 gives 28.25, so tax_rate_ is
                    // expected as a fraction such as 0.13.
                    itemB.setAmount_(Utils.roundTo((assNum * oriUP) * (1 + taxRate) * exRate, -2));
                    itemB.setRemark_(headIn.getString("remark_"));
                    itemB.post();
                    itExist = true;
                }
            }
            // Returning here exits the try block without a commit.
            if (!itExist) {
                return data.setMessage(String.format(Lang.as("找不到单据明细：%s-%s"), tbNo, it));
            }
            // calData runs over the same entityB that was just edited, so the new amount is
            // included in the totals.
            calData(handle, entityH, entityB);
            tx.commit();
        }
        return data.setOk();
    }

    /**
     * Rebuilds the header's cost and profit figures from all lines in entityB, then posts the
     * header. Line amounts are summed by type into material, labor and other costs. Example:
     * material 100 with lose_rate_ 0.05 gives loss 5; adding other 10 gives 115; adding labor 20,
     * manage 5 and out 0 gives total cost 140. A sale unit price of 200 at rate 1 then gives
     * profit 60, a profit rate of 30 and a material rate of 50.
     */
    private void calData(IHandle handle, EntityOne<TranCXHEntity> entityH, EntityMany<TranCXBEntity> entityB) {
        TranCXHEntity itemH = entityH.get();
        double materialCost = 0;
        double laborCost = 0;
        double otherCost = 0;
        // manage_cost_ and out_cost_ are read from the header itself, so modifyHead sets them
        // before calling this method.
        double manageCost = itemH.getManage_cost_();
        double outCost = itemH.getOut_cost_();
        for (TranCXBEntity itemB : entityB) {
            double amount = itemB.getAmount_();
            TranCXBEntity.TypeEnum type = itemB.getType_();
            if (type == TranCXBEntity.TypeEnum.材料) {
                // Each running sum is rounded at every step, not only at the end.
                materialCost = Utils.roundTo(materialCost + amount, -2);
            }
            if (type == TranCXBEntity.TypeEnum.人工) {
                laborCost = Utils.roundTo(laborCost + amount, -2);
            }
            if (type == TranCXBEntity.TypeEnum.其他) {
                otherCost = Utils.roundTo(otherCost + amount, -2);
            }
        }
        itemH.setMaterial_cost_(materialCost);
        itemH.setLabor_cost_(laborCost);
        itemH.setOther_cost_(otherCost);
        //损耗
        double loss = Utils.roundTo(materialCost * itemH.getLose_rate_(), -2);
        itemH.setLoss_(loss);
        //直材、损耗、其他费用合计
        double materialLossCost = Utils.roundTo(materialCost + loss + otherCost, -2);
        itemH.setMaterial_loss_cost_(materialLossCost);
        //成本
        double totalCost = Utils.roundTo(materialLossCost + laborCost + manageCost + outCost, -2);
        itemH.setTotal_cost_(totalCost);
        //销售总金额
        double saleAmount = Utils.roundTo(itemH.getSale_ori_up_() * itemH.getSale_ex_rate_(), -2);
        itemH.setSale_amount_(saleAmount);
        //毛利
        double profit = Utils.roundTo(saleAmount - totalCost, -2);
        itemH.setProfit_(profit);
        // The rates divide by the sale amount, so they are only computed when it is positive; when
        // it is zero or negative, the rate fields keep whatever values they held before.
        if (saleAmount > 0) {
            //直材率
            double materialRate = Utils.roundTo(materialCost / saleAmount * 100, -2);
            itemH.setMaterial_rate_(materialRate);
            //直材-损耗率
            double materialLossRate = Utils.roundTo(materialLossCost / saleAmount * 100, -2);
            itemH.setMaterial_loss_rate_(materialLossRate);
            //人工率
            double laborRate = Utils.roundTo(laborCost / saleAmount * 100, -2);
            itemH.setLabor_rate_(laborRate);
            //管理费率
            double manageRate = Utils.roundTo(manageCost / saleAmount * 100, -2);
            itemH.setManage_rate_(manageRate);
            //外部费率
            double outRate = Utils.roundTo(outCost / saleAmount * 100, -2);
            itemH.setOut_rate_(outRate);
            //毛利率
            double profitRate = Utils.roundTo(profit / saleAmount * 100, -2);
            itemH.setProfit_rate_(profitRate);
        }
        itemH.post();
    }

    /**
     * Updates the editable header fields from headIn and then recalculates the derived figures
     * from the current lines, all in one transaction.
     */
    public DataSet modifyHead(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        String modelCode = headIn.getString("model_code_");
        // Length limits are at most 20 characters for model_code_ and 10 for quote_version_,
        // checked before any database work.
        if (modelCode.length() > 20) {
            return data.setMessage(Lang.as("产品型号长度过长，请重新输入！"));
        }
        String quoteVersion = headIn.getString("quote_version_");
        if (quoteVersion.length() > 10) {
            return data.setMessage(Lang.as("报价版本号长度过长，请重新输入！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            //查找表头信息
            EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
            if (entityH.isEmpty()) {
                return data.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
            }
            TranCXHEntity itemH = entityH.get();
            itemH.setTb_date_(headIn.getFastDate("tb_date_"));
            itemH.setCus_code_(headIn.getString("cus_code_"));
            itemH.setRemark_(headIn.getString("remark_"));
            itemH.setLose_rate_(headIn.getDouble("lose_rate_"));
            itemH.setModel_code_(modelCode);
            itemH.setQuote_version_(quoteVersion);
            itemH.setYear_ord_num_(headIn.getDouble("year_ord_num_"));
            // Manage and out costs are rounded on input with roundTo at -2 before calData adds
            // them into the total cost.
            itemH.setManage_cost_(Utils.roundTo(headIn.getDouble("manage_cost_"), -2));
            itemH.setOut_cost_(Utils.roundTo(headIn.getDouble("out_cost_"), -2));
            itemH.setSale_ori_up_(headIn.getDouble("sale_ori_up_"));
            itemH.setSale_ex_rate_(headIn.getDouble("sale_ex_rate_"));
            // The header is posted first, and calData then posts it again with the recomputed
            // figures.
            itemH.post();
            EntityMany<TranCXBEntity> entityB = EntityMany.open(handle, TranCXBEntity.class, tbNo);
            calData(handle, entityH, entityB);
            tx.commit();
        }
        return data.setOk();

    }

    /**
     * Deletes one line by tb_no_ and it_ and recalculates the header from the remaining lines.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        DataSet data = new DataSet();
        if (Utils.isEmpty(tbNo)) {
            return data.setMessage(Lang.as("单据编号不允许为空！"));
        }
        if (Utils.isEmpty(it)) {
            return data.setMessage(Lang.as("单序不允许为空！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            // The line is opened by both key parts, tb_no_ and it_, passed as strings.
            EntityOne<TranCXBEntity> entityB = EntityOne.open(handle, TranCXBEntity.class, tbNo, it);
            if (entityB.isEmpty()) {
                return data.setMessage(String.format(Lang.as("找不到单据明细：%s-%s"), tbNo, it));
            }
            entityB.delete();
            EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo);
            // This check comes after the delete, but returning here skips the commit, so the
            // delete is not committed.
            if (entityH.isEmpty()) {
                return data.setMessage(String.format(Lang.as("找不到单据编号：%s"), tbNo));
            }
            // The lines are reopened after the delete so that calData sums only the remaining
            // lines.
            EntityMany<TranCXBEntity> entityBNew = EntityMany.open(handle, TranCXBEntity.class, tbNo);
            calData(handle, entityH, entityBNew);
            tx.commit();
        }
        return data.setOk();
    }

    /**
     * Adds one line from an import row. Process and currency may be given by name or code, and
     * type_ must be 0, 1 or 2. Invalid input throws a DataValidateException instead of returning a
     * message. The new line's UID_ is returned in the first row of the result.
     */
    public DataSet importBody(IHandle handle, DataRow headIn) throws DataException {
        String procName = headIn.getString("proc_name_");
        String currencyName = headIn.getString("currency_");
        //单据编号
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        //先去除首尾空格
        headIn.setValue("proc_name_", headIn.getString("proc_name_").trim());
        headIn.setValue("type_", headIn.getString("type_").trim());
        headIn.setValue("currency_", headIn.getString("currency_").trim());
        headIn.setValue("ass_num_", headIn.getString("ass_num_").trim());
        headIn.setValue("ori_up_", headIn.getString("ori_up_").trim());
        headIn.setValue("tax_rate_", headIn.getString("tax_rate_").trim());
        headIn.setValue("ex_rate_", headIn.getString("ex_rate_").trim());
        //判断数字是否正确
        DataValidateException.stopRun(Lang.as("用量必须为数字，请确认是否正确！"), Utils.isNotNumeric(headIn.getString("ass_num_")));
        DataValidateException.stopRun(Lang.as("单价必须为数字，请确认是否正确！"), Utils.isNotNumeric(headIn.getString("ori_up_")));
        DataValidateException.stopRun(Lang.as("进口税率必须为数字，请确认是否正确！"), Utils.isNotNumeric(headIn.getString("tax_rate_")));
        DataValidateException.stopRun(Lang.as("汇率必须为数字，请确认是否正确！"), Utils.isNotNumeric(headIn.getString("ex_rate_")));

        double assNum = headIn.getDouble("ass_num_");
        double oriUP = headIn.getDouble("ori_up_");
        double taxRate = headIn.getDouble("tax_rate_");
        double exRate = headIn.getDouble("ex_rate_");
        //查询制程资料获取制程代码
        String procCode = "";
        // An empty process leaves proc_code_ empty. Otherwise the first process whose Name_ or
        // Code_ equals the value is used, and no match stops the import.
        if (Utils.isNotEmpty(procName)) {
            EntityMany<BomProcessEntity> entityProc = EntityMany.open(handle, BomProcessEntity.class, where -> {
                where.AND().eq("Name_", procName).or().eq("Code_", procName);
            });
            //未找到指定制程名称，则拦截操作
            DataValidateException.stopRun(String.format(Lang.as("制程 %s 不存在！"), procName), entityProc.isEmpty());
            procCode = entityProc.get(0).getCode_();
        }
        //校验类别必须为 0、1、2
        DataValidateException.stopRun(Lang.as("类别必须是0、1、2"), !(headIn.getString("type_").matches("[0-9]*") && headIn.getInt("type_") >= 0 && headIn.getInt("type_") <= 2));

        //查询币别获取币别代码
        String currencyCode = "CNY";
        if (Utils.isNotEmpty(currencyName)) {
            EntityMany<CurrencyHeadEntity> entityC = EntityMany.open(handle, CurrencyHeadEntity.class, where -> {
                where.AND().eq("Name_", currencyName).or().eq("Code_", currencyName);
            });
            //未找到指定币别，则拦截操作
            DataValidateException.stopRun(String.format(Lang.as("币别 %s 不存在！"), currencyName), entityC.isEmpty());
            currencyCode = entityC.get(0).getCode_();
        }
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            //查找表头信息
            EntityOne<TranCXHEntity> entityH = EntityOne.open(handle, TranCXHEntity.class, tbNo).isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            EntityMany<TranCXBEntity> entityB = EntityMany.open(handle, TranCXBEntity.class, tbNo);
            TranCXBEntity itemB = new TranCXBEntity();
            itemB.setTb_no_(tbNo);
            // nextIt runs on the lines loaded inside this transaction, so the new line is numbered
            // one above the current highest it_.
            itemB.setIt_(nextIt(entityB));
            itemB.setProc_code_(procCode);
            itemB.setType_(headIn.getEnum("type_", TranCXBEntity.TypeEnum.class));
            itemB.setDesc_(headIn.getString("desc_"));
            itemB.setSpec_(headIn.getString("spec_"));
            itemB.setUnit_(headIn.getString("unit_"));
            itemB.setCurrency_(currencyCode);
            itemB.setAss_num_(assNum);
            itemB.setOri_up_(oriUP);
            itemB.setTax_rate_(taxRate);
            itemB.setEx_rate_(exRate);
            // An exchange rate of 0 is replaced by 1.00, so the amount below is never zeroed by an
            // unset rate.
            if (exRate == 0) {
                itemB.setEx_rate_(1.00);
            }
            // Same formula as modifyBody, using the adjusted rate, but rounded with roundTo at -4.
            itemB.setAmount_(Utils.roundTo((assNum * oriUP) * (1 + taxRate) * itemB.getEx_rate_(), -4));
            itemB.setRemark_(headIn.getString("remark_"));
            entityB.post(itemB);
            // The UID_ is read from the last element, which relies on post having appended the new
            // line at the end of entityB.
            dataOut.append().setValue("UID_", entityB.get(entityB.size() - 1).getUID_());
            // The header totals are recalculated with the new line included before the commit.
            calData(handle, entityH, entityB);
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Builds print data: the header fields plus company, creator, printer and customer names in
     * the head, and every line with its process name and type name in the rows.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        // Only an exactly empty tb_no_ is rejected here; an unknown number throws
        // TBNoNotFindException.
        DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));

        //单头
        Optional<TranCXHEntity> headOne = EntityQuery.findOne(handle, TranCXHEntity.class, tbNo);
        if (headOne.isEmpty()) throw new TBNoNotFindException(tbNo);

        // 从单身所有者取得所有行的资料
        EntityMany<TranCXBEntity> mat = EntityMany.open(handle, TranCXBEntity.class, tbNo);
        DataSet dataOut = mat.dataSet().disableStorage();
        //以单据表头作为输出单头，附加客户名\单位\创建人\打印人字段
        DataRow headOut = dataOut.head();
        //客户
        final BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The head is filled from the header entity and then extended with the name fields, which
        // are output only.
        headOut.loadFromEntity(headOne.get());
        headOut.setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("print_name_", userList.getName(handle.getUserCode()))  // 此处应该用登录帐号
                .setValue("cus_name_",
                        cusBatch.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("cus_code_")));
        final BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("proc_code_"));
            dataOut.setValue("proc_name_", procName);
            // type_name_ is the TypeEnum constant's name as it stands.
            dataOut.setValue("type_name_", dataOut.getEnum("type_", TranCXBEntity.TypeEnum.class).name());
        }
        return dataOut.setOk();
    }
}
