/*
 * Corp option naming the default warehouse; getString returns the stored text, and a corp without
 * a row gets the getDefault text instead of an empty string.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** The corp's default warehouse. */
@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "默认仓别";
    }

    /**
     * Evaluated through Lang.as on each read, not held as a constant.
     */
    @Override
    public String getDefault() {
        return Lang.as("仓库");
    }

    public static String getString(IHandle handle) {
        return Application.getBean(DefaultCWCode.class).getValue(handle);
    }
}
