// Stand-in for the framework's phone block Block603 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block603 extends PhoneBlock {

    public Block603(UIComponent owner) {
        super(owner);
    }

    public UIImage getImage() {
        return image();
    }

}
