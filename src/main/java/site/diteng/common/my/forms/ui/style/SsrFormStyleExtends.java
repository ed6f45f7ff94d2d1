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

    /**
     * Tabs over the values of tabField (given by toMap, shown as a drop-down), the search text input of
     * searchField, optionally the maximum number of records, and the search button.
     */
    public SearchTabs getSearchTabs(String tabField, String searchField, String... maxRecordField) {
        // Only the first extra name is used as the record-count field; with none, no count input
        // is printed.
        return new SearchTabs(tabField, searchField, maxRecordField.length > 0 ? maxRecordField[0] : null);
    }

    /** Tabs over the values of tabField (given by toMap): a drop-down that submits the form when changed. */
    public Tabs getTabs(String tabField) {
        return new Tabs(tabField);
    }

    public static class Tabs extends cn.cerc.ui.ssr.form.SsrFormField<Tabs> {
        Tabs(String tabField) {
            super("", tabField);
        }

        @Override
        public Tabs option(String key, String value) {
            super.option(key, value);
            return this;
        }

        @Override
        public boolean hasSubmit() {
            return true;
        }

        @Override
        public void output(HtmlWriter html) {
            // The change event of the drop-down bubbles up to this div, so choosing a tab submits
            // the enclosing form. requestSubmit runs validation and submit handlers, unlike
            // submit().
            html.print("<div class=\"formField tabs\" onchange=\"this.closest('form').requestSubmit()\">");
            outputInput(html, field(), valueOf(field()));
            html.println("</div>");
        }
    }

    public static class SearchTabs extends cn.cerc.ui.ssr.form.SsrFormField<SearchTabs> {
        private final String searchField;
        private final String maxRecordField;

        SearchTabs(String tabField, String searchField, String maxRecordField) {
            super("", tabField);
            this.searchField = searchField;
            this.maxRecordField = maxRecordField;
        }

        @Override
        public List<String> fields() {
            // Lists every input this block prints, in the order they are printed.
            List<String> items = new ArrayList<>(List.of(field(), searchField));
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
            html.print("<div class=\"formField searchTabs\">");
            outputInput(html, field(), valueOf(field()));
            html.print("<input type=\"text\" name=\"%s\" value=\"%s\" placeholder=\"请输入查询条件\">",
                    escape(searchField), escape(valueOf(searchField)));
            if (maxRecordField != null)
                html.print("<input type=\"number\" name=\"%s\" value=\"%s\" title=\"最大笔数\">",
                        escape(maxRecordField), escape(valueOf(maxRecordField)));
            // Posts submit=search along with the form's other values.
            html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
            html.println("</div>");
        }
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
            // A copy, so adding the count field leaves the inner block's own list unchanged.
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
                // The label's for and the input's id are both the field name, so clicking the
                // label focuses the input.
                html.print("<div class=\"formField\"><label for=\"%s\">最大笔数</label>", escape(maxRecordField));
                html.print("<input type=\"number\" id=\"%s\" name=\"%s\" value=\"%s\"></div>", escape(maxRecordField),
                        escape(maxRecordField), escape(valueOf(maxRecordField)));
            }
            html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
            html.println("</div>");
        }
    }
}
