package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;

/**
 * Lot numbers of the lines of a retail document (see LotNoPage).
 */
@Component
@Scope("prototype")
public class LotNo_BE extends LotNoBase {

    /**
     * Opens the lot page on the lines in table TranB1B of document tbNo; status is passed on
     * unchanged.
     */
    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        return LotNoPage.show(form, "TranB1B", tbNo, status, "零售单批号");
    }
}
