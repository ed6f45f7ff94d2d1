// Stand-in for the framework's span (cn.cerc.ui.vcl.UISpan): a <span> holding text printed as
// given (callers may pass markup).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    /** Client script run on click; kept only, the stand-in prints no script. */
    public UISpan setOnclick(String onclick) {
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public String getText() {
        return text;
    }

    public UISpan setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** Sets the text from a format and its arguments (String.format). */
    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
