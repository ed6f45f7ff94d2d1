package site.diteng.common.admin.other.mall.diaoyou;

public class SytenixMall {
}
