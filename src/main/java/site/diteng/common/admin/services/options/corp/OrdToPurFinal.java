/*
 * Corp switch for orders turned into purchase orders taking effect at once; isOn reads it through
 * the bean, and is false when unset.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class OrdToPurFinal extends CorpOption {

    @Override
    public String getTitle() {
        return "订单转采购单直接生效";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(OrdToPurFinal.class).isEnabled(handle);
    }
}
