package site.diteng.common.admin.config.kanban;

import cn.cerc.mis.queue.CustomMessageData;

/** A message asking a kanban queue to work out the figures of one corp again. */
public class KanbanQueueData extends CustomMessageData {
    private String corpNo;

    public KanbanQueueData() {
    }

    public KanbanQueueData(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    @Override
    public boolean validate() {
        // A null or empty corp number makes the message invalid. A number of spaces only still
        // passes.
        return corpNo != null && !corpNo.isEmpty();
    }
}
