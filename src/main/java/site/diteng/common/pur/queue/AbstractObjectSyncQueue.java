package site.diteng.common.pur.queue;

public class AbstractObjectSyncQueue {
}
