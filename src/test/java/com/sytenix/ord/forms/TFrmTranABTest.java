package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

class TFrmTranABTest extends TranPageTest {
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
        TranDocumentFlow.assertShows(flow.find(tbNo), tbNo);
        TranDocumentFlow.assertPdf(get("/forms/TFrmTranAB.exportPdf?tbNo=" + tbNo));
    }

    @Test
    void emptyProductCodeShowsTheMessageAndAddsNothing() throws Exception {
        String tbNo = flow.create(sup());
        String html = flow.addLines("");
        TranDocumentFlow.assertShows(html, "商品编号不允许为空");
        TranDocumentFlow.assertLines(flow.lines(tbNo, "TAppTranAB.download"), 0);
    }
}
