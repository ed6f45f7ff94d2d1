/*
 * Registers the sales management module entry with menu id 120 as a prototype-scoped, deprecated
 * module form. It gives a readme line about customer records and sales orders and sends every call
 * through the inherited default handler.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 120, module = "TOrd", name = "销售管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class TOrd extends ModuleForm {

    public TOrd() {
        super();
    }

    @Override
    public String getModuleReadme() {
        return Lang.as("管理公司的客户资料，销售订单等工作");
    }

    @Override
    public String _call(String funcCode) throws Exception {

        return super.callDefault(funcCode);
    }
}
