// Stand-in for the framework's field list (cn.cerc.db.core.FieldDefs): the ordered fields of a
// DataSet or DataRow; add() returns the (existing or new) FieldMeta.
package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class FieldDefs implements Iterable<FieldMeta>, Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldDefs() {
    }

    /** The non-static fields of an entity class, marked as stored. */
    public FieldDefs(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> list = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic())
                    continue;
                list.add(field);
            }
            for (Field field : list)
                add(field.getName(), FieldMeta.FieldKind.Storage);
        }
    }

    public FieldMeta add(String code) {
        return add(code, FieldMeta.FieldKind.Memory);
    }

    public FieldMeta add(String code, FieldMeta.FieldKind kind) {
        if (code == null || code.isEmpty())
            throw new IllegalArgumentException("field code is empty");
        FieldMeta meta = items.get(code);
        if (meta == null) {
            meta = new FieldMeta(code, kind);
            items.put(code, meta);
        }
        return meta;
    }

    public FieldDefs add(String... codes) {
        for (String code : codes)
            add(code);
        return this;
    }

    public FieldMeta add(FieldMeta meta) {
        items.putIfAbsent(meta.code(), meta);
        return items.get(meta.code());
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public FieldMeta get(int index) {
        return new ArrayList<>(items.values()).get(index);
    }

    public FieldMeta getItem(int index) {
        return get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Set<String> names() {
        return items.keySet();
    }

    public List<String> getFields() {
        return new ArrayList<>(items.keySet());
    }

    public void delete(String code) {
        items.remove(code);
    }

    public void remove(String code) {
        items.remove(code);
    }

    public void clear() {
        items.clear();
    }

    /** Adds every field of this list to the target list. */
    public void copyTo(FieldDefs target) {
        for (FieldMeta meta : items.values())
            target.add(meta.code(), meta.kind());
    }

    public Stream<FieldMeta> stream() {
        return items.values().stream();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }

    @Override
    public String toString() {
        return String.join(",", items.keySet());
    }
}
