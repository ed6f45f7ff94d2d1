package site.diteng.common.admin.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.SignIn;

/**
 * The queue of service calls asked for by pages and services (recalculations, follow-up work): each call
 * runs later, one after the other, on a background thread, as the user who asked for it.
 */
@Component
public class QueueCallRequest {
    private static final Logger log = LoggerFactory.getLogger(QueueCallRequest.class);
    /**
     * One daemon thread: calls run in submission order and never in parallel, and calls still
     * waiting are lost when the JVM exits.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "queue-call");
        thread.setDaemon(true);
        return thread;
    });

    public void appendToLocal(AsyncServiceData data) {
        executor.submit(() -> {
            try {
                // Signs in as the corp and user that queued the call, so the service runs with
                // their rights and data.
                Handle handle = new Handle(SignIn.open(data.getCorpNo(), data.getUserCode()));
                DataSet dataOut = ServiceCaller.call(handle, data.getService(), data.dataIn());
                if (!dataOut.isOk())
                    log.warn("{} ({}) failed: {}", data.getSubject(), data.getService(), dataOut.message());
            } catch (RuntimeException e) {
                // Caught here because the Future from submit is discarded; otherwise a failing
                // call would vanish without a log line.
                log.error("{} ({}) failed: {}", data.getSubject(), data.getService(), e.getMessage(), e);
            }
        });
    }
}
