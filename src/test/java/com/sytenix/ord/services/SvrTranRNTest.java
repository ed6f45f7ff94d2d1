/*
 * Drives a purchase receipt through appendHead, modify, download and updateStatus. A draft without
 * lines is refused when set to take effect, but it can be voided. The second test checks that
 * updateFlowH_B on a voided receipt fails and leaves its status at -1. Both tests delete the
 * receipt header in finally.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrTranRNTest extends ProgramTest {

    @Test
    void receiptIsCreatedChangedAndVoided() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("sup_code_", "S01");
        DataSet out = service("SvrTranRN.appendHead", dataIn);
        assertTrue(out.isOk(), out.message());
        String tbNo = out.head().getString("tb_no_");
        try {
            DataSet change = new DataSet();
            // modify is sent the full head, including sup_code_, alongside the changed remark and
            // manage number.
            change.head().setValue("tb_no_", tbNo).setValue("tb_date_", "2026-01-05").setValue("sup_code_", "S01")
                    .setValue("remark_", "试收").setValue("manage_no_", "260105");
            assertTrue(service("SvrTranRN.modify", change).isOk());

            DataSet key = new DataSet();
            key.head().setValue("tb_no_", tbNo);
            DataSet head = service("SvrTranRN.download", key);
            assertTrue(head.isOk(), head.message());
            assertEquals("试收", head.head().getString("remark_"));
            assertEquals("260105", head.head().getString("manage_no_"));

            // a draft without lines cannot take effect
            key.head().setValue("status_", 1);
            DataSet effect = service("SvrTranRN.updateStatus", key);
            assertFalse(effect.isOk());
            // Voiding the same draft is allowed even though making it take effect was not.
            key.head().setValue("status_", -1);
            assertTrue(service("SvrTranRN.updateStatus", key).isOk());
            // The key still carries status_ -1, and download reads the receipt by tb_no_.
            assertEquals(-1, service("SvrTranRN.download", key).head().getInt("status_"));
        } finally {
            sql("delete from t_pur_receipth where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
        }
    }

    @Test
    void voidedReceiptIsNotWithdrawnToDraft() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("sup_code_", "S01");
        // The void status is set on the key, so the same head serves both updateStatus and
        // updateFlowH_B.
        String tbNo = service("SvrTranRN.appendHead", dataIn).head().getString("tb_no_");
        try {
            DataSet key = new DataSet();
            key.head().setValue("tb_no_", tbNo).setValue("status_", -1);
            assertTrue(service("SvrTranRN.updateStatus", key).isOk());
            // a stale sign-off page withdraws the voided receipt
            assertFalse(service("SvrTranRN.updateFlowH_B", key).isOk());
            // The receipt stays voided after the refused withdrawal.
            assertEquals(-1, service("SvrTranRN.download", key).head().getInt("status_"));
        } finally {
            sql("delete from t_pur_receipth where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
        }
    }
}
