// Stand-in for the framework's cn.cerc.mis.ado.EntityOne: the one row of an entity that matches the given
// keys (or where), to read, update, insert when missing, or delete.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public class EntityOne<T extends CustomEntity> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, Object[] values, Consumer<SqlWhere> consumer) {
        super(handle, clazz, values, consumer);
    }

    /** The row whose key fields (@EntityKey, after the corp) equal the values. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, values, null);
    }

    /** The first row that matches the conditions (and the corp, when the key has one). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, null, consumer);
    }

    /** The entity, or null when there is no row. */
    public T get() {
        return isEmpty() ? null : entity(query.records().get(0));
    }

    /** The row, or null when there is none. */
    public DataRow current() {
        return isEmpty() ? null : query.records().get(0);
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Changes and writes the entity when there is a row; does nothing otherwise. */
    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent()) {
            T entity = get();
            action.accept(entity);
            post(entity);
        }
        return this;
    }

    /** When there is no row, fills a new entity and inserts it; returns the entity either way. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        T entity = newEntity();
        action.accept(entity);
        post(entity);
        return entity;
    }

    /** Deletes the row, when there is one. */
    public EntityOne<T> delete() {
        if (isPresent())
            delete(get());
        return this;
    }
}
