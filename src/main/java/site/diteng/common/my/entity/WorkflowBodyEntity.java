package site.diteng.common.my.entity;

/** A step of a document's approval (a row of workflow_record). */
public class WorkflowBodyEntity {

    /** WorkFlowType_: 审批型 steps wait for a decision, 通知型 ones only copy the document to the user. */
    public enum WorkFlowTypeEnum {
        /**
         * Ordinals: 审批型 is 0, 通知型 is 1.
         */
        审批型,
        通知型;
    }
}
