// Stand-in for the framework's group box (cn.cerc.ui.vcl.ext.UIGroupBox): a <div> grouping blocks.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("groupBox");
    }
}
