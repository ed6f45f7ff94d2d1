package site.diteng.common.my.forms.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * A page opened from a dialog of another page; printed like any page. Values put on it are kept for
 * the caller (the real client passes them to its page script).
 */
public class JspPageDialog extends UICustomPage {
    /**
     * Insertion order is kept; putting an existing key again replaces its value but keeps its
     * first place.
     */
    private final Map<String, Object> items = new LinkedHashMap<>();

    public JspPageDialog(IForm form) {
        super(form);
    }

    public JspPageDialog put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public Object get(String key) {
        // Null for a key never put.
        return items.get(key);
    }
}
