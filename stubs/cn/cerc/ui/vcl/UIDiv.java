// Stand-in for the framework's div (cn.cerc.ui.vcl.UIDiv): a <div> holding its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {

    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }
}
