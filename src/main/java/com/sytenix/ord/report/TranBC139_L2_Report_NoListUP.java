/*
 * Prints BC139-L2 through SimpleTranReport without price columns or amount total, on the 216 by
 * 140 page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC139-L2: 借货退货单, without prices. */
public class TranBC139_L2_Report_NoListUP extends SimpleTranReport {

    public TranBC139_L2_Report_NoListUP(HttpServletResponse response) {
        super(response, "BC139-L2", Lang.as("借货退货单"), false);
    }
}
