/*
 * Registers a sales statistics form in the management reports menu for users with the "users"
 * permission. Its execute returns null and _call passes function codes to the base form's default
 * dispatcher.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Webform(module = "TOrd", name = "销售统计报表", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSaleManageReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
