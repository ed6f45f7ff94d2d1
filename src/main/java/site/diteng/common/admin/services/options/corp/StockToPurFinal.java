/*
 * isOn reads this switch for the handle's corp via the Spring bean, and it stays false until the
 * corp stores "on", "1" or "true" under the key StockToPurFinal.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** Purchase orders made from purchase requests are confirmed at once. */
@Component
public class StockToPurFinal extends CorpOption {

    @Override
    public String getTitle() {
        return "请购转采购单直接生效";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(StockToPurFinal.class).isEnabled(handle);
    }
}
