// Stand-in for the framework's card block VuiBlock310101 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner);
    }
}
