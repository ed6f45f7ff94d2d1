package site.diteng.common.pur.entity;

/**
 * Collector (payment collection) projects: the kinds of object and of collection.
 */
public class CollectorProjectEntity {

    /**
     * The kind of document a collection is made against.
     */
    public enum CollectorObjTypeEnum {
        销售单,
        零售单
    }

    /**
     * Whether a collection is only registered or actually received.
     */
    public enum CollectorTypeEnum {
        登记,
        收款
    }
}
