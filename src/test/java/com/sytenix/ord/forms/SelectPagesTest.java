/*
 * Checks the pickers and the cart page that lead into making documents. Each test inserts a master
 * row suffixed with KEY and then looks for the matching link or message in the HTML the picker
 * returns. Some tests delete the document they created, and the cart test puts the order entry
 * back to its normal non-shopping start.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/** The pickers and the cart page the document jobs pass through. */
class SelectPagesTest extends ProgramTest {
    /**
     * This is nanoTime modulo 10^8 written in upper-case base 36, so it is at most six characters.
     */
    private static final String KEY = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void requisitionIsMadeForTheDepartmentPicked() throws Exception {
        sql("insert into dept (CorpNo_,Code_,Name_) values (?,?,?)", CORP_NO, "D" + KEY, "部门" + KEY);
        String page = get("/forms/FrmTranFA.appendStep1");
        assertTrue(page.contains("FrmTranFA.appendHead?deptCode=D" + KEY), page);
        page = get("/forms/FrmTranFA.appendHead?deptCode=D" + KEY);
        // The new requisition number is taken as FA followed by at least six digits, and that
        // TranFAH row is deleted afterwards.
        Matcher m = Pattern.compile("FA\\d{6,}").matcher(page);
        assertTrue(m.find(), page);
        sql("delete from TranFAH where corp_no_=? and tb_no_=?", CORP_NO, m.group());
    }

    @Test
    void logisticsQuoteIsMadeForTheCarrierPicked() throws Exception {
        sql("insert into Logistics (CorpNo_,Code_,Name_) values (?,?,?)", CORP_NO, "L" + KEY, "物流" + KEY);
        String page = get("/forms/FrmLogisticsQuote.appendStep1");
        // group(1) is the href of the link whose text is this carrier. Its &amp; entities are
        // turned back into & before it is requested.
        Matcher m = Pattern.compile("href=\"(FrmLogisticsQuote\\.appendHead\\?logistics=[^\"]+)\">物流" + KEY).matcher(page);
        assertTrue(m.find(), page);
        page = get("/forms/" + m.group(1).replace("&amp;", "&"));
        assertTrue(page.contains("物流" + KEY), page);
        sql("delete from t_logistics_quote_h where CorpNo_=? and Logistics_=?", CORP_NO, "物流" + KEY);
    }

    @Test
    void paymentAsksForTheBank() throws Exception {
        sql("insert into bankinfo (CorpNo_,Code_,Name_) values (?,?,?)", CORP_NO, "B" + KEY, "银行" + KEY);
        // cusCode is set in the user's FrmMonitorOC.tradePay form buffer, and the
        // try-with-resources closes the buffer before payStep1 is posted.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, USER_CODE, "FrmMonitorOC.tradePay")) {
            buff.setValue("cusCode", "C" + KEY);
        }
        String page = post("/forms/FrmMonitorOC.payStep1", "checkBoxName", "OC" + KEY);
        assertTrue(page.contains("FrmMonitorOC.confirmPay?code=B" + KEY), page);
    }

    @Test
    void memberCardsOfTheCustomerAreOffered() throws Exception {
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, "V" + KEY, "C" + KEY, "会员" + KEY, "13800000003");
        String page = get("/forms/FrmMarketBE.selectVipCard?code=C" + KEY);
        // The card has Status_ 1 and belongs to customer C plus KEY, and its setCardNo link must
        // be offered.
        assertTrue(page.contains("FrmMarketBE.setCardNo?cardNo=V" + KEY), page);
    }

    @Test
    void unhandledComplaintsOfThePlanAreOffered() throws Exception {
        String sql = "insert into t_customer_complaint_h (corp_no_,tb_no_,cus_code_,plan_,handle_status_) values (?,?,?,?,?)";
        // Only KA has plan_ 1 and handle_status_ 0, so it alone must get an import link.
        sql(sql, CORP_NO, "KA" + KEY, "C" + KEY, 1, 0);
        sql(sql, CORP_NO, "KB" + KEY, "C" + KEY, 0, 0); // a return, not a replacement
        sql(sql, CORP_NO, "KC" + KEY, "C" + KEY, 1, 1); // handled already
        String page = get("/forms/TFrmTranOD.importKS?cusCode=C" + KEY);
        assertTrue(page.contains("TFrmTranOD.ksAppendBody?tbNo=KA" + KEY), page);
        assertFalse(page.contains("KB" + KEY) || page.contains("KC" + KEY), page);
    }

    @Test
    void anEmptyCartComesBackToTheCart() throws Exception {
        // The user's cart is cleared first so that the page reached is the empty-cart one.
        sql("delete from shoppingcart where CorpNo_=? and UserCode_=?", CORP_NO, USER_CODE);
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_) values (?,?,?,?,?,?)", CORP_NO,
                "C" + KEY, "购物客户", "购物客户", "CNY", "");
        get("/forms/TFrmTranOD.appendStep1?shopping=true");
        try {
            String page = get("/forms/TFrmTranOD.appendHead?code=C" + KEY);
            assertTrue(page.contains("购物车") && page.contains("您还没有往购物车里添加任何商品！"), page);
        } finally {
            get("/forms/TFrmTranOD.appendStep1"); // the next order is not taken from the cart
        }
    }
}
