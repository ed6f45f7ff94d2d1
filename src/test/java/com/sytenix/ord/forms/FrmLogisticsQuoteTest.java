/*
 * Runs logistics-quote flows against the server: an in-memory .xls workbook is uploaded, the
 * imported quote is confirmed through the service, and it is then looked for on the list page and
 * through searchLogisticsQuote. The fixture names carry a numeric suffix from the clock, and the
 * finally block deletes the quotes, the logistics company, the areas and the import log row. Two
 * further tests check that a draft quote is not found by search and that a refused line delete
 * answers result false.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Quotes imported from an .xls file (one good row, one with an unknown city), then confirmed, listed under the default "WL*" and found. */
class FrmLogisticsQuoteTest extends ProgramTest {

    @Test
    void importConfirmSearch() throws Exception {
        // The suffix is milliseconds modulo 10^8, so the names look like "LQ12345678", "P12345678"
        // and "C12345678".
        String n = String.valueOf(System.currentTimeMillis() % 100000000);
        String logistics = "LQ" + n, area1 = "P" + n, area2 = "C" + n;
        sql("insert into Logistics (CorpNo_,Code_,Name_) values (?,?,?)", CORP_NO, logistics, logistics);
        // area1 is a top-level area with an empty parent_, and area2 is its child, because parent_
        // holds area1's name.
        sql("insert into base_area (parent_,name_) values ('',?),(?,?)", area1, area1, area2);
        try {
            // The second data row names city "X"+n, which is missing from base_area, so the reply
            // must report both a success (导入成功) and a wrong city (城市填写错误).
            String html = postFile("/forms/FrmLogisticsQuote.importExcel", "lq" + n + ".xls",
                    xls(new String[][] { { "Logistics_", "Area1_", "Area2_", "OriUP_" },
                            { logistics, area1, area2, "12.5" }, { logistics, area1, "X" + n, "3" } }));
            assertTrue(html.contains("导入成功") && html.contains("城市填写错误"), html);

            MysqlQuery query = new MysqlQuery(handle());
            query.add("select TBNo_ from t_logistics_quote_h where CorpNo_='%s' and Logistics_='%s'", CORP_NO, logistics);
            query.openReadonly();
            DataSet in = new DataSet();
            // Status_ 1 confirms the quote, which the list page and the search then depend on.
            in.head().setValue("TBNo_", query.getString("TBNo_")).setValue("Status_", 1);
            assertTrue(service("SvrLogisticsQuote.updateStatus", in).isOk());
            String list = get("/forms/FrmLogisticsQuote");
            assertTrue(list.contains(query.getString("TBNo_")), list);

            in = new DataSet();
            in.head().setValue("Logistics_", logistics);
            DataSet out = service("SvrLogisticsQuote.searchLogisticsQuote", in);
            assertEquals(1, out.size(), out.json());
            // Only the good row was imported, so its price of 12.5 is the single result.
            assertEquals(12.5, out.getDouble("OriUP_"));
        } finally {
            sql("delete b from t_logistics_quote_b b join t_logistics_quote_h h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                    + "where h.Logistics_=?", logistics);
            sql("delete from t_logistics_quote_h where Logistics_=?", logistics);
            sql("delete from Logistics where Name_=?", logistics);
            sql("delete from base_area where name_ in (?,?)", area1, area2);
            // The import also records the uploaded file by name, which is removed here.
            sql("delete from t_import_file where file_name_=?", "lq" + n + ".xls");
        }
    }

    @Test
    void searchSkipsDraftQuotes() throws Exception {
        String n = String.valueOf(System.nanoTime() % 100000000), tbNo = "WLD" + n;
        // The head is inserted without Status_, so it stays a draft.
        sql("insert into t_logistics_quote_h (CorpNo_,TBNo_,Logistics_) values (?,?,?)", CORP_NO, tbNo, "LD" + n);
        sql("insert into t_logistics_quote_b (CorpNo_,TBNo_,It_,OriUP_) values (?,?,1,3)", CORP_NO, tbNo);
        DataSet in = new DataSet();
        in.head().setValue("Logistics_", "LD" + n);
        // The search runs before cleanup, and the assertion comes after the deletes, so the rows
        // are removed even when the check fails.
        DataSet out = service("SvrLogisticsQuote.searchLogisticsQuote", in);
        sql("delete from t_logistics_quote_b where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        sql("delete from t_logistics_quote_h where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        assertEquals(0, out.size(), out.json());
    }

    /**
     * Row 0 holds the column headers; each string becomes a text cell at column c, row r of the
     * sheet.
     */
    static byte[] xls(String[][] rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("sheet1", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        // The workbook must be written and closed before the stream's bytes form a complete file.
        book.write();
        book.close();
        return out.toByteArray();
    }

    @Test
    void failedLineDeleteIsNotReportedAsDone() throws Exception {
        String tbNo = "WLX" + System.nanoTime() % 100000000;
        // the quote has no line 1, so the service refuses the delete
        String reply = post("/forms/FrmLogisticsQuote.deleteBody", "tbNo", tbNo, "it", "1");
        // The JSON reply must carry result false instead of claiming the delete was done.
        assertTrue(reply.contains("\"result\":false"), reply);
    }
}
