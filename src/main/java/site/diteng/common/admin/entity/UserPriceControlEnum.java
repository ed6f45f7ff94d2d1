/*
 * Three levels of a user's access to prices: hidden, read-only, editable.
 */
package site.diteng.common.admin.entity;

public enum UserPriceControlEnum {
    upHide, upReadonly, upReadWrite;
}
