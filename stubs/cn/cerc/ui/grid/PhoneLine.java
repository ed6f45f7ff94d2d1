// Stand-in for the framework's phone line (cn.cerc.ui.grid.PhoneLine): the fields the phone layout
// shows on one line. The stand-in prints the desktop table, so a phone line only records them.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;

public class PhoneLine extends UIComponent {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;
    private ExpendField expender;

    /** A field created with this line as its owner is one of the line's items. */
    @Override
    public void addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField field)
            items.add(field);
    }

    public PhoneLine addItem(AbstractField... fields) {
        items.addAll(Arrays.asList(fields));
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    public PhoneLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isTable() {
        return table;
    }

    public PhoneLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }
}
