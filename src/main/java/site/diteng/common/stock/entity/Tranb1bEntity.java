package site.diteng.common.stock.entity;

public class Tranb1bEntity {
}
