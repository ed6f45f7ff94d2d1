// Stand-in for the framework's phone card (cn.cerc.ui.phone.Block301): a <div> with a left icon, a
// title (printed as given) linked to the operator url, small icons after the title and caption/value lines.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;

public class Block301 extends UIComponent {
    private final UIImage leftIcon = new UIImage();
    private final UrlRecord operator = new UrlRecord();
    private final List<UIImage> icons = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();
    private String title = "";

    public Block301(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block301");
    }

    public UIImage getLeftIcon() {
        return leftIcon;
    }

    public UrlRecord getOperator() {
        return operator;
    }

    public Block301 setTitle(String format, Object... args) {
        this.title = String.format(format, args);
        return this;
    }

    public Block301 addIcon(UIImage icon) {
        icons.add(icon);
        return this;
    }

    public Block301 add(String caption, String value) {
        items.add(new String[] { caption, value });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        leftIcon.output(html);
        String url = operator.getUrl();
        if (url != null && !"".equals(url))
            html.print("<a href=\"%s\">%s</a>", escape(url), title);
        else
            html.print("<span>%s</span>", title);
        for (UIImage icon : icons)
            icon.output(html);
        html.print("<ul>");
        for (String[] item : items)
            html.print("<li><span>").print(escape(item[0])).print("：</span>").print(escape(item[1])).print("</li>");
        html.print("</ul>");
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
