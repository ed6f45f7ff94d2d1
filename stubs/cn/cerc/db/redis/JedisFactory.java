// Stand-in for the framework's cn.cerc.db.redis.JedisFactory: hands out connections to the Redis server
// named in the settings (redis.host, redis.port) from one shared pool.
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public final class JedisFactory {
    private static volatile JedisPool pool;

    private JedisFactory() {
    }

    /** A connection from the pool; close it (try-with-resources) to give it back. */
    public static Jedis getJedis() {
        return getPool().getResource();
    }

    private static JedisPool getPool() {
        if (pool == null) {
            synchronized (JedisFactory.class) {
                if (pool == null) {
                    String host = ServerConfig.getProperty("redis.host", "127.0.0.1");
                    int port = Integer.parseInt(ServerConfig.getProperty("redis.port", "6379").trim());
                    JedisPoolConfig config = new JedisPoolConfig();
                    config.setMaxTotal(64);
                    config.setJmxEnabled(false);
                    pool = new JedisPool(config, host, port, 5000);
                }
            }
        }
        return pool;
    }
}
