package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

/**
 * A search form of a detail page (see UIFormHorizontal).
 */
public class UIFormSearch extends UIFormHorizontal {

    public UIFormSearch(UIComponent owner, HttpServletRequest request) {
        // Adds nothing to UIFormHorizontal.
        super(owner, request);
    }
}
