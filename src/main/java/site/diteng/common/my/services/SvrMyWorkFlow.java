package site.diteng.common.my.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.other.workflow.CustomWorkflow;

/** The approvals of the signed-in user (rows of workflow_record). */
@Component
@Scope("prototype")
public class SvrMyWorkFlow implements IService {

    /**
     * Signs the documents of dataIn (TBNo_, It_; head TB_, IsAgree_, CheckRemark_): the workflow bean of the
     * document type (WorkFlow + TB_) records the decision of each step.
     */
    public DataSet check(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // The bean id is WorkFlow plus the type, e.g. TB_ CX looks up WorkFlowCX.
        String beanId = "WorkFlow" + headIn.getString("TB_");
        try {
            DataValidateException.stopRun(String.format("单据类型 %s 没有签核流程", headIn.getString("TB_")),
                    !Application.containsBean(beanId));
            CustomWorkflow flow = Application.getBean(handle, beanId);
            // All lines share the head's decision and remark; a failure on one line stops the
            // lines after it.
            for (DataRow row : dataIn) {
                flow.approve(row.getString("TBNo_"), row.getInt("It_"), headIn.getBoolean("IsAgree_"),
                        headIn.getString("CheckRemark_"));
            }
        } catch (DataException e) {
            // A refused decision comes back as a failed result with its reason, for the page to show.
            return new DataSet().setMessage(e.getMessage()).setError();
        }
        return new DataSet().setOk();
    }

    /** headIn TBNo_: head result, one line per decided step ("<br>" between lines). */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        query.add("order by It_");
        query.openReadonly();
        StringBuilder result = new StringBuilder();
        for (DataRow row : query) {
            int status = row.getInt("Status_");
            // 1 agreed, 2 refused, 0 pending; any other value, such as the -1 left after a
            // refusal, shows as cancelled.
            String text = status == 1 ? "同意" : status == 2 ? "拒签" : status == 0 ? "待签核" : "已取消";
            if (result.length() > 0)
                result.append("<br>");
            // trim drops the trailing space when there is no remark, e.g. "2. U01 待签核".
            result.append(String.format("%d. %s %s %s", row.getInt("It_"), row.getString("FlowUser_"), text,
                    row.getString("CheckRemark_")).trim());
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", result.toString());
        return dataOut.setOk();
    }

