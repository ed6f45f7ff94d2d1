/*
 * isOn reports this grant switch for the handle's corp by reading its corp_option row through the
 * bean; a missing row or unrecognised text reads false.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** Users see only the product classes they are granted. */
@Component
public class EnableUserAccredit extends CorpOption {

    @Override
    public String getTitle() {
        return "启用用户商品授权";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableUserAccredit.class).isEnabled(handle);
    }
}
