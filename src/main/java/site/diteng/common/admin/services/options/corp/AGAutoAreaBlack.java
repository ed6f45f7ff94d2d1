package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** On: confirming a sales return updates the exclusive-sale list of the customer's sales area. */
@Component
public class AGAutoAreaBlack extends CorpOption {

    @Override
    public String getTitle() {
        return "销售退货自动加入区域黑名单";
    }

    public static boolean isOn(IHandle handle) {
        // Looks up the Spring bean on each call. Off when the corp has no row, since the default
        // is empty.
        return Application.getBean(AGAutoAreaBlack.class).isEnabled(handle);
    }
}
