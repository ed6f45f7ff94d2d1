/*
 * Corp switch for allowing shipment in scan mode; isOn fetches the Spring bean and tests its
 * stored text, so a corp with no row reads as off.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class AllowScanBCMode extends CorpOption {

    @Override
    public String getTitle() {
        return "允许扫描模式出货";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(AllowScanBCMode.class).isEnabled(handle);
    }
}
