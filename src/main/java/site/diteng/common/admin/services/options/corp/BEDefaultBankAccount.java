/*
 * Corp option titled as the retail default receiving bank account, read here only as a switch:
 * isOn is true when the stored text is a recognised on value.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

@Component
public class BEDefaultBankAccount extends CorpOption {

    @Override
    public String getTitle() {
        return "零售默认收款银行账户";
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(BEDefaultBankAccount.class).isEnabled(handle);
    }
}
