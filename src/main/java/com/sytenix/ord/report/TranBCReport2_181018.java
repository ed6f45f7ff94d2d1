/*
 * Prints BC107-L2 with prices on the 216 by 140 page, under the same title as BC106-L2.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC107-L2: 订单交易单. */
public class TranBCReport2_181018 extends SimpleTranReport {

    public TranBCReport2_181018(HttpServletResponse response) {
        super(response, "BC107-L2", Lang.as("订单交易单"), true);
    }
}
