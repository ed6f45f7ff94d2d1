/*
 * A corp-level switch titled "on taking effect, set the document date to the effective date".
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class UpdateTBDateToEffectiveDate extends CorpOption {

    @Override
    public String getTitle() {
        return "生效时更新单据日期为生效日期";
    }

    /**
     * Looks up the single registered bean and returns its isEnabled result for the handle's corp
     * option.
     */
    public static boolean isOn(IHandle handle) {
        return Application.getBean(UpdateTBDateToEffectiveDate.class).isEnabled(handle);
    }
}
