/*
 * A per-user switch titled "customers who ordered recently", registered as a Spring component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class LatelyODCusInfo extends UserOption {

    @Override
    public String getTitle() {
        return "最近下单客户";
    }

    /**
     * Looks up this option's Spring bean, so callers need no injection, and returns isEnabled for
     * the handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(LatelyODCusInfo.class).isEnabled(handle);
    }
}
