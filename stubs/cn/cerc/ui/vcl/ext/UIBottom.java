// Stand-in for the framework's bottom button (cn.cerc.ui.vcl.ext.UIBottom): a caption in a <span>.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIBottom extends UIComponent {
    private String caption = "";

    public UIBottom(UIComponent owner) {
        super(owner);
    }

    public UIBottom setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    private String url;

    public UIBottom setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public UIBottom setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a class=\"bottom\"%s href=\"%s\">%s</a>", getId() == null ? "" : " id=\"" + escape(getId()) + "\"",
                escape(url == null ? "" : url), escape(caption));
    }
}
