/*
 * Selects the BG13-L1 layout of the purchase return print in SimpleTranReport, written to the
 * given response.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.Lang;

import com.sytenix.ord.report.SimpleTranReport;

import jakarta.servlet.http.HttpServletResponse;

/** BG13-L1: 进货退回单. */
public class TranBGReport_BG13_L1 extends SimpleTranReport {

    public TranBGReport_BG13_L1(HttpServletResponse response) {
        super(response, "BG13-L1", Lang.as("进货退回单"), true);
    }
}
