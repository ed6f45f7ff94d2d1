// Stand-in for the framework's cn.cerc.mis.ado.EntityQuery: read-only lookups of entities by their keys
// (@EntityKey) or by conditions.
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public final class EntityQuery {

    private EntityQuery() {
    }

    /** A cache that looks entities up by key, each key read once. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, consumer).get());
    }

    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, values).stream().toList());
    }

    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, consumer).stream().toList());
    }

    /** The matching rows as a DataSet that is not written back. */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz, Object... values) {
        return EntityMany.open(handle, clazz, values).dataSet().disableStorage();
    }

    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return EntityMany.open(handle, clazz, consumer).dataSet().disableStorage();
    }
}
