/*
 * A yearly report form that reuses FrmYearReport unchanged except for the document type it reports
 * on.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.forms.FrmYearReport;

@Webform(module = "TOrd", name = "接单年报统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope("prototype")
public class FrmODYearReport extends FrmYearReport {

    /**
     * TBType.OD is the only thing that sets this report apart from other FrmYearReport subclasses.
     */
    @Override
    protected TBType getTB() {
        return TBType.OD;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
