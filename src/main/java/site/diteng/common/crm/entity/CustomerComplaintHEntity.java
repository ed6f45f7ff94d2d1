package site.diteng.common.crm.entity;

/**
 * Customer complaints: the values its plan and handling status take.
 */
public class CustomerComplaintHEntity {

    /** How a complaint is settled. */
    public enum CustomerComplaintPlanEnum {
        /**
         * SelectTranKS matches plan_ by the ordinal, so the order of these constants must not
         * change.
         */
        退料,
        补货
    }

    /** Where the handling of a complaint stands. */
    public enum HandleStatusEnum {
        /**
         * SelectTranKS lists only complaints whose handle_status_ is the ordinal of 未处理.
         */
        未处理,
        已处理
    }
}
