// Stand-in for the framework's option column (cn.cerc.mis.excel.output.OptionColumn): the stored value
// is a key of the items map and the cell shows the item's text.
package cn.cerc.mis.excel.output;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionColumn extends Column {
    private Map<String, String> items = new LinkedHashMap<>();

    public OptionColumn() {
    }

    public OptionColumn setItems(Map<String, String> items) {
        this.items = items;
        return this;
    }

    @Override
    public Object getValue() {
        String key = getRecord().getString(getCode());
        return items.getOrDefault(key, key);
    }
}
