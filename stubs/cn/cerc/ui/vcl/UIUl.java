// Stand-in for the framework's list (cn.cerc.ui.vcl.UIUl): a <ul> of <li> items.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    /** A new <li> at the end of the list. */
    public UIComponent addItem() {
        UIComponent item = new UIComponent(this);
        item.setRootLabel("li");
        return item;
    }
}
