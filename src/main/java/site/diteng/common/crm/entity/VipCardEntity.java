package site.diteng.common.crm.entity;

public class VipCardEntity {
}
