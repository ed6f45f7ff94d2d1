// Stand-in for the framework's radio field (cn.cerc.ui.fields.RadioField): a number shown as the
// caption at that position.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    /** The captions are the names of the values. */
    public RadioField add(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.name());
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null || getField() == null)
            return "";
        int index = row.getInt(getField());
        return index >= 0 && index < items.size() ? items.get(index) : row.getString(getField());
    }
}
