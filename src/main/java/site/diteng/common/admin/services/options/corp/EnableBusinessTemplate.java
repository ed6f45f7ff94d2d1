/*
 * Corp switch for business process templates; isOn queries corp_option for the handle's corp
 * through the bean, treating an absent row as off.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableBusinessTemplate extends CorpOption {

    @Override
    public String getTitle() {
        return "启用业务流程模板";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableBusinessTemplate.class).isEnabled(handle);
    }
}
