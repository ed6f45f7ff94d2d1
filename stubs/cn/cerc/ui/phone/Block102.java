// Stand-in for the framework's phone title block (cn.cerc.ui.phone.Block102): a <div> with a
// caption.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block102 extends UIComponent {
    private final UISpan title;

    public Block102(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block102");
        title = new UISpan(this);
        title.setRootLabel("h3");
    }

    public UISpan getTitle() {
        return title;
    }
}
