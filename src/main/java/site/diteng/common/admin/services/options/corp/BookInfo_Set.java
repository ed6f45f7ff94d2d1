/*
 * Corp switch for the company profile setting; isOn asks the bean, which reads corp_option for the
 * handle's corp, so no row means off.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class BookInfo_Set extends CorpOption {

    @Override
    public String getTitle() {
        return "企业简介设置";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(BookInfo_Set.class).isEnabled(handle);
    }
}
