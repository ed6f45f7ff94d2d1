package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/** How one approval step finds its approver (workflow_scheme.Rule_ names the class, Value_ its setting). */
public interface WorkflowRuleImpl {

    /** The user code who approves this step of the document head, or "" when none is found. */
    String getUser(IHandle handle, DataRow head, String value);
}
