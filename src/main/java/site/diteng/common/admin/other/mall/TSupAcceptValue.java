package site.diteng.common.admin.other.mall;

public class TSupAcceptValue {
}
