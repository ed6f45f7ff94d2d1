package site.diteng.common.accounting.entity;

public class CreateBillEnum {
}
