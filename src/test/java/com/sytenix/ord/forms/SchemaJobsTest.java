/*
 * Drives document types through pages and services to make, confirm and print them, then checks
 * status values, PDF text and table rows. makeAndConfirm and assertPrintsLines are the shared
 * steps. The first saves and confirms a two-line document and returns the Status_ its download
 * service reports, which the confirm tests expect to be 1. The second fetches a PDF, checks its
 * header and searches the text of every page for both product names. Several tests create their
 * own customers, cards, options or documents under codes derived from System.nanoTime(), and
 * delete them in finally blocks or at the end.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Documents made, confirmed and printed against the schema: sales and purchase returns made, confirmed
 * and printed, orders, purchases, retail sales and returns printed with their lines, an order confirmed
 * and un-confirmed, a retail sale on account keeping its pay type, logistics options saved twice staying
 * one set for the company, and part scales and business orders listed.
 */
class SchemaJobsTest extends TranPageTest {

    /** Makes a document of two lines on the page, saves and confirms it; the status its service reads back. */
    private static int makeAndConfirm(TranDocumentFlow flow, String service, String tbNo) throws Exception {
        // The lines are downloaded through the given service and must number 2 before they are
        // saved back.
        flow.addLines(part(1), part(2));
        DataSet lines = flow.lines(tbNo, service);
        TranDocumentFlow.assertLines(lines, 2);
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, 2, 3));
        // The document must be found by its number after confirming. Status_ is read from a fresh
        // download so it reflects the confirmed head.
        flow.confirm(tbNo);
        TranDocumentFlow.assertShows(flow.find(tbNo), tbNo);
        return flow.lines(tbNo, service).head().getInt("Status_");
    }

    /** The print of a document holds both its lines. */
    private static void assertPrintsLines(String path) throws Exception {
        byte[] pdf = getBytes(path);
        // Only the first 200 bytes, or fewer for a short reply, are decoded. ISO-8859-1 maps each
        // byte to one char, so the PDF header reaches assertPdf unchanged.
        TranDocumentFlow.assertPdf(new String(pdf, 0, Math.min(pdf.length, 200), StandardCharsets.ISO_8859_1));
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        // The whole extracted text is the failure message, so a miss shows what the print held.
        assertTrue(text.indexOf("测试商品1") >= 0 && text.indexOf("测试商品2") >= 0, text.toString());
    }

    @Test
    void salesReturnOfTwoLinesIsConfirmedAndPrinted() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAG");
        String tbNo = flow.create(cus());
        assertEquals(1, makeAndConfirm(flow, "TAppTranAG.download", tbNo));
        assertPrintsLines("/forms/TFrmTranAG.exportPdf?tbNo=" + tbNo);
        // the list keeps to the customer asked for
        String today = new cn.cerc.db.core.FastDate().getDate();
        // A search under the customer code C-NONE must not list the document's tbNo link, while
        // the same search under the real customer must.
        String html = post("/forms/TFrmTranAG", "submit", "search", "CusCode_", "C-NONE", "TBDate_From", today,
                "TBDate_To", today, "Status_", "-2", "SearchText_", "");
        assertFalse(html.contains("tbNo=" + tbNo), html);
        html = post("/forms/TFrmTranAG", "submit", "search", "CusCode_", cus(), "TBDate_From", today,
                "TBDate_To", today, "Status_", "-2", "SearchText_", "");
        assertTrue(html.contains("tbNo=" + tbNo), html);
    }

    @Test
    void purchaseReturnOfTwoLinesIsConfirmedAndPrinted() throws Exception {
        // Same flow as the sales return, but made against the supplier.
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranBG");
        String tbNo = flow.create(sup());
        assertEquals(1, makeAndConfirm(flow, "TAppTranBG.download", tbNo));
        assertPrintsLines("/forms/TFrmTranBG.exportPdf?tbNo=" + tbNo);
    }

    @Test
    void orderRetailSaleRetailReturnAndPurchasePrintWithTheirLines() throws Exception {
        TranDocumentFlow od = new TranDocumentFlow("TFrmTranOD");
        String tbNo = od.create(cus());
        // The order is printed right after its lines are added, with no save or confirm step.
        od.addLines(part(1), part(2));
        assertPrintsLines("/forms/TFrmTranOD.exportTranOD?tbNo=" + tbNo);
        // retail sales and returns start from the corp's default retail customer and its member card
        String cus = "CR" + System.nanoTime() % 100000000L;
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)", CORP_NO,
                cus, cus, "零售会员");
        // replace into overwrites any default retail customer already set for the corp. The
        // finally block deletes only the option row that holds this test's code.
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?)", CORP_NO, cus);
        // Each part's ListUP_ is set to its OutUP_ for the retail prints, and the finally block
        // sets ListUP_ back to 0.
        sql("update PartInfo set ListUP_=OutUP_ where CorpNo_=? and Code_ in (?,?)", CORP_NO, part(1), part(2)); // retail price
        try {
            for (String form : new String[] { "TFrmTranBE", "TFrmTranAI" }) {
                // For BE and then AI, appendStep1 makes a document whose number tbNo() takes from
                // the page. The lines are then added through a new flow of that form.
                tbNo = tbNo(get("/forms/" + form + ".appendStep1"));
                new TranDocumentFlow(form).addLines(part(1), part(2));
                assertPrintsLines("/forms/" + form + ".exportPdf?tbNo=" + tbNo);
            }
        } finally {
            sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode' and Value_=?", CORP_NO, cus);
            sql("update PartInfo set ListUP_=0 where CorpNo_=? and Code_ in (?,?)", CORP_NO, part(1), part(2));
            // TranB2B lines go before TranB2H heads, because the subquery finds the document
            // numbers through the heads of this customer.
            sql("delete from TranB2B where CorpNo_=? and TBNo_ in (select TBNo_ from TranB2H where CorpNo_=? and CusCode_=?)",
                    CORP_NO, CORP_NO, cus);
            sql("delete from TranB2H where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
        DataSet da = new DataSet();
        // The purchase skips the page and goes straight to TAppTranDA.append. It has two lines
        // with Num_ 1 and 2 at OriUP_ 5, and the returned number is used to print it and then to
        // delete PurB before PurH.
        da.head().setValue("TB_", "DA").setValue("SupCode_", sup()).setValue("PayType_", 1).setValue("WHCode_", "仓库");
        for (int i = 1; i <= 2; i++)
            da.append().setValue("PartCode_", part(i)).setValue("Desc_", "测试商品" + i).setValue("Num_", i).setValue("OriUP_", 5);
        DataSet out = service("TAppTranDA.append", da);
        assertTrue(out.isOk(), out.message());
        String daNo = out.head().getString("TBNo_");
        assertPrintsLines("/forms/FrmDAReport.exportDA04_A4?tbNo=" + daNo);
        sql("delete from PurB where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
        sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
    }

    @Test
    void salesOrderIsConfirmedThenUnconfirmed() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranOD");
        String tbNo = flow.create(cus());
        assertEquals(1, makeAndConfirm(flow, "TAppTranOD.download", tbNo));
        get("/forms/TFrmTranOD.modify?tbNo=" + tbNo);
        post("/forms/TFrmTranOD.modify", "status", "0");
        assertEquals(0, flow.lines(tbNo, "TAppTranOD.download").head().getInt("Status_"));
    }

    @Test
    void retailSaleOfACustomerOnAccountKeepsItsPayType() throws Exception {
        String cus = "CA" + System.nanoTime() % 100000000L;
        String part = part(8);
        sql("update PartInfo set ListUP_=10 where CorpNo_=? and Code_=?", CORP_NO, part); // discount = price / list price
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_,PayType_) values (?,?,?,?,?,?,1,1)",
                CORP_NO, cus, "挂账客户", "挂账客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)", CORP_NO,
                cus, cus, "挂账会员");
        // tbNo starts empty so the finally block can run its deletes even if append fails before a
        // number comes back.
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            // One line of Num_ 1 at 10 with Discount_ 1 gives OriAmount_ 10 = 1 × 10, which
            // matches the head's TOriAmount_.
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1)
                    .setValue("PayType_", 1).setValue("TOriAmount_", 10);
            in.append().setValue("It_", 1).setValue("PartCode_", part).setValue("Num_", 1).setValue("OriUP_", 10)
                    .setValue("GoodUP_", 10).setValue("Discount_", 1).setValue("OriAmount_", 10).setValue("CWCode_", "仓库");
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            tbNo = out.head().getString("TBNo_");
            DataSet key = new DataSet();
            key.head().setValue("TBNo_", tbNo);
            DataSet saved = service("TAppTranBE.download", key);
            // The PayType_ 1 sent in the head must be read back unchanged by download.
            assertEquals(1, saved.head().getInt("PayType_"), saved.json());
        } finally {
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void logisticsOptionsSavedTwiceStayOneSetOfTheCorp() throws Exception {
        String tbNo = "OD" + System.nanoTime() % 100000000L;
        DataSet in = new DataSet();
        in.head().setValue("tb_no_", tbNo).setValue("logistics_name_", "顺丰");
        // The same document number is saved twice with different carrier names.
        assertTrue(service("SvrPlatformLoginsics.saveLoginsics", in).isOk());
        in.head().setValue("logistics_name_", "中通");
        assertTrue(service("SvrPlatformLoginsics.saveLoginsics", in).isOk());
        MysqlQuery options = new MysqlQuery(handle());
        // Rows are grouped by code_, and each group counts its rows and, by summing the corp
        // comparison, those of this corp. More than one code must exist, each with exactly one row
        // owned by the corp, so two saves still leave one row per code.
        options.add("select code_,count(*) as rows_,sum(corp_no_='%s') as ours_ from logisticsoptions", CORP_NO);
        options.add("where tb_no_='%s' group by code_", tbNo);
        options.openReadonly();
        assertTrue(options.size() > 1, options.json());
        for (var row : options.records())
            assertTrue(row.getInt("rows_") == 1 && row.getInt("ours_") == 1, options.json());
        DataSet key = new DataSet();
        key.head().setValue("tb_no_", tbNo);
        // Download returns the name from the second save.
        assertEquals("中通", service("SvrPlatformLoginsics.download", key).head().getString("logistics_name_"));
    }

    @Test
    void partScaleAddedIsListed() throws Exception {
        String part = part(7);
        // The part is posted as the checkbox value, and the list page must then show it.
        post("/forms/FrmSetPartScale.append", "checkBoxName", part);
        TranDocumentFlow.assertShows(get("/forms/FrmSetPartScale"), part);
    }

    @Test
    void businessOrderMadeFromATemplateIsListed() throws Exception {
        String code = "BT" + System.nanoTime() % 100000000L;
        // A template head with bus_type_ 0 and one body line aimed at this corp with tb OD backs
        // the business order.
        sql("insert into p_business_template_h (corp_no_,code_,name_,bus_type_) values (?,?,?,0)", CORP_NO, code,
                "模版" + code);
        sql("insert into p_business_template_b (corp_no_,code_,it_,target_corp_no_,tb_) values (?,?,1,?,'OD')",
                CORP_NO, code, CORP_NO);
        DataSet in = new DataSet();
        in.head().setValue("business_code_", code);
        DataSet head = service("SvrBusinessOrder.appendHead", in);
        // The order_no_ returned by appendHead must be non-empty. It is then added, with a
        // document number and tb, to the same input for appendBody.
        String orderNo = head.getString("order_no_");
        assertTrue(!orderNo.isEmpty(), head.json());
        in.head().setValue("order_no_", orderNo).setValue("tb_no_", "OD" + code).setValue("tb_", "OD");
        assertTrue(service("SvrBusinessOrder.appendBody", in).isOk());
        TranDocumentFlow.assertShows(get("/forms/FrmBusinessOrderRecord"), orderNo);
    }
}
