/*
 * Tests the sales order (OD) page with partners and products from TranPageTest and the steps of
 * TranDocumentFlow. The tests cover the list page, and a two-line order that is saved, confirmed,
 * found and exported. They also cover an empty product code, an Excel import and a clerk's void.
 * Two pricing tests add their own rows: one adds a quotation contract whose price the line takes,
 * and one adds stock figures, another order and the available-stock option. The stock test removes
 * the option and the extra order in finally.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

class TFrmTranODTest extends TranPageTest {
    private final TranDocumentFlow flow = new TranDocumentFlow("TFrmTranOD");

    @Test
    void listPageShowsSearchAndAddButton() throws Exception {
        String html = get("/forms/TFrmTranOD");
        assertTrue(html.contains("销售订单") && html.contains("TFrmTranOD.appendStep1"), html);
    }

    @Test
    void createTwoLinesSaveConfirmFindPrint() throws Exception {
        String tbNo = flow.create(cus());
        flow.addLines(part(1), part(2));
        DataSet lines = flow.lines(tbNo, "TAppTranOD.download");
        TranDocumentFlow.assertLines(lines, 2);
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, 2, 3));
        TranDocumentFlow.assertShows(flow.confirm(tbNo), "查看销售订单");
        TranDocumentFlow.assertShows(flow.find(tbNo), tbNo);
        TranDocumentFlow.assertPdf(get("/forms/TFrmTranOD.exportTranOD?tbNo=" + tbNo));
    }

    @Test
    void emptyProductCodeAddsNothing() throws Exception {
        String tbNo = flow.create(cus());
        flow.addLines("");
        TranDocumentFlow.assertLines(flow.lines(tbNo, "TAppTranOD.download"), 0);
    }

    /** The Excel import makes a new order of a row by code and a row by old barcode; an unknown code is reported. */
    @Test
    void importMakesTheOrderAndReportsAnUnknownCode() throws Exception {
        String cus = cus();
        String byCode = part(41);
        String byBarcode = part(42);
        // Giving byBarcode the old barcode OBD<KEY> lets the second import row, which names that
        // barcode as its product, resolve to byBarcode.
        sql("update PartInfo set OldBarcode_=? where CorpNo_=? and Code_=?", "OBD" + KEY, CORP_NO, byBarcode);
        String date = new FastDate().toString();
        // The first two rows share ManageNo_ IM<KEY> and so form one order. The third row, under
        // IN<KEY>, names the unknown code NO<KEY>.
        postFile("/forms/TFrmTranOD.importOD222019?importFile=true", "od.xls", FrmLogisticsQuoteTest.xls(new String[][] {
                { "ManageNo_", "OutDate_", "CusCode_", "WHCode_", "PartCode_", "Num_", "OriUP_", "Currency_" },
                { "IM" + KEY, date, cus, "仓库", byCode, "2", "410", "CNY" },
                { "IM" + KEY, date, cus, "仓库", "OBD" + KEY, "3", "420", "CNY" },
                { "IN" + KEY, date, cus, "仓库", "NO" + KEY, "1", "10", "CNY" } }));
        MysqlQuery message = new MysqlQuery(handle());
        // In the format, %% becomes a literal %, giving LIKE '%IN<KEY>%'.
        message.add("select Content_ from user_message where CorpNo_='%s' and Content_ like '%%IN%s%%'", CORP_NO, KEY);
        // Polls up to 100 times at 100 ms, about 10 seconds, since the import's message may not
        // exist yet when postFile returns.
        for (int i = 0; i < 100 && message.openReadonly().eof(); i++)
            Thread.sleep(100);
        // The row is already loaded into the query, so it stays readable after the delete, and a
        // failed assertion leaves no message row behind.
        sql("delete from user_message where CorpNo_=? and Content_ like ?", CORP_NO, "%IN" + KEY + "%");
        assertTrue(message.getString("Content_").contains("未查询到商品NO" + KEY), message.getString("Content_"));
        MysqlQuery lines = new MysqlQuery(handle());
        // Joins the part codes of the IM<KEY> order in line order, expecting "byCode,byBarcode".
        lines.add("select b.PartCode_ from OrdB b join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        lines.add("where h.CorpNo_='%s' and h.ManageNo_='IM%s' order by b.It_", CORP_NO, KEY);
        lines.openReadonly();
        assertEquals(byCode + "," + byBarcode, lines.records().stream().map(r -> r.getString("PartCode_"))
                .reduce((a, b) -> a + "," + b).orElse(""), lines.json());
    }

    @Test
    void voidWithoutVoidPermissionIsRefused() throws Exception {
        String tbNo = flow.create(cus());
        String message = updateStatusAsClerk("TAppTranOD.update_status", tbNo, -1).message();
        assertTrue(message.contains("作废权限"), message);
    }

    /** A product of the order's quotation contract takes the contract's price and is tied to its line. */
    @Test
    void lineTakesThePriceOfTheOrdersContract() throws Exception {
        String cus = cus();
        String tbNo = flow.create(cus);
        String part = part(44);
        String ccNo = "CC" + KEY;
        sql("replace into OrdSupplyH (CorpNo_,TB_,TBNo_,CusCode_,Status_,Final_) values (?,?,?,?,?,?)", CORP_NO,
                "CC", ccNo, cus, 1, 1);
        sql("replace into ordsupplyb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,OriUP_,Final_) values (?,?,?,?,?,?,?,?)",
                CORP_NO, ccNo, 1, part, "测试商品44", "PCS", 396, 1);
        // The order must name the contract before the line is added, so that the line takes the
        // contract price.
        sql("update OrdH set CCNo_=? where CorpNo_=? and TBNo_=?", ccNo, CORP_NO, tbNo);
        flow.addLines(part);
        DataSet lines = flow.lines(tbNo, "TAppTranOD.download");
        assertEquals(396, lines.getDouble("OriUP_"), lines.json());
        assertEquals(ccNo + "/1", lines.getString("CCNo_") + "/" + lines.getInt("CCIt_"), lines.json());
        TranDocumentFlow.assertShows(flow.confirm(tbNo), "查看销售订单");
        MysqlQuery contract = new MysqlQuery(handle());
        contract.add("select FinishNum_ from ordsupplyb where CorpNo_='%s' and TBNo_='%s'", CORP_NO, ccNo);
        // Confirming the order must raise the contract line's FinishNum_ to 1.
        assertEquals(1, contract.openReadonly().getDouble("FinishNum_"));
    }

    /** The stock refresh shows this month's stock, and with available stock on, less what confirmed orders hold. */
    @Test
    void stockRefreshTakesThisMonthLessWhatOrdersHold() throws Exception {
        String tbNo = flow.create(cus());
        String part = part(43);
        flow.addLines(part);
        FastDate today = new FastDate();
        // Last month holds 3 and this month 8, so the refresh must show 8, not 3 or 11.
        sql("replace into StockNum (CorpNo_,YM_,CWCode_,PartCode_,Stock_) values (?,?,?,?,?),(?,?,?,?,?)", CORP_NO,
                today.inc(Datetime.DateType.Month, -1).getYearMonth(), "仓库", part, 3, CORP_NO, today.getYearMonth(),
                "仓库", part, 8);
        get("/forms/TFrmTranOD.modify?tbNo=" + tbNo);
        get("/forms/TFrmTranOD.updateStock");
        assertEquals(8, curStock(tbNo));
        // A second final, unfinished order OX<KEY> holds 3 units of the same part in the same
        // warehouse, with none shipped.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OutNum_,Final_,Finish_) values (?,?,?,?,?,?,?,?,?)",
                CORP_NO, "OX" + KEY, 1, part, "仓库", 3, 0, 1, 0);
        // Deleting before inserting turns the option on whatever it held before.
        sql("delete from corp_option where CorpNo_=? and Code_='AvailableStockOption'", CORP_NO);
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'AvailableStockOption','on')", CORP_NO);
        try {
            get("/forms/TFrmTranOD.updateStock");
            // With available stock on: 8 in stock less 3 held gives 5.
            assertEquals(5, curStock(tbNo));
        } finally {
            sql("delete from corp_option where CorpNo_=? and Code_='AvailableStockOption'", CORP_NO);
            sql("delete from OrdB where CorpNo_=? and TBNo_=?", CORP_NO, "OX" + KEY);
        }
    }

    /**
     * Reads CurStock_ of the order's single line.
     */
    private static double curStock(String tbNo) {
        MysqlQuery line = new MysqlQuery(handle());
        line.add("select CurStock_ from OrdB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        return line.openReadonly().getDouble("CurStock_");
    }
}
