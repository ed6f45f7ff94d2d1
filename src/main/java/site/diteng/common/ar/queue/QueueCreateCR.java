package site.diteng.common.ar.queue;

public class QueueCreateCR {
}
