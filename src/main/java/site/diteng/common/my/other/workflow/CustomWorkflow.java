package site.diteng.common.my.other.workflow;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;

/**
 * The approval flow of a document type (bean WorkFlow + type, e.g. WorkFlowCX). check() sends a document for
 * approval: the steps set in workflow_scheme for the type give one pending row per approver in workflow_record;
 * approve() records a decision and, after the last approval, calls onPass (the document takes effect), or on a
 * refusal onFail.
 */
public abstract class CustomWorkflow extends Handle implements WorkflowImpl {

    /** The schemes (step conditions) this type accepts; a step with another scheme is ignored. */
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    /** The rules that find a step's approver; a step with another rule is ignored. */
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        return List.of(WorkflowUser.class);
    }

    protected abstract void initData(WorkflowData data, DataRow cdsTranH)
            throws ServiceExecuteException, DataException;

    protected abstract void onNotifyNextUser(String flowUser, String tbNo, String subject)
            throws UserNotFindException;

    public abstract void onAfterPass(String tbNo, String userCode) throws UserNotFindException;

    protected abstract void onPass(String tbNo, int it, String checkRemark) throws DataException;

    protected abstract void onFail(String tbNo, int it, String checkRemark) throws DataException;

    /** The subject (单据摘要) that the document of head has with its present data. */
    public String getSubject(DataRow head) throws DataException, ServiceExecuteException {
        WorkflowData data = new WorkflowData();
        initData(data, head);
        return data.getSubject();
    }

    /** True when the document may take effect now; false when it was sent for approval. */
    @Override
    public boolean check(DataRow head) {
        try {
            WorkflowData data = new WorkflowData();
            initData(data, head);
            // a passed round counts only while the document waits on it (its last approval is taking effect)
            if (data.isFinish() || head.getEnum("status_", TBStatusEnum.class) == TBStatusEnum.已送签
                    && isApproved(data.getTbNo()))
                return true;
            List<String> users = findUsers(data, head);
            if (users.isEmpty())
                return true;
            String corpNo = getCorpNo();
            MysqlServer.execute("delete from workflow_record where CorpNo_=? and TBNo_=? and Status_=0", corpNo,
                    data.getTbNo());
            int it = 0;
            for (String user : users) {
                it++;
                MysqlServer.execute("insert into workflow_record (CorpNo_,TBNo_,TB_,It_,FlowUser_,Subject_,Remark_,"
                        + "Status_,WorkFlowType_,NotifyTime_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,0,0,?,?,?)",
                        corpNo, data.getTbNo(), data.getTb(), it, user, data.getSubject(), data.getRemark(),
                        it == 1 ? new Datetime().toString() : null, getUserCode(), new Datetime().toString());
            }
            onNotifyNextUser(users.get(0), data.getTbNo(), data.getSubject());
            return false;
        } catch (DataException | ServiceExecuteException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The last round of approvals of the document was passed: its last step (latest row) is approved. */
    private boolean isApproved(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Status_ from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by UID_ desc limit 1");
        query.openReadonly();
        return !query.eof() && query.getInt("Status_") == 1;
    }

    private List<String> findUsers(WorkflowData data, DataRow head) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "workflow_scheme");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", data.getTb()).build();
        query.add("order by It_");
        query.openReadonly();
        List<String> users = new ArrayList<>();
        for (DataRow step : query) {
            String scheme = step.getString("Scheme_");
            if (!scheme.isEmpty()) {
                var clazz = getSchemes().stream().filter(c -> c.getSimpleName().equals(scheme)).findFirst();
                if (clazz.isEmpty() || !newInstance(clazz.get()).accept(data, step.getString("Condition_")))
                    continue;
            }
            String ruleName = step.getString("Rule_").isEmpty() ? WorkflowUser.class.getSimpleName()
                    : step.getString("Rule_");
            var rule = getRules().stream().filter(c -> c.getSimpleName().equals(ruleName)).findFirst();
            if (rule.isEmpty())
                continue;
            String user = newInstance(rule.get()).getUser(this, head, step.getString("Value_"));
            if (!user.isEmpty() && !users.contains(user))
                users.add(user);
        }
        return users;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The signed-in user approves (agree) or refuses step it of document tbNo. */
    public void approve(String tbNo, int it, boolean agree, String checkRemark) throws DataException {
        String corpNo = getCorpNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.add("order by It_");
        query.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 没有待签核的记录", tbNo), query.eof());
        DataRow current = query.current();
        DataValidateException.stopRun(String.format("单据 %s 序 %d 未轮到您签核", tbNo, it),
                current.getInt("It_") != it || !getUserCode().equals(current.getString("FlowUser_")));
        if (!agree) {
            DataValidateException.stopRun("请输入拒签备注！", checkRemark == null || checkRemark.isEmpty());
            onFail(tbNo, it, checkRemark);
            finishStep(tbNo, it, 2, checkRemark);
            MysqlServer.execute("update workflow_record set Status_=-1 where CorpNo_=? and TBNo_=? and Status_=0",
                    corpNo, tbNo);
            return;
        }
        if (query.size() > 1) {
            finishStep(tbNo, it, 1, checkRemark);
            DataRow next = query.records().get(1);
            MysqlServer.execute("update workflow_record set NotifyTime_=? where CorpNo_=? and TBNo_=? and It_=?",
                    new Datetime().toString(), corpNo, tbNo, next.getInt("It_"));
            onNotifyNextUser(next.getString("FlowUser_"), tbNo, next.getString("Subject_"));
        } else {
            // The step is approved first, so the document's own status change sees the flow as passed.
            finishStep(tbNo, it, 1, checkRemark);
            try {
                onPass(tbNo, it, checkRemark);
            } catch (DataException | RuntimeException e) {
                MysqlServer.execute("update workflow_record set Status_=0,CheckUser_='',CheckRemark_='',"
                        + "CheckTime_=null where CorpNo_=? and TBNo_=? and It_=? and Status_=1", corpNo, tbNo, it);
                throw e;
            }
            onAfterPass(tbNo, current.getString("AppUser_"));
        }
    }

    private void finishStep(String tbNo, int it, int status, String checkRemark) {
        MysqlServer.execute("update workflow_record set Status_=?,CheckUser_=?,CheckRemark_=?,CheckTime_=? "
                + "where CorpNo_=? and TBNo_=? and It_=? and Status_=0", status, getUserCode(),
                checkRemark == null ? "" : checkRemark, new Datetime().toString(), getCorpNo(), tbNo, it);
    }
}
