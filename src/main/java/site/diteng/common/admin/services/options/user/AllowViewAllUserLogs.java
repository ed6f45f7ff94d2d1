package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

/** On: the user sees the change logs of every user, not only his own. */
@Component
public class AllowViewAllUserLogs extends UserOption {

    @Override
    public String getTitle() {
        return "允许查看所有人的单据变更记录";
    }

    /**
     * Read for the signed-in user of the handle, so each user of a corp is switched on separately.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowViewAllUserLogs.class).isEnabled(handle);
    }
}
