/*
 * Prints BC141-L2 through SimpleTranReport with the price and amount columns, on the 216 by 140
 * page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC141-L2: 减薪单. */
public class TranBC141_L2_Report extends SimpleTranReport {

    public TranBC141_L2_Report(HttpServletResponse response) {
        super(response, "BC141-L2", Lang.as("减薪单"), true);
    }
}
