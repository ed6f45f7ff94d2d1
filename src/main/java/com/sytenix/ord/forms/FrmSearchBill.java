/*
 * Provides a report menu entry with no page of its own: opening it redirects straight to the
 * FrmCheckCusAR form.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Webform(module = "TPur", name = "应收客户对账单", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSearchBill extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The target is derived from the class name, so renaming FrmCheckCusAR also updates this
        // redirect.
        return new RedirectPage(this, FrmCheckCusAR.class.getSimpleName());
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
