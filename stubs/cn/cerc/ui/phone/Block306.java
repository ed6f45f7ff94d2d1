// Stand-in for the framework's phone block Block306 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block306 extends PhoneBlock {

    public Block306(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title();
    }

    public Block306 addItem(String format, Object... args) {
        item(format, args);
        return this;
    }

}
