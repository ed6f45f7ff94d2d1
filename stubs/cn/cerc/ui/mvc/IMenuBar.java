// Stand-in for the framework's menu bar builder (cn.cerc.ui.mvc.IMenuBar).
package cn.cerc.ui.mvc;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    /** The menu bar of the page of form, as markup or a value the page template prints. */
    String buildMenusBar(IForm form);

    /** The caption of the link back to the draft of document type tb the user is adding products to. */
    String buildShopName(IHandle handle, String tb, boolean isPhone);
}
