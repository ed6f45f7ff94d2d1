/*
 * Runs the nightly settlement job once against freshly seeded rows and checks its effect through
 * the pages that show the results. The first test seeds a 0.1 commission rate for one salesperson
 * and customer, plus a sales document dated yesterday with one line worth 470. It then expects the
 * commission page to show 470 and 47 (470 × 0.1). The second test seeds last month's card balance
 * ending at 77 and expects this month's balance page to list the card with 77. Both tests delete
 * their rows in finally blocks, so a failed assertion leaves no data behind.
 */
package com.sytenix.ord.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;

class AutoDailySettleTest extends ProgramTest {

    @Test
    void nightlyRunListsYesterdaysCommission() throws Exception {
        // The nanosecond tail keeps the codes of each run apart, and salesperson, customer and
        // document share it so cleanup can find them all.
        String id = String.valueOf(System.nanoTime() % 100000000);
        String sales = "S" + id, cus = "C" + id, tbNo = "BC" + id;
        String year = String.valueOf(LocalDate.now().getYear());
        // Yesterday's date serves as both the document date and its update date, the day the
        // nightly run is checked against.
        String day = LocalDate.now().minusDays(1).toString();
        sql("insert into t_commission_cus_set (CorpNo_,Year_,CusCode_,SalesCode_,BeginDate_,SalesScale_) values (?,?,?,?,?,0.1)",
                CORP_NO, year, cus, sales, year + "-01-01");
        sql("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,SalesCode_,Status_,UpdateDate_) values (?,?,'BC',?,?,?,1,?)",
                CORP_NO, tbNo, day, cus, sales, day);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,470,470)",
                CORP_NO, tbNo);
        try {
            SpringBean.get(AutoDailySettle.class).execute();
            String page = post("/forms/FrmSalesCommission", "submit", "1", "Year_", year, "SalesCode_", sales);
            assertTrue(page.contains(">470<") && page.contains(">47<"), page);
        } finally {
            // The lines are removed by document number; the loop below removes the rest by
            // salesperson, including the three tables the job fills.
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            for (String table : new String[] { "TranB1H", "t_commission_cus_set", "t_commission_sales_total",
                    "t_commission_sales_cus_detail", "t_commission_sales_part_detail" })
                sql("delete from " + table + " where CorpNo_=? and SalesCode_=?", CORP_NO, sales);
        }
    }

    @Test
    void nightlyRunOpensThisMonthFromLastMonth() throws Exception {
        String card = "V" + System.nanoTime() % 100000000;
        String now = new Datetime().getYearMonth();
        // Last month's row: opening 10 plus 67 added gives 77 at the end.
        sql("insert into vipamount (CorpNo_,CardNo_,YM_,InitAmount_,AddAmount_,EndAmount_) values (?,?,?,10,67,77)",
                CORP_NO, card, new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
        try {
            SpringBean.get(AutoDailySettle.class).execute();
            String page = post("/forms/TFrmCheckVipAR", "submit", "1", "YMFrom_", now, "YMTo_", now, "SearchText_", card);
            assertTrue(page.contains(card) && page.contains(">77<"), page);
        } finally {
            sql("delete from vipamount where CorpNo_=? and CardNo_=?", CORP_NO, card);
        }
    }
}
