// Stand-in for the framework's cn.cerc.db.redis.RedisRecord: reads the fields a MemoryBuffer saved under a
// key (a Redis hash of field -> text).
package cn.cerc.db.redis;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import redis.clients.jedis.Jedis;

public class RedisRecord {
    private final DataRow record = new DataRow();

    public RedisRecord(String key) {
        Map<String, String> items;
        try (Jedis redis = JedisFactory.getJedis()) {
            items = redis.hgetAll(key);
        }
        items.forEach(record::setValue);
    }

    public String getString(String field) {
        return record.getString(field);
    }
}
