/*
 * Corp option titled as the purchase order's default supplier, exposed only as a switch: isOn is
 * true just for an accepted on value.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class DADefaultSupCode extends CorpOption {

    @Override
    public String getTitle() {
        return "采购单默认厂商";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(DADefaultSupCode.class).isEnabled(handle);
    }
}
