/*
 * Finds an approver by looking up the superior recorded for the document's creator in
 * workflow_parent_user, within the handle's corp.
 */
package site.diteng.common.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The step is approved by the superior of the document's creator (workflow_parent_user). */
public class WorkflowParentUser implements WorkflowRuleImpl {

    @Override
    public String getUser(IHandle handle, DataRow head, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ParentCode_ from %s", "workflow_parent_user");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", head.getString("create_user_")).build();
        query.openReadonly();
        // Returns "" when the creator has no superior row, which callers read as no approver
        // found.
        return query.eof() ? "" : query.getString("ParentCode_");
    }
}
