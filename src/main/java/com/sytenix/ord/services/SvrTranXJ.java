/*
 * Keeps a document as one header row in tranxjh and item rows in tranxjb, linked by CorpNo_ and
 * TBNo_, plus per-supplier price rows in supxjinfo, and offers listing, loading, creating, editing
 * and status changes for them. Each read method returns a DataSet whose head() holds the header
 * and whose body holds the rows, or a DataSet carrying only a message when a check fails. Every
 * write method runs inside a Transaction and reaches tx.commit() only after all checks pass, so an
 * early return or a thrown exception skips the commit. update_status and updateSupXJ_status pass
 * work to private helpers, which throw TBNoNotFindException, DataValidateException or
 * WorkingException. The public methods turn these exceptions into a message DataSet.
 */
package com.sytenix.ord.services;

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
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CrmServices;

/**
 * Prototype scope gives each lookup its own instance, so the only instance state is the injected
 * userList.
 */
@Component
@Scope("prototype")
public class SvrTranXJ implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrTranXJ.class);

    /**
     * Used by download and downloadSupXJ to turn the AppUser_ and UpdateUser_ codes into display
     * names.
     */
    @Autowired
    private UserList userList;

    /**
     * 查询询价单
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // CorpNo_ is always filtered; each other optional key in headIn adds one condition, so an
        // empty headIn returns every header of the corporation, ordered by TBNo_.
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        // Only TBDate_From is checked for presence; when it is set, TBDate_To is read for the
        // upper bound whether or not it was supplied.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byLink(new String[]{"SupCode_"}, headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // -2 is a filter value, not a stored status: it selects every header with Status_
            // above -1, leaving out those that update_status has set to -1.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink against both ManageNo_ and Remark_.
            f.byLink(new String[]{"ManageNo_", "Remark_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "tranxjh");
        f.setOrderText("order by TBNo_");
        f.open();
        DataSet dataOut = new DataSet();
        // The rows are copied into a new DataSet so that the derived SupName column can be written
        // without editing the query itself.
        dataOut.appendDataSet(f.dataSet());

        // Loads SupInfoEntity records in one batch, so each supplier code is looked up in memory
        // instead of by one query per row.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        //供应商转换为名称
        while (dataOut.fetch()) {
            String supCode = dataOut.getString("SupCode_");
            // SupCode_ holds a comma-separated list of codes. For example, "A01,B02" with short
            // names X and Y gives SupName "X、Y、", and every name, including the last, is followed
            // by the separator.
            String[] arr = supCode.split(",");
            String supName = "";
            for (String item:arr) {
                supName += sl.getOrDefault(SupInfoEntity::getShortName_, item) + "、";
            }
            dataOut.setValue("SupName", supName);
        }
        return dataOut.setOk();
    }

    /**
     * 返回单头与单身
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // An empty TBNo_ is reported as a message rather than thrown, so the caller must check the
        // returned DataSet.
        if ("".equals(tbNo)) {
            return new DataSet().setMessage(Lang.as("错误的调用，询价单单号不允许为空！"));
        }

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("没有找到询价单 %s"), tbNo));
        }

        DataSet dataOut = new DataSet();
        // The head receives every header column; AppName_ and UpdateName_ are then added as
        // derived name fields.
        dataOut.head().copyValues(dsH.current());

        // 用户转换
        String appUser = dsH.getString("AppUser_");
        dataOut.head().setValue("AppName_", userList.getName(appUser));
        String updateUser = dsH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "tranxjb");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsB.open();
        // All item rows of the document are returned, with no filter on their status.
        dataOut.appendDataSet(dsB);
        return dataOut.setOk();
    }

    /**
     * 下载询价单中指定供应商的询价单据
     */
    public DataSet downloadSupXJ(IHandle handle, DataRow headIn) {
        // Needs both the document number and one supplier code, and returns the shared header
        // together with only that supplier's price rows.
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            return new DataSet().setMessage(Lang.as("错误的调用，询价单单号不允许为空！"));
        }

        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            return new DataSet().setMessage(Lang.as("询价供应商不允许为空！"));
        }

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("没有找到询价单 %s"), tbNo));
        }

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());
        String appUser = dsH.getString("AppUser_");
        dataOut.head().setValue("AppName_", userList.getName(appUser));
        String updateUser = dsH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        // Rows with Status_ -1 or below are left out of the result.
        dsB.add("and SupCode_='%s' and Status_>-1", supCode);
        dsB.open();

        // SupFinal becomes true as soon as one returned row has SupFinal_ set; it stays false when
        // no rows match.
        boolean result = false;
        while (dsB.fetch()) {
            if (dsB.getBoolean("SupFinal_")) {
                result = true;
                break;
            }
        }

        dataOut.head().setValue("SupFinal", result);
        dataOut.appendDataSet(dsB);
        return dataOut.setOk();
    }

    /**
     * 新增询价单
     */
    public DataSet append(IHandle handle, DataRow headIn) {
        // Only SupCode_ is required. TBNo_ is taken from headIn when present, otherwise a new
        // number is generated inside the same transaction.
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            return new DataSet().setMessage(Lang.as("询价供应商不允许为空！"));
        }

        String tbNo;
        try (Transaction tx = new Transaction(handle)) {
            tbNo = headIn.hasValue("TBNo_") ? headIn.getString("TBNo_")
                    : BuildTBNo.CreateOfTB(handle, TBType.XJ);

            MysqlQuery dsH = new MysqlQuery(handle);
            // A maximum of 0 opens the table without loading rows, giving an empty dataset that
            // the new header is appended to.
            dsH.setMaximum(0);
            dsH.add("select * from %s", "tranxjh");
            dsH.add("where CorpNo_='%s'", handle.getCorpNo());
            dsH.open();
            dsH.append();
            dsH.setValue("CorpNo_", handle.getCorpNo());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", new FastDate());
            dsH.setValue("SupCode_", supCode);
            dsH.setValue("ManageNo_", "");
            dsH.setValue("Remark_", "");
            // New headers start as Status_ 0 with Final_ false, the state that update_status later
            // moves away from. No item rows are created here; modify adds them.
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", handle.getUserCode());
            dsH.setValue("AppDate_", new Datetime());
            dsH.post();
            tx.commit();
        }

        DataSet dataOut = new DataSet();
        // Only the document number is returned, whether it was supplied or generated.
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 修改询价单
     * @param dataIn 询价单数据
     */
    public DataSet modify(IHandle handle, DataSet dataIn) {
        // Rewrites the header and reconciles the stored item rows against dataIn by It_: rows
        // missing from dataIn are deleted, matching rows are edited and new It_ values are
        // appended.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // 询价单号
            String tbNo;
            // The check uses the caller-supplied Final_ flag; the stored state is checked
            // separately through Status_ below.
            if (headIn.getBoolean("Final_"))
                return new DataSet().setMessage(Lang.as("调用错误，不能保存已生效的数据！"));
            tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                return new DataSet().setMessage(Lang.as("单据编号不允许为空！"));

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    "tranxjh", handle.getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                log.warn(Lang.as("找不到单据编号：{} {}"), tbNo, LogUtils.line());
                return new DataSet().setMessage(Lang.as("找不到单据编号：") + tbNo);
            }
            // Headers with Status_ 1 are read-only here, so update_status must move them back to 0
            // before they can be edited.
            if (cdsTranH.getInt("Status_") == 1)
                return new DataSet().setMessage(Lang.as("已确认的单据不可以进行修改保存！"));

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    "tranxjb", handle.getCorpNo(), tbNo);
            cdsTranB.open();

            // 保存询价单头资料
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("SupCode_"))
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            // TBDate_ and SupCode_ change only when supplied, while ManageNo_ and Remark_ are
            // always overwritten with what headIn holds.
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 删除没有在 dataIn 里面的记录
            cdsTranB.first();
            // Only kept rows call next(); a deleted row does not, so the loop relies on where
            // delete leaves the cursor. For example, stored It_ 1,2,3 against input It_ 1,3
            // deletes row 2.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.next();
                else
                    cdsTranB.delete();
            }

            // 保存询价单身资料
            int size = dataIn.size();
            // The size is checked after the deletions above, but the return skips tx.commit(), so
            // those deletions are not committed.
            if (size > 500)
                return new DataSet().setMessage(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"));
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    // New rows take CorpNo_, TBNo_ and Final_ from the header so that they stay
                    // linked to it.
                    cdsTranB.copyRecord(cdsTranH.current(),
                            new String[]{"CorpNo_", "TBNo_", "Final_"});
                }
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("MinUP_", dataIn.getDouble("MinUP_"));
                cdsTranB.setValue("MaxUP_", dataIn.getDouble("MaxUP_"));
                cdsTranB.setValue("AvgUP_", dataIn.getDouble("AvgUP_"));
                // The quantity is checked after it is set but before post; returning here also
                // skips the commit for every earlier row.
                if (cdsTranB.getDouble("Num_") < 0) {
                    return new DataSet().setMessage(Lang.as("数量不允许小于0"));
                }
                cdsTranB.post();
            }

            // Renumbers It_ by position after the edits, so the returned It_ values can differ
            // from the input. For example, keeping 1 and 3 then gives 1 and 2.
            setBodyReindex(cdsTranB);
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
        }

        return dataOut.setOk();
    }

    /**
     * 修改供应商的报价信息
     */
    public DataSet modifySupXJ(IHandle handle, DataSet dataIn) {
        // Updates only Remark_ and OriUP_ on the supplier's existing rows; input rows whose It_ is
        // not found are ignored, and no rows are created.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                return dataOut.setMessage(Lang.as("询价单号不允许为空！"));
            }

            String supCode = headIn.getString("SupCode_");
            if ("".equals(supCode)) {
                return dataOut.setMessage(Lang.as("询价供应商不允许为空！"));
            }

            // 保存供应商报价信息
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                    "supxjinfo", handle.getCorpNo(), tbNo);
            ds.add("and SupCode_='%s'",  supCode);
            ds.open();
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                if (ds.locate("It_", it)) {
                    ds.edit();
                    ds.setValue("Remark_", dataIn.getString("Remark_"));
                    ds.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                    // A negative price stops the whole call before commit, including rows already
                    // edited in this loop.
                    if (ds.getDouble("OriUP_") < 0) {
                        return dataOut.setMessage(Lang.as("单价不允许小于0"));
                    }
                    ds.post();
                }
            }
            // Returns all of this supplier's rows for the document, including those with Status_
            // -1, because this query has no status filter.
            dataOut.appendDataSet(ds);
            tx.commit();
        }

        return dataOut.setOk();
    }

    /**
     * 改变供应商询价状态，确认询价或撤销询价
     */
    public DataSet updateSupXJ_status(IHandle handle, DataRow headIn) {
        // Status_ 0 clears SupFinal_ and Status_ 1 sets it on the supplier's rows. Any other value
        // throws WorkingException, which the catch below returns as a message.
        try (Transaction tx = new Transaction(handle)) {
            // 询价单状态
            int status = headIn.getInt("Status_");
            // 询价单号
            String tbNo = headIn.getString("TBNo_");
            // 供应商信息
            String supCode = headIn.getString("SupCode_");

            switch (status) {
                case 0: // 撤销确认供应商询价
                    updateSupXJStatus0(handle, tbNo, supCode);
                    break;
                case 1: // 确认供应商询价
                    updateSupXJStatus1(handle, tbNo, supCode);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
        } catch (TBNoNotFindException | WorkingException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        return new DataSet().setOk();
    }

    /**
     * Fails with TBNoNotFindException when the header is missing, then clears SupFinal_ on each of
     * the supplier's rows and notifies the header's AppUser_.
     */
    private void updateSupXJStatus0(IHandle handle, String tbNo, String supCode) throws TBNoNotFindException, WorkingException {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", handle.getCorpNo(), tbNo, supCode);
        ds.open();
        while (ds.fetch()) {
            // A row with Status_ 1 aborts the call; rows edited earlier in the loop are not
            // committed, because the exception skips tx.commit() in the caller.
            if (ds.getInt("Status_") == 1) {
                throw new WorkingException(Lang.as("询价单下游已确认，无法撤销！"));
            }
            ds.edit();
            ds.setValue("SupFinal_", false);
            ds.post();
        }

        String userCode = dsH.getString("AppUser_");
        String supName = EntityQuery.findBatch(handle, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, supCode);
        // The message goes to the header's applicant and is sent while still inside the caller's
        // transaction, before tx.commit() runs.
        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(handle.getCorpNo());
        queue.setUserCode(userCode);
        queue.setSubject("上游 %s(%s) 撤销了对您的询价单 %s 进行的报价", supName, supCode, tbNo);
        queue.send(handle);
    }

    /**
     * Unlike the status-0 path, this path does not check row Status_; it sets SupFinal_ on every
     * row of the supplier.
     */
    private void updateSupXJStatus1(IHandle handle, String tbNo, String supCode) throws TBNoNotFindException {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", handle.getCorpNo(), tbNo, supCode);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("SupFinal_", true);
            ds.post();
        }

        String userCode = dsH.getString("AppUser_");
        String supName = EntityQuery.findBatch(handle, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, supCode);
        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(handle.getCorpNo());
        queue.setUserCode(userCode);
        queue.setSubject("上游 %s(%s) 对您的询价单 %s 进行了报价并已确认", supName, supCode, tbNo);
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("FrmReviewSupXJ.detail");
        url.putParam("tbNo", tbNo);
        url.putParam("supCode", supCode);
        // Adds an HTML link built from the UrlRecord, carrying tbNo and supCode so the target page
        // can open this supplier's prices.
        queue.append(String.format("%s：<a href='%s'>%s</a> ", Lang.as("订单明细"), url.getUrl(), url.getName()));
        queue.send(handle);
    }

    /**
     * 改变询价单状态：作废、撤销或生效
     */
    public DataSet update_status(IHandle handle, DataRow headIn) {
        // Both queries start empty; the chosen helper loads them through openTranDetail. Header
        // Status_ -1, 0 and 1 map to updateStatus3, updateStatus0 and updateStatus1.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            // 询价单状态
            int status = headIn.getInt("Status_");
            // 询价单号
            String tbNo = headIn.getString("TBNo_");

            switch (status) {
                case -1: // 作废询价单
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤销询价单
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 生效询价单
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
        } catch (TBNoNotFindException | DataValidateException | WorkingException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        return new DataSet().setOk();
    }
    
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // The query object serves as the handle for the permission lookup; without cancel rights
        // stopRun throws DataValidateException before anything is loaded.
        PassportRecord ps = new PassportRecord(cdsTranH, "make.stdcost.material");
        DataValidateException.stopRun(Lang.as("您没有询价单撤销权限，不允许撤销！"), !ps.isCancel());
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // For example, a header at Status_ 1 with Final_ true becomes Status_ 0 with Final_ false,
        // and each item row's Final_ is cleared in the loop below.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", cdsTranH.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 取消单身生效
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 已有上游供应商报价时不允许撤销
        MysqlQuery ds = new MysqlQuery(cdsTranH);
        ds.setMaximum(1);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and OriUP_<>0", cdsTranH.getCorpNo(), tbNo);
        ds.open();
        // This check runs after the header and item edits, but throwing here skips tx.commit() in
        // update_status, so those edits are not committed.
        if (! ds.eof()) {
            throw new WorkingException(String.format(Lang.as("您的询价单 %s 已有上游进行报价，不允许撤销！"), tbNo));
        }

        // 删除供应商询价附表中的数据
        AsyncServiceData app = new AsyncServiceData(cdsTranH);
        app.setService(CrmServices.SvrTaskTranXJ.delete);
        app.dataIn().head().setValue("TBNo_", tbNo);
        app.setSubject(Lang.as("询价单撤销删除供应商询价附表"));
        // Queued as an asynchronous service call to delete the supplier rows, rather than deleting
        // them in this transaction.
        SpringBean.get(QueueCallRequest.class).appendToLocal(app);

        String tempStr = String.format(Lang.as("%s 撤消了已生效的询价单 %s"), cdsTranH.getUserCode(), tbNo);
        HistoryLevel.Year1.append(cdsTranH, tempStr);
    }

    /**
     * Needs finish rights, at least three supplier codes, and a header that is neither 1 nor -1.
     * It sets Status_ 1 and Final_ on the header and rows, then queues creation of the supplier
     * rows.
     */
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(cdsTranH, "make.stdcost.material");
        DataValidateException.stopRun(Lang.as("您没有询价单生效权限，不允许生效！"), !ps.isFinish());

        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断供应商数量，少于3家无法生效
        if (cdsTranH.getString("SupCode_").split(",").length < 3 ) {
            throw new WorkingException(Lang.as("该询价单询价供应商小于3个，不允许生效！"));
        }
        if (cdsTranH.getInt("Status_") == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", cdsTranH.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // The header is already posted here, but throwing skips the commit, so a document with no
        // item rows cannot be confirmed.
        if (cdsTranB.eof()) {
            throw new WorkingException(Lang.as("单身记录为空，不允许确认单据！"));
        }

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Any row with a quantity of zero or less aborts the whole confirmation, even though
            // earlier rows were already marked.
            if (cdsTranB.getDouble("Num_") <= 0.0) {
                throw new WorkingException(Lang.as("询价单中包含了数量为零或小于零的商品，不允许生效！"));
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }
        // 往供应商报价中心插入数据
        AsyncServiceData app = new AsyncServiceData(cdsTranH);
        app.setService(CrmServices.SvrTaskTranXJ.append);
        app.dataIn().head().setValue("TBNo_", tbNo);
        app.setSubject(Lang.as("询价单生效插入供应商询价附表"));
        SpringBean.get(QueueCallRequest.class).appendToLocal(app);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的询价单 %s"), cdsTranH.getUserCode(), tbNo);
        HistoryLevel.Year1.append(cdsTranH, tempStr);
    }

    /**
     * Needs recycle rights and sets only header Status_ to -1, leaving Final_ and the item rows
     * unchanged.
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(cdsTranH, "make.stdcost.material");
        DataValidateException.stopRun(Lang.as("您没有询价单作废权限，不允许作废！"), !ps.isRecycle());

        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // 不能将已生效的询价单直接作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        // Because updateStatus1 sets Final_ true and updateStatus0 clears it, a confirmed document
        // must be reverted to 0 before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", cdsTranH.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的询价单 %s"), cdsTranH.getUserCode(), tbNo);
        HistoryLevel.Year1.append(cdsTranH, tempStr);
    }
    
    /**
     * 打开询价单
     * @param cdsTranH 主询价单表
     * @param cdsTranB 子询价单表
     * @param tbNo 询价单号
     * @throws TBNoNotFindException
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        // Passes false, so a missing header always throws TBNoNotFindException.
        openTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }
    
    /**
     * 打开询价单
     * @param cdsTranH 主询价单表
     * @param cdsTranB 子询价单表
     * @param tbNo 询价单号
     * @param AllowEof 是否允许单头为空
     * @throws TBNoNotFindException
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof) throws TBNoNotFindException {
        // clear() resets the SQL text so that the same query objects can be reloaded; the
        // corporation comes from the handle behind cdsTranH.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "tranxjh", cdsTranH.getCorpNo(), tbNo);
        cdsTranH.open();
        // When AllowEof is true, a missing header does not stop the item rows from being opened.
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "tranxjb", cdsTranH.getCorpNo(), tbNo);
        cdsTranB.open();
    }
    
    /**
     * 设置单身序号
     * @param cdsTranB
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Sets each row's It_ to its recNo(), giving sequential numbers in the query's current row
        // order.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
