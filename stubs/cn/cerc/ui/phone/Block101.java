// Stand-in for the framework's phone block Block101 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block101 extends PhoneBlock {

    public Block101(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title();
    }

    public UrlRecord getUrl() {
        return url();
    }

}
