/*
 * Prints OD37-A4 through SimpleTranReport with prices, on the 210 by 297 page that the A4 suffix
 * selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** OD37-A4: 出库单. */
public class TranOD37_A4_Report extends SimpleTranReport {

    public TranOD37_A4_Report(HttpServletResponse response) {
        super(response, "OD37-A4", Lang.as("出库单"), true);
    }
}
