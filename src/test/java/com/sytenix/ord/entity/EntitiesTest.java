/*
 * Exercises the module's database entities through the cerc ADO helpers. One test opens every
 * Table-annotated CustomEntity bean of the ord and retail entity packages with no filter. The
 * other clears, inserts and rereads a coupon by its code.
 */
package com.sytenix.ord.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

class EntitiesTest extends ProgramTest {

    @Test
    void everyEntityOfTheModuleReadsItsTable() {
        int count = 0;
        for (CustomEntity bean : SpringBean.context().getBeansOfType(CustomEntity.class).values()) {
            String pkg = bean.getClass().getPackageName();
            // Beans of any other package, including other modules' entities, are skipped and not
            // counted.
            if (!pkg.equals("com.sytenix.ord.entity") && !pkg.equals("com.sytenix.retail.entity"))
                continue;
            // A bean without a Table annotation has no table to read, so it is passed over and not
            // counted.
            if (bean.getClass().getAnnotation(jakarta.persistence.Table.class) == null)
                continue;
            // The empty where clause reads the whole table, and size() makes the read happen, so a
            // missing table or column fails here.
            EntityMany.open(handle(), bean.getClass(), where -> {
            }).size();
            count++;
        }
        // 45 is a floor rather than an exact count, so new entities keep the test passing while
        // losing many of them fails it; the message reports the number reached.
        assertTrue(count >= 45, "entities read: " + count);
    }

    @Test
    void aCouponIsWrittenAndReadBack() {
        // Removing any row already under code CPT001 lets the test rerun without hitting a
        // duplicate.
        EntityMany.open(handle(), Coupon.class, where -> where.eq("Code_", "CPT001")).deleteAll();
        EntityMany.open(handle(), Coupon.class, where -> where.eq("Code_", "CPT001")).insert(item -> {
            item.setCorpNo_(Integer.valueOf(CORP_NO));
            item.setCode_("CPT001");
            item.setBarcode_("BCPT001");
            item.setEndDate_(new Datetime().inc(Datetime.DateType.Day, 7));
            item.setAmount_(5.5);
            item.setStatus_(0);
            item.setAppUser_(USER_CODE);
            item.setAppDate_(new Datetime());
        });
        Coupon coupon = EntityOne.open(handle(), Coupon.class, where -> where.eq("Code_", "CPT001")).get();
        // UID_ is not set by the insert above, so a non-null value shows it was filled in when the
        // row was written.
        assertNotNull(coupon.getUID_());
        assertEquals(5.5, coupon.getAmount_());
        assertEquals("BCPT001", coupon.getBarcode_());
    }
}
