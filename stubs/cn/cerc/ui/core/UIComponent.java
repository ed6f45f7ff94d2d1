// Stand-in for the framework's base view component (cn.cerc.ui.core.UIComponent): a tree of
// components that print plain HTML on the server.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;

public class UIComponent implements Iterable<UIComponent> {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String rootLabel;
    private String id;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    /** Moves this component under the given owner (appended as its last child). */
    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    /** Hook for owners that keep their children in a special way; adds the child by default. */
    public void addComponent(UIComponent child) {
        if (!components.contains(child))
            components.add(child);
    }

    /** Takes a child out of this component. */
    public void remove(UIComponent child) {
        if (components.remove(child) && child.owner == this)
            child.owner = null;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public int getComponentCount() {
        return components.size();
    }

    @Override
    public Iterator<UIComponent> iterator() {
        return components.iterator();
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return properties.get("class");
    }

    public UIComponent setCssClass(String cssClass) {
        return setCssProperty("class", cssClass);
    }

    public String getCssStyle() {
        return properties.get("style");
    }

    public UIComponent setCssStyle(String cssStyle) {
        return setCssProperty("style", cssStyle);
    }

    /** Sets an attribute printed on the root tag; null removes it. */
    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, String.valueOf(value));
        return this;
    }

    public Object getCssProperty(String key) {
        return properties.get(key);
    }

    /** Prints the root tag with its attributes, the children, then the end tag. */
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (UIComponent child : components)
            child.output(html);
        endOutput(html);
    }

    protected void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<").print(rootLabel);
        if (id != null)
            html.print(" id=\"").print(escape(id)).print("\"");
        for (Map.Entry<String, String> item : properties.entrySet())
            html.print(" ").print(item.getKey()).print("=\"").print(escape(item.getValue())).print("\"");
        html.print(">");
    }

    protected void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</").print(rootLabel).print(">");
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    /** Escapes text for an HTML body or a quoted attribute. */
    protected static String escape(Object value) {
        if (value == null)
            return "";
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
