package site.diteng.common.my.entity;

/**
 * Binding of business messages; only its business type is used here (as an entity field type).
 */
public class BusinessMsgBindEntity {

    /** Kind of business a message or cargo order belongs to, saved as the ordinal. */
    public enum BusinessType {
    }
}
