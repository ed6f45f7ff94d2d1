// Stand-in for the framework's phone block Block302 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block302 extends PhoneBlock {

    public Block302(UIComponent owner) {
        super(owner);
    }

    public UrlRecord getUrl() {
        return url();
    }

    public UISpan getDescribe() {
        return describe();
    }

    public Block302 setDescribe(String text) {
        describe().setText(text);
        return this;
    }

    public Block302 setTitle(String text) {
        title().setText(text);
        return this;
    }

}
