package site.diteng.common.trade.queue.data;

public class CostPriceData {
}