    /**
     * The approval rows of the signed-in user for the tabs of FrmMyWorkFlow: headIn Status_ (0 pending, 1 signed,
     * 2 refused), WorkFlowType_ (copies), SkipSubCheck (pending steps not yet reached, and the user's own documents
     * under approval), check / notify date ranges, TBNo_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        String user = handle.getUserCode();
        int status = headIn.getInt("Status_");
        DataSet dataOut = new DataSet();
        // Joins two lists: this user's steps not yet due, and documents the user sent that others
        // sign.
        if (headIn.getBoolean("SkipSubCheck")) {
            appendRows(handle, dataOut, headIn, where -> where.eq("FlowUser_", user).isNull("NotifyTime_", true));
            appendRows(handle, dataOut, headIn, where -> where.eq("AppUser_", user).neq("FlowUser_", user));
        } else if (status == 0) {
            // Pending tab: only steps already due to this user (NotifyTime_ set).
            appendRows(handle, dataOut, headIn, where -> where.eq("FlowUser_", user).isNull("NotifyTime_", false));
        } else {
            // Signed and refused tabs filter by who decided and when; the end date covers the
            // whole day up to 23:59:59.
            appendRows(handle, dataOut, headIn, where -> {
                where.eq("CheckUser_", user);
                if (headIn.hasValue("FromCheckTime_"))
                    where.gte("CheckTime_", headIn.getFastDate("FromCheckTime_").getDate());
                if (headIn.hasValue("ToCheckTime_"))
                    where.lte("CheckTime_", headIn.getFastDate("ToCheckTime_").getDate() + " 23:59:59");
            });
        }
        return dataOut.setOk();
    }

    private void appendRows(IHandle handle, DataSet dataOut, DataRow headIn,
            java.util.function.Consumer<SqlWhere> filter) {
        UserList userList = SpringBean.get(UserList.class);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_record");
        // Status_ from headIn filters every list, the sub-check ones included.
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("WorkFlowType_"))
            where.eq("WorkFlowType_", headIn.getInt("WorkFlowType_"));
        if (headIn.hasValue("TBNo_"))
            where.like("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("FromNotifyTime_"))
            where.gte("NotifyTime_", headIn.getFastDate("FromNotifyTime_").getDate());
        if (headIn.hasValue("ToNotifyTime_"))
            where.lte("NotifyTime_", headIn.getFastDate("ToNotifyTime_").getDate() + " 23:59:59");
        filter.accept(where);
        where.build();
        query.add("order by AppDate_ desc,It_");
        query.openReadonly();
        // Fixed columns the page expects; rows here never come from an outside ERP.
        for (DataRow row : query) {
            dataOut.append().copyRecord(row);
            dataOut.setValue("IsERP_", false);
            dataOut.setValue("Data_", "");
            dataOut.setValue("FlowName_", userList.getName(row.getString("FlowUser_")));
            dataOut.setValue("CheckName_", userList.getName(row.getString("CheckUser_")));
            dataOut.setValue("ProxyName_", "");
            // One more query per row to build its sign history.
            dataOut.setValue("Remark", getAuditRecord(handle, DataRow.of("TBNo_", row.getString("TBNo_"))).head()
                    .getString("result"));
        }
    }

    /**
     * headIn TBNo_: the workflow of the document; head = its first step (Subject_, Remark_, ...) plus Remark, the
     * sign history (see getAuditRecord). The head stays empty when the document has no workflow.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        // Lowest It_, then lowest UID_, with one row: step 1 of the earliest round still stored.
        query.add("order by It_,UID_");
        query.setMaximum(1);
        query.openReadonly();
        DataSet dataOut = new DataSet();
        if (!query.eof()) {
            dataOut.head().copyValues(query.current());
            dataOut.head().setValue("Remark", getAuditRecord(handle, headIn).head().getString("result"));
        }
        return dataOut.setOk();
    }

    // 有签核流程的单别，其单头所在的表（以 corp_no_、tb_no_ 为键）
    private static final java.util.Map<String, String> HEAD_TABLES = java.util.Map.of("CX", "trancxh", "FA",
            "TranFAH", "UB", "t_tranb1_change_h", "UO", "t_ord_change_h");

    /** headIn TBNo_: the pending approval rows of the document take the subject its present data gives. */
    public DataSet updateSubject(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TB_ from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return new DataSet().setMessage(String.format("单据 %s 没有待签核的记录", tbNo)).setError();
        String tb = query.getString("TB_");
        String table = HEAD_TABLES.get(tb);
        // A type needs both a head table above and a WorkFlow bean; missing either refuses the
        // update.
        if (table == null || !Application.containsBean("WorkFlow" + tb))
            return new DataSet().setMessage(String.format("单据类型 %s 没有签核流程", tb)).setError();
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", table);
        head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        head.openReadonly();
        if (head.eof())
            return new DataSet().setMessage(String.format("找不到单据 %s", tbNo)).setError();
        try {
            CustomWorkflow flow = Application.getBean(handle, "WorkFlow" + tb);
            // Rebuilt from the head's present data, so edits made after sending reach the
            // approvers' lists.
            String subject = flow.getSubject(head.current());
            // Only pending rows change; decided rows keep the subject they were signed under.
            MysqlServer.execute("update workflow_record set Subject_=? where CorpNo_=? and TBNo_=? and Status_=0",
                    subject, handle.getCorpNo(), tbNo);
        } catch (DataException | ServiceExecuteException e) {
            return new DataSet().setMessage(e.getMessage()).setError();
        }
        return new DataSet().setOk();
    }

    /** The saved signature of the user (none is kept here: an empty set). */
    public DataSet searchWorkFlowSign(IHandle handle, DataRow headIn) {
        return new DataSet().setOk();
    }

    /** headIn TBNo_: head Result_, the approval steps of the document as JSON. */
    public DataSet getLastFlowRecord(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select It_,FlowUser_,Status_,CheckRemark_,CheckTime_ from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        query.add("order by UID_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        // Steps of every round in insert order, cancelled ones included.
        dataOut.head().setValue("Result_", query.json());
        return dataOut.setOk();
    }

    /** headIn tbNo: the stored data of an outside ERP document; this program keeps none, so it is never found. */
    public DataSet detailERP(IHandle handle, DataRow headIn) {
        return new DataSet().setMessage(String.format("找不到ERP单据：%s", headIn.getString("tbNo")));
    }
}
