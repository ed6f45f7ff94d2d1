// Stand-in for the framework's phone block Block110 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block110 extends PhoneBlock {

    public Block110(UIComponent owner) {
        super(owner);
    }

    public UISpan getLabel() {
        return label();
    }

    public BlockInput getInput() {
        return input();
    }

    public BlockInput getSearch() {
        return input();
    }

}
