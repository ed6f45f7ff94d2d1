/*
 * Every 15 minutes, reads the company codes configured under the SvrPurPanel kanban name and
 * appends one KanbanQueueData per company to QueuePurPanel. A single ProducerHandle carries every
 * append.
 */
package com.sytenix.ord.task;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.CustomSingleTask;

import com.sytenix.ord.services.SvrPurPanel;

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
@Description("采购看板数据汇总定时器")
public class AutoUpdatePurPanel extends CustomSingleTask {

    /**
     * Runs at second 0 of minutes 0, 15, 30 and 45; 300 * 3 passes 900 to the base execute.
     */
    @Scheduled(cron = "0 0/15 * * * ?")
    @Override
    public void execute() {
        super.execute(300 * 3);
    }

    @Override
    public void run() {
        ProductImpl product = MyConfig.product();
        // Checked once per run, not per company, so the product type cannot differ between
        // iterations.
        boolean isChain = product instanceof Product4PLC;
        // Try-with-resources closes the shared handle after all companies are appended or when an
        // append fails.
        try (
                ProducerHandle handle = new ProducerHandle();
        ) {
            KanbanConfig.load(SvrPurPanel.class.getSimpleName())
                    .forEach(corpNo -> {
                        // The return leaves only this lambda call, so the remaining companies are
                        // still queued.
                        if (isChain && "222023".equals(corpNo)) {
                            // this corp is skipped in the chain product
                            return;
                        }
                        SpringBean.get(QueuePurPanel.class).appendToLocal(handle, new KanbanQueueData(corpNo));
                    });
        }
    }

}
