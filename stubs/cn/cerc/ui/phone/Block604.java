// Stand-in for the framework's phone card (cn.cerc.ui.phone.Block604): a <div> with a title (text
// printed as given) and caption/value items.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.vcl.UISpan;

public class Block604 extends UIComponent {
    private final UISpan title = new UISpan();
    private final List<String[]> items = new ArrayList<>();

    public Block604(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block604");
        title.setRootLabel("div");
        title.setCssClass("title");
    }

    public UISpan getTitle() {
        return title;
    }

    public Block604 addItem(String caption, Object value) {
        String text;
        if (value instanceof Double num)
            text = DoubleField.format(num);
        else
            text = value == null ? "" : String.valueOf(value);
        items.add(new String[] { caption, text });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        title.output(html);
        html.print("<ul>");
        for (String[] item : items)
            html.print("<li><span>").print(escape(item[0])).print("：</span>").print(escape(item[1])).print("</li>");
        html.print("</ul>");
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
