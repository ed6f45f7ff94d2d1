// Stand-in for the framework's server-side block (cn.cerc.ui.ssr.core.SsrBlock): one piece of a
// VuiForm (a labelled input, a range, a search box...), printed as plain HTML.
package cn.cerc.ui.ssr.core;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.IRecordSource;
import cn.cerc.ui.core.UIComponent;

public abstract class SsrBlock extends UIComponent {
    private int display = 1;

    public SsrBlock() {
        super();
    }

    /** The request parameters (record fields) this block posts. */
    public abstract List<String> fields();

    /** True when the block prints its own submit button. */
    public boolean hasSubmit() {
        return false;
    }

    /**
     * The display option of the block in the user's layout; the stand-in has no layout editor and
     * shows every block.
     */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    /** Keeps the block always shown in the form (not among the blocks the user may hide). */
    public SsrBlock fixed(IRecordSource form) {
        this.display = 0;
        return this;
    }

    private final java.util.Map<String, String> options = new java.util.HashMap<>();

    /** An option of the block by name (the real client's template options). */
    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String option(String key) {
        return options.get(key);
    }

    /** Adds a value/caption pair to a block offering choices; other blocks ignore it. */
    public SsrBlock toMap(String key, String value) {
        return this;
    }

    /** Adds the value/caption pairs in order. */
    public SsrBlock toMap(java.util.Map<String, String> items) {
        items.forEach(this::toMap);
        return this;
    }

    /** The record of the form holding this block. */
    protected DataRow record() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IRecordSource source)
                return source.current();
            item = item.getOwner();
        }
        return null;
    }

    /** The value of a field in the record as text; dates keep their day part. */
    protected String valueOf(String field) {
        DataRow row = record();
        if (row == null || field == null || !row.hasValue(field))
            return "";
        return row.getString(field);
    }
}
