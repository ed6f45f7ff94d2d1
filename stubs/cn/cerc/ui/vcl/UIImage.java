// Stand-in for the framework's image (cn.cerc.ui.vcl.UIImage): an <img>.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    private String src;

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    /** Resize options of the image store; the stand-in serves images as they are. */
    public UIImage setProcess(cn.cerc.ui.other.AliyunOssProcess process) {
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setAlt(String alt) {
        setCssProperty("alt", alt);
        return this;
    }

    public UIImage setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    /** Client script run on click; kept only, the stand-in prints no script. */
    public UIImage setOnclick(String onclick) {
        return this;
    }

    public String getSrc() {
        return src;
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("src", src);
        beginOutput(html);
    }
}
