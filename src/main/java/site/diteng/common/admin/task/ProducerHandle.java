package site.diteng.common.admin.task;

import cn.cerc.mis.queue.TaskHandle;

/** The handle of a scheduled task that only pushes messages: no corp or user of its own. */
public class ProducerHandle extends TaskHandle {
}
