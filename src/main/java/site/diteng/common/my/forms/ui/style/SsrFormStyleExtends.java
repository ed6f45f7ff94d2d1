package site.diteng.common.my.forms.ui.style;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Extra form blocks of this product beside the framework's default style.
 */
public class SsrFormStyleExtends {

    /** The given block followed by the search (submit) button. */
    public SsrBlock getCustomSearchButton(SsrBlock block) {
        return new CustomSearchButton(block, null);
    }

    /** The given block, an input for the maximum number of records, and the search button. */
    public SsrBlock getCustomSearchButton(SsrBlock block, String maxRecordField) {
        return new CustomSearchButton(block, maxRecordField);
    }

    private static class CustomSearchButton extends SsrBlock {
        private final SsrBlock block;
        private final String maxRecordField;

        CustomSearchButton(SsrBlock block, String maxRecordField) {
            this.block = block;
            this.maxRecordField = maxRecordField;
            // The inner block prints inside this one and reads the record of the same form.
            block.setOwner(this);
        }

        @Override
        public List<String> fields() {
            List<String> items = new ArrayList<>(block.fields());
            if (maxRecordField != null)
                items.add(maxRecordField);
            return items;
        }

        @Override
        public boolean hasSubmit() {
            return true;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<div class=\"customSearch\">");
            block.output(html);
            if (maxRecordField != null) {
                html.print("<div class=\"formField\"><label for=\"%s\">最大笔数</label>", escape(maxRecordField));
                html.print("<input type=\"number\" id=\"%s\" name=\"%s\" value=\"%s\"></div>", escape(maxRecordField),
                        escape(maxRecordField), escape(valueOf(maxRecordField)));
            }
            html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
            html.println("</div>");
        }
    }
}
