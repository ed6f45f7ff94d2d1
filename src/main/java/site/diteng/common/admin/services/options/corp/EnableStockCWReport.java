/*
 * Corp switch for stock reports by warehouse; isOn checks the handle's corp through the bean, a
 * missing row giving the empty default and false.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableStockCWReport extends CorpOption {

    @Override
    public String getTitle() {
        return "启用仓别库存报表";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableStockCWReport.class).isEnabled(handle);
    }
}
