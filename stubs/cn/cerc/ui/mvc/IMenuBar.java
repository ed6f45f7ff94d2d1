// Stand-in for the framework's menu bar builder (cn.cerc.ui.mvc.IMenuBar).
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    /** The menu bar of the page of form, as markup or a value the page template prints. */
    String buildMenusBar(IForm form);
}
