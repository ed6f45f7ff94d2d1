/*
 * Appends a production work order, downloads it to check its group fields, quantity and status 0,
 * then voids it twice and expects the second void to be refused. The finally block deletes the
 * order by the tb_no_ the service generated.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrProductionWorkOrderTest extends ProgramTest {

    @Test
    void appendedOrderKeepsItsGroupFieldsAndCanBeVoidedOnce() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("cus_code_", "C01").setValue("num_", 120).setValue("sr_safety_", "CE")
                .setValue("pr_foam_", "EPE");
        DataSet out = service("SvrProductionWorkOrder.append", dataIn);
        assertTrue(out.isOk(), out.message());
        // tb_no_ is generated by append and is the key for every later call.
        String tbNo = out.head().getString("tb_no_");
        try {
            DataSet key = new DataSet();
            key.head().setValue("tb_no_", tbNo);
            DataSet head = service("SvrProductionWorkOrder.download", key);
            assertTrue(head.isOk(), head.message());
            assertEquals("CE", head.head().getString("sr_safety_"));
            assertEquals("EPE", head.head().getString("pr_foam_"));
            assertEquals(120, head.head().getDouble("num_"));
            assertEquals(0, head.head().getInt("status_"));

            // Status -1 voids the order; the same key is sent twice.
            key.head().setValue("status_", -1);
            assertTrue(service("SvrProductionWorkOrder.updateStatus", key).isOk());
            // A second void of an already voided order is refused with a fixed message.
            DataSet again = service("SvrProductionWorkOrder.updateStatus", key);
            assertFalse(again.isOk());
            assertEquals("该单据已经作废，不允许重复作废", again.message());
        } finally {
            sql("delete from t_production_work_order where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
        }
    }
}
