/*
 * Fetches the customer and user info pages for an existing code and for NOSUCH, and checks each
 * shows the record or a not-found message naming the code.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

/** The customer and user pages the report and document pages link to (CusInfo?code=, UserInfo?code=). */
class PartnerInfoPagesTest extends ProgramTest {

    @Test
    void customerAndUserPagesShowTheRecordOrSayItIsMissing() throws Exception {
        String cus = get("/forms/CusInfo?code=C100002&url=TSchCurrentSale05");
        // Besides the customer's name, the page must carry the url parameter it was opened with.
        assertTrue(cus.contains("示范客户贸易有限公司") && cus.contains("TSchCurrentSale05"), cus);
        String user = get("/forms/UserInfo?code=" + USER_CODE);
        assertTrue(user.contains("管理员") && user.contains(USER_CODE), user);
        assertTrue(get("/forms/CusInfo?code=NOSUCH").contains("客户 NOSUCH 不存在"));
        assertTrue(get("/forms/UserInfo?code=NOSUCH").contains("用户 NOSUCH 不存在"));
    }
}
