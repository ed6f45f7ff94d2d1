package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The head form of a document page or the search form of a list page (see UIFormBase).
 */
public class UIFormHorizontal extends UIFormBase {

    public UIFormHorizontal(UIComponent owner, HttpServletRequest request) {
        super(owner, request);
        // UIFormSearch inherits this "search" class.
        setCssClass("search");
    }

    /** Reads the posted values; the button pressed, or null. */
    public ButtonField readAll() {
        // Null when the post only carried "submit", or when nothing was posted.
        return readFields();
    }
}
