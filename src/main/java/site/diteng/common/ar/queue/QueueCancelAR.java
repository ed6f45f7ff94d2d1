package site.diteng.common.ar.queue;

public class QueueCancelAR {
}
