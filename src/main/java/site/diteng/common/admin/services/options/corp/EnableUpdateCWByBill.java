/*
 * Corp switch for updating the warehouse by document; isOn reads it through the Spring bean, and
 * an unset corp gets false from the empty default.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableUpdateCWByBill extends CorpOption {

    @Override
    public String getTitle() {
        return "按单据更新仓别";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableUpdateCWByBill.class).isEnabled(handle);
    }
}
