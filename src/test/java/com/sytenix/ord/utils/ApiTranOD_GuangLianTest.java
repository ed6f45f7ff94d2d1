/*
 * Checks the tranod.checkCusCode service. A customer code just inserted into cusinfo gives result
 * true, and the same code with an X appended gives false. The @AfterEach hook deletes the customer
 * even when an assertion fails.
 */
package com.sytenix.ord.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class ApiTranOD_GuangLianTest extends ProgramTest {
    /**
     * The time tail makes the code unique to each run.
     */
    private final String cusCode = "G" + (System.nanoTime() % 100000000);

    @Test
    void checkCusCodeThroughTheService() throws Exception {
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,?,'glian')", CORP_NO, cusCode);
        DataSet in = new DataSet();
        in.head().setValue("CusCode_", cusCode);
        assertTrue(service("tranod.checkCusCode", in).head().getBoolean("result"));
        in.head().setValue("CusCode_", cusCode + "X");
        assertFalse(service("tranod.checkCusCode", in).head().getBoolean("result"));
    }

    @AfterEach
    void cleanUp() {
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cusCode);
    }
}
