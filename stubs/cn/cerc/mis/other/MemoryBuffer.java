// Stand-in for the framework's cn.cerc.mis.other.MemoryBuffer: a small record of named values kept in
// Redis under a key built from a buffer type and key parts (a Redis hash of field -> text), read when
// opened and written back on close when changed.
package cn.cerc.mis.other;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

public class MemoryBuffer implements AutoCloseable {
    // Seconds a buffer lives after its last change, unless setExpires says otherwise.
    private static final long DEFAULT_EXPIRES = 60 * 60;

    private final String key;
    private final DataRow record = new DataRow();
    private long expires = DEFAULT_EXPIRES;
    private boolean modified;

    public MemoryBuffer(Enum<?> type, String... keys) {
        this.key = buildKey(type, keys);
        Map<String, String> items;
        try (Jedis redis = JedisFactory.getJedis()) {
            items = redis.hgetAll(key);
        }
        items.forEach(record::setValue);
    }

    /** The Redis key of a buffer: the buffer type followed by the key parts. */
    public static String buildKey(Enum<?> type, String... keys) {
        StringBuilder sb = new StringBuilder();
        sb.append(type.getDeclaringClass().getSimpleName()).append('.').append(type.name());
        for (String item : keys)
            sb.append('.').append(item);
        return sb.toString();
    }

    /** The Redis key of data cached for a class, per key and data version. */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.join(".", clazz.getName(), key, "v" + version);
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        modified = true;
        return this;
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    public FastDate getFastDate(String field) {
        return record.getFastDate(field);
    }

    public Datetime getDatetime(String field) {
        return record.getDatetime(field);
    }

    public boolean hasValue(String field) {
        return record.hasValue(field);
    }

    /** True when nothing is kept under this buffer's key. */
    public boolean isNull() {
        return record.fields().size() == 0;
    }

    public boolean isNull(String field) {
        return record.isNull(field);
    }

    /** All values of the buffer. */
    public DataRow getRecord() {
        return record;
    }

    /** Empties the buffer; it is removed from Redis on close. */
    public void clear() {
        record.clear();
        modified = true;
    }

    /** Seconds the buffer lives after close. */
    public void setExpires(long seconds) {
        this.expires = seconds;
        modified = true;
    }

    @Override
    public void close() {
        if (!modified)
            return;
        modified = false;
        Map<String, String> items = new HashMap<>();
        for (String field : record.fields().names()) {
            if (!record.isNull(field))
                items.put(field, record.getString(field));
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
            if (!items.isEmpty()) {
                redis.hset(key, items);
                redis.expire(key, expires);
            }
        }
    }
}
