package site.diteng.common.admin.entity;

public class LogisticsOptionsEntity {
}
