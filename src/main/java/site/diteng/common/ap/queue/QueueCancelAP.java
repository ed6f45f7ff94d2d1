/*
 * Registers, as a Spring bean, a bill queue of kind "AP" whose cancel() answers true;
 * QueueCreateAP has the same kind with cancel false.
 */
package site.diteng.common.ap.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.AbstractBillQueue;

@Component
@Description("撤销应付账款")
public class QueueCancelAP extends AbstractBillQueue {

    @Override
    protected String kind() {
        return "AP";
    }

    @Override
    protected boolean cancel() {
        return true;
    }
}
