/*
 * Checks the module landing pages and the two kanban pages by fetching their HTML and matching
 * captions and figures in it. The kanban tests read a row's figures before and after writing
 * confirmed documents straight into the database, so they measure only the difference and tolerate
 * documents other tests left behind. salesOrders and row pull those figures out of the table cells
 * with regular expressions, strip thousands separators, and fail with the whole page as message
 * when the row is absent.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class ModulePagesTest extends ProgramTest {

    @Test
    void moduleTOrdListsItsPages() throws Exception {
        String page = get("/forms/TOrd?device=pc");
        assertTrue(page.contains("管理公司的客户资料") && page.contains("href=\"FrmTradeBill\""), page);
    }

    @Test
    void moduleTRetailShowsItsReadme() throws Exception {
        assertTrue(get("/forms/TRetail?device=pc").contains("进行零售相关的管理"));
    }

    @Test
    void kanbanSumsThisMonthsConfirmedDocuments() throws Exception {
        // Clears ODK rows from an earlier run, because the two orders inserted below are not
        // deleted at the end of this test.
        sql("delete from OrdH where CorpNo_=? and TBNo_ like 'ODK%'", CORP_NO);
        double[] before = salesOrders(get("/forms/McSalesStatistics?device=pc"));
        // Two orders dated today with Final_ set to 1 and an amount of 123.5 each, so the count
        // grows by 2 and the amount by 2 × 123.5 = 247.
        for (String tbNo : new String[] { "ODK01", "ODK02" })
            sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Final_,TOriAmount_) values (?,'OD',?,?,1,123.5)", CORP_NO,
                    tbNo, new FastDate().getDate());
        double[] after = salesOrders(get("/forms/McSalesStatistics?device=pc"));
        // Only the increase is compared, since other confirmed orders of this month also appear in
        // the same row.
        assertEquals(2, after[0] - before[0]);
        // The 0.001 delta absorbs rounding in the parsed amount cell.
        assertEquals(247, after[1] - before[1], 0.001);
        // Only a check that the purchase kanban renders a table at all.
        assertTrue(get("/forms/McPurchaseSupply?device=pc").contains("<table"));
    }

    @Test
    void kanbanReturnsAreReadFromTheirOwnTables() throws Exception {
        sql("delete from TranA2H where CorpNo_=? and TBNo_='BGK01'", CORP_NO);
        sql("delete from TranB2H where CorpNo_=? and TBNo_='AGK01'", CORP_NO);
        // Counts are read before the inserts, so each return is proven by an increase of exactly
        // one in its own row.
        double bg = row(get("/forms/McPurchaseSupply?device=pc"), "进货退回单");
        double ag = row(get("/forms/McSalesStatistics?device=pc"), "销售退货单");
        try {
            sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Final_,TOriAmount_) values (?,'BG','BGK01',?,1,12)",
                    CORP_NO, new FastDate().getDate());
            sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Final_,TOriAmount_) values (?,'AG','AGK01',?,1,34)",
                    CORP_NO, new FastDate().getDate());
            assertEquals(bg + 1, row(get("/forms/McPurchaseSupply?device=pc"), "进货退回单"));
            assertEquals(ag + 1, row(get("/forms/McSalesStatistics?device=pc"), "销售退货单"));
        } finally {
            sql("delete from TranA2H where CorpNo_=? and TBNo_='BGK01'", CORP_NO);
            sql("delete from TranB2H where CorpNo_=? and TBNo_='AGK01'", CORP_NO);
        }
    }

    /** The count and the amount of the sales orders row of the kanban. */
    private static double[] salesOrders(String page) {
        // Group 1 is the count cell and group 2 the amount cell after the caption, and [^>]* skips
        // any attributes on those cells; a cell of 1,234.5 parses as 1234.5.
        Matcher m = Pattern.compile("<td>销售订单</td><td[^>]*>([\\d.,]+)</td><td[^>]*>([\\d.,]+)</td>").matcher(page);
        assertTrue(m.find(), page);
        return new double[] { Double.parseDouble(m.group(1).replace(",", "")),
                Double.parseDouble(m.group(2).replace(",", "")) };
    }

    /** The count of one row of the kanban. */
    private static double row(String page, String caption) {
        // The caption is put into the pattern unquoted, so it must hold no regex metacharacters;
        // only the count cell after it is captured.
        Matcher m = Pattern.compile("<td>" + caption + "</td><td[^>]*>([\\d.,]+)</td>").matcher(page);
        assertTrue(m.find(), page);
        return Double.parseDouble(m.group(1).replace(",", ""));
    }
}
