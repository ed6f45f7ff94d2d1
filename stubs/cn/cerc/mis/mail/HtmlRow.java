// Stand-in for the framework's mail table row (cn.cerc.mis.mail.HtmlRow).
package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

public class HtmlRow {
    private final List<Cell> cells = new ArrayList<>();
    private boolean header;

    public static class Cell {
        private final StringBuilder text = new StringBuilder();
        private String style = "";

        Cell(String text) {
            this.text.append(text);
        }

        public Cell setStyle(String style) {
            this.style = style;
            return this;
        }

        public Cell setWidth(int width) {
            style += "width:" + width + "px;";
            return this;
        }

        public Cell setAlign(String align) {
            style += "text-align:" + align + ";";
            return this;
        }

        public Cell append(String value) {
            text.append(value);
            return this;
        }
    }

    public HtmlRow setHeader(boolean header) {
        this.header = header;
        return this;
    }

    public Cell addCol(String text) {
        Cell cell = new Cell(text);
        cells.add(cell);
        return cell;
    }

    public Cell addCol() {
        return addCol("");
    }

    void getHtml(StringBuffer html) {
        String tag = header ? "th" : "td";
        html.append("<tr>");
        for (Cell cell : cells) {
            html.append('<').append(tag);
            if (!cell.style.isEmpty())
                html.append(" style=\"").append(cell.style.replace("\"", "&quot;")).append('"');
            html.append('>').append(cell.text.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag)
                    .append('>');
        }
        html.append("</tr>");
    }
}
