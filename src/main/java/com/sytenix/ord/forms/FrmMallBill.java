/*
 * Registers a purchase menu entry, guarded by the purchase.order permission, whose page only
 * redirects to the FrmCheckSupAP form. Function calls are handed to the default dispatcher.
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

/*
 * 应付供应商对账单 
 */
@Webform(module = "TPur", name = "应付供应商对账单 ", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmMallBill extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The redirect target is the simple class name of FrmCheckSupAP.
        return new RedirectPage(this, FrmCheckSupAP.class.getSimpleName());
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes to the inherited default handling, with nothing handled here.
        return this.callDefault(funcCode);
    }

}
