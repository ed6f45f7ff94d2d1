/*
 * Corp option titled as the web order default salesperson, exposed only as a switch: isOn is true
 * just for an accepted on value of the handle's corp.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class OEDefaultBusiness extends CorpOption {

    @Override
    public String getTitle() {
        return "网单默认业务员";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(OEDefaultBusiness.class).isEnabled(handle);
    }
}
