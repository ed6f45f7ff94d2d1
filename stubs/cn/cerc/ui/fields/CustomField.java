// Stand-in for the framework's custom column (cn.cerc.ui.fields.CustomField): a grid column whose
// content the caller prints (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }
}
