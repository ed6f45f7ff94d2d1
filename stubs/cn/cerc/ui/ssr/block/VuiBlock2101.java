// Stand-in for the framework's card block VuiBlock2101 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner);
    }
}
