/*
 * Corp switch for multi-unit quotes in foreign currency, kept under its own key apart from the
 * plain multi-unit switch; isOn reads it via the bean.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableMultiUnitQuotePriceCC extends CorpOption {

    @Override
    public String getTitle() {
        return "启用多单位外币报价";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(EnableMultiUnitQuotePriceCC.class).isEnabled(handle);
    }
}
