/*
 * A per-user option titled "this machine's default warehouse for goods in".
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class LocalDefaultWHIn extends UserOption {

    @Override
    public String getTitle() {
        return "本机默认入库仓别";
    }

    /**
     * Only reports whether the option is enabled for the handle; it does not read the warehouse
     * code itself.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(LocalDefaultWHIn.class).isEnabled(handle);
    }
}
