/*
 * Registers the purchase yearly statistics form under the TPur module with its own permission. All
 * report logic comes from FrmYearReport, and getTB fixes the document type it works on to
 * TBType.DA.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.forms.FrmYearReport;

@Webform(module = "TPur", name = "采购年报统计", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmDAYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.DA;
    }

    /**
     * Leaves handling of funcCode to the inherited callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
