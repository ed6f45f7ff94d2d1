package site.diteng.common.admin.other.mall.entity;

public class ShopStatus {
}
