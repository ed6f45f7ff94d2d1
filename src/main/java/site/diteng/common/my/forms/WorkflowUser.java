package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/** The step is approved by the user set in the scheme. */
public class WorkflowUser implements WorkflowRuleImpl {

    @Override
    public String getUser(IHandle handle, DataRow head, String value) {
        // The scheme's Value_ is itself the approver's user code.
        return value;
    }
}
