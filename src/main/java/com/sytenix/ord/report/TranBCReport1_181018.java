/*
 * Prints BC106-L2 through SimpleTranReport with the price and amount columns, on the 216 by 140
 * page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;

import jakarta.servlet.http.HttpServletResponse;

/** BC106-L2: 订单交易单. */
public class TranBCReport1_181018 extends SimpleTranReport {

    public TranBCReport1_181018(HttpServletResponse response) {
        super(response, "BC106-L2", Lang.as("订单交易单"), true);
    }
}
