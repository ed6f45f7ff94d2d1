package site.diteng.common.pur.entity;

public class PurChangeBEntity {
    /** What a line of the change does. */
    public enum PurChangeType {
        新增,
        修改
    }
}
