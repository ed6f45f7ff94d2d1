/*
 * Calls card services through card(), which first deletes their Redis cache keys for this corp so
 * each call recomputes. The first test compares the current month's message count before and after
 * adding one message today and one last month. It also checks that a user who signed in yesterday
 * is not listed by the sign-in card. The second test writes one snapshot into two report classes
 * and expects both ranking cards to put the largest amount first.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/** Cards that count up to the end of a day, and cards that rank classes by the amounts of a snapshot. */
class CardDayEndAndRankTest extends ProgramTest {

    private static DataSet card(String id) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // Keys follow service-cache:<id>:<corp>:*; without deleting them, the second call
            // could return the first call's result.
            for (String key : redis.keys("service-cache:" + id + ":" + CORP_NO + ":*"))
                redis.del(key);
        }
        DataSet ds = service(id, new DataSet());
        assertTrue(ds.isOk(), ds.message());
        return ds;
    }

    @Test
    void todaysMessagesAndYesterdaysSignInsCount() throws Exception {
        String month = new Datetime().format("yyyyMM");
        DataSet before = card("SvrCardSendMessageLine");
        // With no row for the month, the baseline is 0.
        int count = before.locate("key_", month) ? before.getInt("value_") : 0;
        // The sign-in card lists users by name, so the test user's name is read from userinfo.
        String name = new MysqlQuery(handle())
                .add("select Name_ from userinfo where CorpNo_='%s' and Code_='%s'", CORP_NO, USER_CODE).openReadonly()
                .getString("Name_");
        // one message today and one last month: each month counts its own
        String today = new Datetime().getDate() + " 12:00:07";
        // The first day of the previous month, at the same clock time as today's message, so the
        // delete below can match both by exact TBDate_.
        String lastMonth = java.time.LocalDate.now().minusMonths(1).withDayOfMonth(1) + " 12:00:07";
        try {
            sql("insert into SendMsg (CorpNo_,TBDate_) values (?,?),(?,?)", CORP_NO, today, CORP_NO, lastMonth);
            // A sign-in yesterday at noon, for the check on SvrCardUnloginAnalysis.
            sql("insert into csp_current_user (CorpNo_,Account_,LoginTime_) values (?,?,?)", CORP_NO, USER_CODE,
                    new Datetime().inc(Datetime.DateType.Day, -1).getDate() + " 12:00:00");
            DataSet after = card("SvrCardSendMessageLine");
            assertTrue(after.locate("key_", month), after.json());
            // Only today's message falls in this month; last month's message does not raise the
            // count.
            assertEquals(count + 1, after.getInt("value_"));
            // The user who signed in yesterday must be absent from the card.
            assertFalse(card("SvrCardUnloginAnalysis").locate("name", name), name);
        } finally {
            sql("delete from SendMsg where CorpNo_=? and TBDate_ in (?,?)", CORP_NO, today, lastMonth);
            sql("delete from csp_current_user where CorpNo_=? and Account_=?", CORP_NO, USER_CODE);
        }
    }

    @Test
    void classCardsRankByAmount() throws Exception {
        DataSet snapshot = new DataSet();
        // Seven classes where 270 is the largest but is inserted second, so a first row of C270
        // proves the card sorts; amount and profit carry the same numbers.
        for (int amount : new int[] { 30, 270, 40, 50, 60, 70, 80 })
            snapshot.append().setValue("Code_", "C" + amount).setValue("OriAmount_", Utils.formatFloat("0", amount))
                    .setValue("Profit_", Utils.formatFloat("0", amount));
        try {
            // on duplicate key update replaces an existing snapshot for the class instead of
            // failing.
            for (String report : new String[] { "ReportClassMonthAnalysis", "ReportClassMonthProfitAnalysis" })
                sql("insert into ReportMsg (CorpNo_,Class_,Data_) values (?,?,?) on duplicate key update Data_=values(Data_)",
                        CORP_NO, report, snapshot.json());
            for (String id : new String[] { "SvrCardClassMonthAnalysis", "SvrCardClassMonthProfitAnalysis" }) {
                DataSet ds = card(id);
                ds.first();
                assertEquals("C270", ds.getString("key_"), ds.json());
            }
        } finally {
            // Removes both report classes through their common prefix.
            sql("delete from ReportMsg where CorpNo_=? and Class_ like 'ReportClassMonth%'", CORP_NO);
        }
    }
}
