package site.diteng.common.ord.utils;

public class TradeTools {
}
