/*
 * Runs TAppTaskVipCard.carryForwardVip twice after seeding card VIPT01 with last month's opening
 * of 10, 90 added and an end of 100. It then expects exactly one row for this month, opening and
 * ending at 100. The second run checks that carrying forward again adds no duplicate row.
 */
package com.sytenix.retail.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;

class TAppTaskVipCardTest extends ProgramTest {

    @Test
    void carryForwardOpensThisMonthWithLastMonthsEnd() throws Exception {
        String prior = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String now = new Datetime().getYearMonth();
        // The card code is fixed, so rows left by an earlier run are deleted before seeding.
        sql("delete from vipamount where CorpNo_=? and CardNo_='VIPT01'", CORP_NO);
        sql("insert into vipamount (CorpNo_,CardNo_,YM_,InitAmount_,AddAmount_,EndAmount_) values (?,'VIPT01',?,10,90,100)",
                CORP_NO, prior);
        for (int i = 0; i < 2; i++)
            assertTrue(service("TAppTaskVipCard.carryForwardVip", new DataSet()).isOk());
        MysqlQuery ds = new MysqlQuery(handle());
        ds.add("select * from vipamount where CorpNo_='%s' and CardNo_='VIPT01' and YM_=%s", CORP_NO, now);
        ds.openReadonly();
        assertEquals(1, ds.size());
        assertEquals(100, ds.getDouble("InitAmount_"));
        assertEquals(100, ds.getDouble("EndAmount_"));
        sql("delete from vipamount where CorpNo_=? and CardNo_='VIPT01'", CORP_NO);
    }
}
