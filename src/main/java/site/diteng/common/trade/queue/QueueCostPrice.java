package site.diteng.common.trade.queue;

public class QueueCostPrice {
}
