/*
 * Corp switch for allowing lot numbers to be changed; isOn asks the bean, and only an accepted on
 * value turns it on.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableLotNoCanModify extends CorpOption {

    @Override
    public String getTitle() {
        return "允许修改批号";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableLotNoCanModify.class).isEnabled(handle);
    }
}
