/*
 * Corp switch for warehouses on document lines; isOn goes through the bean to the handle's corp
 * row, and no row means off.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableTranDetailCW extends CorpOption {

    @Override
    public String getTitle() {
        return "启用单身仓别";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableTranDetailCW.class).isEnabled(handle);
    }
}
