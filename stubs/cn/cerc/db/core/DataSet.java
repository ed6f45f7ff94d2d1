// Stand-in for the framework's record set (cn.cerc.db.core.DataSet): a head row, a list of rows with
// a 1-based cursor (recNo 0 = before the first row, size()+1 = past the last), a state (1 ok,
// 0 fail / not set, other values for the caller's own codes) and a message.
//
// JSON form (toJson/json/setJson), used between pages and /services:
//   {"state":1,"message":"...","head":{"field":value,...},
//    "body":[["field1","field2",...],[value1,value2,...],...]}
// "head" and "body" are left out when empty; body's first array is the field list, each further
// array one row in that order. Datetime values are written as text, enum values as their ordinal.
package cn.cerc.db.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class DataSet implements Iterable<DataRow>, Serializable {
    private static final long serialVersionUID = 1L;

    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head;
    private int recNo = 0;
    /** Index (0-based) of the row the last fetch() delivered; -1 when no fetch loop is running. */
    private int fetchNo = -1;
    private int state = 0;
    private String message = "";
    private boolean meta;
    private boolean readonly;
    private boolean storage = true;

    public DataSet() {
    }

    // ---- head, fields, rows

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    /** keyField -> valueField of each record (as text), in record order. */
    public java.util.Map<String, String> toMap(String keyField, String valueField) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    public int size() {
        return records.size();
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public int recNo() {
        return recNo;
    }

    public int getRecNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        if (recNo > records.size() + 1)
            recNo = records.size() + 1;
        this.recNo = Math.max(recNo, 0);
        return this;
    }

    /** The row under the cursor, or null when the cursor is before the first or after the last row. */
    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    public DataRow currentRow() {
        return current();
    }

    /** The row under the cursor; throws when there is none. */
    private DataRow row() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException(String.format("DataSet has no current record (recNo %d of %d)",
                    recNo, records.size()));
        return row;
    }

    public DataRow getRecord(int index) {
        return records.get(index);
    }

    public DataSet dataSet() {
        return this;
    }

    // ---- cursor

    public boolean first() {
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }

    public boolean last() {
        fetchNo = -1;
        recNo = records.size();
        return recNo > 0;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return recNo > 0;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return records.isEmpty() || recNo < 1;
    }

    /**
     * Walks the rows: each call moves to the next row and returns true; the first call of a loop
     * moves to row 1, and after the last row it returns false and the next call starts again at row 1.
     */
    public boolean fetch() {
        if (fetchNo + 1 < records.size()) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        fetchNo = -1;
        if (recNo > records.size())
            recNo = records.size();
        return false;
    }

    // ---- editing

    protected DataRow newRow() {
        DataRow row = new DataRow(this);
        row.setDataSet(this);
        return row;
    }

    /** Adds a row at the end and moves onto it. */
    public DataSet append() {
        DataRow row = newRow();
        row.setState(DataRow.DataRowState.Insert);
        records.add(row);
        recNo = records.size();
        return this;
    }

    /** Inserts a row before the current one (or at the end) and moves onto it. */
    public DataSet insert() {
        DataRow row = newRow();
        row.setState(DataRow.DataRowState.Insert);
        int index = recNo < 1 || recNo > records.size() ? records.size() : recNo - 1;
        records.add(index, row);
        recNo = index + 1;
        return this;
    }

    /** Inserts a row at the 0-based position index (before the row there) and moves onto it. */
    public DataSet insert(int index) {
        DataRow row = newRow();
        row.setState(DataRow.DataRowState.Insert);
        int at = Math.max(0, Math.min(index, records.size()));
        records.add(at, row);
        recNo = at + 1;
        return this;
    }

    /** Appends a new row, moves onto it and returns it. */
    public DataRow createDataRow() {
        append();
        return current();
    }

    /** Adds a copy of the given row and moves onto it. */
    public DataSet append(DataRow source) {
        append();
        current().copyValues(source);
        return this;
    }

    public DataSet edit() {
        DataRow row = row();
        if (row.state() == DataRow.DataRowState.None)
            row.setState(DataRow.DataRowState.Update);
        return this;
    }

    /** Ends editing of the current row; SqlQuery writes it to its table. */
    public void post() {
        DataRow row = current();
        if (row != null)
            row.setState(DataRow.DataRowState.None);
    }

    /** Removes the current row; the cursor stays on the row that follows. */
    public void delete() {
        if (recNo < 1 || recNo > records.size())
            return;
        onDelete(records.get(recNo - 1));
        records.remove(recNo - 1);
        if (fetchNo >= recNo - 1)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
    }

    protected void onDelete(DataRow row) {
    }

    public DataSet clear() {
        records.clear();
        fields.clear();
        head = null;
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    public DataSet setValue(String field, Object value) {
        row().setValue(field, value);
        return this;
    }

    /** Copies the named fields (all when none are named) of the source into the current row. */
    public DataSet copyRecord(DataRow source, String... fieldList) {
        row().copyValues(source, fieldList);
        return this;
    }

    /** Copies source field sourceFields[i] into field targetFields[i] of the current row. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        if (sourceFields.length != targetFields.length)
            throw new IllegalArgumentException("copyRecord: source and target field lists differ in length");
        DataRow row = row();
        for (int i = 0; i < sourceFields.length; i++)
            row.setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        row().copyValues(source, defs);
        return this;
    }

    /** Appends a copy of each row to the target, then lets the action adjust the copy. */
    public DataSet moveTo(DataSet target, Consumer<DataRow> action) {
        for (DataRow item : records) {
            target.append();
            target.current().copyValues(item);
            if (action != null)
                action.accept(target.current());
        }
        return target;
    }

    /** Appends a copy of every row of the source (and its fields); the cursor ends on the last row. */
    public DataSet appendDataSet(DataSet source) {
        return appendDataSet(source, false);
    }

    /** As appendDataSet(source); with includeHead the source's head values are copied into this head. */
    public DataSet appendDataSet(DataSet source, boolean includeHead) {
        if (source == null)
            return this;
        source.fields().copyTo(fields);
        for (DataRow item : source.records()) {
            append();
            current().copyValues(item);
        }
        if (includeHead && source.head != null)
            head().copyValues(source.head);
        return this;
    }

    // ---- reading the current row (with no current row the getters give "" / 0 / false / empty)

    private static final DataRow EMPTY_ROW = new DataRow();

    private DataRow readRow() {
        DataRow row = current();
        return row != null ? row : EMPTY_ROW;
    }

    public Object getValue(String field) {
        DataRow row = current();
        return row == null ? null : row.getValue(field);
    }

    public String getString(String field) {
        return readRow().getString(field);
    }

    public int getInt(String field) {
        return readRow().getInt(field);
    }

    public long getLong(String field) {
        return readRow().getLong(field);
    }

    public double getDouble(String field) {
        return readRow().getDouble(field);
    }

    public double getDouble(String field, int scale) {
        return readRow().getDouble(field, scale);
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        return readRow().getBigDecimal(field);
    }

    public boolean getBoolean(String field) {
        return readRow().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return readRow().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return readRow().getFastDate(field);
    }

    public FastTime getFastTime(String field) {
        return readRow().getFastTime(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return readRow().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        DataRow row = current();
        return row != null && row.hasValue(field);
    }

    public boolean isNull(String field) {
        DataRow row = current();
        return row == null || row.isNull(field);
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    // ---- searching and sorting

    /**
     * Moves to the first row whose fields (separated by ';') equal the values; returns false and leaves
     * the cursor where it was when none matches. Values compare as text, so "1" matches 1.
     */
    public boolean locate(String fieldList, Object... values) {
        String[] names = fieldList.split(";");
        if (names.length != values.length)
            throw new IllegalArgumentException("locate: fields and values do not match: " + fieldList);
        for (int i = 0; i < records.size(); i++) {
            if (matches(records.get(i), names, values)) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    /** The first row matching as locate() does, without moving the cursor; null when none. */
    public DataRow lookup(String fieldList, Object... values) {
        String[] names = fieldList.split(";");
        for (DataRow row : records) {
            if (matches(row, names, values))
                return row;
        }
        return null;
    }

    private static boolean matches(DataRow row, String[] names, Object[] values) {
        for (int j = 0; j < names.length; j++) {
            Object value = row.getValue(names[j].trim());
            if (!DataRow.asString(value).equals(DataRow.asString(values[j])))
                return false;
        }
        return true;
    }

    /** Sorts the rows by "Field [DESC]" items, e.g. setSort("TBDate_ DESC", "It_"); moves to row 1. */
    public DataSet setSort(String... items) {
        Comparator<DataRow> comparator = null;
        for (String item : items) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty())
                    continue;
                String field = words[0];
                boolean desc = words.length > 1 && "DESC".equalsIgnoreCase(words[1]);
                Comparator<DataRow> one = (a, b) -> compareValue(a.getValue(field), b.getValue(field));
                if (desc)
                    one = one.reversed();
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
        }
        if (comparator != null)
            records.sort(comparator);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValue(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number na && b instanceof Number nb)
            return Double.compare(na.doubleValue(), nb.doubleValue());
        if (Utils.isNumeric(DataRow.asString(a)) && Utils.isNumeric(DataRow.asString(b)))
            return Double.compare(DataRow.asDouble(a), DataRow.asDouble(b));
        if (a instanceof Comparable ca && a.getClass().isInstance(b))
            return ca.compareTo(b);
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    // ---- state and message

    public int state() {
        return state;
    }

    public int getState() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setError() {
        this.state = 0;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    /** When failed, hands the message to the consumer; returns isFail(). */
    public boolean isFail(Consumer<String> onMessage) {
        if (isFail() && onMessage != null)
            onMessage.accept(message());
        return isFail();
    }

    /** This DataSet when ok; otherwise throws an unchecked exception with the message. */
    public DataSet elseThrow() {
        if (isFail())
            throw new IllegalStateException(message().isEmpty() ? "data request failed" : message());
        return this;
    }

    /** As elseThrow(); the page (the caller's) only names who asked. */
    public DataSet elseThrow(Object page) {
        return elseThrow();
    }

    public String message() {
        return message == null ? "" : message;
    }

    public String getMessage() {
        return message();
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    /** Whether toJson also writes the field list as "meta". */
    public boolean meta() {
        return meta;
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** Whether post()/delete() write to storage (SqlQuery); off for result sets that only carry data. */
    public boolean storage() {
        return storage;
    }

    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    public DataSet setStorage(boolean storage) {
        this.storage = storage;
        return this;
    }

    // ---- iteration

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    @Override
    public void forEach(Consumer<? super DataRow> action) {
        new ArrayList<>(records).forEach(action);
    }

    public Stream<DataRow> stream() {
        return records.stream();
    }

    public DataSet filter(Predicate<DataRow> predicate) {
        DataSet result = new DataSet();
        fields.copyTo(result.fields());
        for (DataRow row : records) {
            if (predicate.test(row))
                result.append().current().copyValues(row);
        }
        result.first();
        return result;
    }

    // ---- json

    private static final Gson gson = gsonBuilder().serializeNulls().create();

    static Gson gson() {
        return gson;
    }

    /** Gson settings for the program's values: Datetime (and FastDate) as their text. */
    public static GsonBuilder gsonBuilder() {
        return new GsonBuilder().disableHtmlEscaping()
                .registerTypeHierarchyAdapter(Datetime.class,
                        (com.google.gson.JsonSerializer<Datetime>) (src, type, ctx) -> new JsonPrimitive(src.toString()))
                .registerTypeAdapter(Datetime.class,
                        (com.google.gson.JsonDeserializer<Datetime>) (json, type, ctx) -> new Datetime(json.getAsString()))
                .registerTypeAdapter(FastDate.class,
                        (com.google.gson.JsonDeserializer<FastDate>) (json, type, ctx) -> new FastDate(json.getAsString()));
    }

    static JsonElement toJsonValue(Object value) {
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof Boolean b)
            return new JsonPrimitive(b);
        if (value instanceof Double d) {
            if (d.isNaN() || d.isInfinite())
                return new JsonPrimitive(0);
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return new JsonPrimitive(d.longValue());
            return new JsonPrimitive(d);
        }
        if (value instanceof Number n)
            return new JsonPrimitive(n);
        if (value instanceof Enum<?> e)
            return new JsonPrimitive(e.ordinal());
        if (value instanceof Datetime || value instanceof String || value instanceof Character)
            return new JsonPrimitive(value.toString());
        return gson.toJsonTree(value);
    }

    static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (p.isNumber()) {
                String s = p.getAsString();
                if (s.matches("-?\\d+")) {
                    long v = Long.parseLong(s);
                    if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
                        return (int) v;
                    return v;
                }
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        return element.toString();
    }

    static JsonObject toJsonObject(DataRow row) {
        JsonObject obj = new JsonObject();
        for (String field : row.fields().names())
            obj.add(field, toJsonValue(row.getValue(field)));
        return obj;
    }

    public String json() {
        JsonObject root = new JsonObject();
        root.addProperty("state", state);
        root.addProperty("message", message());
        if (head != null && head.size() > 0)
            root.add("head", toJsonObject(head));
        if (records.size() > 0 || meta) {
            JsonArray body = new JsonArray();
            JsonArray names = new JsonArray();
            for (String field : fields.names())
                names.add(field);
            body.add(names);
            for (DataRow row : records) {
                JsonArray line = new JsonArray();
                for (String field : fields.names())
                    line.add(toJsonValue(row.getValue(field)));
                body.add(line);
            }
            root.add("body", body);
        }
        if (meta) {
            JsonArray list = new JsonArray();
            for (FieldMeta item : fields) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", item.code());
                obj.addProperty("name", item.name());
                list.add(obj);
            }
            root.add("meta", list);
        }
        return gson.toJson(root);
    }

    public String toJson() {
        return json();
    }

    /** Replaces the content with the JSON form described at the top of this class. */
    public DataSet setJson(String json) {
        clear();
        state = 0;
        message = "";
        if (json == null || json.isBlank())
            return this;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("state") && !root.get("state").isJsonNull())
            state = root.get("state").getAsInt();
        if (root.has("message") && !root.get("message").isJsonNull())
            message = root.get("message").getAsString();
        if (root.has("meta") && root.get("meta").isJsonArray()) {
            meta = true;
            for (JsonElement item : root.getAsJsonArray("meta")) {
                if (item.isJsonObject()) {
                    JsonObject obj = item.getAsJsonObject();
                    FieldMeta fm = fields.add(obj.get("code").getAsString());
                    if (obj.has("name") && !obj.get("name").isJsonNull())
                        fm.setName(obj.get("name").getAsString());
                }
            }
        }
        if (root.has("head") && root.get("head").isJsonObject()) {
            for (var entry : root.getAsJsonObject("head").entrySet())
                head().setValue(entry.getKey(), fromJson(entry.getValue()));
        }
        if (root.has("body") && root.get("body").isJsonArray()) {
            JsonArray body = root.getAsJsonArray("body");
            if (body.size() > 0) {
                JsonArray names = body.get(0).getAsJsonArray();
                List<String> list = new ArrayList<>();
                for (JsonElement name : names) {
                    list.add(name.getAsString());
                    fields.add(name.getAsString());
                }
                for (int i = 1; i < body.size(); i++) {
                    JsonArray line = body.get(i).getAsJsonArray();
                    DataRow row = newRow();
                    for (int j = 0; j < list.size() && j < line.size(); j++)
                        row.load(list.get(j), fromJson(line.get(j)));
                    records.add(row);
                }
            }
        }
        first();
        return this;
    }

    public DataSet setJson(DataSet source) {
        return setJson(source.json());
    }

    @Override
    public String toString() {
        return json();
    }
}
