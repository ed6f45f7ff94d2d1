/*
 * Queue task that builds receipt vouchers: it gives AbstractBillQueue kind CR with cancel false,
 * the create side of QueueCancelCR.
 */
package site.diteng.common.ar.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AbstractBillQueue;

@Component
@Description("建立收款凭证")
public class QueueCreateCR extends AbstractBillQueue {

    @Override
    protected String kind() {
        return "CR";
    }

    @Override
    protected boolean cancel() {
        return false;
    }
}
