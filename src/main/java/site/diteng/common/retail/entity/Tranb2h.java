package site.diteng.common.retail.entity;

public class Tranb2h {
}
