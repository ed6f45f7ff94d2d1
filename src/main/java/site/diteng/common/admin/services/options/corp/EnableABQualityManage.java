/*
 * Corp switch for incoming goods quality management; isOn reads the corp_option row of the
 * handle's corp via the bean, and no row gives false.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableABQualityManage extends CorpOption {

    @Override
    public String getTitle() {
        return "启用进货品质管理";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableABQualityManage.class).isEnabled(handle);
    }
}
