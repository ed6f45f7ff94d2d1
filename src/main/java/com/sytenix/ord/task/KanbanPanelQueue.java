package com.sytenix.ord.task;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.TaskHandle;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Works out the figures of one corp's kanban panel again: each figure is the answer of a card service,
 * kept as JSON in the panel's Redis record (the key the panel service reads) under its field name.
 */
public abstract class KanbanPanelQueue extends AbstractObjectQueue<KanbanQueueData> {
    private static final Logger log = LoggerFactory.getLogger(KanbanPanelQueue.class);
    /**
     * This is in seconds, so 24 hours.
     */
    private static final long EXPIRES = 24 * 3600;

    /** The panel service whose figures these are (its class name is part of the key). */
    protected abstract Class<?> getPanel();

    /** Field name -> card service working it out. */
    protected abstract Map<String, String> getCards();

    @Override
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    /** The Redis key of the figures of corpNo, as the panel service reads them. */
    public String getKey(String corpNo) {
        // The key must match the one the panel service builds. Changing any part of it, including
        // the panel's simple class name, leaves the panel without figures.
        return MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", getPanel().getSimpleName(), corpNo),
                Utils.intToStr(10));
    }

    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity, MessageProps props) {
        String key = getKey(entity.getCorpNo());
        // The card services run as the message's corp, under the queue handle's user code.
        try (TaskHandle corp = new TaskHandle(entity.getCorpNo(), handle.getUserCode());
                Jedis redis = JedisFactory.getJedis()) {
            for (Map.Entry<String, String> card : getCards().entrySet()) {
                DataSet dataOut = ServiceCaller.call(corp, card.getValue(), new DataSet());
                // A card that fails is only logged, and its field keeps whatever earlier value the
                // record holds.
                if (dataOut.isOk())
                    redis.hset(key, card.getKey(), dataOut.json());
                else
                    log.warn("{} {}: {}", entity.getCorpNo(), card.getValue(), dataOut.message());
            }
            // The expiry is reset after every run, even when every card failed, so the record
            // lives 24 hours from the last run.
            redis.expire(key, EXPIRES);
        }
        // The message always counts as handled, whatever the cards answered.
        return true;
    }
}
