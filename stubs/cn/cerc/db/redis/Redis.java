// Stand-in for the framework's cn.cerc.db.redis.Redis: one Redis connection (hash and expiry commands
// used by the pages) plus static get/set of plain values.
package cn.cerc.db.redis;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class Redis implements AutoCloseable {
    private final Jedis jedis;

    public Redis() {
        this.jedis = JedisFactory.getJedis();
    }

    /** The value stored under key, or null when there is none. */
    public static String getValue(String key) {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.get(key);
        }
    }

    /** Stores value under key for the given number of seconds. */
    public static void setValue(String key, String value, long expires) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, expires, value);
        }
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public long hdel(String key, String... fields) {
        return jedis.hdel(key, fields);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public Set<String> hkeys(String key) {
        return jedis.hkeys(key);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
