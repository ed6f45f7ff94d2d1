// Stand-in for the framework's cn.cerc.db.redis.Locker: a named lock held in Redis, so that one job at a
// time works on the same document (group + key); released on close.
package cn.cerc.db.redis;

import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    // A lock left by a job that died is dropped after this many milliseconds.
    private static final long HOLD_MILLIS = 5 * 60 * 1000;
    private static final String RELEASE = "if redis.call('get', KEYS[1]) == ARGV[1] then "
            + "return redis.call('del', KEYS[1]) else return 0 end";

    private final String lockKey;
    private final String token = UUID.randomUUID().toString();
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.lockKey = String.join(".", "lock", group, key);
    }

    /**
     * Waits at most timeout milliseconds for the lock. flag names what the caller is doing; a caller that
     * cannot get the lock reads, through message(), what the holder is doing.
     */
    public boolean requestLock(String flag, int timeout) {
        if (locked)
            return true;
        String value = token + ":" + flag;
        long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
        try (Jedis redis = JedisFactory.getJedis()) {
            while (true) {
                String ok = redis.set(lockKey, value, SetParams.setParams().nx().px(HOLD_MILLIS));
                if ("OK".equals(ok)) {
                    locked = true;
                    message = "";
                    return true;
                }
                if (System.currentTimeMillis() >= deadline) {
                    String holder = redis.get(lockKey);
                    String doing = holder == null ? flag : holder.substring(holder.indexOf(':') + 1);
                    message = String.format("%s 正在执行中，请稍后再试", doing);
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    message = "等待锁时被中断";
                    return false;
                }
            }
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        locked = false;
        try (Jedis redis = JedisFactory.getJedis()) {
            String held = redis.get(lockKey);
            if (held != null && held.startsWith(token + ":"))
                redis.eval(RELEASE, List.of(lockKey), List.of(held));
        }
    }
}
