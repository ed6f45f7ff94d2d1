// Stand-in for the framework's grid line (cn.cerc.ui.grid.lines.AbstractGridLine): one row of cells
// printed for each record of the grid; line 0 is the master line, the others are extra rows.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class AbstractGridLine extends UIComponent {
    private final DataSet dataSet;
    private boolean visible = true;
    private final Map<Integer, GridCell> cells = new HashMap<>();

    public AbstractGridLine(UIComponent owner, DataSet dataSet) {
        super(owner);
        this.dataSet = dataSet;
    }

    /** The grid's data set, its cursor on the record being printed. */
    public DataSet dataSet() {
        return dataSet;
    }

    public boolean isVisible() {
        return visible;
    }

    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** The fields of this line, in the order they were added. */
    public List<AbstractField> getFields() {
        List<AbstractField> items = new ArrayList<>();
        for (UIComponent item : getComponents()) {
            if (item instanceof AbstractField field && !field.isHidden())
                items.add(field);
        }
        return items;
    }

    /** The cell of the field at that index (from 0). */
    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, key -> new GridCell());
    }

    public int getColSpan(int index) {
        GridCell cell = cells.get(index);
        return cell == null ? 1 : cell.getColSpan();
    }

    public static class GridCell {
        private int colSpan = 1;

        public int getColSpan() {
            return colSpan;
        }

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }
}
