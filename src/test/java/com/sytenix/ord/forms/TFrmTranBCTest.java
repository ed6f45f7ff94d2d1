/*
 * Drives the sale page TFrmTranBC through TranDocumentFlow. The tests check that the list page
 * shows the add button, that a two-line sale can be saved, confirmed, found and printed, and that
 * an empty product code adds no line.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

class TFrmTranBCTest extends TranPageTest {
    /**
     * Each test gets a fresh instance, so this flow is not shared between tests.
     */
    private final TranDocumentFlow flow = new TranDocumentFlow("TFrmTranBC");

    @Test
    void listPageShowsSearchAndAddButton() throws Exception {
        String html = get("/forms/TFrmTranBC");
        assertTrue(html.contains("销售单") && html.contains("TFrmTranBC.appendStep1"), html);
    }

    @Test
    void createTwoLinesSaveConfirmFindPrint() throws Exception {
        String tbNo = flow.create(cus());
        flow.addLines(part(1), part(2));
        DataSet lines = flow.lines(tbNo, "TAppTranBC.download");
        TranDocumentFlow.assertLines(lines, 2);
        // Saves the two lines with quantities 2 and 3, in the order the download returned them.
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, 2, 3));
        TranDocumentFlow.assertShows(flow.confirm(tbNo), "查看销售单");
        TranDocumentFlow.assertShows(flow.find(tbNo), tbNo);
        TranDocumentFlow.assertPdf(get("/forms/TFrmTranBC.exportPdf?tbNo=" + tbNo));
    }

    @Test
    void emptyProductCodeAddsNothing() throws Exception {
        String tbNo = flow.create(cus());
        // An empty product code must leave the new document with no lines.
        flow.addLines("");
        TranDocumentFlow.assertLines(flow.lines(tbNo, "TAppTranBC.download"), 0);
    }
}
