package site.diteng.common.ord.queue.data;

public class ChangeOrdEntity {
}
