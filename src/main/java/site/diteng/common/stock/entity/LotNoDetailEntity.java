package site.diteng.common.stock.entity;

public class LotNoDetailEntity {
}
