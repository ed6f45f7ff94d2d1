// Stand-in for the framework's expander (cn.cerc.ui.fields.ExpendField): in the real client a
// toggle that shows or hides more fields; the stand-in shows everything, so it prints a caption.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner) {
        this(owner, "", "_expend_", 1);
    }

    public ExpendField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        return "";
    }

    @Override
    public void output(HtmlWriter html) {
        if (getName() != null && !"".equals(getName()))
            html.print("<div class=\"expender\">%s</div>", escape(getName()));
    }
}
