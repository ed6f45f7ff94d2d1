/*
 * Registers a sales data summary report page under the TOrd module as a `KanbanForm` that reports
 * itself as a manufacturing form to its base class.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.KanbanForm;

@Webform(module = "TOrd", name = "销售数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McSalesStatistics extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }
}
