package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

/**
 * The steps a person takes on a document page (TFrmTranXX): create for a partner, add lines from the
 * product selection, save the lines, confirm, find by number, print.
 */
class TranDocumentFlow extends TranPageTest {
    private final String form;

    TranDocumentFlow(String form) {
        this.form = form;
    }

    /** appendHead for the partner; the edit page of the new document. */
    String create(String partner) throws Exception {
        String html = post("/forms/" + form + ".appendHead", "code", partner);
        return tbNo(html);
    }

    /** Adds the products (quantity 1 each) through the product selection page. */
    String addLines(String... parts) throws Exception {
        // Name/value pairs with the name "partCode" repeated, one pair per product. For example,
        // two products give partCode, P1, partCode, P2.
        String[] fields = new String[parts.length * 2];
        for (int i = 0; i < parts.length; i++) {
            fields[2 * i] = "partCode";
            fields[2 * i + 1] = parts[i];
        }
        return post("/forms/" + form + ".selectProduct", fields);
    }

    /** The lines as the edit page's service gives them. */
    DataSet lines(String tbNo, String service) throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo);
        return service(service, in);
    }

    /** Saves the lines with new quantities, as the page's client posts them to saveData. */
    String save(String tbNo, DataSet lines, double... nums) throws Exception {
        DataSet data = new DataSet();
        // The head carries the document number. Its date is today, so find(), which searches today
        // only, will see the document.
        data.head().setValue("TBNo_", tbNo).setValue("TBDate_", new FastDate().getDate()).setValue("TOriAmount_", 0);
        int i = 0;
        for (var row : lines.records()) {
            data.append();
            // nums must hold at least one value per line. Values go to lines in record order, and
            // It_ and OriUP_ are copied from the loaded line so each row matches its existing
            // line.
            data.setValue("It_", row.getInt("It_")).setValue("Num_", nums[i++]).setValue("Num1_", 0)
                    .setValue("OriUP_", row.getDouble("OriUP_")).setValue("Discount_", 1).setValue("Rate1_", 1)
                    .setValue("OriAmount_", 0).setValue("IsFree_", false).setValue("BoxOriUP_", 0)
                    .setValue("Remark_", "");
        }
        return post("/forms/" + form + ".saveData", "data", data.json());
    }

    /** Presses the confirm button of the edit page. */
    String confirm(String tbNo) throws Exception {
        get("/forms/" + form + ".modify?tbNo=" + tbNo);
        // The GET opens this document's edit page first, because the confirm post itself names no
        // document.
        return post("/forms/" + form + ".modify", "status", "1");
    }

    /** The list page searched for the number. */
    String find(String tbNo) throws Exception {
        String today = new FastDate().getDate();
        // The date range is today only, so a document dated any other day is not found.
        return post("/forms/" + form, "submit", "search", "TBNo_", tbNo, "TBDate_From", today, "TBDate_To", today,
                "Status_", "-2", "SearchText_", "", "MaxRecord_", "500");
    }

    /** Asserts the page holds text, showing the page's message otherwise. */
    static void assertShows(String html, String text) {
        // Non-greedy and DOTALL, so a message spanning several lines is read, and only up to its
        // own closing div. When the page has no message, the whole page is shown.
        Matcher m = Pattern.compile("class=\"message\">(.*?)</div>", Pattern.DOTALL).matcher(html);
        assertTrue(html.contains(text), m.find() ? m.group(1) : html);
    }

    static void assertSaved(String answer) {
        assertTrue(answer.contains("\"result\":true"), answer);
    }

    static void assertPdf(String body) {
        // A body that is not a PDF is shown cut to its first 200 characters.
        assertTrue(body.startsWith("%PDF"), body.length() > 200 ? body.substring(0, 200) : body);
    }

    static int count(String html, String text) {
        // The text is quoted so it counts literally. Matches do not overlap: "aa" in "aaa" counts
        // 1.
        Matcher m = Pattern.compile(Pattern.quote(text)).matcher(html);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    static void assertNoLineOf(DataSet lines, String part) {
        assertFalse(lines.locate("PartCode_", part), part);
    }

    static void assertLines(DataSet lines, int size) {
        assertEquals(size, lines.size(), lines.json());
    }
}
