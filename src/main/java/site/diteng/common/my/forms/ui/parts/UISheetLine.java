/*
 * Prints a toolbar section as an optional heading, an optional link, then its child components.
 * getOperaUrl makes the link lazily and without an owner, so it is not among the children. Output
 * prints it itself, between the caption and the children.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A toolbar section with a caption and the items put in it (figures, lines of text).
 */
public class UISheetLine extends UIComponent {
    /**
     * Never null, because setCaption turns null into an empty string; an empty caption prints no
     * heading.
     */
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetLine");
    }

    private OperaUrl operaUrl;

    /** The link shown with the caption (an operation on the figures), made on first use. */
    public OperaUrl getOperaUrl() {
        if (operaUrl == null)
            operaUrl = new OperaUrl();
        return operaUrl;
    }

    /**
     * A bare anchor whose name and url default to empty, so an unset link prints href="" with no
     * text; the id is printed only when set.
     */
    public static class OperaUrl extends UIComponent {
        private String name = "";
        private String url = "";

        public OperaUrl setName(String name) {
            this.name = name;
            return this;
        }

        public OperaUrl setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public OperaUrl setId(String id) {
            super.setId(id);
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<a");
            if (getId() != null)
                html.print(" id=\"%s\"", escape(getId()));
            html.print(" href=\"%s\">%s</a>", escape(url), escape(name));
        }
    }

    public String getCaption() {
        return caption;
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption == null ? "" : caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (!"".equals(caption))
            html.print("<h4>%s</h4>", escape(caption));
        if (operaUrl != null)
            operaUrl.output(html);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
