/*
 * Manages purchase-request documents, each a header row (TranFAHEntity) keyed by document number
 * with numbered body lines (TranFABEntity) keyed by number plus line number. The header status
 * runs -1 voided, 0 draft, 1 effective and 2 under review. appendHead creates a draft, modify
 * saves the header and rewrites the lines and totals, and updateStatus moves the document between
 * states. Other services then link effective lines to downstream documents through batchUpdateObj,
 * clearObj and changeObjNo, and report receipts through updateReceiveNum. A document can only be
 * reverted to draft while none of its lines carries such a link. The injected user and company
 * caches are shared by all methods and only turn codes into display names.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.TranFABEntity;
import site.diteng.common.ord.entity.TranFAHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Spring bean whose public methods each take the caller's IHandle for corp, user, session and
 * database access, plus a DataRow or DataSet of parameters.
 */
@Component
public class SvrTranFA implements IService {
    /**
     * Turns user codes into names in search, download and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only by getReportData, to print the company short name.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Both dates are required because search always filters on the range; start is widened to the
     * start of its day and end to the end of its day.
     */
    @DataValidates({
            @DataValidate(value = "start_date_", name = "起始时间"),
            @DataValidate(value = "end_date_", name = "截止时间")
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Only fields that hold a value become conditions, so a request with just the two dates
        // returns every header in that range.
        Set<TranFAHEntity> headSet = EntityQuery.findMany(handle, TranFAHEntity.class, where -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            if (headIn.hasValue("tb_no_")) {
                where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
            }
            // A status of -2 means any status above -1: draft 0, effective 1 and under review 2,
            // leaving out voided documents. Any other value must match exactly.
            if (headIn.hasValue("status_")) {
                int status = headIn.getInt("status_");
                if (status == -2) {
                    where.gt("status_", -1);
                } else {
                    where.eq("status_", status);
                }
            }
            if (headIn.hasValue("dept_code_")) {
                where.eq("dept_code_", headIn.getString("dept_code_"));
            }
            if (headIn.hasValue("manage_no_")) {
                where.like("manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("create_user_")) {
                where.eq("create_user_", headIn.getString("create_user_"));
            }
        });
        // Loads the department cache once so each row's name lookup does not query again.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        DataSet dataSet = new DataSet();
        for (TranFAHEntity item : headSet) {
            dataSet.createDataRow().loadFromEntity(item);
            // The department name is resolved from the header's code; an unknown code falls back
            // to the cache's default.
            dataSet.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, item.getDept_code_()));
            // 业务员
            dataSet.setValue("sales_name_", userList.getName(item.getSales_code_()));
            // Only documents under review (status 2) get their audit history, fetched from the
            // local workflow service. The HTML line breaks in it are replaced with non-breaking
            // spaces so the record shows on one line.
            if (item.getStatus_() == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of(
                        "TBNo_", item.getTb_no_(),
                        "data", "")).getHeadOutElseThrow().getString("result");
                dataSet.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return dataSet.setOk();
    }

