// Stand-in for the framework's grid cell editor: marks a grid column as an input in every row.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

public class ColumnEditor {
    private final List<String> dataField = new ArrayList<>();
    private String onUpdate;

    /** Other fields of the row the real client sends along with the edited value. */
    public List<String> getDataField() {
        return dataField;
    }

    /** Client script run after an edit; kept only, the stand-in prints no script. */
    public ColumnEditor setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    public String getOnUpdate() {
        return onUpdate;
    }
}
