/*
 * Exercises the warehouse, product, supplier, brand, promotion, BOM and notice services behind the
 * document pages, mostly through named service calls and partly through page exports. Each test
 * first writes the rows it needs with direct SQL, keyed by KEY, the corp and the user, and then
 * checks fields of the returned DataSet or that an export begins as a PDF. Most tests also check
 * the message given for an unknown code. The helper call sends head values to a service, and
 * cartRows counts the current user's cart rows.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The warehouse, product, supplier and promotion services behind the document pages: the catalog cart taken
 * onto a new order, the warehouse notices printed from the documents, and the lookups the pages make.
 */
class StockDocumentServicesTest extends TranPageTest {

    /**
     * Reads the arguments two at a time as a name and then its value. The condition i + 1 <
     * head.length drops a trailing unpaired argument, so call("X", "a") sends an empty head. Every
     * name must be a String, or the cast throws ClassCastException.
     */
    private static DataSet call(String id, Object... head) throws Exception {
        DataSet in = new DataSet();
        for (int i = 0; i + 1 < head.length; i += 2)
            in.head().setValue((String) head[i], head[i + 1]);
        return service(id, in);
    }

    /**
     * Counts the shopping cart rows for CORP_NO and USER_CODE. The query returns its single count
     * row even when nothing matches, so an empty cart gives 0.
     */
    private static int cartRows() {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select count(*) as n from %s", "shoppingcart");
        query.addWhere().eq("CorpNo_", CORP_NO).eq("UserCode_", USER_CODE).build();
        query.openReadonly();
        return query.getInt("n");
    }

    @Test
    void productInTheCatalogCartLandsOnTheNewOrderAndLeavesTheCart() throws Exception {
        String part = part(1);
        // Empties this user's cart first, so the row inserted next is the only one. Without this,
        // the zero count checked after the order would not show that this row was moved.
        sql("delete from shoppingcart where CorpNo_=? and UserCode_=?", CORP_NO, USER_CODE);
        // The cart row has quantity 3 and price 10. The new order line must carry that quantity 3.
        sql("insert into shoppingcart (CorpNo_,UserCode_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,CWCode_) values (?,?,?,?,?,?,?,?,?)",
                CORP_NO, USER_CODE, part, "测试商品1", "规格1", "PCS", 3, 10, "仓库");
        // With shopping=true, appendHead builds the new order from the cart. The order's number is
        // taken from the page it returns.
        String tbNo = tbNo(post("/forms/TFrmTranOD.appendHead", "code", cus(), "shopping", "true"));
        DataSet lines = new TranDocumentFlow("TFrmTranOD").lines(tbNo, "TAppTranOD.download");
        assertTrue(lines.locate("PartCode_", part), lines.json());
        assertEquals(3, lines.getDouble("Num_"), lines.json());
        // Moving the product onto the order takes it out of the cart, so no rows are left.
        assertEquals(0, cartRows());
        // With the cart empty, getShoppingDetail answers with its empty-cart message instead of
        // rows.
        assertEquals("您还没有往购物车里添加任何商品！", call("TAppPartCatalog.getShoppingDetail").message());
    }

