package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The step is approved by the holder of a job in a department: Value_ is "deptCode:job" (workflow_dept_job). */
public class WorkflowDeptJob implements WorkflowRuleImpl {

    @Override
    public String getUser(IHandle handle, DataRow head, String value) {
        // The limit of 2 keeps later colons in the job, e.g. "D01:a:b" gives dept D01 and job
        // "a:b". Without a colon the job is "".
        String[] args = value.split(":", 2);
        return WorkflowDeptJob.find(handle, args[0], args.length > 1 ? args[1] : "");
    }

    static String find(IHandle handle, String deptCode, String job) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UserCode_ from %s", "workflow_dept_job");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", deptCode).eq("Job_", job).build();
        query.openReadonly();
        // "" when no holder is set; with several rows the first is used.
        return query.eof() ? "" : query.getString("UserCode_");
    }
}
