/*
 * Shows a module's entry page chosen by the module request parameter and adds a one-time message
 * from the user's form buffer. When the module is not given or no ModuleForm matches it, an empty
 * page is shown instead.
 */
package site.diteng.common.my.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ModuleForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The menu of a module (moduleMenu?module=TRetail: the module's entry page), with the message a job
 * left for it in the buffer "FrmDefault.moduleMenu".
 */
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class FrmDefault extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // Every request to this form, whatever the method, ends in moduleMenu.
        return moduleMenu();
    }

    public IPage moduleMenu() throws Exception {
        String msg;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDefault.moduleMenu")) {
            msg = buff.getString("msg");
            // The message is cleared as soon as it is read, so it appears on one page load only.
            buff.setValue("msg", "");
        }
        String module = getParam("module", "");
        IPage page = null;
        // The parameter is used as a bean name; an empty or unknown name, or a bean that is not a
        // ModuleForm, leaves page null.
        if (!"".equals(module) && Application.containsBean(module)
                && Application.getBean(this, module) instanceof ModuleForm form)
            page = form.execute();
        // A module page that is not a UICustomPage is dropped and replaced by an empty page.
        UICustomPage result = page instanceof UICustomPage custom ? custom : new UICustomPage(this);
        if (!"".equals(msg))
            result.setMessage(msg);
        return result;
    }
}
