package site.diteng.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.CustomForm;

/**
 * Chooses a customer for the page that sent the user here (buffer "SelectCusInfo").
 */
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomForm {

    @Override
    public IPage execute() {
        // Lists only enabled customers of the corp, at most 200.
        return SelectPartners.show(this, "SelectCusInfo", "cusinfo", "选择客户");
    }
}
