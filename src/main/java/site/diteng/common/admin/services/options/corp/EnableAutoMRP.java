/*
 * Corp switch for running MRP automatically on production orders; isOn fetches the bean and is
 * false when the corp has stored nothing.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableAutoMRP extends CorpOption {

    @Override
    public String getTitle() {
        return "生产订单自动执行MRP";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableAutoMRP.class).isEnabled(handle);
    }
}
