/*
 * Registers the retail module as a permission-checked web form in the management menu group. It
 * supplies a readme text and routes every function id to the base form's default dispatch.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 121, module = "TRetail", name = "零售管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "张三", date = "2024-03-08")
public class TRetail extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("进行零售相关的管理，包括收银等相关作业");
    }

    /**
     * No function ids are handled here; each one goes to callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
