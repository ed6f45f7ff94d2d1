// Stand-in for the framework's phone line (cn.cerc.ui.grid.PhoneLine): the fields the phone layout
// shows on one line. The stand-in prints the desktop table, so a phone line only records them.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;

public class PhoneLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;
    private ExpendField expender;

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
