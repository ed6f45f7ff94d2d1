/*
 * Checks that GetPickingNo counts up from 1 separately for each type, after clearing that type's
 * rows in picknodate.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class GetPickingNoTest extends ProgramTest {

    @Test
    void numbersStartAtOneEachDayAndType() {
        // Without this clearing, an earlier run on the same day would shift the counts.
        sql("delete from picknodate where CorpNo_=? and TB_ in ('T1','T2')", CORP_NO);
        assertEquals(1, new GetPickingNo(handle(), "T1").build());
        assertEquals(2, new GetPickingNo(handle(), "T1").build());
        assertEquals(1, new GetPickingNo(handle(), "T2").build());
        sql("delete from picknodate where CorpNo_=? and TB_ in ('T1','T2')", CORP_NO);
    }
}
