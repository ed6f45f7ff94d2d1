// Stand-in for the framework's card block VuiBlock3101 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(UIComponent owner) {
        super(owner);
    }
}
