package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

/** A sale made through its pages, then found by the list's normal search and the customer analysis. */
class SaleListAndAnalysisTest extends TranPageTest {
    private final String today = new FastDate().getDate();

    @Test
    void saleIsNumberedListedAndAnalysed() throws Exception {
        TranDocumentFlow bc = new TranDocumentFlow("TFrmTranBC");
        // a customer of its own: other tests' returns of the shared customer would net its figures
        cus();
        String cus = "CA" + KEY;
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_) values (?,?,?,?,?,?)",
                CORP_NO, cus, "分析客户" + KEY, "分析客户" + KEY, "CNY", "");
        String tbNo = bc.create(cus);
        bc.addLines(part(1), part(2));
        DataSet lines = bc.lines(tbNo, "TAppTranBC.download");
        // Lines must be numbered 1 and 2 in the order they were added.
        assertEquals("1,2", lines.records().get(0).getInt("It_") + "," + lines.records().get(1).getInt("It_"));
        TranDocumentFlow.assertSaved(bc.save(tbNo, lines, 2, 3));
        TranDocumentFlow.assertShows(bc.confirm(tbNo), "查看销售单");

        // the list's normal search, its box of gift lines left unticked
        String html = post("/forms/TFrmTranBC", "submit", "search", "TBNo_", "", "TBDate_From", today, "TBDate_To",
                today, "Status_", "-2", "SearchText_", cus);
        assertTrue(html.contains("tbNo=" + tbNo), html);

        html = post("/forms/FrmClientCRMAnalyse", "submit", "1", "CusCode_", cus, "TBDate_From", today, "TBDate_To",
                today);
        // The customer passed in must be taken, so the empty-customer message must not appear.
        assertFalse(html.contains("客户不允许为空"), html);
        assertTrue(html.contains("80"), html);
    }
}
