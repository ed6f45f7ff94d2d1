/*
 * A per-user switch titled "allow a temporary discount for the customer in wholesale sales".
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowBCCouponInput extends UserOption {

    @Override
    public String getTitle() {
        return "允许批发销售时给予客户临时优惠";
    }

    /**
     * Looks up this option's Spring bean, so callers need no injection, and returns isEnabled for
     * the handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowBCCouponInput.class).isEnabled(handle);
    }
}
