package site.diteng.common.admin.other.mall.diaoyou.integral;

public class IntegralQueue {
}
