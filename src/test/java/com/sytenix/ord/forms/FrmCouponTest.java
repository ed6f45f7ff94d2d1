/*
 * Walks one coupon through the coupon pages in order. It is appended, found, refused publication
 * without customers, given a customer, published, revoked, deleted, and then no longer found. The
 * remark holds a clock value, so the searches find only this run's coupon.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmCouponTest extends ProgramTest {

    @Test
    void createFindAndDelete() throws Exception {
        String remark = "F" + System.nanoTime();
        String page = get("/forms/FrmCoupon.append");
        // The blank form must offer the combination coupon type posted next.
        assertTrue(page.contains("form=\"append\" name=\"opera\"") && page.contains("couponCombination`1"), page);
        page = post("/forms/FrmCoupon.append", "opera", "保存", "submit", "submit", "Class_", "couponCombination`1",
                "BeginDate_", "2026-01-01", "EndDate_", "2026-12-31", "Num_", "3", "Remark_", remark);
        // The new coupon's code is read from the page as YH followed by word characters; every
        // later step addresses the coupon by it.
        Matcher m = Pattern.compile("(YH\\w+)").matcher(page);
        assertTrue(m.find(), page);
        String code = m.group(1);
        assertTrue(page.contains("组合赠送优惠券"), page);

        // The date range covers the begin date saved above, and Status_ -2 is passed as the status
        // filter.
        page = post("/forms/FrmCoupon", "submit", "1", "SearchText_", remark, "BeginDateFrom", "2026-01-01",
                "BeginDateTo", "2026-12-31", "Status_", "-2");
        assertTrue(page.contains(code), page);

        page = get("/forms/FrmCoupon.updateFnl?fnl=true&code=" + code);
        assertTrue(page.contains("请先增加可使用此优惠券的下游客户"), page);
        // Adding customer C1 is what lets the next publish succeed; the published page then lists
        // C1.
        page = post("/forms/FrmCoupon.appendCus", "code", code, "checkBoxName", "C1`");
        assertTrue(page.contains("添加成功"), page);
        page = get("/forms/FrmCoupon.updateFnl?fnl=true&code=" + code);
        assertTrue(page.contains("优惠券已生效") && page.contains("C1"), page);
        page = get("/forms/FrmCoupon.updateFnl?fnl=false&code=" + code);
        assertTrue(page.contains("优惠券已撤销"), page);

        page = get("/forms/FrmCoupon.delete?code=" + code);
        assertTrue(page.contains("优惠券已删除"), page);
        page = post("/forms/FrmCoupon", "submit", "1", "SearchText_", remark);
        assertFalse(page.contains(code), page);
    }

    @Test
    void createWithoutBeginDateShowsMessage() throws Exception {
        // Only the begin date is empty, so the message names that field.
        String page = post("/forms/FrmCoupon.append", "opera", "save", "submit", "1", "Class_", "couponCombination`1",
                "BeginDate_", "", "EndDate_", "2026-12-31", "Num_", "1");
        assertTrue(page.contains("生效时间不允许为空"), page);
    }
}
