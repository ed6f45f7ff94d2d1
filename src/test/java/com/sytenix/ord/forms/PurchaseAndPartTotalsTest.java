/*
 * Creates confirmed purchase, return, sale and fee documents through their pages and services, and
 * checks how the purchase totals and the per-part sales report add them up. totals() scrapes the
 * seven named amounts of today from the purchase totals page, and the tests compare values before
 * and after, so other documents of the same day cancel out. confirmed() runs one document through
 * create, add line, save and confirm on its page and returns its reloaded lines, failing unless
 * the status became 1.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

/** The purchase totals (TSchTotalAB) and the sales by part (TSchCurrentSale03) of documents made on their pages. */
class PurchaseAndPartTotalsTest extends TranPageTest {
    /**
     * The balance check indexes this array, so the order must stay: 0 returned, 1 payable added, 2
     * payable cut, 3 purchased, 4 cash paid, 5 paid, 6 unpaid.
     */
    private static final String[] NAMES = { "退回金额", "应付增加", "应付减少", "进货金额", "现金付款", "付款金额", "未付金额" };
    private final String today = new FastDate().getDate();

    /** The amounts the purchase totals page shows today on the rows of NAMES. */
    private double[] totals() throws Exception {
        String html = post("/forms/TSchTotalAB", "submit", "search", "TBDate_From", today, "TBDate_To", today);
        double[] values = new double[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // The cell may be empty or signed; an empty cell counts as 0 and commas are stripped
            // before parsing.
            Matcher m = Pattern.compile("<td>" + NAMES[i] + "</td><td align=\"right\">([-0-9.,]*)</td>").matcher(html);
            assertTrue(m.find(), html);
            values[i] = m.group(1).isEmpty() ? 0 : Double.parseDouble(m.group(1).replace(",", ""));
        }
        return values;
    }

    /** A document on the page of form for partner, of num of part at price up (the one it is given when 0), confirmed. */
    private static DataSet confirmed(String form, String partner, String part, double num, double up) throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow(form);
        String tbNo = flow.create(partner);
        flow.addLines(part);
        // Drops the first four letters of the page name, so TFrmTranAB becomes
        // TAppTranAB.download.
        String service = "TApp" + form.substring(4) + ".download";
        DataSet lines = flow.lines(tbNo, service);
        // A zero price keeps the price the line was given when added.
        if (up != 0)
            lines.setValue("OriUP_", up);
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, num));
        flow.confirm(tbNo);
        // Reloaded after confirming, so the status check reads what was stored.
        DataSet saved = flow.lines(tbNo, service);
        assertEquals(1, saved.head().getInt("Status_"), saved.json());
        return saved;
    }

    /** A confirmed fee document (TAppTranFY) of type tb and amount. */
    private static String fee(String tb, double amount) throws Exception {
        DataSet in = new DataSet();
        // DeptCode_ is C followed by the run key.
        in.head().setValue("TB_", tb).setValue("DeptCode_", "C" + KEY);
        in.append().setValue("OriAmount_", amount).setValue("Subject_", "测试" + tb);
        String tbNo = service("TAppTranFY.append", in).head().getString("TBNo_");
        in = new DataSet();
        // A second service call sets Status_ 1 to confirm the fee.
        in.head().setValue("TBNo_", tbNo).setValue("Status_", 1);
        assertTrue(service("TAppTranFY.update_status", in).isOk(), tbNo);
        return tbNo;
    }

    @Test
    void purchaseTotalsShowTheReturnsAndThePayableAddedAndCut() throws Exception {
        double[] before = totals();
        String part = part(4);
        confirmed("TFrmTranAB", sup(), part, 5, 0);
        // The return's total is read from its stored head, since its price is whatever the part
        // carries.
        double back = confirmed("TFrmTranBG", sup(), part, 2, 0).head().getDouble("TOriAmount_");
        // Fees of types RA and RB for 7 and 3, expected on the payable added and payable cut rows.
        String ra = fee("RA", 7), rb = fee("RB", 3);
        try {
            double[] after = totals();
            assertTrue(back > 0);
            // The three deltas are compared as one string so a failure shows them together; a
            // return of 100 must give 100.0/7.0/3.0.
            assertEquals(back + "/7.0/3.0", (after[0] - before[0]) + "/" + (after[1] - before[1]) + "/"
                    + (after[2] - before[2]));
            // 未付 = 进货 - 退回 - 现金 + 应付增加 - 应付减少 - 付款
            double[] d = new double[NAMES.length];
            for (int i = 0; i < d.length; i++)
                d[i] = after[i] - before[i];
            // Unpaid must balance the other six deltas within 0.01.
            assertEquals(d[3] - d[0] - d[4] + d[1] - d[2] - d[5], d[6], 0.01);
        } finally {
            // Only the fee documents are removed here; fee lines go before their headers.
            sql("delete from APDeptB where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, ra, rb);
            sql("delete from APDeptH where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, ra, rb);
        }
    }

    @Test
    void partTotalsPriceIsTheAmountOverTheQuantity() throws Exception {
        String part = part(5);
        confirmed("TFrmTranBC", cus(), part, 1, 0); // at its price 50
        // Sets the part's sale price to 30 before the second sale, which is also given 30
        // explicitly.
        sql("update PartInfo set OutUP_=30 where CorpNo_=? and Code_=?", CORP_NO, part);
        confirmed("TFrmTranBC", cus(), part, 3, 30); // at its new price 30: 140 over 4
        String html = post("/forms/TSchCurrentSale03", "submit", "search", "PartCode_", part);
        // Price is the summed amount over the summed quantity, not the mean of the two prices,
        // which would be 40.
        assertTrue(html.contains("<td align=\"right\">35</td>"), html);
    }
}
