// Stand-in for the framework's operation column (cn.cerc.ui.fields.OperaField): a link such as
// "内容" in every grid row.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setValue("内容");
        setAlign("center");
    }

    @Override
    public String getText(DataRow row) {
        return getValue() == null ? "" : getValue();
    }
}
