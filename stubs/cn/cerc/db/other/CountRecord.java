// Stand-in for the framework's counter (cn.cerc.db.other.CountRecord): counts the rows of a DataSet by
// the key a function gives for each row.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> items = new LinkedHashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public CountRecord run(Function<DataRow, String> keyOf) {
        items.clear();
        for (DataRow row : dataSet.records())
            items.merge(keyOf.apply(row), 1, Integer::sum);
        return this;
    }

    public int getCount(String key) {
        return items.getOrDefault(key, 0);
    }

    public Map<String, Integer> items() {
        return items;
    }
}
