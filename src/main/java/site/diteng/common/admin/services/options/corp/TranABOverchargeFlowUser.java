package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** The user allowed to receive more than the over-receipt ratio of a purchase order. */
@Component
public class TranABOverchargeFlowUser extends CorpOption {

    @Override
    public String getTitle() {
        return "进货超收放行账号";
    }

    /**
     * Returns the stored text, a user code, rather than an on/off flag like the isOn of the other
     * options.
     */
    public static String value(IHandle handle) {
        return Application.getBean(TranABOverchargeFlowUser.class).getValue(handle);
    }
}
