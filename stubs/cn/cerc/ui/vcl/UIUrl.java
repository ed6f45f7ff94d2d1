// Stand-in for the framework's link (cn.cerc.ui.vcl.UIUrl): an <a> whose href is a site with
// parameters (or a given href), text printed as given (callers may pass markup).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String href;
    private String text = "";

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public String getSite() {
        return url.getSite();
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    /** The site given as a format and its arguments (String.format). */
    public UIUrl setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    /** The address: the given href, else the site with its parameters. */
    public String getHref() {
        return href != null ? href : url.getUrl();
    }

    public String getUrl() {
        return getHref();
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    public String getName() {
        return url.getName();
    }

    public UIUrl setName(String name) {
        url.setName(name);
        return this;
    }

    public String getText() {
        return text;
    }

    public UIUrl setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public UIUrl setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    @Override
    public UIUrl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    /** Client script run on click; kept only, the stand-in prints no script. */
    public UIUrl setOnclick(String onclick) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("href", getHref());
        if (url.getTarget() != null)
            setCssProperty("target", url.getTarget());
        beginOutput(html);
        html.print(text);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
