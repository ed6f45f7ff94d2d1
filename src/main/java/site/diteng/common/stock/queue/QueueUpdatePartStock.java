package site.diteng.common.stock.queue;

public class QueueUpdatePartStock {
}
