/*
 * Prints BC113-L3 through SimpleTranReport without price columns, on the 216 by 93 page that the
 * L3 suffix selects.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC113-L3: 盘点差异表, without prices. */
public class TranBC113_L3_Report extends SimpleTranReport {

    public TranBC113_L3_Report(HttpServletResponse response) {
        super(response, "BC113-L3", Lang.as("盘点差异表"), false);
    }
}
