// Stand-in for the framework's drop-down field (cn.cerc.ui.fields.OptionField): a <select>.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    /** The rows shown at once by the drop-down; kept only. */
    public OptionField setSize(int size) {
        return this;
    }

    public OptionField copyValues(java.util.Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    /** One item per value: the ordinal as the key, the name as the text. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String current = getInputValue(row);
        html.print("<select id=\"%s\" name=\"%s\"%s>", escape(getField()), escape(getField()),
                isReadonly() ? " disabled" : "");
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(current) ? " selected" : "", escape(item.getValue()));
        html.print("</select>");
    }
}
