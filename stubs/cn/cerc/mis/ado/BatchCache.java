// Stand-in for the framework's cn.cerc.mis.ado.BatchCache: entities of one class looked up by key
// (@EntityKey, after the corp), each key read from the table once.
package cn.cerc.mis.ado;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(Object... keys) {
        String key = Arrays.toString(keys);
        return items.computeIfAbsent(key, k -> Optional.ofNullable(EntityOne.open(handle, clazz, keys).get()));
    }

    /** What the getter gives for the entity of the keys, or the (last) key itself when there is none. */
    public String getOrDefault(Function<T, String> getter, Object... keys) {
        Optional<T> entity = get(keys);
        if (entity.isPresent())
            return getter.apply(entity.get());
        return keys.length == 0 || keys[keys.length - 1] == null ? "" : keys[keys.length - 1].toString();
    }
}
