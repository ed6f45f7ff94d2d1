// Stand-in for the framework's card block VuiBlock1201 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(UIComponent owner) {
        super(owner);
    }
}
