package site.diteng.common.scm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import site.diteng.common.crm.forms.SelectPartners;
import site.diteng.common.my.forms.ui.CustomForm;

/**
 * Chooses a supplier for the page that sent the user here (buffer "SelectSupInfo").
 */
@Component
@Scope("prototype")
public class SelectSupInfo extends CustomForm {

    /**
     * "SelectSupInfo" is the buffer the choice is kept under. A page that reads the choice must
     * use the same name.
     */
    @Override
    public IPage execute() {
        return SelectPartners.show(this, "SelectSupInfo", "supinfo", "选择供应商");
    }
}
