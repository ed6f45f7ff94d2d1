/*
 * Creates a sales order through its page flow and a purchase order through its service, then posts
 * each list page's search form and checks the order appears. The sales order holds two parts saved
 * with quantities 2 and 3, so its list row must show the customer's name and a total quantity of
 * 5; the purchase order is searched by its exact number.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

/** The lists of sales orders (TFrmTranOD) and purchase orders (TFrmTranDA) show the orders on their default search. */
class OrderListsTest extends TranPageTest {

    @Test
    void salesOrderListShowsNamesAndTotalQuantity() throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow("TFrmTranOD");
        String cus = cus();
        String tbNo = flow.create(cus);
        flow.addLines(part(1), part(2));
        // save receives the downloaded lines and one quantity per line, here 2 and 3 for the two
        // parts.
        TranDocumentFlow.assertSaved(flow.save(tbNo, flow.lines(tbNo, "TAppTranOD.download"), 2, 3));
        // the list's default number filter "OD*", narrowed to the customer
        String today = new cn.cerc.db.core.FastDate().getDate();
        // Both date bounds are today and CusCode_ limits the result to this test's customer, so
        // the row checked belongs to this order.
        String html = post("/forms/TFrmTranOD", "submit", "search", "TBNo_", "OD*", "CusCode_", cus, "TBDate_From",
                today, "TBDate_To", today, "Status_", "-2", "SearchText_", "");
        TranDocumentFlow.assertShows(html, "tbNo=" + tbNo);
        TranDocumentFlow.assertShows(html, "测试客户" + KEY);
        TranDocumentFlow.assertShows(html, "<td align=\"right\">5</td>"); // 2 + 3
    }

    @Test
    void purchaseOrderListShowsANewOrder() throws Exception {
        DataSet in = new DataSet();
        // The head names supplier, payment type, warehouse and currency at rate 1; the two lines
        // below are 2 at 5 and 3 at 10.
        in.head().setValue("SupCode_", sup()).setValue("PayType_", 1).setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1);
        in.append().setValue("PartCode_", part(1)).setValue("Num_", 2).setValue("OriUP_", 5);
        in.append().setValue("PartCode_", part(2)).setValue("Num_", 3).setValue("OriUP_", 10);
        DataSet out = service("TAppTranDA.append", in);
        assertTrue(out.isOk(), out.json());
        // The service numbers the new order and returns that number in the head, which the list
        // search then uses.
        String tbNo = out.head().getString("TBNo_");
        TranDocumentFlow.assertShows(post("/forms/TFrmTranDA", "submit", "search", "TBNo_", tbNo),
                "TFrmTranDA.modify?tbNo=" + tbNo);
    }
}
