// Stand-in for the framework's card block VuiBlock1101 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner);
    }
}
