/*
 * Drives the scheduled AutoCheckTradeMall job over hand-made trade-mall rows and checks how it
 * moves a retail web order between customer corps. Each test inserts an order head in TranOCH, its
 * offers in TradeMall and its queue entry in tradequeue. It then runs the job once through the
 * Spring context and reads the rows back with open. The tbNo and area fields are fresh for each
 * test instance, and cleanUp deletes the rows keyed by them after each test, including the logs
 * and user messages the job writes.
 */
package com.sytenix.ord.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.utils.TranOCLevels;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * In these tests an offer's Status_ is 0 while open, 1 once accepted and 3 when closed or refused.
 */
class AutoCheckTradeMallTest extends ProgramTest {
    private final String tbNo = "OC" + System.currentTimeMillis();
    /**
     * Serves both as the city of the order and as the customer code in cusinfo, so the level-1
     * customer sits in the same city as the order.
     */
    private final String area = "A" + (System.nanoTime() % 1000000);

    /**
     * Formats the arguments into the SQL text instead of binding them, so a literal percent sign
     * in a pattern must be written as %%.
     */
    private MysqlQuery open(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add(sql, args);
        query.openReadonly();
        return query;
    }

    @Test
    void expiredOfferMovesToTheNextLevel() {
        // an effective retail web order whose acceptance deadline has passed, offered at level 0 to a
        // customer corp that did not answer; a customer of level 1 in the same city can take it
        sql("insert into TranOCH (CorpNo_,TBNo_,Status_,IsBE_,DeadLine_,Area1_,Area2_,AppUser_,TOriAmount_)"
                + " values (?,?,1,1,?,?,?,?,100)", CORP_NO, tbNo, new Datetime().inc(Datetime.DateType.Hour, -1)
                .toString(), area, area, USER_CODE);
        // The open level-0 offer to corp 100009, together with the queue entry at status 0 and a
        // deadline an hour past, gives the job a timed-out offer to escalate.
        sql("insert into TradeMall (SupCorpNo_,CorpNo_,TBNo_,Status_,AreaLevel_) values (?,'100009',?,0,0)",
                CORP_NO, tbNo);
        sql("insert into tradequeue (CorpNo_,TBNo_,AreaLevel_,Status_,ProxyType_) values (?,?,0,0,0)", CORP_NO,
                tbNo);
        // A customer of area level 1 in the same city whose VineCorp_ is CORP_NO, so the new offer
        // is expected to go to CORP_NO.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_,AreaLevel_,Area1_,Area2_)"
                + " values (?,?,'dc',?,1,?,?)", CORP_NO, area, CORP_NO, area, area);

        SpringBean.get(AutoCheckTradeMall.class).run();

        // The job closes the old queue entry with status 3 and the timeout remark, then appends an
        // open entry one level up; ordering by UID_ puts them in that order.
        MysqlQuery queue = open("select * from tradequeue where TBNo_='%s' order by UID_", tbNo);
        assertEquals(2, queue.size());
        assertEquals(3, queue.getInt("Status_"));
        assertEquals("网单超时无人接收", queue.getString("Remark_"));
        queue.next();
        assertEquals(0, queue.getInt("Status_"));
        assertEquals(1, queue.getInt("AreaLevel_"));

        MysqlQuery mall = open("select * from TradeMall where TBNo_='%s' order by UID_", tbNo);
        assertEquals(2, mall.size());
        assertEquals(3, mall.getInt("Status_"));
        mall.next();
        assertEquals(CORP_NO, mall.getString("CorpNo_"));
        assertEquals(0, mall.getInt("Status_"));
        assertEquals(1, mall.getInt("AreaLevel_"));

