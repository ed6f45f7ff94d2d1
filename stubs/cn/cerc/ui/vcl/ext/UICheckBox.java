// Stand-in for the framework's check box (cn.cerc.ui.vcl.ext.UICheckBox): an <input type="checkbox">.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;

public class UICheckBox extends UIInput {

    public UICheckBox(UIComponent owner) {
        super(owner);
        setInputType("checkbox");
    }
}
