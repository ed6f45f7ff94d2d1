package site.diteng.common.ord.queue;

public class QueueChangeOrd {
}
