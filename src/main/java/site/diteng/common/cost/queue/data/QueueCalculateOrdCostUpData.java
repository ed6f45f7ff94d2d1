package site.diteng.common.cost.queue.data;

public class QueueCalculateOrdCostUpData {
}
