/*
 * A per-user option titled "maximum allowed discount amount", registered as a Spring component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowMaxDiscountPrice extends UserOption {

    @Override
    public String getTitle() {
        return "最大允许优惠金额";
    }

    /**
     * Only reports whether the option is enabled for the handle; it does not read the amount
     * itself.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowMaxDiscountPrice.class).isEnabled(handle);
    }
}
