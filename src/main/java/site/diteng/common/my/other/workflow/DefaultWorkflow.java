package site.diteng.common.my.other.workflow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;

/** The flow of document types that have no approval rules: every document may take effect at once. */
@Component
@Scope("prototype")
public class DefaultWorkflow implements WorkflowImpl {

    @Override
    public boolean check(DataRow head) {
        // Never sends anything for approval, so no workflow_record rows are written.
        return true;
    }
}
