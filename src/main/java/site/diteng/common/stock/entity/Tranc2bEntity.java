package site.diteng.common.stock.entity;

public class Tranc2bEntity {
}
