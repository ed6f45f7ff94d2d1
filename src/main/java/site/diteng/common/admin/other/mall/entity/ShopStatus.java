package site.diteng.common.admin.other.mall.entity;

/**
 * The status of a linked online shop.
 */
public enum ShopStatus {
    /**
     * 启用: in use; 已停用: stopped.
     */
    启用,
    已停用
}
