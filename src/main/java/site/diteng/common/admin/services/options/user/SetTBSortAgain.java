/*
 * A per-user switch titled "re-sort the document lines", registered as a Spring component.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class SetTBSortAgain extends UserOption {

    @Override
    public String getTitle() {
        return "单身重新排序";
    }

    /**
     * Fetches the option's bean through Application and returns whether it is enabled for the
     * handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(SetTBSortAgain.class).isEnabled(handle);
    }
}
