/*
 * A per-user switch titled "take the salesman from the customer record", registered as a Spring
 * component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class SalesValueByCusInfo extends UserOption {

    @Override
    public String getTitle() {
        return "按客户资料取销售员";
    }

    /**
     * Looks up this option's Spring bean, so callers need no injection, and returns isEnabled for
     * the handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(SalesValueByCusInfo.class).isEnabled(handle);
    }
}
