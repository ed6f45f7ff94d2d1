package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IPage;

/**
 * A page offering a small search box page (searchBox) other pages embed.
 */
public interface SearchBox {

    /**
     * Returns the page other pages embed as their search box.
     */
    IPage searchBox();
}
