/*
 * Manages logistics quote documents: a header row keyed by document number, plus body rows keyed
 * by document number and sequence It_, each holding a price for a province, a city and an optional
 * district. A draft header is created by append or appendHead, body rows are added or repriced by
 * appendBody, and header fields and body prices are edited by Save/save. updateStatus moves a
 * document between void (-1), draft (0) and effective (1), and copies Final_ from the header onto
 * every body row. searchLogisticsQuote lists body prices only from documents that are both
 * effective and final. New body rows take the highest It_ plus one, and deleteBody shifts later
 * rows down by one.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.ord.entity.LogisticsQuoteBEntity;
import com.sytenix.ord.entity.LogisticsQuoteHEntity;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Description("物流报价单")
public class SvrLogisticsQuote implements IService {

    /**
     * Resolves the user codes stored on a header into display names; only download uses it.
     */
    @Autowired
    private UserList userList;

    /**
     * 根据单号加载报价单
     *
     * @param headIn "TBNo_"
     * @return 单头以及单身
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // Throws TBNoNotFindException when no header exists for the number, so the body is never
        // read for a missing document.
        String tbNo = headIn.getString("TBNo_");
        EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        DataSet dataOut = new DataSet();
        // All header columns are copied first, so the two name fields below are added alongside
        // them rather than replacing them.
        dataOut.head().copyValues(entityH.dataSet().current());

        dataOut.head().setValue("AppName", userList.getName(entityH.get().getAppUser_()));
        dataOut.head().setValue("UpdateName", userList.getName(entityH.get().getUpdateUser_()));

        // Body rows are opened by the same document number and appended as the output's records
        // beneath the header.
        EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);
        dataOut.appendDataSet(entityB.dataSet());

        return dataOut.setState(1);
    }

    /**
     * 新增报价单
     */
    @Description("新增报价单")
    @DataValidate(value = "Logistics_", name = "物流公司")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // A missing permission is reported as state 0 with a message instead of an exception, so
        // the caller must check the state.
        if (!SecurityPolice.check(handle, "base.product.manage", "insert")) {
            return new DataSet().setState(0).setMessage(Lang.as("权限不足，您没有物流报价单新增权限"));
        }
        // A fresh number is generated, and opening by it with isPresentThrow stops the insert if a
        // header already uses that number.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.WL);
        EntityOne<LogisticsQuoteHEntity> lqH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(Lang.as("单号已存在！")));

        // The entity is known to be empty at this point, so orElseInsert always inserts here; the
        // new header starts non-final and is dated today.
        lqH.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setLogistics_(headIn.getString("Logistics_"));
            item.setFinal_(false);
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
        });

        return lqH.dataSet().setState(1);
    }

    /**
     * 删除报价单身
     */
    @Description("删除报价单")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        // These input keys are lower-case "tbNo"/"it", unlike the "TBNo_" key the other methods
        // read.
        String tbNo = headIn.getString("tbNo");
        String it = headIn.getString("it");
        EntityOne<LogisticsQuoteBEntity> entity = EntityOne.open(
                        handle,
                        LogisticsQuoteBEntity.class,
                        new String[]{tbNo, it})
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 单号不存在"), tbNo)));

        // After the row is removed, every later row in the same document moves down one; for
        // example, with rows 1 to 5 and 3 deleted, rows 4 and 5 become 3 and 4.
        entity.delete();
        // 编号大于 it 统一减一
        EntityMany<LogisticsQuoteBEntity> bMany = EntityMany.open(handle, LogisticsQuoteBEntity.class, sqlWhere -> {
            sqlWhere.eq("TBNo_", tbNo);
            sqlWhere.gt("It_", it);
        });
        if (bMany.isPresent()) {
            bMany.updateAll(item -> item.setIt_(item.getIt_() - 1));
        }
        // Returns the deleted row's dataset with storage disabled, so further changes to it are
        // not written back.
        return entity.dataSet().setState(1).disableStorage();
    }

    /**
     * 根据条件查询报价单
     */
    @Description("根据条件查询报价单")
    public DataSet search(IHandle handle, DataRow headIn) {

        String tbNo = headIn.getString("tbNo");
        FastDate dateFrom = headIn.getFastDate("dateFrom");
        FastDate dateTo = headIn.getFastDate("dateTo");
        String logistics = headIn.getString("Logistics_");

        // Filters are added only for inputs that are present; an empty number or company means no
        // filter on that column.
        EntityMany<LogisticsQuoteHEntity> query = EntityMany.open(handle, LogisticsQuoteHEntity.class, sqlWhere -> {
            if (!Utils.isEmpty(tbNo)) {
                sqlWhere.like("TBNo_", tbNo);
            }
            if (!Utils.isEmpty(logistics)) {
                sqlWhere.like("Logistics_", logistics);
            }
            // A Status_ above -2 filters on that exact status; -2 or lower returns every status
            // above -1, which leaves out voided (-1) documents; with no Status_ input, status is
            // not filtered.
            if (headIn.hasValue("Status_")) {
                int status = headIn.getInt("Status_");
                // -2 默认为全部
                if (status > -2) {
                    sqlWhere.eq("Status_", status);
                } else {
                    sqlWhere.gt("Status_", -1);
                }
            }
            // The date range is always applied and is built from dateFrom and dateTo as given.
            sqlWhere.between("TBDate_", dateFrom, dateTo);
        });
        return query.dataSet().setState(1).disableStorage();
    }

    public DataSet searchLogisticsQuote(IHandle handle, DataRow headIn) {
        // Joins header to body on company and document number, giving one output row per priced
        // area.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,h.Logistics_,b.Area1_,b.Area2_,b.OriUP_ from %s h",
                "t_logistics_quote_h");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_logistics_quote_b");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // Optional filters: the company name is matched with like, province and city exactly.
        if (headIn.hasValue("Logistics_")) {
            where.like("Logistics_", headIn.getString("Logistics_"));
        }
        if (headIn.hasValue("Area1_")) {
            where.eq("Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            where.eq("Area2_", headIn.getString("Area2_"));
        }
        where.eq("h.Final_", 1);
        where.eq("h.Status_", 1);
        where.build();
        // Oldest document date comes first; within a date, the most recently updated comes first.
        query.add("order by h.TBDate_,h.UpdateDate_ desc");
        query.open();
        query.disableStorage();

        return query.setState(1);
    }

    @Description("excel导入添加单头")
    public DataSet appendHead(IHandle handle, DataRow headIn) {
        // Reuses today's draft (Status_ 0) for the same logistics company if one exists; otherwise
        // it inserts a new header, so an import run adds to one header per company per day.
        String logistics = headIn.getString("Logistics_");
        FastDate tbDate = new FastDate();
        EntityMany<LogisticsQuoteHEntity> query = EntityMany.open(handle, LogisticsQuoteHEntity.class, where -> {
            where.eq("Logistics_", logistics);
            where.eq("TBDate_", tbDate);
            where.eq("Status_", 0);
        });
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.WL);
        if (query.isEmpty()) {
            query.insert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setLogistics_(logistics);
                item.setFinal_(false);
                item.setTBDate_(tbDate);
                item.setTBNo_(tbNo);
            });
        }
        return query.dataSet().setState(1).disableStorage();
    }

    /**
     * 仅允许保存未生效的单据
     */
    @Description("保存报价单")
    public DataSet Save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataSet dataOut = new DataSet();
        // Same permission code as append, but checked for "update"; failure returns state 0
        // without throwing.
        if (!SecurityPolice.check(handle, "base.product.manage", "update")) {
            return dataOut.setState(0).setMessage(Lang.as("权限不足，您没有物流报价单修改权限"));
        }

        DataRow head = dataIn.head();
        // Relies on the caller's Final_ flag; effective documents must first be reverted to draft
        // through updateStatus.
        if (head.getBoolean("Final_")) {
            throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
        }

        // The commit is reached only after the header update, the existence checks and the body
        // update all succeed.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("TBNo_");
            EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            entityH.update(item -> {
                item.setLogistics_(head.getString("Logistics_"));
                item.setTBDate_(head.getFastDate("TBDate_"));
                item.setManageNo_(head.getString("ManageNo_"));
                item.setRemark_(head.getString("Remark_"));
            });

            EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);
            // key == It_，value == DataRow
            Map<Integer, DataRow> headInMap = dataIn.records().stream()
                    .collect(Collectors.toMap(k -> k.getInt("It_"), k -> k));
            // Every input It_ must already exist in the stored body; this method never adds rows,
            // it only changes existing ones.
            dataIn.records().stream().map(item -> item.getInt("It_")).forEach(it -> {
                if (!entityB.dataSet().locate("It_", it)) {
                    throw new RuntimeException(String.format(Lang.as("找不到序号为 %s 的记录"), it));
                }
            });
            // Only the price and remark of rows named in the input change; stored rows absent from
            // the input stay as they are.
            entityB.updateAll(item -> {
                if (headInMap.get(item.getIt_()) != null) {
                    item.setOriUP_(headInMap.get(item.getIt_()).getDouble("OriUP_"));
                    item.setRemark_(headInMap.get(item.getIt_()).getString("Remark_"));
                }
            });

            tx.commit();
        }
        return dataOut.disableStorage().setState(1);
    }

    /**
     * 保存报价单：the name under which the document page (its modify service) saves it
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        // Lower-case entry point that forwards unchanged to Save, including its permission and
        // Final_ checks.
        return Save(handle, dataIn);
    }

    /**
     * 添加、修改报价单单身
     */
    @Description("添加报价单身")
    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单号"),
            @DataValidate(value = "Area2_", name = "城市", message = "请选择城市！"),
            @DataValidate(value = "Area1_", name = "省份", message = "请选择省份！"),
            @DataValidate(value = "OriUP_", name = "单价")})
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // A body row is identified by document, province, city and district, so the same area
        // cannot get a second row.
        EntityOne<LogisticsQuoteBEntity> entityB = EntityOne.open(handle, LogisticsQuoteBEntity.class, sqlWhere -> {
            sqlWhere.eq("TBNo_", tbNo);
            sqlWhere.eq("Area1_", headIn.getString("Area1_"));
            sqlWhere.eq("Area2_", headIn.getString("Area2_"));
            // The "请选择" placeholder is treated like no district, and then the match is on rows
            // whose Area3_ is null or empty.
            if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_"))) {
                sqlWhere.eq("Area3_", headIn.getString("Area3_"));
            } else {
                sqlWhere.AND().eq("Area3_", null).or().eq("Area3_", "");
            }
        });
        // An existing row for the area only has its price and remark replaced; its It_ and Final_
        // stay unchanged.
        if (entityB.isPresent()) {
            entityB.update(item -> {
                item.setOriUP_(headIn.getDouble("OriUP_"));
                item.setRemark_(headIn.getString("Remark_"));
            });
        } else {
            entityB.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(headIn.getString("TBNo_"));
                item.setArea1_(headIn.getString("Area1_"));
                item.setArea2_(headIn.getString("Area2_"));
                if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_"))) {
                    item.setArea3_(headIn.getString("Area3_"));
                }
                item.setFinal_(false);
                item.setOriUP_(headIn.getDouble("OriUP_"));
                // Sequence is the highest stored It_ plus one, such as 4 when rows 1 to 3 exist.
                item.setIt_(getMaxIt_(handle, headIn.getString("TBNo_")));
                item.setRemark_(headIn.getString("Remark_"));
            });
        }
        return entityB.dataSet().setState(1).disableStorage();
    }

    /**
     * 查询最大编号，递增处理
     */
    private Integer getMaxIt_(IHandle handle, String tbNo) {
        // Starts at 1 and adds the stored maximum; max() without GROUP BY returns one row even
        // when the document has no body rows.
        int maxIt_ = 1;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(it_) as maxIt_ from %s", "t_logistics_quote_b");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        query.open();
        if (!query.eof()) {
            maxIt_ += query.getInt("maxIt_");
        }
        return maxIt_;
    }

    /**
     * 更新状态
     */
    @Description("更新状态")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // Header and body are loaded once and handed to the branch, which both checks and
            // updates them.
            EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo);
            EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);
            // Any value other than -1, 0 or 1 throws before the commit, so nothing is written.
            switch (status) {
                case -1: // 作废
                    updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0: // 撤销
                    updateStatus0(handle, entityH, entityB, tbNo);
                    break;
                case 1: // 生效
                    updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Exceptions from the branches leave this block before the commit, so a rejected
            // change does not commit.
            tx.commit();
            return entityH.dataSet().setState(1).disableStorage();
        }
    }

    /**
     * 作废
     */
    private void updateStatus3(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        // Voiding requires the recycle right under the same permission code used by append and
        // Save.
        DataValidateException.stopRun(Lang.as("您没有物流报价单作废权限，不允许作废！"), !ps.isRecycle());

        if (entityH.get().getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        // Only non-final documents can be voided; an effective one must first be reverted with
        // status 0. Body rows are not changed here.
        if (entityH.get().getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        entityH.update(item -> item.setStatus_(-1));

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的物流报价单 %s"), handle.getSession().getUserName(), tbNo);
        // The action is written to the history log at the Year1 level with the acting user's name.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 生效
     */
    private void updateStatus1(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        // Making a document effective requires the finish right.
        DataValidateException.stopRun(Lang.as("您没有物流报价单生效权限，不允许生效！"), !ps.isFinish());

        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), entityH.get().getStatus_() == 1);

        // A document without body rows cannot become effective, so every effective document has at
        // least one price row.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.isEmpty());

        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // Body rows get Final_ as well, and searchLogisticsQuote depends on the header's Final_
        // and Status_ being set together here.
        entityB.updateAll(item -> item.setFinal_(true));

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的物流报价单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 撤销
     */
    private void updateStatus0(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        // Reverting requires the cancel right; given the two checks below, only status 1 documents
        // pass.
        DataValidateException.stopRun(Lang.as("您没有物流报价单撤销权限，不允许撤销！"), !ps.isCancel());

        if (entityH.get().getStatus_() == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        }
        if (entityH.get().getStatus_() == -1) {
            // The message names the update date and user stored on the header, read as the time
            // and author of the void.
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    entityH.get().getUpdateDate_(), entityH.get().getUpdateUser_()));
        }

        // Header and all body rows return to non-final, so the document can be saved or voided
        // again.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        entityB.updateAll(item -> item.setFinal_(false));

        String tempStr = String.format(Lang.as("%s 撤销了确认状态的物流报价单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }
}
