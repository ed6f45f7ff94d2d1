/*
 * Renders a goods card as one div of class mallBlock. Callers fill it through the getters and
 * chained setters; nothing is written until output. Output writes the left image, then a title div
 * with the added icons after the escaped title, a right span and a list of name：value items. The
 * whole card is wrapped in a link when the operator has a non-empty site.
 */
package com.sytenix.ord.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;

/**
 * Goods card of the mall pages: a left picture, a title followed by small icons (shop, gift...), a
 * right caption and name/value lines. The whole card links to its operator when the operator has
 * a site.
 */
public class MallBlock extends UIComponent {
    private final UIImage leftIcon = new UIImage();
    private final UrlRecord operator = new UrlRecord();
    private final List<UIImage> icons = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();
    private String title = "";
    private String rightText = "";

    public MallBlock(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("mallBlock");
        // Only the left image gets a class here; added icons keep whatever class the caller gave
        // them.
        leftIcon.setCssClass("leftIcon");
    }

    public UIImage getLeftIcon() {
        return leftIcon;
    }

    public UrlRecord getOperator() {
        return operator;
    }

    public MallBlock addIcon(UIImage icon) {
        icons.add(icon);
        return this;
    }

    public MallBlock setTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public MallBlock setRightText(String rightText) {
        this.rightText = rightText == null ? "" : rightText;
        return this;
    }

    /**
     * Items keep insertion order and allow duplicate names; a null value becomes "", while the
     * name is stored as given.
     */
    public MallBlock add(String name, String value) {
        items.add(new String[] { name, value == null ? "" : value });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // Whether to link depends on the site alone; the href itself is the operator's url,
        // escaped.
        boolean link = operator.getSite() != null && !"".equals(operator.getSite());
        if (link)
            html.print("<a href=\"").print(escape(operator.getUrl())).print("\">");
        leftIcon.output(html);
        // Title and icons share one div so the icons sit right after the title text; icons render
        // themselves and are not escaped here.
        html.print("<div class=\"title\">").print(escape(title));
        for (UIImage icon : icons)
            icon.output(html);
        html.print("</div>");
        html.print("<span class=\"right\">").print(escape(rightText)).print("</span>");
        html.print("<ul>");
        // Each item prints as name, a full-width colon, then value: add("Price", "12") gives
        // <li><span>Price：</span>12</li>.
        for (String[] item : items)
            html.print("<li><span>").print(escape(item[0])).print("：</span>").print(escape(item[1])).print("</li>");
        html.print("</ul>");
        // The anchor is closed only when it was opened above, keeping the tags balanced.
        if (link)
            html.print("</a>");
        endOutput(html);
    }
}
