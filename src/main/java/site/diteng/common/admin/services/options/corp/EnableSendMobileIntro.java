/*
 * Corp switch for SMS notices; isOn reads the stored text through the bean, and text such as "yes"
 * or "off" counts as off, like a missing row.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableSendMobileIntro extends CorpOption {

    @Override
    public String getTitle() {
        return "启用手机短信通知";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableSendMobileIntro.class).isEnabled(handle);
    }
}
