/*
 * Inserts a commission rate row under corp 900009 and checks that download through the test corp
 * does not succeed for that product and date. The row is removed in finally.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

/** The commission rates of products by their effective date. */
class SvrSetPartScaleTest extends ProgramTest {

    @Test
    void downloadFindsNoRateOfAnotherCorp() throws Exception {
        // A part code from nanoTime keeps each run's row separate.
        String part = "PS" + (System.nanoTime() % 100000000);
        sql("insert into part_level_scale_detail (CorpNo_,PartCode_,EffectDate_,LevelScale1_) values (?,?,?,0.5)",
                "900009", part, "2026-03-01");
        try {
            DataSet in = new DataSet();
            in.head().setValue("PartCode_", part).setValue("EffectDate_", "2026-03-01");
            DataSet out = service("SvrSetPartScale.download", in);
            // The reply JSON is the failure message if the call unexpectedly succeeds.
            assertFalse(out.isOk(), out.json());
        } finally {
            sql("delete from part_level_scale_detail where CorpNo_=? and PartCode_=?", "900009", part);
        }
    }
}
