/*
 * Drives the purchase receipt (AB) page through TranDocumentFlow. One test creates a receipt for
 * the run's supplier, adds a product and reads the line back through TAppTranAB.download. It then
 * saves, confirms, finds the receipt by a number search limited to today, and exports the PDF.
 * Other tests check that an empty product code adds no line. They also check that a clerk without
 * permission is refused a withdrawal (status 0) and a void (status -1) here, and confirmation
 * (status 1) of a return document (BG).
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

class TFrmTranABTest extends TranPageTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test starts with its own
     * flow.
     */
    private final TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAB");

    @Test
    void listPageShowsSearchAndAddButton() throws Exception {
        String html = get("/forms/TFrmTranAB");
        assertTrue(html.contains("进货单") && html.contains("TFrmTranAB.appendStep1"), html);
    }

    @Test
    void createOneLineSaveConfirmFindPrint() throws Exception {
        String tbNo = flow.create(sup());
        flow.addLines(part(3));
        DataSet lines = flow.lines(tbNo, "TAppTranAB.download");
        TranDocumentFlow.assertLines(lines, 1);
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, 4));
        TranDocumentFlow.assertShows(flow.confirm(tbNo), "查看进货单");
        String today = new FastDate().getDate();
        // the list's default search texts: "AB*" begins with AB
        TranDocumentFlow.assertShows(post("/forms/TFrmTranAB", "submit", "search", "TBNo_", "AB*", "TBDate_From", today,
                "TBDate_To", today, "Status_", "-2", "SearchText_", "AB*", "MaxRecord_", "500"), tbNo);
        TranDocumentFlow.assertPdf(get("/forms/TFrmTranAB.exportPdf?tbNo=" + tbNo));
    }

    @Test
    void emptyProductCodeShowsTheMessageAndAddsNothing() throws Exception {
        String tbNo = flow.create(sup());
        String html = flow.addLines("");
        TranDocumentFlow.assertShows(html, "商品编号不允许为空");
        TranDocumentFlow.assertLines(flow.lines(tbNo, "TAppTranAB.download"), 0);
    }

    @Test
    void withdrawWithoutCancelPermissionIsRefused() throws Exception {
        String tbNo = flow.create(sup());
        flow.addLines(part(5));
        // The receipt must be saved and confirmed first, so that status 0 asks to withdraw a
        // confirmed receipt.
        TranDocumentFlow.assertSaved(flow.save(tbNo, flow.lines(tbNo, "TAppTranAB.download"), 2));
        TranDocumentFlow.assertShows(flow.confirm(tbNo), "查看进货单");
        String message = updateStatusAsClerk("TAppTranAB.update_status", tbNo, 0).message();
        assertTrue(message.contains("撤销权限"), message);
    }

    @Test
    void voidWithoutVoidPermissionIsRefused() throws Exception {
        String tbNo = flow.create(sup());
        // The receipt is still a draft when the clerk asks to void it.
        String message = updateStatusAsClerk("TAppTranAB.update_status", tbNo, -1).message();
        assertTrue(message.contains("作废权限"), message);
    }

    @Test
    void returnConfirmWithoutConfirmPermissionIsRefused() throws Exception {
        // A separate flow on the TFrmTranBG page; its draft is asked to take effect by the clerk.
        TranDocumentFlow bg = new TranDocumentFlow("TFrmTranBG");
        String tbNo = bg.create(sup());
        bg.addLines(part(6));
        String message = updateStatusAsClerk("TAppTranBG.update_status", tbNo, 1).message();
        assertTrue(message.contains("生效权限"), message);
    }
}
