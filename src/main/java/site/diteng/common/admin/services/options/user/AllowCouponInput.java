/*
 * A per-user switch titled "allow a temporary discount in retail sales", registered as a Spring
 * component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowCouponInput extends UserOption {

    @Override
    public String getTitle() {
        return "允许零售时给予临时优惠";
    }

    /**
     * Fetches the option's bean through Application and returns whether it is enabled for the
     * handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowCouponInput.class).isEnabled(handle);
    }
}
