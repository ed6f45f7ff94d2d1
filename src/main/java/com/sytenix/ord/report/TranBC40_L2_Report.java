/*
 * Prints BC40-L2 through SimpleTranReport with the price and amount columns, on the 216 by 140
 * page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC40-L2: 业务费用单. */
public class TranBC40_L2_Report extends SimpleTranReport {

    public TranBC40_L2_Report(HttpServletResponse response) {
        super(response, "BC40-L2", Lang.as("业务费用单"), true);
    }
}
