/*
 * Checks how scanned codes attach to and come off document lines, through page requests and direct
 * local service calls. Each test builds its own document or code row and then reads back what the
 * pages, services and tables report. Codes take a System.nanoTime() or KEY suffix so that rows
 * left in the shared database by earlier runs cannot match. The barcode and serial-number tests
 * follow a check, save, check-again, delete, check cycle, and expect the second check to fail
 * until the saved scan is removed. The other tests cover a security code freed by deleting its
 * line, a serial sold once, and lot numbers saved on a sales return and then taken.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/** The codes scanned on document lines: security codes, barcodes, serial numbers and lots. */
class ScanCodePagesTest extends TranPageTest {

    @Test
    void securityCodeScannedOnAnABLineIsListedAndReleasedWithTheLine() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAB");
        String tbNo = flow.create(sup());
        String part = part(21);
        flow.addLines(part);
        String code = "SC" + System.nanoTime();
        get("/forms/TFrmTranAB.securityCode?tbNo=" + tbNo + "&it=1&partCode=" + part + "&status=0");
        TranDocumentFlow.assertShows(post("/forms/TFrmTranAB.securityGoods", "SecurityCode_", code), code);

        // The FrmPartSecurity menu row exists only while the line is opened and deleted, and the
        // finally block removes it even when a request throws.
        sql("insert ignore into cus_menus (CorpNo_,Code_) values (?,?)", CORP_NO, "FrmPartSecurity");
        try {
            get("/forms/TFrmTranAB.modify?tbNo=" + tbNo);
            get("/forms/TFrmTranAB.contentDeleteBody?it=1");
        } finally {
            sql("delete from cus_menus where CorpNo_=? and Code_=?", CORP_NO, "FrmPartSecurity");
        }
        // After the line is deleted, the download service returns no lines and the line's
        // security-code page no longer lists the code.
        TranDocumentFlow.assertLines(flow.lines(tbNo, "TAppTranAB.download"), 0);
        assertFalse(get("/forms/TFrmTranAB.securityCode?tbNo=" + tbNo + "&it=1").contains(code));
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select ABNo_ from partsecurity where CorpNo_='%s' and SecurityCode_='%s'", CORP_NO, code);
        query.openReadonly();
        // The partsecurity row is expected to survive with an empty ABNo_, so the code is released
        // rather than removed.
        assertEquals("", query.getString("ABNo_"));

