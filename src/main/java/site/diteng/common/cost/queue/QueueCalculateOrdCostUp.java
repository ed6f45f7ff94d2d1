package site.diteng.common.cost.queue;

public class QueueCalculateOrdCostUp {
}
