package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

/** On: the user may search the commissions of every salesman, not only his own. */
@Component
public class AllowSearchAllCommission extends UserOption {

    @Override
    public String getTitle() {
        return "允许查询所有人的业务奖金";
    }

    /**
     * Read for the signed-in user of the handle, so within one corp some users can have it and
     * others not.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowSearchAllCommission.class).isEnabled(handle);
    }
}
