/*
 * A corp-level switch titled "purchase unit price taken from the transfer document", registered as
 * a Spring component.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class UpdateInUPFromAA extends CorpOption {

    @Override
    public String getTitle() {
        return "进货单价取自调拨单";
    }

    /**
     * Fetches the option's bean through Application and returns whether it is enabled for the
     * given handle.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(UpdateInUPFromAA.class).isEnabled(handle);
    }
}
