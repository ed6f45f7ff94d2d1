// Stand-in for the framework's single-run scheduled task (cn.cerc.db.queue.CustomSingleTask): a
// subclass's @Scheduled execute() calls execute(seconds), which runs run() unless the same task is
// already running (here or on another server sharing Redis); the claim lapses after that many seconds.
package cn.cerc.db.queue;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public abstract class CustomSingleTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CustomSingleTask.class);
    private static final String RELEASE = "if redis.call('get', KEYS[1]) == ARGV[1] then "
            + "return redis.call('del', KEYS[1]) else return 0 end";

    public abstract void execute();

    /** Runs run() once if no other run of this task holds the claim; true when it ran. */
    public boolean execute(int seconds) {
        String key = "task." + getClass().getName();
        String token = UUID.randomUUID().toString();
        try (Jedis redis = JedisFactory.getJedis()) {
            if (!"OK".equals(redis.set(key, token, SetParams.setParams().nx().ex(Math.max(seconds, 1)))))
                return false;
        }
        try {
            run();
        } catch (RuntimeException e) {
            log.error("{}: {}", getClass().getName(), e.getMessage(), e);
        } finally {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.eval(RELEASE, List.of(key), List.of(token));
            }
        }
        return true;
    }
}
