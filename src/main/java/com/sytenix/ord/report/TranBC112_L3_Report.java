/*
 * Prints BC112-L3 through SimpleTranReport without price columns, on the 216 by 93 page that the
 * L3 suffix selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC112-L3: 盘点明细表, without prices. */
public class TranBC112_L3_Report extends SimpleTranReport {

    public TranBC112_L3_Report(HttpServletResponse response) {
        super(response, "BC112-L3", Lang.as("盘点明细表"), false);
    }
}
