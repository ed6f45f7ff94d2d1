/*
 * Seeds a customer with two final sales documents in one month, asks the rebate page to compute
 * that month, and checks that both the page and its spreadsheet export list both documents. The
 * result is read by polling the page after the compute request. The finally block removes the
 * seeded rows and any rebate totals and details the run wrote, all keyed by the customer code.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import jxl.Sheet;
import jxl.Workbook;

class FrmCusRebateTest extends ProgramTest {

    @Test
    void computeShowsTwoDocumentsAndExports() throws Exception {
        // The nano-time remainder keeps the customer code and the document numbers built from it
        // distinct between runs; a remainder of 12345 gives customer R12345 and documents
        // BCR123451 and BCR123452.
        String cus = "R" + (System.nanoTime() % 100000000);
        String[] tbNos = { "BC" + cus + "1", "BC" + cus + "2" };
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,CusType_) values (?,?,?,?)", CORP_NO, cus, "返点客户", "A");
        for (int i = 0; i < 2; i++) {
            // Each document is dated inside the month that the later YM_ parameter names, so both
            // fall in the computed period.
            sql("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Final_) values (?,?,'BC','2031-05-0" + (i + 1)
                    + "',?,1)", CORP_NO, tbNos[i], cus);
            // The line amounts are 100 and 200 (2 pieces at 50 and at 100), and the page check for
            // "200" depends on them.
            sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',2,?,?)",
                    CORP_NO, tbNos[i], 50 * (i + 1), 100 * (i + 1));
        }
        try {
            String page = post("/forms/FrmCusRebate", "submit", "1", "YM_", "203105", "CusCode_", cus);
            get("/forms/FrmCusRebate.compute");
            // Reloads at most 50 times, 100 ms apart, until the second document number shows; if
            // it never shows, the last page reaches the assertion and is printed with it.
            for (int i = 0; i < 50 && !page.contains(tbNos[1]); i++) {
                Thread.sleep(100);
                page = get("/forms/FrmCusRebate");
            }
            assertTrue(page.contains(tbNos[0]) && page.contains(tbNos[1]), page);
            assertTrue(page.contains("返点客户") && page.contains("200"), page);

            // The export link is taken from the page's own href, and its HTML-escaped ampersands
            // are turned back before the request.
            Matcher m = Pattern.compile("href=\"(FrmCusRebate\\.export\\?[^\"]+)\"").matcher(page);
            assertTrue(m.find(), page);
            byte[] file = getBytes("/forms/" + m.group(1).replace("&amp;", "&"));
            Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(file)).getSheet(0);
            // Three rows are expected; every cell is joined with '|' so one substring check covers
            // both document numbers wherever they sit.
            assertEquals(3, sheet.getRows());
            StringBuilder all = new StringBuilder();
            for (int r = 0; r < sheet.getRows(); r++)
                for (var cell : sheet.getRow(r))
                    all.append(cell.getContents()).append('|');
            assertTrue(all.toString().contains(tbNos[0]) && all.toString().contains(tbNos[1]), all.toString());
        } finally {
            sql("delete from TranB1H where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from TranB1B where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, tbNos[0], tbNos[1]);
            sql("delete from cus_rebate_total where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from cus_rebate_detail where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }
}
