package site.diteng.common.admin.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Shows that the queued work of a document is still running.
 */
@Component
public class QueueGroupPage {

    public IPage execute(UICustomPage page, SqlmqGroupData group) {
        // Only the message is set. The caller's page is returned as it is, so its header and
        // layout stay.
        page.setMessage(String.format("单据正在后台处理中（%s），请稍后刷新", group.getProject()));
        return page;
    }
}
