// Stand-in for the framework's card block VuiBlock3201 (cn.cerc.ui.ssr.block): see VuiBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner);
    }
}
