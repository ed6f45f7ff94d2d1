// Stand-in for the framework's entity reflection helper (cn.cerc.db.core.EntityHelper): the table and
// the persistent fields of an entity class.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.persistence.Table;

public class EntityHelper<T> {
    private static final Map<Class<?>, EntityHelper<?>> items = new ConcurrentHashMap<>();
    private final Class<T> clazz;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final String table;

    private EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        Table anno = clazz.getAnnotation(Table.class);
        this.table = anno != null && !anno.name().isEmpty() ? anno.name() : clazz.getSimpleName();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                fields.putIfAbsent(field.getName(), field);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> EntityHelper<T> get(Class<T> clazz) {
        return (EntityHelper<T>) items.computeIfAbsent(clazz, EntityHelper::new);
    }

    public Class<T> clazz() {
        return clazz;
    }

    /** Table name from @Table(name), else the class's simple name. */
    public String table() {
        return table;
    }

    /** Field name -> field, in declaration order. */
    public Map<String, Field> fields() {
        return Collections.unmodifiableMap(fields);
    }

    public EntityKey entityKey() {
        return clazz.getAnnotation(EntityKey.class);
    }
}
