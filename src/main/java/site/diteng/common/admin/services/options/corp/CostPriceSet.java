package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** When on, the profit of a sale is worked out from the cost price the document lines carry. */
@Component
public class CostPriceSet extends CorpOption {

    @Override
    public String getTitle() {
        return "启用成本价作为利润计算依据";
    }

    public static boolean isOn(IHandle handle) {
        // Reads the corp's row on each call. Empty or missing value means off.
        return Application.getBean(CostPriceSet.class).isEnabled(handle);
    }
}
