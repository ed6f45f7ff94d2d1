/*
 * A per-user option titled "maximum retail discount rate", registered as a Spring component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AllowMaxDiscount extends UserOption {

    @Override
    public String getTitle() {
        return "零售最大打折率";
    }

    /**
     * Only reports whether the option is enabled for the handle; it does not read the rate itself.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowMaxDiscount.class).isEnabled(handle);
    }
}
