/*
 * Takes a coupon through append, search, download and modify of its lines, then delete, and checks
 * that an empty begin date is refused. coupon builds a complete coupon head with a given remark,
 * and head builds a head holding a single field for lookups.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrCouponTest extends ProgramTest {

    /**
     * The remark is the only per-run value, and search by SearchText_ uses it to find exactly this
     * coupon.
     */
    static DataSet coupon(String remark) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Class_", "couponTest`1").setValue("Subject_", "满减券").setValue("Num_", 2)
                .setValue("BeginDate_", "2026-01-01").setValue("EndDate_", "2026-12-31").setValue("Remark_", remark);
        return dataIn;
    }

    static DataSet head(String field, Object value) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue(field, value);
        return dataIn;
    }

    @Test
    void createSearchAndDelete() throws Exception {
        String remark = "T" + System.nanoTime();
        DataSet out = service("SvrCoupon.append", coupon(remark));
        assertTrue(out.isOk(), out.message());
        String code = out.head().getString("Code_");
        // Generated coupon codes are expected to start with YH.
        assertTrue(code.startsWith("YH"), code);

        DataSet found = service("SvrCoupon.search", head("SearchText_", remark));
        assertEquals(1, found.size());
        assertEquals(code, found.getString("Code_"));
        // A newly appended coupon has status 0.
        assertEquals(0, found.getInt("Status_"));

        // Download returns the coupon's lines; appending one line and passing the set to modify
        // saves it, so the next download counts 1.
        DataSet lines = service("SvrCoupon.download", head("Code_", code));
        lines.append().setValue("CusCode_", "C1");
        DataSet saved = service("SvrCoupon.modify", lines);
        assertTrue(saved.isOk(), saved.message());
        assertEquals(1, service("SvrCoupon.download", head("Code_", code)).size());

        assertTrue(service("SvrCoupon.delete", head("Code_", code)).isOk());
        assertEquals(0, service("SvrCoupon.search", head("SearchText_", remark)).size());
        // sql returns the number of rows deleted, and 0 shows that SvrCoupon.delete already
        // removed the coupon's lines along with the coupon.
        assertEquals(0, sql("delete from t_coupon_b where CorpNo_=? and Code_=?", CORP_NO, code));
    }

    @Test
    void createWithoutBeginDateIsRefused() throws Exception {
        DataSet dataIn = coupon("x");
        // An empty string counts as a missing begin date.
        dataIn.head().setValue("BeginDate_", "");
        DataSet out = service("SvrCoupon.append", dataIn);
        assertFalse(out.isOk());
        assertEquals("生效时间不允许为空", out.message());
    }
}
