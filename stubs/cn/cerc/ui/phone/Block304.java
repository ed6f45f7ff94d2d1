// Stand-in for the framework's phone block Block304 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block304 extends PhoneBlock {

    public Block304(UIComponent owner) {
        super(owner);
    }

    public UISpan getDescribe() {
        return describe();
    }

    public Block304 setDescribe(String text) {
        describe().setText(text);
        return this;
    }

    public Block304 setTitle(String text) {
        title().setText(text);
        return this;
    }

}
