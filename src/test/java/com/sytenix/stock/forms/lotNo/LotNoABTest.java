/*
 * Seeds one lot under two receipts, holding 5 and 7 of the same part. It calls
 * LotNo_AB.updateNum_Status for the first receipt with 5 and -1, then reads the lot's rows by
 * receipt number. The first receipt's row must drop to 0 and the second must keep 7.
 */
package com.sytenix.stock.forms.lotNo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;

class LotNoABTest extends ProgramTest {

    /** A lot brought in by two receipts: moving one receipt's stock leaves the other receipt's row alone. */
    @Test
    void updateMovesOnlyTheReceiptsOwnLot() {
        String n = String.valueOf(System.nanoTime() % 100000000L);
        String lot = "LT" + n, part = "LTP" + n;
        sql("insert into t_lotno_detail (CorpNo_,LotNo_,TBNo_,PartCode_,Num_) values (?,?,?,?,5),(?,?,?,?,7)",
                CORP_NO, lot, "AB1" + n, part, CORP_NO, lot, "AB2" + n, part);
        try {
            Application.getBean(handle(), LotNo_AB.class).updateNum_Status("AB1" + n, lot, part, 5, -1);
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select TBNo_,Num_ from t_lotno_detail where CorpNo_='%s' and LotNo_='%s' order by TBNo_",
                    CORP_NO, lot);
            query.openReadonly();
            assertEquals(0, query.getDouble("Num_"));
            // Rows are ordered by TBNo_, so the AB1 receipt that was updated comes first and the
            // AB2 row second.
            query.next();
            assertEquals(7, query.getDouble("Num_"));
        } finally {
            sql("delete from t_lotno_detail where CorpNo_=? and LotNo_=?", CORP_NO, lot);
        }
    }
}
