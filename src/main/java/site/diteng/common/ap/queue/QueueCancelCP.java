/*
 * Registers, as a Spring bean, a bill queue of kind "CP" whose cancel() answers true;
 * QueueCreateCP has the same kind with cancel false.
 */
package site.diteng.common.ap.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AbstractBillQueue;

@Component
@Description("撤销付款凭证")
public class QueueCancelCP extends AbstractBillQueue {

    @Override
    protected String kind() {
        return "CP";
    }

    @Override
    protected boolean cancel() {
        return true;
    }
}
