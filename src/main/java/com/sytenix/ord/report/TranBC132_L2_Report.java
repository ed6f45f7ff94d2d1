/*
 * Prints BC132-L2 through SimpleTranReport with the price and amount columns, on the 216 by 140
 * page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC132-L2: 试作入库. */
public class TranBC132_L2_Report extends SimpleTranReport {

    public TranBC132_L2_Report(HttpServletResponse response) {
        super(response, "BC132-L2", Lang.as("试作入库"), true);
    }
}
