package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** The customer the corp's retail sales (BE) are made out to by default. */
@Component
public class BEDefaultCusCode extends CorpOption {

    @Override
    public String getTitle() {
        return "零售默认客户代码";
    }

    public static String getCusCode(IHandle handle) {
        // Returns the stored customer code as is. Unset corps get "", the inherited default.
        return Application.getBean(BEDefaultCusCode.class).getValue(handle);
    }
}
