// Stand-in for the framework's form (cn.cerc.ui.vcl.UIForm): a <form method="post"> posting to its
// action (empty: back to the current page), with hidden inputs.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private String action = "";
    private String enctype;
    private final Map<String, String> hiddens = new LinkedHashMap<>();

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    public String getAction() {
        return action;
    }

    public UIForm setAction(String action) {
        this.action = action == null ? "" : action;
        return this;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("method", "post");
        setCssProperty("action", action);
        setCssProperty("enctype", enctype);
        beginOutput(html);
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escape(item.getKey()),
                    escape(item.getValue()));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
