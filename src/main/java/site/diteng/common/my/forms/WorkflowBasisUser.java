package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/** The step is approved by the user held in a field of the document head (the scheme names the field, e.g. sales_code_). */
public class WorkflowBasisUser implements WorkflowRuleImpl {

    @Override
    public String getUser(IHandle handle, DataRow head, String value) {
        // value is the field name; the field's content is the approver's user code.
        return head.getString(value);
    }
}
