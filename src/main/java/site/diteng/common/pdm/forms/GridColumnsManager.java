package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * The columns a user chose to hide in a grid: kept in user_option under "GridColumns.<gridId>" as a
 * comma list of hidden fields (set on CustomGridPage); loading hides those columns.
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final DataGrid grid;
    private final List<ColumnDefine> defines = new ArrayList<>();

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /** Fields shown right after field (the real client keeps them together when reordering). */
    public void setFollowInfo(AbstractField field, List<AbstractField> follows) {
    }

    /**
     * Applies the user's choice for gridId to the customisable columns items (null entries skipped; null
     * items: every column of the grid).
     */
    public void loadFromMongo(String gridId, List<AbstractField> items, boolean hasData) {
        if (items == null)
            items = grid.getFields();
        // One read per load. Columns not in the saved list keep their current hidden state,
        // because nothing is unhidden here.
        List<String> hidden = hiddenFields(handle, gridId);
        for (AbstractField item : items) {
            if (item == null)
                continue;
            // Every non-null item gets a define, hidden or not, in items order.
            ColumnDefine define = new ColumnDefine(item.getField(), item.getName());
            if (hidden.contains(item.getField())) {
                define.setVisible(false);
                item.setHidden(true);
            }
            defines.add(define);
        }
    }

    public List<ColumnDefine> getDefines() {
        // This is the live list, and loading again appends the columns a second time.
        return defines;
    }

    public DataGrid getGrid() {
        return grid;
    }

    /**
     * Package-private so CustomGridPage reads the same key it writes.
     */
    static List<String> hiddenFields(IHandle handle, String gridId) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "user_option");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                .eq("Code_", "GridColumns." + gridId).build();
        query.openReadonly();
        List<String> items = new ArrayList<>();
        // No saved row gives an empty list. Blank entries are dropped and names trimmed, e.g. " a,
        // ,b" gives [a, b].
        if (!query.eof()) {
            for (String field : query.getString("Value_").split(","))
                if (!"".equals(field.trim()))
                    items.add(field.trim());
        }
        return items;
    }
}
