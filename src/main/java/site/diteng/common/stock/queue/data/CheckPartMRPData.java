package site.diteng.common.stock.queue.data;

public class CheckPartMRPData {
}
