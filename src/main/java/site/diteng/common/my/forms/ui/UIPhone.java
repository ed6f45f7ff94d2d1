package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UIFooter;

/** A phone-sized panel inside a page: its content, then its own footer of buttons. */
public class UIPhone extends UIComponent {
    /**
     * The footer has no owner, so it is not among getComponents. Output always prints it after the
     * children, even with no buttons.
     */
    private final UIFooter footer = new UIFooter(null);

    public UIPhone(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("phone");
    }

    public UIFooter getFooter() {
        return footer;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (UIComponent child : getComponents())
            child.output(html);
        footer.output(html);
        endOutput(html);
    }
}
