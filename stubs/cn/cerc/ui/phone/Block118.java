// Stand-in for the framework's phone block Block118 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block118 extends PhoneBlock {

    public Block118(UIComponent owner) {
        super(owner);
    }

    private final UISpan left = new UISpan(this);

    public UrlRecord addUrl() {
        return newUrl();
    }

    public Block118 setLeftText(String text) {
        left.setText(text);
        return this;
    }

}
