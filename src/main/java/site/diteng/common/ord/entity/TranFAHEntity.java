package site.diteng.common.ord.entity;

public class TranFAHEntity {
}
