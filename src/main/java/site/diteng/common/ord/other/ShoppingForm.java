package site.diteng.common.ord.other;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.page.JspPageDialog;

/**
 * A document page that products can be added to (from the product selection page or the catalog).
 */
public interface ShoppingForm {

    /** Opens the product selection page of the document; a page without one has none to offer. */
    default cn.cerc.mis.core.IPage selectProduct() throws Exception {
        // A page that does not override this throws UnsupportedOperationException.
        throw new UnsupportedOperationException("selectProduct");
    }

    /**
     * Reports its result, messages and the new line count through sh.
     */
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException;
}
