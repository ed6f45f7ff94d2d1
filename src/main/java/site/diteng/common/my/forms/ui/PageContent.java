package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;

/**
 * The content area of a UICustomPage; knows the form, so parts placed in it find the request.
 */
public class PageContent extends site.diteng.common.my.forms.ui.parts.UIContent {
    private final IForm form;

    public PageContent(IForm form) {
        // No owner: the content is the root of its page.
        super(null);
        this.form = form;
    }

    public IForm getForm() {
        return form;
    }

    /** The form of the page holding the component, or null. */
    public static IForm formOf(UIComponent component) {
        // Walks the owner chain starting at the component itself. The nearest PageContent wins,
        // and the result is null when none is met.
        UIComponent item = component;
        while (item != null) {
            if (item instanceof PageContent content)
                return content.getForm();
            item = item.getOwner();
        }
        return null;
    }
}
