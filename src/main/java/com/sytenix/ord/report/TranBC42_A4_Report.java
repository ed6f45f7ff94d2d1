/*
 * Prints BC42-A4 through SimpleTranReport with prices, on the 210 by 297 page that the A4 suffix
 * selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC42-A4: 销售出库通知单. */
public class TranBC42_A4_Report extends SimpleTranReport {

    public TranBC42_A4_Report(HttpServletResponse response) {
        super(response, "BC42-A4", Lang.as("销售出库通知单"), true);
    }
}
