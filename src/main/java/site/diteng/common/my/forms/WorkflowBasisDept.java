package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/** The step is approved by the manager of the document's department: Value_ names the head field holding the dept code. */
public class WorkflowBasisDept implements WorkflowRuleImpl {

    @Override
    public String getUser(IHandle handle, DataRow head, String value) {
        // An empty Value_ reads the dept code from dept_code_; the approver is that dept's
        // "manager" job.
        return WorkflowDeptJob.find(handle, head.getString(value.isEmpty() ? "dept_code_" : value), "manager");
    }
}
