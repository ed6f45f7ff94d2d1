/*
 * Declares the order scan page as a barcode-collection form. Its only specifics are the document
 * type OD and its translated title; everything else comes from the shared form class.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Webform(module = "TOrd", name = "订单扫描", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TWebTranOD extends TFrmBarcodeCollection {

    @Override
    public String getTB() {
        // Returns the name of the OD constant as text rather than the enum value itself.
        return TBType.OD.name();
    }

    @Override
    public String getTBName() {
        return Lang.as("订单扫描");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
