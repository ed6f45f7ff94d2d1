/*
 * Declares the retail scan page, listed in the TRetail module, as a barcode-collection form. Its
 * only specifics are the document type BE and its translated title; everything else comes from the
 * shared form class.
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

@Webform(module = "TRetail", name = "零售扫描", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TWebTranBE extends TFrmBarcodeCollection {

    @Override
    public String getTB() {
        // Returns the name of the BE constant as text rather than the enum value itself.
        return TBType.BE.name();
    }

    @Override
    public String getTBName() {
        return Lang.as("零售扫描");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
