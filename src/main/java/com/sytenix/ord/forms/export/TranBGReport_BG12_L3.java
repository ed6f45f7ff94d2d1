/*
 * Selects the BG12-L3 layout of the purchase return print in SimpleTranReport, written to the
 * given response.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.Lang;

import com.sytenix.ord.report.SimpleTranReport;

import jakarta.servlet.http.HttpServletResponse;

/** BG12-L3: 进货退回单. */
public class TranBGReport_BG12_L3 extends SimpleTranReport {

    public TranBGReport_BG12_L3(HttpServletResponse response) {
        super(response, "BG12-L3", Lang.as("进货退回单"), true);
    }
}
