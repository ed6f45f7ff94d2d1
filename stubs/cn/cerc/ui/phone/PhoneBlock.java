// Stand-in base of the framework's phone blocks (cn.cerc.ui.phone.Block*): a <div> holding, in this
// order, the parts a block offers (title, label, input, search box, description, image, links,
// items), each made when the page first asks for it.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public abstract class PhoneBlock extends UIComponent {
    private UISpan title;
    private UISpan label;
    private BlockInput input;
    private UISpan describe;
    private UIImage image;
    private UrlRecord url;
    private final List<UrlRecord> urls = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    public PhoneBlock(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass(getClass().getSimpleName().toLowerCase());
    }

    protected UISpan title() {
        if (title == null)
            title = new UISpan();
        return title;
    }

    protected UISpan label() {
        if (label == null)
            label = new UISpan();
        return label;
    }

    protected BlockInput input() {
        if (input == null)
            input = new BlockInput();
        return input;
    }

    protected UISpan describe() {
        if (describe == null)
            describe = new UISpan();
        return describe;
    }

    protected UIImage image() {
        if (image == null)
            image = new UIImage();
        return image;
    }

    protected UrlRecord url() {
        if (url == null)
            url = new UrlRecord();
        return url;
    }

    protected UrlRecord newUrl() {
        UrlRecord item = new UrlRecord();
        urls.add(item);
        return item;
    }

    protected void item(String format, Object... args) {
        items.add(String.format(format, args));
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (image != null)
            image.output(html);
        if (title != null) {
            if (url != null && url.getSite() != null)
                html.print("<a href=\"%s\">", escape(url.getUrl()));
            title.output(html);
            if (url != null && url.getSite() != null)
                html.print("</a>");
        }
        if (label != null)
            label.output(html);
        if (input != null)
            input.output(html);
        if (describe != null)
            describe.output(html);
        for (UrlRecord item : urls)
            html.print(" <a href=\"%s\">%s</a>", escape(item.getUrl()), escape(item.getName()));
        for (String item : items)
            html.print("<div>%s</div>", escape(item));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
