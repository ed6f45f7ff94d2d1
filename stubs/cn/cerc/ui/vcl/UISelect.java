// Stand-in for the framework's drop-down (cn.cerc.ui.vcl.UISelect): a <select> of a form.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISelect extends UIComponent {
    private final Map<String, String> options = new LinkedHashMap<>();
    private String selected = "";

    public UISelect(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UISelect setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    /** One option per constant: the value is its ordinal, the text its name. */
    public UISelect setOptions(Enum<?>[] items) {
        for (Enum<?> item : items)
            options.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected == null ? "" : selected;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (Map.Entry<String, String> item : options.entrySet())
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(selected) ? " selected" : "", escape(item.getValue()));
        endOutput(html);
    }
}
