package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;

/**
 * Lot numbers of the lines of a sales document: the page choosing them (see LotNoPage).
 */
@Component
@Scope("prototype")
public class LotNo_BC {
    private boolean appointLotNo;

    /** Whether the user picks the lots himself (otherwise the oldest lots are taken). */
    public LotNo_BC setAppointLotNo(boolean appointLotNo) {
        this.appointLotNo = appointLotNo;
        return this;
    }

    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        return LotNoPage.show(form, "TranB1B", tbNo, status, "销售单批号");
    }
}
