package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** Produce by order intention: when on, sales order lines raise no material demand. */
@Component
public class ProduceModeSelect extends CorpOption {

    @Override
    public String getTitle() {
        return "意向单生产";
    }

    public static boolean isTrue(IHandle handle) {
        // Named isTrue, unlike the isOn of the other switches, but it uses the same on/1/true
        // test.
        return Application.getBean(ProduceModeSelect.class).isEnabled(handle);
    }
}
