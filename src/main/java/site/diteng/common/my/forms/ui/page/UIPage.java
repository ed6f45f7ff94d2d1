package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The base of the product's printed pages: an IPage with a side toolbar.
 */
public abstract class UIPage extends cn.cerc.ui.mvc.AbstractPage implements IPage {

    /**
     * Each page supplies its own side toolbar; UIPage holds none.
     */
    public abstract UIToolbar getToolBar();
}
