/*
 * Prints OD25-A4 through SimpleTranReport with prices, on the 210 by 297 page that the A4 suffix
 * selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** OD25-A4: 送货单. */
public class TranOD25_A4_Report extends SimpleTranReport {

    public TranOD25_A4_Report(HttpServletResponse response) {
        super(response, "OD25-A4", Lang.as("送货单"), true);
    }
}
