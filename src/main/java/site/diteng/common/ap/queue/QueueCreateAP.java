package site.diteng.common.ap.queue;

public class QueueCreateAP {
}