        // The first log is the customer timeout, a supplier dispatch log must also be present, and
        // the deadline must have moved into the future for the new offer.
        MysqlQuery logs = open("select Status_ from tranoclogs where TBNo_='%s' order by UID_", tbNo);
        assertEquals(TranOCLevels.cus_timeout.ordinal(), logs.getInt("Status_"));
        assertTrue(logs.locate("Status_", TranOCLevels.sup_dispatch.ordinal()));
        assertTrue(open("select DeadLine_ from TranOCH where TBNo_='%s'", tbNo).getDatetime("DeadLine_")
                .after(new Datetime()));
        // The doubled percent signs become literal wildcards once the query formats the order
        // number into the pattern.
        assertTrue(open("select * from t_user_message where Subject_ like '%%%s%%'", tbNo).size() > 0);
    }

    @Test
    void acceptedOfferIsNotReassignedByALaterRefusal() {
        // an order given to one named customer: the first offer was accepted, a later one refused
        sql("insert into TranOCH (CorpNo_,TBNo_,Status_,IsBE_,DeadLine_,Area1_,Area2_,AppUser_,TOriAmount_)"
                + " values (?,?,1,1,?,?,?,?,100)", CORP_NO, tbNo, new Datetime().inc(Datetime.DateType.Hour, 1)
                .toString(), area, area, USER_CODE);
        // With ProxyType_ 1 and one accepted offer, the refusal by 100010 must not start a new
        // round, so the queue keeps one entry and it ends at status 1.
        sql("insert into TradeMall (SupCorpNo_,CorpNo_,TBNo_,Status_,AreaLevel_) values (?,'100009',?,1,0)",
                CORP_NO, tbNo);
        sql("insert into TradeMall (SupCorpNo_,CorpNo_,TBNo_,Status_,AreaLevel_) values (?,'100010',?,3,0)",
                CORP_NO, tbNo);
        sql("insert into tradequeue (CorpNo_,TBNo_,AreaLevel_,Status_,ProxyType_) values (?,?,0,0,1)", CORP_NO,
                tbNo);

        SpringBean.get(AutoCheckTradeMall.class).run();

        MysqlQuery queue = open("select * from tradequeue where TBNo_='%s' order by UID_", tbNo);
        assertEquals(1, queue.size());
        assertEquals(1, queue.getInt("Status_"));
    }

    @Test
    void refusalFallsBackWhenTheAssignedCorpHasNoUser() {
        // the named customer refused; the corp assigned to take such orders is a customer without any user
        String assigned = "N" + area;
        sql("insert into TranOCH (CorpNo_,TBNo_,Status_,IsBE_,DeadLine_,Area1_,Area2_,AppUser_,TOriAmount_)"
                + " values (?,?,1,1,?,?,?,?,100)", CORP_NO, tbNo, new Datetime().inc(Datetime.DateType.Hour, 1)
                .toString(), area, area, USER_CODE);
        sql("insert into TradeMall (SupCorpNo_,CorpNo_,TBNo_,Status_,AreaLevel_) values (?,'100010',?,3,0)",
                CORP_NO, tbNo);
        sql("insert into tradequeue (CorpNo_,TBNo_,AreaLevel_,Status_,ProxyType_) values (?,?,0,0,1)", CORP_NO,
                tbNo);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,?,'dc',?)", CORP_NO, area, assigned);
        // replace into overwrites any existing assignment for the corp, and the finally block
        // removes it even if the job throws, so later tests do not see this corp.
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,'TradeMallAssignCorpNo',?)", CORP_NO, assigned);
        try {
            SpringBean.get(AutoCheckTradeMall.class).run();
        } finally {
            sql("delete from corp_option where CorpNo_=? and Code_='TradeMallAssignCorpNo'", CORP_NO);
        }
        // no one can take it, so head office ships it itself
        assertEquals(0, open("select Status_ from TranOCH where TBNo_='%s'", tbNo).getInt("Status_"));
    }

    @AfterEach
    void cleanUp() {
        // Runs after each test even when an assertion failed, so rows left by one test cannot
        // satisfy the counts of the next.
        for (String table : new String[] { "tradequeue", "TranOCH", "tranoclogs" })
            sql("delete from " + table + " where TBNo_=?", tbNo);
        sql("delete from TradeMall where TBNo_=?", tbNo);
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, area);
        sql("delete from t_user_message where Subject_ like ?", "%" + tbNo + "%");
    }
}
