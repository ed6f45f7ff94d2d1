package site.diteng.common.admin.config.kanban;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * Which corps use a kanban (kept in Redis, per kanban service): a corp whose users open the kanban is
 * kept in its list for DAYS days after the last look, and the scheduled refresh works out the figures of
 * the corps on the list only.
 */
public class KanbanConfig {
    private static final int DAYS = 7;

    private KanbanConfig() {
    }

    private static String key(String kanban) {
        return "kanban.config." + kanban;
    }

    /** Keeps corpNo on the list of kanban for DAYS more days. */
    public static void extend(String kanban, String corpNo) {
        // The end time in epoch milliseconds: seven days is 604,800,000 ms, worked out in long.
        long until = System.currentTimeMillis() + DAYS * 86400_000L;
        try (Jedis redis = JedisFactory.getJedis()) {
            // hset overwrites, so each look starts the seven days again.
            redis.hset(key(kanban), corpNo, String.valueOf(until));
        }
    }

    /** The corps on the list of kanban; the ones whose time is up leave it. */
    public static List<String> load(String kanban) {
        List<String> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        try (Jedis redis = JedisFactory.getJedis()) {
            for (Map.Entry<String, String> item : redis.hgetAll(key(kanban)).entrySet()) {
                // Ended entries leave the hash only while load runs; a value that is not a number
                // throws NumberFormatException.
                if (Long.parseLong(item.getValue()) > now)
                    result.add(item.getKey());
                else
                    redis.hdel(key(kanban), item.getKey());
            }
        }
        return result;
    }
}
