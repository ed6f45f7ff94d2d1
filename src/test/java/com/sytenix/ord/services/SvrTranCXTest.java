package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

/** The lines of a customer inquiry (CX). */
class SvrTranCXTest extends ProgramTest {

    /**
     * A null it_ asks appendBody to assign the next line number itself.
     */
    private static DataSet line(String tbNo, Object it) {
        DataSet in = new DataSet();
        in.head().setValue("tb_no_", tbNo).setValue("it_", it);
        return in;
    }

    @Test
    void lineAddedAfterADeletedOneTakesANewNumber() throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("cus_code_", "CXT01");
        DataSet head = service("SvrTranCX.appendHead", in);
        assertTrue(head.isOk(), head.message());
        String tbNo = head.head().getString("tb_no_");
        try {
            assertTrue(service("SvrTranCX.appendBody", line(tbNo, null)).isOk());
            assertTrue(service("SvrTranCX.appendBody", line(tbNo, null)).isOk());
            assertTrue(service("SvrTranCX.deleteBody", line(tbNo, 1)).isOk());
            DataSet out = service("SvrTranCX.appendBody", line(tbNo, null));
            assertTrue(out.isOk(), out.message());
            // After the delete one line (2) remains, so 3 is neither the freed 1 nor the line
            // count plus one (2).
            assertEquals(3, out.head().getInt("it_"));
        } finally {
            // Lines are deleted before their header.
            sql("delete from trancxb where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
            sql("delete from trancxh where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
        }
    }
}
