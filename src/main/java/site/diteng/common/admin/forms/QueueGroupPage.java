package site.diteng.common.admin.forms;

public class QueueGroupPage {
}
