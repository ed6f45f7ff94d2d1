// Stand-in for the framework's value holder (cn.cerc.db.core.Variant): an out-parameter that
// carries one value, read back with the typed getters.
package cn.cerc.db.core;

/**
 * Holds one value with an optional key; setValue and setData mark it modified, and the typed
 * getters convert it through DataRow's as-helpers.
 */
public class Variant {
    private Object data;
    private String key;
    private boolean modified;

    public Variant() {
    }

    public Variant(Object data) {
        this.data = data;
    }

    public Object value() {
        return data;
    }

    public Object getValue() {
        return data;
    }

    public Variant setValue(Object data) {
        this.data = data;
        this.modified = true;
        return this;
    }

    public Variant setData(Object data) {
        return setValue(data);
    }

    public Object getData() {
        return data;
    }

    public String key() {
        return key;
    }

    public Variant setKey(String key) {
        this.key = key;
        return this;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean hasValue() {
        return data != null && !"".equals(data.toString());
    }

    public String getString() {
        return DataRow.asString(data);
    }

    public int getInt() {
        return DataRow.asInt(data);
    }

    public long getLong() {
        return DataRow.asLong(data);
    }

    public double getDouble() {
        return DataRow.asDouble(data);
    }

    public boolean getBoolean() {
        return DataRow.asBoolean(data);
    }

    public Datetime getDatetime() {
        return DataRow.asDatetime(data);
    }

    public FastDate getFastDate() {
        return getDatetime().toFastDate();
    }

    @Override
    public String toString() {
        return getString();
    }
}
