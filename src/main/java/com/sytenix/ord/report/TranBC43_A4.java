/*
 * Prints BC43-A4 with prices on the 210 by 297 page, under the same title as BC42-A4.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC43-A4: 销售出库通知单. */
public class TranBC43_A4 extends SimpleTranReport {

    public TranBC43_A4(HttpServletResponse response) {
        super(response, "BC43-A4", Lang.as("销售出库通知单"), true);
    }
}
