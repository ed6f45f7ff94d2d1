package site.diteng.common.my.forms;

import site.diteng.common.my.other.workflow.WorkflowData;

/** Whether one approval step of the scheme applies to the document (workflow_scheme.Scheme_ names the class). */
public interface WorkflowSchemeImpl {

    /** condition: workflow_scheme.Condition_ of the step. */
    boolean accept(WorkflowData data, String condition);
}
