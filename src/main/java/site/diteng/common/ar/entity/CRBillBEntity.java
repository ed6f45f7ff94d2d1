package site.diteng.common.ar.entity;

public class CRBillBEntity {
}
