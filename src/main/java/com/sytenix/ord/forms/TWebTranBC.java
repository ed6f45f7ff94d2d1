/*
 * Declares the wholesale scan page as a barcode-collection form. Its only specifics are the
 * document type BC and its translated title; the shared form class supplies the rest.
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

@Webform(module = "TOrd", name = "批发扫描", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TWebTranBC extends TFrmBarcodeCollection {

    @Override
    public String getTB() {
        // Returns the name of the BC constant as text rather than the enum value itself.
        return TBType.BC.name();
    }

    @Override
    public String getTBName() {
        return Lang.as("批发扫描");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
