package site.diteng.common.my.forms.ui.mvc;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.IMenuBar;
import site.diteng.common.admin.other.TBType;

/**
 * The menu bar of the pages: a link to the home page and to the page itself.
 */
@Component
public class MenuBarDefault implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        // form.getId() goes into both the href and the link text as it is: id TFrmTranOD links to
        // TFrmTranOD.
        return String.format("<nav class=\"menus\"><a href=\"TOrd\">%s</a> / <a href=\"%s\">%s</a></nav>",
                Lang.as("首页"), form.getId(), form.getId());
    }

    @Override
    public String buildShopName(IHandle handle, String tb, boolean isPhone) {
        TBType type = TBType.of(tb);
        // An unknown kind shows the code itself. Off the phone, the title is prefixed with 返回.
        String title = type == null ? tb : type.title();
        return isPhone ? title : Lang.as("返回") + title;
    }
}
