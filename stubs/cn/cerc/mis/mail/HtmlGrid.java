// Stand-in for the framework's mail table (cn.cerc.mis.mail.HtmlGrid): rows of cells written as an HTML table.
package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

public class HtmlGrid {
    private final List<HtmlRow> rows = new ArrayList<>();

    /** owner: the row or mail the table belongs to (may be null). */
    public HtmlGrid(Object owner) {
    }

    public HtmlRow addRow() {
        HtmlRow row = new HtmlRow();
        rows.add(row);
        return row;
    }

    public void getHtml(StringBuffer html) {
        html.append("<table border=\"1\" cellspacing=\"0\">");
        for (HtmlRow row : rows)
            row.getHtml(html);
        html.append("</table>");
    }
}
