// Stand-in for the framework's cn.cerc.mis.ado.EntityMany: the rows of an entity that match the given
// keys (or where), as entities to read, change, add and delete.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public class EntityMany<T extends CustomEntity> extends EntityHome<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, Object[] values, Consumer<SqlWhere> consumer) {
        super(handle, clazz, values, consumer);
    }

    /** The rows whose first key fields (@EntityKey, after the corp) equal the values. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, values, null);
    }

    private EntityMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sql) {
        super(handle, clazz, sql);
    }

    /** The rows the SQL selects (e.g. SqlWhere.create(handle, clazz)...build()). */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            cn.cerc.db.core.SqlText sql) {
        return new EntityMany<>(handle, clazz, sql);
    }

    /** The rows that match the conditions (and the corp, when the key has one). */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, null, consumer);
    }

    public int size() {
        return query.size();
    }

    /** The entity of the row at index (0-based). */
    public T get(int index) {
        return entity(query.records().get(index));
    }

    private List<T> list() {
        List<T> result = new ArrayList<>();
        for (DataRow row : new ArrayList<>(query.records()))
            result.add(entity(row));
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return list().iterator();
    }

    public Stream<T> stream() {
        return list().stream();
    }

    /** The entities by the key the function gives (later rows win on equal keys). */
    public <K> LinkedHashMap<K, T> map(Function<T, K> keyOf) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T entity : list())
            result.put(keyOf.apply(entity), entity);
        return result;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Fills a new entity and inserts it. */
    public T insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        post(entity);
        return entity;
    }

    /** Inserts the entities. */
    public EntityMany<T> insert(List<T> items) {
        for (T entity : items)
            post(entity);
        return this;
    }

    /** Changes and writes every entity. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : list()) {
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    /** Deletes every row. */
    public EntityMany<T> deleteAll() {
        for (T entity : list())
            delete(entity);
        return this;
    }

    /** Deletes the rows of the given entities. */
    public EntityMany<T> deleteAll(List<T> items) {
        for (T entity : items)
            delete(entity);
        return this;
    }

    /** Deletes the rows whose entity matches. */
    public EntityMany<T> deleteIf(Predicate<T> predicate) {
        for (T entity : list()) {
            if (predicate.test(entity))
                delete(entity);
        }
        return this;
    }

    /** Orders the rows by the fields ("field" or "field desc"). */
    public EntityMany<T> setSort(String... fields) {
        query.setSort(fields);
        return this;
    }
}
