package site.diteng.common.admin.other.mall.diaoyou.material;

public class MaterialQueue {
}
