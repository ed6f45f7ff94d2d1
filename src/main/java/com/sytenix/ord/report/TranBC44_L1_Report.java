/*
 * Prints BC44-L1 through SimpleTranReport with prices, on the 216 by 279 page that the L1 suffix
 * selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC44-L1: 出货通知单. */
public class TranBC44_L1_Report extends SimpleTranReport {

    public TranBC44_L1_Report(HttpServletResponse response) {
        super(response, "BC44-L1", Lang.as("出货通知单"), true);
    }
}
