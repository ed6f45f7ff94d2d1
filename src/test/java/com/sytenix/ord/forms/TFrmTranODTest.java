package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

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
}
