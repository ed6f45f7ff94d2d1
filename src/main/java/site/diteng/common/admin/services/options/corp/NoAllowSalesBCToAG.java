/*
 * Corp switch that, when on, forbids turning sales documents into sales return documents; isOn
 * reads it through the bean, and unset reads false.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class NoAllowSalesBCToAG extends CorpOption {

    @Override
    public String getTitle() {
        return "不允许销售单转销售退货单";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(NoAllowSalesBCToAG.class).isEnabled(handle);
    }
}
