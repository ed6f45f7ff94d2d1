// Stand-in for the framework's entity set base (cn.cerc.mis.ado): the rows of one entity class read from
// its table (@Table name; columns = field names) into a SqlQuery, handed out as entities and written back
// by post(). Keys given as values match the fields of @EntityKey in order; with corpNo the first key
// field is the session's corp and the values fill the fields after it.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlServer;
import jakarta.persistence.Id;
import jakarta.persistence.Version;

public abstract class EntityHome<T extends CustomEntity> {
    protected final IHandle handle;
    protected final Class<T> clazz;
    protected final EntityHelper<T> helper;
    protected final SqlQuery query;
    // Values of the key fields the set was opened with, put into new entities.
    private final Map<String, Object> keyValues = new LinkedHashMap<>();
    private final Map<DataRow, T> entities = new IdentityHashMap<>();
    private final Map<T, DataRow> rows = new IdentityHashMap<>();

    protected EntityHome(IHandle handle, Class<T> clazz, Object[] values, Consumer<SqlWhere> consumer) {
        this.handle = handle;
        this.clazz = clazz;
        this.helper = EntityHelper.get(clazz);
        this.query = new SqlQuery(handle);
        query.setTable(helper.table());
        SqlWhere where = SqlWhere.create(handle, clazz);
        EntityKey entityKey = helper.entityKey();
        if (entityKey != null && entityKey.corpNo() && entityKey.fields().length > 0)
            keyValues.put(entityKey.fields()[0], handle.getCorpNo());
        if (values != null) {
            String[] keys = keyFields(clazz);
            int start = entityKey != null && entityKey.corpNo() ? 1 : 0;
            for (int i = 0; i < values.length && start + i < keys.length; i++) {
                Object value = values[i] instanceof Enum<?> e ? e.ordinal() : values[i];
                where.eq(keys[start + i], value);
                keyValues.put(keys[start + i], values[i]);
            }
        }
        if (consumer != null)
            consumer.accept(where);
        SqlText sql = where.build();
        Field id = idField();
        if (id != null)
            sql.add("order by " + id.getName());
        query.setSql(sql);
        query.open();
    }

    /** The rows the SQL (built from SqlWhere.create(handle, clazz)) selects. */
    protected EntityHome(IHandle handle, Class<T> clazz, SqlText sql) {
        this.handle = handle;
        this.clazz = clazz;
        this.helper = EntityHelper.get(clazz);
        this.query = new SqlQuery(handle);
        query.setTable(helper.table());
        EntityKey entityKey = helper.entityKey();
        if (entityKey != null && entityKey.corpNo() && entityKey.fields().length > 0)
            keyValues.put(entityKey.fields()[0], handle.getCorpNo());
        query.setSql(sql);
        query.open();
    }

    /** The key fields of the class: those of @EntityKey, else the @Id field. */
    static String[] keyFields(Class<?> clazz) {
        EntityKey entityKey = clazz.getAnnotation(EntityKey.class);
        if (entityKey != null)
            return entityKey.fields();
        for (Field field : EntityHelper.get(clazz).fields().values()) {
            if (field.isAnnotationPresent(Id.class))
                return new String[] { field.getName() };
        }
        return new String[0];
    }

    private Field idField() {
        for (Field field : helper.fields().values()) {
            if (field.isAnnotationPresent(Id.class))
                return field;
        }
        return null;
    }

    private Field versionField() {
        for (Field field : helper.fields().values()) {
            if (field.isAnnotationPresent(Version.class))
                return field;
        }
        return null;
    }

