/*
 * Prints OD26-L2 through SimpleTranReport with the price and amount columns, on the 216 by 140
 * page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** OD26-L2: 订货单. */
public class TranOD26_L2_Report extends SimpleTranReport {

    public TranOD26_L2_Report(HttpServletResponse response) {
        super(response, "OD26-L2", Lang.as("订货单"), true);
    }
}
