/*
 * Corp switch for printing the phone number on retail documents; isOn checks the handle's corp row
 * via the bean, a missing row reading off.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class ReportTranBETel extends CorpOption {

    @Override
    public String getTitle() {
        return "零售单打印电话";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(ReportTranBETel.class).isEnabled(handle);
    }
}
