/*
 * A per-user switch titled "add goods in the order they were selected", registered as a Spring
 * component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class AddPartBySelectSort extends UserOption {

    @Override
    public String getTitle() {
        return "按选择顺序添加商品";
    }

    /**
     * Fetches this option's bean through Application and returns whether it is enabled for the
     * handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(AddPartBySelectSort.class).isEnabled(handle);
    }
}