        // The released code is moved to this part and to warehouse "仓库" with Status_ 1, matching
        // the partCode and cwCode filters of the BC picker search. The warehouse name is UTF-8
        // URL-encoded in the query string.
        sql("update partsecurity set PartCode_=?,CWCode_=?,Status_=1 where CorpNo_=? and SecurityCode_=?", part, "仓库",
                CORP_NO, code);
        TranDocumentFlow.assertShows(get("/forms/TFrmTranBC.selectSecurityCode?submit=search&tbNo=BC" + KEY
                + "&it=1&partCode=" + part + "&cwCode=" + URLEncoder.encode("仓库", StandardCharsets.UTF_8)), code);
    }

    @Test
    void barcodeOfAPurchaseLineIsRefusedTwiceAndAnUnknownOneShowsItsMessage() throws Exception {
        // An unknown barcode is built from NO plus KEY, and the reply must carry the not-found
        // message that names it.
        String html = post("/forms/TFrmTranAB.scanGoods", "Barcode_", "NO" + KEY);
        TranDocumentFlow.assertShows(html, "条码 NO" + KEY + " 不存在！");

        String barcode = "BA" + System.nanoTime();
        sql("insert into partbarcode (CorpNo_,Barcode_,PartCode_,TBNo_,It_) values (?,?,?,?,?)", CORP_NO, barcode,
                part(22), "DA" + KEY, 1);
        DataRow headIn = DataRow.of("Barcode_", barcode, "TBNo_", "DA" + KEY, "It_", 1, "ABNo_", "AB" + KEY);
        assertEquals(part(22), ManufactureServices.SvrPartBarcode.searchBarcode.callLocal(handle(), headIn)
                .dataOut().getString("PartCode_"));
        assertTrue(ManufactureServices.SvrPartBarcode.checkBarcode.callLocal(handle(), headIn).isOk());
        ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(handle(), headIn);
        // After saveBarcode records the barcode against the AB document, a second check must fail
        // with a message naming that AB number. deleteTranBarcode then lets the check pass again.
        var again = ManufactureServices.SvrPartBarcode.checkBarcode.callLocal(handle(), headIn);
        assertTrue(again.isFail() && again.message().contains("AB" + KEY), again.message());
        ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(handle(), headIn);
        assertTrue(ManufactureServices.SvrPartBarcode.checkBarcode.callLocal(handle(), headIn).isOk());
    }

    @Test
    void serialNumberOfARetailSaleIsScannedOnceAndAnUnknownOneShowsItsMessage() throws Exception {
        // The retail-sale scan page gives the same not-found message for an unknown code as the AB
        // page does.
        String html = post("/forms/TFrmTranBE.scanGoods", "Barcode_", "NO" + KEY);
        TranDocumentFlow.assertShows(html, "条码 NO" + KEY + " 不存在！");

        String serial = "SN" + System.nanoTime();
        sql("insert into partserialnumber (CorpNo_,PartCode_,SerialNumber_) values (?,?,?)", CORP_NO, part(23), serial);
        DataRow headIn = DataRow.of("Barcode_", serial, "TBNo_", "BE" + KEY, "It_", 1);
        assertEquals(part(23), CustomServices.TApp171005Barcode.searchSerialNumber.callLocal(handle(), headIn)
                .dataOut().getString("PartCode_"));
        assertTrue(CustomServices.TApp171005Barcode.inspectBarcode.callLocal(handle(), headIn).isOk());
        CustomServices.TApp171005Barcode.saveBarcode.callLocal(handle(), headIn);
        assertTrue(CustomServices.TApp171005Barcode.inspectBarcode.callLocal(handle(), headIn).isFail());
        CustomServices.TApp171005Barcode.deleteBarcode.callLocal(handle(), headIn);
        assertTrue(CustomServices.TApp171005Barcode.inspectBarcode.callLocal(handle(), headIn).isOk());
    }

    @Test
    void serialNumberScannedOnASaleIsSoldToItsCustomerOnce() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranBC");
        String tbNo = flow.create(cus());
        flow.addLines(part(24));
        String serial = "SN" + System.nanoTime();
        sql("insert into partserialnumber (CorpNo_,PartCode_,SerialNumber_) values (?,?,?)", CORP_NO, part(24), serial);
        // The serial goes last in the query, so appending nothing gives a search with an empty
        // serial.
        String path = "/forms/FrmScanSerialNumber?submit=search&TBNo_=" + tbNo + "&SerialNumber_=";

        String html = get(path + serial);
        // The first scan shows the customer name built from KEY, and the empty search then lists
        // the scanned serial.
        TranDocumentFlow.assertShows(html, "测试客户" + KEY);
        TranDocumentFlow.assertShows(get(path), serial);
        // Scanning the same serial again on the same document is refused with the repeat-scan
        // message.
        TranDocumentFlow.assertShows(get(path + serial), "不允许重复扫描");
        TranDocumentFlow.assertShows(get(path + "NO" + KEY), "序列号 NO" + KEY + " 不存在！");
    }

    @Test
    void lotNumbersSavedOnASalesReturnLineAreReadBack() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAG");
        String tbNo = flow.create(cus());
        String part = part(25);
        flow.addLines(part);
        get("/forms/TFrmTranAG.selectLotNo?tbNo=" + tbNo + "&status=0");
        String lotNo = "LOT" + KEY;
        DataSet data = new DataSet();
        data.append().setValue("LotNo_", lotNo).setValue("Num_", 2).setValue("PartCode_", part)
                .setValue("TBDate_", new FastDate().getDate());
        TranDocumentFlow.assertSaved(post("/forms/TFrmTranAG.updateLotNoData", "data", data.json()));

        get("/forms/TFrmTranAG.modify?tbNo=" + tbNo);
        // The document is reopened through modify before searchLotNoDetail is expected to list the
        // lot.
        TranDocumentFlow.assertShows(get("/forms/TFrmTranAG.searchLotNoDetail"), lotNo);

        // Appending the lot to an AH document is expected to take the 2 units saved. The check
        // uses a 0.001 tolerance because Num_ is read as a double.
        var taken = StockServices.SvrLotNo.appendBodyAndLotNoDetail.callLocal(handle(),
                DataRow.of("LotNo_", lotNo, "TBNo_", "AH" + KEY));
        assertEquals(2, taken.dataOut().getDouble("Num_"), 0.001);

        // A lot number of a single space is refused with the empty-lot message, so blank values
        // count as empty.
        data.setValue("LotNo_", " ");
        TranDocumentFlow.assertShows(post("/forms/TFrmTranAG.updateLotNoData", "data", data.json()), "批号不允许为空");
    }
}