    @Test
    void warehouseNoticeOfASaleGivesItsLinesPerWarehouse() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranBC");
        String tbNo = flow.create(cus());
        flow.addLines(part(1), part(2));
        // A second warehouse code made from KEY. Insert ignore keeps a rerun from failing when the
        // warehouse already exists.
        String second = "A" + KEY;
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, second);
        sql("update TranB1B set CWCode_=if(It_=1,?,?) where CorpNo_=? and TBNo_=?", "仓库", second, CORP_NO, tbNo);
        // Table_ names the line table to read. The result has one record per line, carrying its
        // warehouse, with the second warehouse's line coming first.
        DataSet data = call("TAppStockCW.GetReportData4", "TBNo_", tbNo, "Table_", "TranB1");
        assertTrue(data.isOk(), data.message());
        assertEquals(2, data.size(), data.json());
        assertEquals(second, data.records().get(0).getString("WHCode_"));
        assertEquals("仓库", data.records().get(1).getString("WHCode_"));
        assertEquals("测试客户" + KEY, data.head().getString("CusName_"));
        // The printed notice must follow the same order: 测试商品2, which is in the second warehouse,
        // appears before 测试商品1 even though it was added later.
        PdfReader pdf = new PdfReader(getBytes("/forms/TFrmTranBC.exportOutPdf?tbNo=" + tbNo));
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(text.contains("测试商品2") && text.indexOf("测试商品2") < text.indexOf("测试商品1"), text);
        // The package print data for the same sale has two rows, and the first row has Num1_ equal
        // to 1.
        DataSet packages = call("TApp164003Print.getReportData", "TBNo_", tbNo);
        assertEquals(2, packages.size(), packages.json());
        assertEquals(1, packages.getDouble("Num1_"));
        TranDocumentFlow.assertPdf(get("/forms/FrmBCReport.exportPDF_BC133_L3_204008?tbNo=" + tbNo));
        // A number that was never created gives the not-found message, which names that number.
        assertEquals("单据 BCX" + KEY + " 不存在", call("TAppStockCW.GetReportData4", "TBNo_", "BCX" + KEY).message());
    }

    @Test
    void receiptAndOrderNoticesReadTheirDocuments() throws Exception {
        // For a receipt with one line, GetReportData1 gives the supplier's name in the head and
        // one record.
        TranDocumentFlow ab = new TranDocumentFlow("TFrmTranAB");
        String abNo = ab.create(sup());
        ab.addLines(part(3));
        DataSet in = call("TAppStockCW.GetReportData1", "TBNo_", abNo);
        assertEquals("测试厂商" + KEY, in.head().getString("SupName_"), in.json());
        assertEquals(1, in.size());
        TranDocumentFlow.assertPdf(get("/forms/FrmABReport.exportPdf_AB03_L1?tbNo=" + abNo));

        // For an order with two lines, GetReportData5 gives both lines. The order's A4 print must
        // also export as a PDF.
        TranDocumentFlow od = new TranDocumentFlow("TFrmTranOD");
        String odNo = od.create(cus());
        od.addLines(part(1), part(2));
        DataSet out = call("TAppStockCW.GetReportData5", "TBNo_", odNo);
        assertEquals(2, out.size(), out.json());
        TranDocumentFlow.assertPdf(get("/forms/FrmODReport.export_ISO_OD13_A4?tbNo=" + odNo));
    }

    @Test
    void warehouseIsAddedChangedAndShowsTheStockOfAProduct() throws Exception {
        // The warehouse row is deleted first, so the first Append succeeds on every run.
        String cw = "W" + KEY;
        String part = part(4);
        sql("delete from StockCWList where CorpNo_=? and CWCode_=?", CORP_NO, cw);
        assertTrue(call("TAppStockCW.Append", "CWCode_", cw, "Remark_", "测试").isOk());
        // Appending the same code a second time is refused, and the message names the code.
        assertEquals(String.format("仓别 %s 已存在，请修改仓别！", cw), call("TAppStockCW.Append", "CWCode_", cw).message());
        assertTrue(call("TAppStockCW.Modify", "CWCode_", cw, "Remark_", "改过").isOk());
        assertEquals("改过", call("TAppStockCW.Download", "CWCode_", cw).getString("Remark_"));
        // Makes the new warehouse the product's default warehouse and gives it stock 7 for the
        // current year-month. The replace overwrites any row left by an earlier run.
        sql("update PartInfo set CWCode_=? where CorpNo_=? and Code_=?", cw, CORP_NO, part);
        sql("replace into StockNum (CorpNo_,YM_,CWCode_,PartCode_,Stock_) values (?,?,?,?,?)", CORP_NO,
                new FastDate().getYearMonth(), cw, part, 7);
        // Display lists the product's stock per warehouse. Default_ is "true" on the warehouse set
        // in PartInfo.
        DataSet stocks = call("TAppStockCW.Display", "PartCode_", part);
        assertTrue(stocks.locate("CWCode_", cw), stocks.json());
        assertEquals(7, stocks.getDouble("Stock_"));
        assertEquals("true", stocks.getString("Default_"));
        // An unknown product code gives its not-found message.
        assertEquals("商品 X" + KEY + " 不存在", call("TAppStockCW.Display", "PartCode_", "X" + KEY).message());
    }

    @Test
    void promotionIsReadBySearchScanAndItsCustomer() throws Exception {
        String part = part(5);
        String spNo = "SP" + KEY;
        // Only the body lines are deleted, because the header below is written with replace. The
        // header runs from yesterday to tomorrow with Status_ 1, so today falls inside it.
        sql("delete from TranSPB where CorpNo_=? and TBNo_=?", CORP_NO, spNo);
        sql("replace into TranSPH (CorpNo_,TBNo_,SPType_,Subject_,BeginDate_,EndDate_,Status_) values (?,?,?,?,?,?,?)",
                CORP_NO, spNo, 0, "测试促销", new FastDate().inc(Datetime.DateType.Day, -1).getDate(),
                new FastDate().inc(Datetime.DateType.Day, 1).getDate(), 1);
        // One line for the product: quantity 2, price 8, and IsSpare_ 0.
        sql("insert into TranSPB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,IsSpare_) values (?,?,?,?,?,?,?,?)",
                CORP_NO, spNo, 1, part, "测试商品5", 2, 8, 0);
        DataSet sp = call("TAppTranSP.Download", "TBNo_", spNo);
        assertEquals(0, sp.head().getInt("SPType_"));
        assertEquals(part, sp.getString("PartCode_"), sp.json());
        // Searching by customer, type 0 and product must find this promotion.
        assertTrue(call("TAppTranSP.searchSP", "CusCode_", cus(), "SPType_", "0", "PartCode_", part)
                .locate("TBNo_", spNo));
        // Looking up the product for the customer gives this promotion's number.
        assertEquals(spNo, call("TAppTranSP.GetSPPartScanBarcode", "PartCode_", part, "CusCode_", cus()).getString("TBNo_"));
        assertEquals(part, call("TAppTranSP.GetSupSPDetail", "CusCorpNo_", "000000", "TBNo_", spNo).getString("PartCode_"));
        // Passing a product code as the promotion number gives the not-found message for that
        // code.
        assertEquals("促销单 " + part + " 不存在", call("TAppTranSP.Download", "TBNo_", part).message());
    }

    @Test
    void supplierAndBrandAreAddedAndFound() throws Exception {
        String sup = sup();
        // Appending with an existing supplier code does not fail. The head of the answer holds the
        // code actually given, which must differ from the one sent.
        DataSet added = call("TAppSupInfo.Append", "Code_", sup, "ShortName_", "云仓厂商" + KEY, "VineCorp_", "200001");
        String code = added.head().getString("Code_");
        assertFalse(sup.equals(code), added.json());
        assertEquals("云仓厂商" + KEY, call("TAppSupInfo.Download", "Code_", code).getString("ShortName_"));
        assertTrue(call("TAppSupInfo.getSupList").locate("Code_", code));

        String brand = "B" + KEY;
        // The brand search is empty before Append, so the later match comes from this test.
        assertTrue(call("TAppSCMBrand.Search", "Brand", brand).eof());
        assertTrue(call("TAppSCMBrand.Append", "Brand_", brand).isOk());
        assertEquals(brand, call("TAppSCMBrand.Search", "Brand", brand).getString("Brand_"));
        assertEquals("品牌 " + brand + " 已存在！", call("TAppSCMBrand.Append", "Brand_", brand).message());
        // Removes the supplier added here. The brand stays in place.
        sql("delete from supinfo where CorpNo_=? and Code_=?", CORP_NO, code);
    }

    @Test
    void productsAreAddedFoundByOldBarcodeAndPicked() throws Exception {
        String part = part(6);
        // Appending with an existing product code makes a copy whose code is the old code with
        // "-1" added.
        DataSet added = call("TAppPartStock.Append", "Code_", part, "Desc_", "复制商品", "Spec_", "规格",
                "Unit_", "PCS", "Brand_", "B" + KEY);
        String copy = added.head().getString("Code_");
        assertEquals(part + "-1", copy, added.json());
        // Gives the copy an old barcode, so the lookup below can reach it by that barcode.
        sql("update PartInfo set OldBarcode_=? where CorpNo_=? and Code_=?", "OLD" + KEY, CORP_NO, copy);

        // Each record holds one code. The first is an old barcode and the second a product code,
        // and the service must resolve both.
        DataSet sheet = new DataSet();
        sheet.append().setValue("PartCode_", "OLD" + KEY);
        sheet.append().setValue("PartCode_", part);
        DataSet found = service("TAppPartInfo.searchByOldBarCodeOrCodes", sheet);
        // locate moves the cursor onto the matched row, so getString reads Code_ from that same
        // row.
        assertTrue(found.locate("OldBarcode_", "OLD" + KEY) && found.getString("Code_").equals(copy), found.json());
        assertTrue(found.locate("Code_", part));

        DataSet picked = call("TAppPartStock.SelectProduct", "PartCode_", copy, "CWCode_", "仓库");
        assertEquals("复制商品", picked.getString("Desc_"), picked.json());
        assertEquals("仓库", picked.getString("CWCode_"));

        // The incoming line's code REMOTE is not a local product. The test expects it to map to
        // the copy, which has the same brand, description and spec, with bc_num_ 4 returned as
        // num_.
        DataSet sale = new DataSet();
        sale.head().setValue("wh_code_", "仓库");
        sale.append().setValue("Code_", "REMOTE").setValue("Brand_", "B" + KEY).setValue("Desc_", "复制商品")
                .setValue("Spec_", "规格").setValue("bc_num_", 4);
        DataSet lines = service("TAppPartStock.syncPartAsBC", sale);
        assertEquals(copy, lines.getString("part_code_"), lines.json());
        assertEquals(4, lines.getDouble("num_"));
    }

    @Test
    void bomIsOpenedDownToItsMaterials() throws Exception {
        // Builds a two-level BOM. BM1 makes the product from 2 half-products and 1 material, and
        // BM2 makes the half-product from 3 material.
        String product = part(7), half = part(8), material = part(9);
        sql("delete from BOMB where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, "BM1" + KEY, "BM2" + KEY);
        sql("delete from BOML1 where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, "BM1" + KEY, "BM2" + KEY);
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values (?,?,?,1),(?,?,?,1)", CORP_NO, "BM1" + KEY, product,
                CORP_NO, "BM2" + KEY, half);
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_) values (?,?,1,?,2),(?,?,2,?,1),(?,?,1,?,3)",
                CORP_NO, "BM1" + KEY, half, CORP_NO, "BM1" + KEY, material, CORP_NO, "BM2" + KEY, material);
        // Making 5 products needs 5 material directly and 10 half-products. The 10 half-products
        // need 30 material, for a total of 35. The half-product is opened into its material, so it
        // is not listed.
        DataSet need = call("SvrExportBOM.execute", "product", product, "makeNum", 5);
        assertEquals(1, need.size(), need.json());
        assertEquals(material, need.getString("PartCode_"));
        assertEquals(35, need.getDouble("Num_"));
        // An empty product code is refused with its message.
        assertEquals("商品编号不允许为空！", call("SvrExportBOM.execute", "product", "").message());
    }

    @Test
    void stockCountPackingListAndOpeningReceiptAreRead() throws Exception {
        String part = part(10);
        String aeNo = "AE" + KEY;
        sql("delete from TranC2B where CorpNo_=? and TBNo_=?", CORP_NO, aeNo);
        // The stock count header has Status_ 0, and its one line counts the product at 6.
        sql("replace into TranC2H (CorpNo_,TB_,TBNo_,Status_) values (?,?,?,0)", CORP_NO, "AE", aeNo);
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,NewStock_) values (?,?,1,?,6)", CORP_NO, aeNo, part);
        DataSet ae = call("TAppTranAE.download", "TBNo_", aeNo);
        assertTrue(ae.locate("PartCode_", part), ae.json());
        assertEquals(6, ae.getDouble("NewStock_"));

        TranDocumentFlow bc = new TranDocumentFlow("TFrmTranBC");
        String bcNo = bc.create(cus());
        String sbNo = "SB" + KEY;
        // Links the sale to a packing list number. The box 1 header has TNum_ 2 and weight 1.5,
        // and its one line holds quantity 2 of the product.
        sql("update TranB1H set SBNo_=? where CorpNo_=? and TBNo_=?", sbNo, CORP_NO, bcNo);
        sql("replace into scanbch (CorpNo_,SBNo_,BoxNo_,TNum_,Wight_) values (?,?,?,?,?)", CORP_NO, sbNo, "1", 2, 1.5);
        sql("replace into scanbcb (CorpNo_,SBNo_,BoxNo_,PartCode_,It_,Desc_,Unit_,Num_) values (?,?,?,?,?,?,?,?)",
                CORP_NO, sbNo, "1", part, 1, "测试商品10", "PCS", 2);
        // Reading box 1 leads back to the sale through SBNo_. The head carries the sale's number,
        // the customer's short name, and TotalSize 1 for the one box.
        DataSet box = call("TAppTranSN.getReportData", "SBNo_", sbNo, "BoxNo_", "1");
        assertEquals(bcNo, box.head().getString("TBNo_"), box.json());
        assertEquals("测试客户" + KEY, box.head().getString("ShortName_"));
        assertEquals(1, box.head().getInt("TotalSize"));

        TranDocumentFlow ab = new TranDocumentFlow("TFrmTranAB");
        String abNo = ab.create(sup());
        ab.addLines(part);
        String aaNo = "AA" + KEY;
        // The AA header is written directly with the supplier, and GetDetailData1 resolves the
        // supplier's name from it.
        sql("replace into TranA2H (CorpNo_,TB_,TBNo_,SupCode_) values (?,'AA',?,?)", CORP_NO, aaNo, sup());
        DataSet aa = call("TAppTranAA.GetDetailData1", "TBNo_", aaNo);
        assertEquals("测试厂商" + KEY, aa.head().getString("SupName_"), aa.json());
        TranDocumentFlow.assertPdf(get("/forms/FrmAAReport.exportPdf_STD_AA24_A4_01?tbNo=" + aaNo));
        // an AB is no AA: the AA print finds no such document
        String text = PdfTextExtractor.getTextFromPage(
                new PdfReader(getBytes("/forms/FrmAAReport.exportPdf_STD_AA24_A4_01?tbNo=" + abNo)), 1);
        // The not-found message is printed inside the PDF itself, so the export still returns a
        // page to read.
        assertTrue(text.contains("单据 " + abNo + " 不存在"), text);
    }
}
