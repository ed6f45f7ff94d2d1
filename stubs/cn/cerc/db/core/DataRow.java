// Stand-in for the framework's record (cn.cerc.db.core.DataRow): an ordered map of field -> value
// with typed getters that never return null ("" / 0 / false / an empty Datetime). A row inside a
// DataSet shares its FieldDefs and remembers its state and the original values of changed fields,
// which SqlQuery.post() uses to write it back.
package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DataRow implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DataRowState {
        None, Insert, Update, Delete;
    }

    private final FieldDefs fields;
    private final Map<String, Object> items = new LinkedHashMap<>();
    /** Original values of the fields changed since the row was loaded (for updates by key). */
    private final Map<String, Object> delta = new LinkedHashMap<>();
    private transient DataSet dataSet;
    private DataRowState state = DataRowState.None;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(FieldDefs fields) {
        this.fields = fields != null ? fields : new FieldDefs();
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    /** A free row from pairs of field, value: DataRow.of("TBNo_", tbNo, "It_", 1). */
    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs pairs of field and value");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue(String.valueOf(args[i]), args[i + 1]);
        return row;
    }

    public FieldDefs fields() {
        return fields;
    }

    public FieldDefs getFields() {
        return fields;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        this.state = state;
        if (state == DataRowState.None || state == DataRowState.Insert)
            delta.clear();
        return this;
    }

    /** Field -> original value for the fields changed since the row was loaded or posted. */
    public Map<String, Object> delta() {
        return delta;
    }

    public Map<String, Object> items() {
        return items;
    }

    /** Sets a value without marking the row changed (used when loading from storage). */
    void load(String field, Object value) {
        fields.add(field);
        items.put(field, normalize(value));
    }

    public DataRow setValue(String field, Object value) {
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field is empty");
        Object data = normalize(value);
        fields.add(field);
        Object old = items.get(field);
        if (state == DataRowState.None && dataSet != null && !Objects.equals(old, data))
            state = DataRowState.Update;
        if (state == DataRowState.Update && !delta.containsKey(field) && !Objects.equals(old, data))
            delta.put(field, old);
        items.put(field, data);
        return this;
    }

    private static Object normalize(Object value) {
        if (value instanceof java.sql.Timestamp ts)
            return new Datetime(ts);
        if (value instanceof java.sql.Date date)
            return new FastDate(date);
        if (value instanceof java.sql.Time time)
            return time.toString();
        if (value instanceof java.util.Date date)
            return new Datetime(date);
        if (value instanceof java.time.LocalDateTime ldt)
            return new Datetime(ldt);
        if (value instanceof java.time.LocalDate ld)
            return new FastDate(ld);
        if (value instanceof BigDecimal bd)
            return bd.doubleValue();
        if (value instanceof java.math.BigInteger bi)
            return bi.longValue();
        if (value instanceof Float f)
            return Double.valueOf(f.toString());
        if (value instanceof Short s)
            return s.intValue();
        if (value instanceof Byte b)
            return b.intValue();
        return value;
    }

    public Object getValue(String field) {
        return item(field);
    }

    /** The field's value; a field named in another letter case is the same field, as the database's columns are. */
    private Object item(String field) {
        Object value = items.get(field);
        if (value != null || field == null || items.containsKey(field))
            return value;
        for (Map.Entry<String, Object> entry : items.entrySet())
            if (entry.getKey().equalsIgnoreCase(field))
                return entry.getValue();
        return null;
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    /** True when the field holds a value other than null and "". */
    public boolean hasValue(String field) {
        Object value = item(field);
        return value != null && !"".equals(value) && !(value instanceof Datetime dt && dt.isEmpty());
    }

    public boolean isNull(String field) {
        return item(field) == null;
    }

    public String getString(String field) {
        return asString(item(field));
    }

    public String getText(String field) {
        return getString(field);
    }

    public int getInt(String field) {
        return asInt(item(field));
    }

    public long getLong(String field) {
        return asLong(item(field));
    }

    public double getDouble(String field) {
        return asDouble(item(field));
    }

    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = item(field);
        if (value instanceof BigDecimal bd)
            return bd;
        if (value instanceof Double d)
            return BigDecimal.valueOf(d);
        if (value instanceof Number n)
            return new BigDecimal(n.toString());
        try {
            String s = asString(value).trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public boolean getBoolean(String field) {
        return asBoolean(item(field));
    }

    public Datetime getDatetime(String field) {
        return asDatetime(item(field));
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    public FastTime getFastTime(String field) {
        return getDatetime(field).toFastTime();
    }

    /** The enum constant stored as its ordinal, its name or itself; the first constant (ordinal 0) when empty. */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        T result = asEnum(item(field), clazz);
        if (result == null && !hasValue(field) && clazz.getEnumConstants().length > 0)
            return clazz.getEnumConstants()[0];
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Enum<T>> T asEnum(Object value, Class<T> clazz) {
        if (value == null)
            return null;
        if (clazz.isInstance(value))
            return (T) value;
        T[] list = clazz.getEnumConstants();
        String s = asString(value).trim();
        if (s.isEmpty())
            return null;
        for (T item : list) {
            if (item.name().equals(s))
                return item;
        }
        try {
            int index = (int) Double.parseDouble(s);
            if (index >= 0 && index < list.length)
                return list[index];
        } catch (NumberFormatException e) {
            // not an ordinal
        }
        return null;
    }

    // ---- conversions shared with DataSet, Variant and the queries

    public static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof String s)
            return s;
        if (value instanceof Double || value instanceof BigDecimal) {
            BigDecimal bd = value instanceof BigDecimal b ? b : BigDecimal.valueOf((Double) value);
            if (bd.signum() == 0)
                return "0";
            return bd.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        return value.toString();
    }

    public static int asInt(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.intValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static long asLong(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.longValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof Datetime dt)
            return dt.getTimestamp();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static double asDouble(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.doubleValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean asBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s);
    }

    public static Datetime asDatetime(Object value) {
        if (value instanceof Datetime dt)
            return dt.toDatetime();
        if (value instanceof java.util.Date date)
            return new Datetime(date);
        if (value instanceof java.time.LocalDateTime ldt)
            return new Datetime(ldt);
        if (value instanceof java.time.LocalDate ld)
            return new Datetime(ld);
        if (value == null)
            return Datetime.zero();
        return new Datetime(value.toString());
    }

    // ---- copying

    /** Copies every field of the source into this row. */
    public DataRow copyValues(DataRow source) {
        for (String field : source.fields().names())
            setValue(field, source.getValue(field));
        return this;
    }

    /** Copies the named fields of the source (all of them when none are named). */
    public DataRow copyValues(DataRow source, String... fields) {
        if (fields == null || fields.length == 0)
            return copyValues(source);
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    /** Copies the fields of the list that the source holds. */
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        for (String field : defs.names()) {
            if (source.exists(field))
                setValue(field, source.getValue(field));
        }
        return this;
    }

    public DataRow clear() {
        items.clear();
        delta.clear();
        return this;
    }

    public int size() {
        return items.size();
    }

    public DataRow remove(String field) {
        items.remove(field);
        return this;
    }

    /** A one-row DataSet holding this row as its head and its only record. */
    public DataSet toDataSet() {
        DataSet result = new DataSet();
        result.head().copyValues(this);
        result.append().current().copyValues(this);
        result.first();
        return result;
    }

    public Map<String, Object> toMap() {
        return Collections.unmodifiableMap(items);
    }

    // ---- entities

    /** Sets a field for each non-static field of the entity. */
    public DataRow loadFromEntity(Object entity) {
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic())
                    continue;
                try {
                    field.setAccessible(true);
                    setValue(field.getName(), field.get(entity));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // field not readable: skip
                }
            }
        }
        return this;
    }

    /** Fills a new entity's fields from the fields of this row with the same names. */
    public <T> T asEntity(Class<T> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            saveToEntity(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T saveToEntity(T entity) {
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !exists(field.getName()))
                    continue;
                Class<?> type = field.getType();
                String name = field.getName();
                Object value = getValue(name);
                Object data;
                if (type == String.class)
                    data = value == null ? null : getString(name);
                else if (type == int.class || type == Integer.class)
                    data = value == null && type == Integer.class ? null : getInt(name);
                else if (type == long.class || type == Long.class)
                    data = value == null && type == Long.class ? null : getLong(name);
                else if (type == double.class || type == Double.class)
                    data = value == null && type == Double.class ? null : getDouble(name);
                else if (type == float.class || type == Float.class)
                    data = value == null && type == Float.class ? null : (float) getDouble(name);
                else if (type == boolean.class || type == Boolean.class)
                    data = value == null && type == Boolean.class ? null : getBoolean(name);
                else if (type == BigDecimal.class)
                    data = value == null ? null : getBigDecimal(name);
                else if (type == FastDate.class)
                    data = value == null ? null : getFastDate(name);
                else if (type == FastTime.class)
                    data = value == null ? null : getFastTime(name);
                else if (type == Datetime.class)
                    data = value == null ? null : getDatetime(name);
                else if (type.isEnum())
                    data = asEnum(value, (Class) type);
                else if (type == DataRow.class && !(value instanceof DataRow))
                    data = new DataRow().setJson(value == null ? null : getString(name)); // stored as JSON text
                else
                    data = value;
                if (data == null && type.isPrimitive())
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(entity, data);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // field not writable: skip
                }
            }
        }
        return entity;
    }

    // ---- json

    /** {"field":value,...} */
    public String json() {
        return DataSet.gson().toJson(DataSet.toJsonObject(this));
    }

    public String toJson() {
        return json();
    }

    public DataRow setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        for (var entry : obj.entrySet())
            setValue(entry.getKey(), DataSet.fromJson(entry.getValue()));
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
