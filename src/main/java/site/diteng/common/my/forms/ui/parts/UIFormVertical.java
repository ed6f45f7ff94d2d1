package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

/**
 * An edit form with one field per line (see UIFormBase).
 */
public class UIFormVertical extends UIFormBase {

    public UIFormVertical(UIComponent owner) {
        this(owner, null);
    }

    public UIFormVertical(UIComponent owner, HttpServletRequest request) {
        // A given request is used first; otherwise the request of the owner's form, or null, in
        // which case nothing posted is read.
        super(owner, request != null ? request : findRequest(owner));
        setCssClass("modify");
    }

    /** Reads the posted values; the value of the button pressed (or of "submit"), or null. */
    public String readAll() {
        ButtonField pressed = readFields();
        if (pressed != null)
            return pressed.getData();
        // With no button pressed this is the posted "submit" value, e.g. "submit" from the hidden
        // input; it is null when nothing was posted.
        return getRequest() == null ? null : getRequest().getParameter("submit");
    }

    /** A titled group of fields. */
    public UIComponent addGroup(String title) {
        // The group is a child of the form, so readFields finds the fields inside it.
        UIComponent group = new UIComponent(this) {
            @Override
            public void output(cn.cerc.db.core.HtmlWriter html) {
                html.print("<fieldset><legend>%s</legend>", escape(title));
                for (UIComponent child : getComponents())
                    child.output(html);
                html.print("</fieldset>");
            }
        };
        return group;
    }

    private static HttpServletRequest findRequest(UIComponent owner) {
        var form = site.diteng.common.my.forms.ui.PageContent.formOf(owner);
        return form == null ? null : form.getRequest();
    }
}