    /**
     * Only dept_code_ is validated up front; the warehouse code is checked later, after the
     * no-warehouse case has filled it in.
     */
    @DataValidate(value = "dept_code_", name = "部门代码")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // The permission check runs before the document number is generated, so a refused call
        // does not use up a number.
        if (!SecurityPolice.check(handle, "purchase.tran.fa", "insert")) {
            throw new DataValidateException(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "appendHead"));
        }
        // 生成申请单号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.FA);
        // When the company runs without warehouse control, the caller's wh_code_ is replaced by a
        // fixed localized label, so the empty check below passes.
        TWHControl whs = TWHControl.getWHControl(handle);

        // Throws if a header already exists under the freshly generated number. The returned
        // handle is then used to post the new entity.
        EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("请购单号 %s 已存在"), tbNo));
        TranFAHEntity headEntity = new TranFAHEntity();
        headEntity.setTb_(TBType.FA.name());
        headEntity.setTb_no_(tbNo);
        // Creation time is now and the salesperson is the calling user; modify can later overwrite
        // both.
        headEntity.setTb_date_(new Datetime());
        headEntity.setSales_code_(handle.getUserCode());
        headEntity.setDept_code_(headIn.getString("dept_code_"));
        headEntity.setWh_code_(headIn.getString("wh_code_"));
        // Without warehouse control the caller's warehouse value is ignored.
        if (whs == TWHControl.whcNone) {
            headEntity.setWh_code_(Lang.as("仓库"));
        }
        // With warehouse control on, a request with no wh_code_ is refused before anything is
        // written.
        if (Utils.isEmpty(headEntity.getWh_code_())) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }
        // Every new document starts as draft (0), the only state from which it can be made
        // effective.
        headEntity.setStatus_(0);
        // 币种及汇率，找不到币种时汇率为1
        String currency = headIn.getString("currency_");
        // The currency code is stored as given even when no rate is found for it.
        headEntity.setCurrency_(currency);
        headEntity.setExrate_(EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        // The default receive date is three days from today; download flags any receive date
        // earlier than that.
        headEntity.setReceive_date_(new FastDate().inc(Datetime.DateType.Day, 3));
        // Totals start at zero because they are only recomputed from the lines by modify and
        // adjusted by deleteBody.
        headEntity.setSum_num_(0.0);
        headEntity.setTori_amount_(0.0);
        headEntity.setSup_code_(headIn.getString("sup_code_"));
        headEntity.setFinal_(false);
        headEntity.setPrint_times_(0);
        head.post(headEntity);

        // Only the new number is returned; the caller uses it to load or modify the document.
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tb_no_", tbNo);
        return dataSet.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // Returns the header in the DataSet head and the lines as rows, with department, supplier
        // and salesperson names added.
        String tbNo = headIn.getString("tb_no_");
        // 找到单据
        var headEntity = EntityQuery.findOne(handle, TranFAHEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));

        var dataSet = new DataSet();
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // 主表资料
        dataSet.head().loadFromEntity(headEntity);
        dataSet.head().setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, headEntity.getDept_code_()));
        // The supplier short name comes from the header's sup_code_, using the cache default for
        // unknown codes.
        String supName = supList.getOrDefault(SupInfoEntity::getShortName_, headEntity.getSup_code_());
        dataSet.head().setValue("sup_name_", supName);
        dataSet.head().setValue("sales_name_", userList.getName(headEntity.getSales_code_()));
        // Also exposes the status under the key Status_.
        dataSet.head().setValue("Status_", headEntity.getStatus_());
        // 到货日期早于三天后时加以标记
        if (headEntity.getReceive_date_() != null && new FastDate().inc(Datetime.DateType.Day, 3).after(headEntity.getReceive_date_())) {
            dataSet.head().setValue("font_", true);
        }
        // 从表
        Set<TranFABEntity> bodySet = EntityQuery.findMany(handle, TranFABEntity.class, tbNo);
        // Lines come back in the order the query returns them; each row also gets its part code
        // under the key PartCode_.
        bodySet.forEach(item -> {
            dataSet.createDataRow().loadFromEntity(item);
            dataSet.setValue("PartCode_", item.getPart_code_());
        });

        return dataSet.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态"),
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // Dispatches on the requested target status. Status 2 is not accepted here; it is only set
        // by the workflow branch of the effective step.
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        DataSet set;
        switch (status) {
            // -1 voids the document.
            case -1:
                set = this.updateStatus3(handle, tbNo);
                break;
            // 0 reverts an effective or under-review document to draft.
            case 0:
                set = this.updateStatus0(handle, tbNo);
                break;
            // 1 makes a draft effective, or sends it to review.
            case 1:
                set = this.updateStatus1(handle, tbNo);
                break;
            // Any other target, including 2, is refused with a localized message.
            default:
                throw new DataValidateException(String.format(Lang.as("不支持的单据状态：%s"), status));
        }
        return set;
    }

    /**
     * Voiding needs the recycle permission and runs without a transaction: a single header update
     * followed by a history entry. Body lines are left unchanged.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        // Stops with the message when the passport does not grant recycle rights.
        DataValidateException.stopRun(Lang.as("您没有料品请购单作废权限，不允许作废单据！"), !ps.isRecycle());
        var head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));

        var headEntity = head.get();
        // Voiding twice is refused.
        if (headEntity.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("该单据已作废，不允许重复作废！"));
        }
        // An effective document must first be reverted through status 0. Drafts and documents
        // under review (2) can be voided directly.
        if (headEntity.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("该单据已生效，请先撤销再作废！"));
        }
        // Only the header status changes; final_ and the lines keep their values.
        head.update(item -> item.setStatus_(-1));

        // 提示作废后的消息
        String tempStr = String.format(Lang.as("%s 作废了草稿状态下的料品请购单 %s"),
                handle.getSession().getUserName(), tbNo);
        // Records who voided which document in the one-year history log.
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    /**
     * 生效操作
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        // Needs the finish permission; checked before the transaction opens, so a refusal touches
        // nothing.
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        DataValidateException.stopRun(Lang.as("您没有料品请购单的生效权限，不允许生效单据！"), !ps.isFinish());

        // Header and line updates share this transaction. They are committed only when tx.commit()
        // is reached, so any throw below leaves nothing committed.
        try (var tx = new Transaction(handle)) {
            // 1.找到单据
            var head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            var headEntity = head.get();
            // 2.判断单据状态是否是获得生效
            if (headEntity.getStatus_() == -1) {
                throw new DataValidateException(Lang.as("该单据已作废，不允许生效！"));
            }
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException(Lang.as("该单据已生效，不允许重复生效！"));
            }
            // 加入工作流交给权限判断功能
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.FA.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // 是否启用审核流
            if (workFlowEnabled) {
                // The workflow class is looked up per document type and fetched as a bean; its
                // check decides whether the document needs review.
                String flowClass = TbUtils.getFlowClass(handle, TBType.FA);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // A failed check parks the document in status 2 and leaves the lines untouched.
                // The caller sees work_flow_ = true instead of an effective document.
                if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                    // 进入审核中状态
                    head.update(item -> {
                        item.setStatus_(2);
                    });
                    // This commit is needed because the method returns early; leaving the try
                    // block without it would drop the status change.
                    tx.commit();
                    DataSet dataSet = new DataSet();
                    dataSet.head().setValue("work_flow_", true);
                    return dataSet.setOk();
                }
            }
            // 3 .若可以生效，将【单据】和【子单据】的生效逻辑分离
            head.update(item -> {
                item.setStatus_(1);
                item.setFinal_(true);
            });

            // 4.单身同步生效
            var many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // 单身记录为空，则不允许生效！
            if (many.isEmpty()) {
                throw new DataValidateException(Lang.as("单身记录为空，不允许生效！"));
            }
            // Every line becomes final with finish state 未完成 (unfinished). batchUpdateObj requires
            // final_ before it links a line downstream.
            many.updateAll(item -> {
                item.setFinal_(true);
                item.setFinish_(TranFABEntity.FABFinishEnum.未完成);
            });
            // 提示生效后的消息
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的料品请购单 %s"),
                    handle.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(handle, tempStr);
            // One commit covers both the header and all lines.
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 反生效操作
     */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // Needs the cancel permission; checked before the transaction opens.
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        DataValidateException.stopRun(Lang.as("您没有料品请购单撤销权限，不允许撤销！"), !ps.isCancel());
        try (var tx = new Transaction(handle)) {
            // 1.找到单据
            var head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            TranFAHEntity headEntity = head.get();
            // 2.判断单据状态是否是获得生效
            if (headEntity.getStatus_() == -1) {
                throw new DataValidateException(Lang.as("该单据已作废，不允许撤销！"));
            }
            if (headEntity.getStatus_() == 0) {
                throw new DataValidateException(Lang.as("该单据已转草稿，不允许重复撤销！"));
            }
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.FA.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // With workflow enabled, the workflow records for this number are updated before the
            // status changes.
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(handle, tbNo);
            }
            // 3 .若可以反生效
            head.update(item -> {
                item.setStatus_(0);
                item.setFinal_(false);
            });
            // 4.单身记录处理
            var many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // Each line is un-finalized and its finish state cleared. A line already linked to a
            // downstream document (obj_no_ set) throws, so the whole revert is abandoned
            // uncommitted, including lines already posted.
            for (var entity : many) {
                entity.setFinal_(false);
                if (!Utils.isEmpty(entity.getObj_no_())) {
                    throw new DataQueryException(Lang.as("该料品请购单 %s :已存在单据[%s-%s]，不允许撤消！"),
                            tbNo, entity.getObj_no_(), entity.getObj_it_());
                }
                entity.setFinish_(null);
                many.post(entity);
            }
            // 提示反生效后的消息
            String tempStr = String.format(Lang.as("%s 撤销了已生效的料品请购单 %s"),
                    handle.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(handle, tempStr);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Needs tb_no_. The DataSet head carries the header fields, and its rows are the complete new
     * set of lines, each identified by it_.
     */
    @DataValidate(value = "tb_no_", name = "请购单号")
    // 保存单头跟单身资料
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        // Update permission is checked before the transaction opens.
        if (!SecurityPolice.check(handle, "purchase.tran.fa", "update")) {
            throw new DataValidateException(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        try (var tx = new Transaction(handle)) {
            // 找到单据
            var head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            var headEntity = head.get();
            // Only an effective document is refused; other statuses may be edited.
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException(Lang.as("该单据已经生效，不允许修改！"));
            }
            // 修改单头
            headEntity.setTb_date_(headIn.getDatetime("tb_date_"));
            headEntity.setSales_code_(headIn.getString("sales_code_"));
            headEntity.setManage_no_(headIn.getString("manage_no_"));
            headEntity.setWh_code_(headIn.getString("wh_code_"));
            headEntity.setRemark_(headIn.getString("remark_"));
            headEntity.setCurrency_(headIn.getString("currency_"));
            headEntity.setExrate_(headIn.getDouble("exrate_"));
            headEntity.setReceive_date_(headIn.getDatetime("receive_date_"));
            headEntity.setDept_code_(headIn.getString("dept_code_"));
            headEntity.setSup_code_(headIn.getString("sup_code_"));

            // 找到多张单据
            var many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // 在原单里删除不存在的记录
            many.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));
            // The map lets an incoming row with a known it_ update the stored entity in place,
            // while an unknown it_ creates a new line.
            var map = many.map(TranFABEntity::getIt_);
            double totalNum = 0; // 总数量重置为0
            double totalAmount = 0; // 总金额重置为0

            // Both totals are rebuilt from the incoming rows only, so they always match the posted
            // lines rather than the old header values.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("it_");
                var entity = new TranFABEntity();
                if (map.containsKey(it)) {
                    entity = map.get(it);
                }
                entity.setTb_no_(tbNo);
                entity.setIt_(it);
                entity.setPart_code_(dataIn.getString("part_code_"));
                entity.setDesc_(dataIn.getString("desc_"));
                entity.setSpec_(dataIn.getString("spec_"));
                entity.setUnit_(dataIn.getString("unit_"));
                double num = dataIn.getDouble("num_");
                // A negative quantity throws inside the transaction, so no line or header change
                // from this call is committed.
                if (num < 0) {
                    throw new DataValidateException(Lang.as("数量不允许小于0"));
                }
                totalNum += num;
                entity.setNum_(num);
                entity.setReceive_num_(dataIn.getDouble("receive_num_"));
                entity.setCw_code_(dataIn.getString("cw_code_"));
                entity.setOri_up_(dataIn.getDouble("ori_up_"));
                // The line amount is quantity times unit price rounded to two decimals: 3 ×
                // 12.3456 = 37.0368 gives 37.04. The header total adds these rounded amounts.
                double amount = Utils.roundTo(num * entity.getOri_up_(), -2);
                totalAmount += amount;
                entity.setOri_amount_(amount); // 金额
                entity.setRemark_(dataIn.getString("remark_"));
                entity.setReceive_date_(dataIn.getDatetime("receive_date_"));
                entity.setUnit1_(dataIn.getString("unit1_"));
                entity.setRate1_(dataIn.getDouble("rate1_"));
                entity.setNum1_(dataIn.getDouble("num1_"));

                // obj_type_ is set only when sent, so an existing line keeps its previous type
                // when the field is absent.
                if (dataIn.current().hasValue("obj_type_")) {
                    entity.setObj_type_((TranFABEntity.FABObjTypeEnum) dataIn.getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class));
                }

                many.post(entity);
            }
            // 更新单头
            headEntity.setSum_num_(totalNum);
            headEntity.setTori_amount_(totalAmount);
            head.post(headEntity);
            // 重新整理行号
            many.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return true;
    }


    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    // 删除料品请购单的单身
    public boolean deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // A line that does not exist is not an error; the call still renumbers the remaining lines
        // and commits.
        try (var tx = new Transaction(handle)) {
            String tbNo = headIn.getString("tb_no_");
            var body = EntityOne.open(handle, TranFABEntity.class, tbNo, headIn.getString("it_"));
            // The header must exist when the line does; otherwise the throw abandons the
            // transaction before the delete.
            if (body.isPresent()) {
                TranFABEntity entity = body.get();
                // 拿到单头 操作
                EntityOne.open(handle, TranFAHEntity.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo))
                        .update(item -> {
                            // 重新计算总数量跟总金额：总数量减去子单据数量  总金额减去子单据金额
                            item.setSum_num_(item.getSum_num_() - entity.getNum_());
                            // Subtracts the line's own quantity and unrounded quantity × price
                            // from the header. Removing a line of 2 × 10 lowers sum_num_ by 2 and
                            // tori_amount_ by 20.
                            item.setTori_amount_(item.getTori_amount_() - entity.getNum_() * entity.getOri_up_());
                        });
                // 直接删除子单据
                body.delete();
            }
            // 重新整理行号
            var bodyEntity = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // Renumbers the remaining lines by record position, so numbering stays 1..n after the
            // deletion.
            bodyEntity.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return true;
    }


    /**
     * 批量回写单身的下游单据信息，并将单身标记为已完成
     */
    public boolean batchUpdateObj(IHandle handle, DataSet dataIn) throws DataException {
        // Each row names a line by tb_no_ and it_ and carries the downstream type, number and
        // line. One transaction covers all rows, so a single missing or non-final line stops the
        // whole batch.
        try (var tx = new Transaction(handle)) {
            // Rewinds dataIn before the fetch loop walks its rows.
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("tb_no_");
                String it = dataIn.getString("it_");
                var one = EntityOne.open(handle, TranFABEntity.class, tbNo, it)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), tbNo, it));
                TranFABEntity entity = one.get();
                // Only lines made final by the effective step may be linked to a downstream order.
                if (!entity.getFinal_()) {
                    throw new DataValidateException(Lang.as("该单据未生效，不允许生成订单"));
                }
                entity.setObj_type_((TranFABEntity.FABObjTypeEnum) dataIn.getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class));
                entity.setObj_no_(dataIn.getString("obj_no_"));
                entity.setObj_it_(dataIn.getInt("obj_it_"));
                // Linking marks the line 已完成 (completed); searchBody filters on 未完成, so linked
                // lines drop out of it.
                entity.setFinish_(TranFABEntity.FABFinishEnum.已完成);
                one.post(entity);
            }
            tx.commit();
        }

        return true;
    }

    /**
     * 清空关联：下游单据删除或撤消时，清空请购单身记录的下游单号及项次
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public boolean clearObj(IHandle handle, DataRow headIn) {
        // TBNo_ and It_ here name the downstream document and its line, not this document's own
        // number and line.
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        // Every line of any purchase request linked to that downstream number is visited. Each
        // post is separate, with no surrounding transaction.
        var many = EntityMany.open(handle, TranFABEntity.class, where -> where.eq("obj_no_", tbNo));
        for (var entity : many) {
            // 下游单身删除时，后续项次前移，被删项次的关联清空
            if (headIn.getBoolean("IsDelete_")) {
                if (entity.getObj_it_() > it) {
                    entity.setObj_it_(entity.getObj_it_() - 1);
                } else if (entity.getObj_it_() == it) {
                    entity.setObj_no_(null);
                    entity.setObj_it_(null);
                    entity.setFinish_(null);
                }
            } else {
                // 下游单据撤消时，关联全部清空
                entity.setObj_no_(null);
                entity.setObj_it_(null);
                entity.setFinish_(null);
            }
            many.post(entity);
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序"),
            @DataValidate(value = "Num_", name = "数量")
    })
    public boolean updateReceiveNum(IHandle handle, DataRow headIn) throws DataException {
        // Distributes a received quantity, which may be negative for a reversal, across the lines
        // linked to downstream document TBNo_ line It_. What one line cannot absorb carries into
        // the next.
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        double num = headIn.getDouble("Num_");

        try (var tx = new Transaction(handle)) {
            var many = EntityMany.open(handle, TranFABEntity.class, where -> where.eq("obj_no_", tbNo).eq("obj_it_", it));
            if (many.isPresent()) {
                for (var entity : many) {
                    // A reversal that covers the whole receipt zeroes it and carries the rest: num
                    // -5 against a receipt of 3 leaves num -2 and the receipt 0.
                    if (num + entity.getReceive_num_() <= 0) {
                        num += entity.getReceive_num_();
                        entity.setReceive_num_(0.0);
                        entity.setFinish_(TranFABEntity.FABFinishEnum.未完成);
                    } else if (num + entity.getReceive_num_() < entity.getNum_()) {
                        entity.setReceive_num_(entity.getReceive_num_() + num);
                        entity.setFinish_(TranFABEntity.FABFinishEnum.未完成);
                        num = 0;
                    } else {
                        num -= (entity.getNum_() - entity.getReceive_num_());
                        entity.setReceive_num_(entity.getNum_());
                        entity.setFinish_(TranFABEntity.FABFinishEnum.已结案);
                    }
                    many.post(entity);
                }
            }

            // Committed even when no linked line exists, in which case nothing has changed.
            tx.commit();
        }
        return true;
    }


    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Returns a document to draft through the workflow update; no transaction wraps the
        // workflow call and the status write.
        String tbNo = headIn.getString("tb_no_");

        EntityOne<TranFAHEntity> one = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        TranFAHEntity entity = one.get();

        // Effective and voided documents are refused. Drafts and those under review (2) proceed.
        if (entity.getStatus_() == 1) {
            throw new DataQueryException(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo);
        }
        if (entity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // The workflow update runs before the status write.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(0));
        return true;
    }

    /**
     * Lists open lines of effective documents for building downstream orders, with supplier and
     * department names.
     */
    public DataSet searchBody(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        MysqlQuery ds = new MysqlQuery(handle);
        // sup_code_ here is the part's own supplier from the part table, not the supplier on the
        // request header.
        ds.add("select b.*,h.dept_code_,h.manage_no_,p.SupCode_ as sup_code_");
        ds.add("from %s h", "tranfah");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "tranfab");
        // The inner join drops any line whose part code has no row in the part table for the same
        // corp.
        ds.add("inner join %s p on h.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        // Fixed filters: the current corp only, lines still 未完成 (compared by enum ordinal), and
        // headers in status 1 (effective).
        var where = ds.addWhere().eq("h.corp_no_", handle.getCorpNo())
                .eq("b.finish_", TranFABEntity.FABFinishEnum.未完成.ordinal())
                .eq("h.status_", 1);

        // The flag chooses whether to keep lines with or without a downstream number.
        if (headIn.hasValue("IsObjNoNull")) {
            where.isNull("b.obj_no_", headIn.getBoolean("IsObjNoNull"));
        }
        if (headIn.hasValue("obj_type_")) {
            where.eq("b.obj_type_", headIn.getInt("obj_type_"));
        }
        if (headIn.hasValue("final_")) {
            where.eq("b.final_", headIn.getBoolean("final_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.like("b.tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("it_")) {
            where.eq("b.it_", headIn.getInt("it_"));
        }
        // The search text forms one OR group over number, remark, part code, spec and description,
        // joined by AND to the other conditions.
        if (headIn.hasValue("search_text_")) {
            var searchText = headIn.getString("search_text_");
            where.AND().or().like("b.tb_no_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.part_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.spec_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.desc_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        // date_to_ must be present whenever date_from_ is sent. The start is used as given, while
        // the end is widened to the end of its day.
        if (headIn.hasValue("date_from_")) {
            where.between("h.tb_date_", headIn.getDatetime("date_from_"), headIn.getDatetime("date_to_").toDayEnd());
        }

        if (headIn.hasValue("manage_no_")) {
            var manageNo = headIn.getString("manage_no_");
            where.like("h.manage_no_", manageNo, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("dept_code_")) {
            var deptCode = headIn.getString("dept_code_");
            where.eq("h.dept_code_", deptCode);
        }

        where.build();
        // Without max_record_ at most 100 rows are returned.
        if (headIn.hasValue("max_record_")) {
            ds.setMaximum(headIn.getInt("max_record_"));
        } else {
            ds.setMaximum(100);
        }

        // Ordering is added after the WHERE clause is built and the row limit is set.
        ds.add("order by b.tb_no_,b.it_");
        ds.openReadonly().disableStorage();

        // Name caches are loaded once, after the query, and reused for every row.
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        while (ds.fetch()) {
            // Copies the query row into the output, then adds names only where a code is present.
            dataOut.append().copyRecord(ds.current(), new String[]{});
            if (ds.current().hasValue("sup_code_")) {
                dataOut.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getShortName_, ds.getString("sup_code_")));
            }
            if (ds.current().hasValue("dept_code_")) {
                dataOut.setValue("dept_name_", deptBatch.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_")));
            }
        }

        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "TargetTBNo_", name = "目标单号")
    })
    // 更新关联的下游单据号
    public boolean changeObjNo(IHandle handle, DataRow headIn) {
        // Re-points links from one downstream document to another, as when a downstream number
        // changes. Without It_, every line linked to TBNo_ is moved.
        EntityMany<TranFABEntity> many;

        if (headIn.hasValue("It_")) {
            many = EntityMany.open(handle, TranFABEntity.class, where -> where
                    .eq("obj_no_", headIn.getString("TBNo_"))
                    .eq("obj_it_", headIn.getInt("It_")));
        } else {
            many = EntityMany.open(handle, TranFABEntity.class, where -> where
                    .eq("obj_no_", headIn.getString("TBNo_")));
        }
        if (many.isPresent()) {
            // Read once outside the lambda. Without TargetIt_, each line keeps its downstream line
            // number and only the number changes.
            boolean hasTargetIt = headIn.hasValue("TargetIt_");
            many.updateAll(item -> {
                item.setObj_no_(headIn.getString("TargetTBNo_"));
                if (hasTargetIt) {
                    item.setObj_it_(headIn.getInt("TargetIt_"));
                }
            });
        }

        return true;
    }

    /**
     * 生成生产订单
     */
    public DataSet createMK(IHandle handle, DataSet dataIn) throws DataException {
        // Fetches the default department configured for production orders; a failing service call
        // throws here.
        DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault.callLocal(
                handle,
                DataRow.of("TB_", TBType.MK.name(),
                        "TBName_", Lang.as("生产订单"))).getHeadOutElseThrow();

        // Part cache used both to drop unknown parts and to read their purchase lead days.
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);

        // The head carries the department and the largest purchase lead days among the parts; the
        // rows carry part code and required quantity.
        DataSet ds = new DataSet(); // 单头存放部门编号及最大采购提前天数
        String deptCode = tbOptions.getString("DeptCode_");
        ds.head().setValue("DeptCode_", deptCode);

        // 逐行写入料品及需求数量
        dataIn.forEach(item -> {
            // Input rows whose part code is not in the part cache are left out without an error.
            var partInfo = partBatch.get(item.getString("part_code_"));
            partInfo.ifPresent(p -> {
                // Keeps the maximum: parts with 3, 7 and 5 lead days leave PurFrontDay_ at 7.
                if (p.getPurFrontDay_() > ds.head().getInt("PurFrontDay_")) {
                    ds.head().setValue("PurFrontDay_", p.getPurFrontDay_());
                }
                ds.append().setValue("PartCode_", p.getCode_()).setValue(
                        "ReqNum_", item.getDouble("req_num_"));
            });
        });
        // 生成生产订单
        String tbNo = new MakeList_toDA(handle).createMK(ds, "", deptCode, "", "");

        // Only the new production order number is returned, under TBNo_.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 给打印服务提供正确的资料
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Returns the lines as rows with the header in the head, enriched with names and part data
        // for printing.
        String tbNo = headIn.getString("tb_no_");
        // An empty number is refused before any query.
        DataValidateException.stopRun("单号不得为空", (Utils.isEmpty(tbNo)));

        // A missing header throws TBNoNotFindException, which the caller can tell apart from
        // validation failures.
        var headOne = EntityQuery.findOne(handle, TranFAHEntity.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        // Lines are loaded as a DataSet and detached from storage, so the values set below are for
        // output only.
        DataSet dataOut = EntityQuery.findDataSet(handle, TranFABEntity.class, where -> where.eq("tb_no_", tbNo))
                .disableStorage();
        var headOut = dataOut.head();
        headOut.loadFromEntity(headOne.get());

        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        var supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // 补充单头额外的数据用于打印列印
        headOut.setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, headOut.getString("sup_code_")))
                .setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, headOut.getString("dept_code_")))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("corp_name_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("print_name_", userList.getName(handle.getUserCode()));
        // 补充单身料品信息
        BatchCache<PartinfoEntity> partInfo = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // Rewinds the cursor, then walks every line.
        dataOut.first();
        while (dataOut.fetch()) {
            String partCode = dataOut.getString("part_code_");
            var optional = partInfo.get(partCode);
            // Description and spec are replaced with the part table's current values when the part
            // exists; otherwise the line keeps its stored text.
            if (optional.isPresent()) {
                PartinfoEntity partinfoEntity = optional.get();
                dataOut.setValue("desc_", partinfoEntity.getDesc_())
                        .setValue("spec_", partinfoEntity.getSpec_());
            }
            // obj_name_ holds the enum constant's name for the line's downstream type.
            dataOut.setValue("obj_name_", dataOut.getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class).name());
        }
        return dataOut.setOk();
    }

    /**
     * Returns effective lines (header status 1) of the current corp as a raw read-only query, so
     * callers can follow their progress.
     */
    public DataSet tranFaProgress(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);

        // Unlike searchBody, there is no part-table join, no fixed finish filter and no name
        // lookups; the finish state is only an optional filter.
        ds.add("select b.* from %s h", "tranfah");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "tranfab");
        var where = ds.addWhere().eq("h.corp_no_", handle.getCorpNo())
                .eq("h.status_", 1);

        if (headIn.hasValue("obj_type_")) {
            where.eq("b.obj_type_", headIn.getInt("obj_type_"));
        }
        if (headIn.hasValue("final_")) {
            where.eq("b.final_", headIn.getBoolean("final_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.like("b.tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("it_")) {
            where.eq("b.it_", headIn.getInt("it_"));
        }
        if (headIn.hasValue("finish_")) {
            where.eq("b.finish_", headIn.getInt("finish_"));
        }
        if (headIn.hasValue("search_text_")) {
            var searchText = headIn.getString("search_text_");
            where = where.AND().or().like("b.tb_no_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.part_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.spec_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("b.desc_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        // As in searchBody, date_to_ is required whenever date_from_ is sent.
        if (headIn.hasValue("date_from_")) {
            where.between("h.tb_date_", headIn.getDatetime("date_from_"), headIn.getDatetime("date_to_").toDayEnd());
        }

        where.build();
        // Defaults to at most 100 rows.
        if (headIn.hasValue("max_record_")) {
            ds.setMaximum(headIn.getInt("max_record_"));
        } else {
            ds.setMaximum(100);
        }

        ds.add("order by b.tb_no_,b.it_");
        ds.openReadonly();

        // The query itself is returned as the result DataSet.
        return ds.setOk();
    }

    /**
     * 结案/反结案
     */
    public DataSet updateTranFaFinish(IHandle handle, DataSet dataIn) {
        // Closes or reopens the selected lines in one update; the rows name lines by tb_no_ and
        // it_, and the head holds the flag and a remark.
        DataSet dataOut = new DataSet();
        // An empty selection returns a message without setting the result to ok.
        if (dataIn.size() == 0) {
            return dataOut.setMessage(Lang.as("请选择需要进行结案或者反结案的项"));
        }
        // 备注
        String remark = dataIn.head().getString("remark_");
        // 要修改的数据结案还是反结案
        boolean finish = dataIn.head().getBoolean("finish_");

        // Builds (tb_no_, it_) pairs for one composite IN condition, so only the listed lines are
        // loaded.
        List<Object[]> list = new ArrayList<>();
        dataIn.records().forEach(item -> {
            list.add(new Object[]{item.getString("tb_no_"), item.getString("it_")});
        });

        EntityMany.open(handle, TranFABEntity.class, where -> {
                    where.inGroup(List.of("tb_no_", "it_"), list);
                })
                .updateAll(item -> {
                    // finish_ true closes a line (已结案), false reopens it as 未完成. The same remark
                    // is written to every selected line.
                    item.setFinish_(finish ? TranFABEntity.FABFinishEnum.已结案 : TranFABEntity.FABFinishEnum.未完成);
                    item.setFinish_remark_(remark);
                });
        return dataOut.setOk();
    }

    /**
     * Runs ServiceSign.buildSourceCode over this class; no service method calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranFA.class);
    }
}
