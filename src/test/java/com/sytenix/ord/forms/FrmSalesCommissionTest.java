/*
 * Seeds a 0.1 commission setting for one salesperson and customer and two confirmed sales
 * documents of 100 and 200 dated yesterday. It then runs the commission task service and checks
 * the commission page and its customer and part drill-downs. The summary must show 300, the
 * customer detail 300 and its commission of 30, and the part detail both document numbers. The
 * finally block deletes seeded and computed rows.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class FrmSalesCommissionTest extends ProgramTest {

    @Test
    void showsCommissionOfTwoDocuments() throws Exception {
        // One nano-time remainder names salesperson, customer and both documents; 4711 gives
        // S4711, C4711, BC47111 and BC47112.
        String id = String.valueOf(System.nanoTime() % 100000000);
        String sales = "S" + id, cus = "C" + id;
        String year = String.valueOf(LocalDate.now().getYear());
        String day = LocalDate.now().minusDays(1).toString();
        sql("insert into t_commission_cus_set (CorpNo_,Year_,CusCode_,SalesCode_,BeginDate_,SalesScale_) values (?,?,?,?,?,0.1)",
                CORP_NO, year, cus, sales, year + "-01-01");
        for (int i = 1; i <= 2; i++) {
            sql("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,SalesCode_,Status_,UpdateDate_) values (?,?,'BC',?,?,?,1,?)",
                    CORP_NO, "BC" + id + i, day, cus, sales, day);
            sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,?,?)",
                    CORP_NO, "BC" + id + i, 100 * i, 100 * i);
        }
        try {
            // The task runs before any page is read; the pages are expected to show its results,
            // and the commission tables cleared in finally include what it writes.
            assertTrue(service("SvrTaskSalesCommission.execute", new DataSet()).isOk());
            String page = post("/forms/FrmSalesCommission", "submit", "1", "Year_", year, "SalesCode_", sales);
            assertTrue(page.contains("300"), page);
            // The salesperson uid is read from the drill-down link and reused for both detail
            // requests.
            Matcher m = Pattern.compile("FrmSalesCommission\\.cusDetail\\?salesUid=(\\d+)").matcher(page);
            assertTrue(m.find(), page);
            page = get("/forms/FrmSalesCommission.cusDetail?salesUid=" + m.group(1));
            // 300 is 100 + 200, and 30 is 300 times the 0.1 SalesScale_.
            assertTrue(page.contains(cus) && page.contains("300") && page.contains("30"), page);
            page = get("/forms/FrmSalesCommission.partDetail?salesUid=" + m.group(1) + "&cusCode=" + cus);
            assertTrue(page.contains("BC" + id + "1") && page.contains("BC" + id + "2"), page);
        } finally {
            sql("delete from TranB1B where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, "BC" + id + "1", "BC" + id + "2");
            // TranB1B lines are deleted by document number, since that delete does not filter on
            // salesperson; the other tables are cleared by SalesCode_.
            for (String table : new String[] { "TranB1H", "t_commission_cus_set", "t_commission_sales_total",
                    "t_commission_sales_cus_detail", "t_commission_sales_part_detail" })
                sql("delete from " + table + " where CorpNo_=? and SalesCode_=?", CORP_NO, sales);
        }
    }
}
