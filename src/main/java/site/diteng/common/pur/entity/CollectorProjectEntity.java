package site.diteng.common.pur.entity;

public class CollectorProjectEntity {
}
