/*
 * Queue task that cancels receivables: it gives the shared AbstractBillQueue logic kind AR with
 * the cancel flag set to true.
 */
package site.diteng.common.ar.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AbstractBillQueue;

@Component
@Description("撤销应收账款")
public class QueueCancelAR extends AbstractBillQueue {

    @Override
    protected String kind() {
        return "AR";
    }

    @Override
    protected boolean cancel() {
        return true;
    }
}
