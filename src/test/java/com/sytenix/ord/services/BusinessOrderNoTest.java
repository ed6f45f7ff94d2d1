/*
 * Checks the number that SvrBusinessOrder.appendHead gives a flow built from a newly inserted
 * template: BN, twelve digits and four uppercase hex digits. The issued number and the template
 * are both deleted afterwards.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SpringBean;

/** A cross-corp business flow gets its number from its template (SvrBusinessOrder.appendHead). */
class BusinessOrderNoTest extends ProgramTest {

    @Test
    void numberIsBNTimeAndFourHexDigits() throws Exception {
        // The template code varies between runs because of the clock suffix.
        String code = "T" + System.nanoTime() % 100000000;
        sql("insert into p_business_template_h (corp_no_,code_,name_,bus_type_) values (?,?,'测试模版',0)", CORP_NO, code);
        try {
            String orderNo = SpringBean.get(SvrBusinessOrder.class)
                    .appendHead(handle(), DataRow.of("business_code_", code)).getString("order_no_");
            assertTrue(orderNo.matches("BN[0-9]{12}[0-9A-F]{4}"), orderNo);
            // The issued number is recorded in p_business_order_no, so it is removed here.
            sql("delete from p_business_order_no where order_no_=?", orderNo);
        } finally {
            // The template is deleted even if the assertion fails.
            sql("delete from p_business_template_h where corp_no_=? and code_=?", CORP_NO, code);
        }
    }
}
