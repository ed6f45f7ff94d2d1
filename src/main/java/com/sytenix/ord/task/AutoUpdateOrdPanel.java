/*
 * Every 15 minutes, loads the company codes configured under the SvrOrdPanel kanban name and
 * queues one KanbanQueueData per company onto QueueOrdPanel. All entries go through a single
 * ProducerHandle, and run does the enqueuing.
 */
package com.sytenix.ord.task;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.CustomSingleTask;

import com.sytenix.ord.services.SvrOrdPanel;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.Product4PLC;
import site.diteng.common.admin.config.ProductImpl;
import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.task.ProducerHandle;

@Component
@Description("销售看板数据汇总定时器")
public class AutoUpdateOrdPanel extends CustomSingleTask {

    /**
     * The cron fires at second 0 of minutes 0, 15, 30 and 45 of every hour; the base execute
     * receives 900 (300 * 3).
     */
    @Scheduled(cron = "0 0/15 * * * ?")
    @Override
    public void execute() {
        super.execute(300 * 3);
    }

    @Override
    public void run() {
        ProductImpl product = MyConfig.product();
        // Evaluated once before the loop, so every company's skip check sees the same product
        // type.
        boolean isChain = product instanceof Product4PLC;
        // One handle is shared by all appends and is closed only after the last company is queued,
        // even if an append throws.
        try (
                ProducerHandle handle = new ProducerHandle();
        ) {
            KanbanConfig.load(SvrOrdPanel.class.getSimpleName())
                    .forEach(corpNo -> {
                        // Returning from the lambda skips just this company; forEach goes on with
                        // the rest.
                        if (isChain && "222023".equals(corpNo)) {
                            // this corp is skipped in the chain product
                            return;
                        }
                        SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(corpNo));
                    });
        }
    }

}