    /** The rows read, as a query: post() and delete() on it write to the table. */
    public SqlQuery dataSet() {
        return query;
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public boolean isPresent() {
        return query.size() > 0;
    }

    /** The entity of a row of the query (the same object for the same row). */
    protected T entity(DataRow row) {
        T entity = entities.get(row);
        if (entity == null) {
            entity = row.asEntity(clazz);
            entity.setEntityHome(this);
            entities.put(row, entity);
            rows.put(entity, row);
        }
        return entity;
    }

    /** A new entity of this set, with the corp and the key values it was opened with; post() adds it. */
    public T newEntity() {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (var item : keyValues.entrySet()) {
                Field field = helper.fields().get(item.getKey());
                if (field != null && item.getValue() != null && field.getType().isInstance(item.getValue()))
                    field.set(entity, item.getValue());
            }
            entity.setEntityHome(this);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** 1-based position of the entity's row in this set, 0 when it has none. */
    public int findRecNo(T entity) {
        DataRow row = rows.get(entity);
        return row == null ? 0 : query.records().indexOf(row) + 1;
    }

    /** Writes the entity: a new one (no row in this set, no id) is inserted, one read before updated. */
    public void post(T entity) {
        DataRow row = rows.get(entity);
        Field id = idField();
        if (row == null && id != null) {
            Object value = read(id, entity);
            if (value != null) {
                for (DataRow item : query.records()) {
                    if (DataRow.asString(value).equals(item.getString(id.getName()))) {
                        row = item;
                        break;
                    }
                }
            }
        }
        if (row == null)
            insert(entity);
        else
            update(entity, row);
    }

    private void insert(T entity) {
        entity.setEntityHome(this);
        // an entity made with new (not newEntity) gets the corp and key values of the set where it has none
        for (var item : keyValues.entrySet()) {
            Field field = helper.fields().get(item.getKey());
            if (field != null && item.getValue() != null && field.getType().isInstance(item.getValue())
                    && read(field, entity) == null) {
                try {
                    field.set(entity, item.getValue());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        entity.onInsertPost(handle);
        query.append();
        DataRow row = query.current();
        for (Field field : helper.fields().values()) {
            Object value = read(field, entity);
            if (value != null)
                row.setValue(field.getName(), value);
        }
        query.post();
        row.saveToEntity(entity);
        entities.put(row, entity);
        rows.put(entity, row);
    }

    private void update(T entity, DataRow row) {
        entity.onUpdatePost(handle);
        query.setRecNo(query.records().indexOf(row) + 1);
        query.edit();
        Field version = versionField();
        if (version != null)
            checkVersion(row, version);
        for (Field field : helper.fields().values()) {
            if (field == version)
                continue;
            row.setValue(field.getName(), read(field, entity));
        }
        if (version != null && !row.delta().isEmpty()) {
            row.setValue(version.getName(), row.getInt(version.getName()) + 1);
            try {
                version.set(entity, version.getType() == Long.class ? (Object) row.getLong(version.getName())
                        : (Object) row.getInt(version.getName()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        query.post();
    }

    // A row changed by someone else since it was read is not overwritten.
    private void checkVersion(DataRow row, Field version) {
        Field id = idField();
        if (id == null || !row.hasValue(id.getName()))
            return;
        String sql = String.format("select %s from %s where %s=%s", version.getName(), helper.table(), id.getName(),
                SqlWhere.toSql(row.getValue(id.getName())));
        Integer stored = MysqlServer.call(conn -> {
            try (var st = conn.createStatement(); var rs = st.executeQuery(sql)) {
                return rs.next() ? rs.getInt(1) : null;
            }
        });
        if (stored != null && stored != row.getInt(version.getName()))
            throw new RuntimeException(String.format("%s 的记录已被他人修改，请重新读取后再保存", helper.table()));
    }

    /** Deletes the entity's row. */
    protected void delete(T entity) {
        DataRow row = rows.remove(entity);
        if (row == null)
            return;
        entities.remove(row);
        int index = query.records().indexOf(row);
        if (index < 0)
            return;
        query.setRecNo(index + 1);
        query.delete();
    }

    private static Object read(Field field, Object entity) {
        try {
            field.setAccessible(true);
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
