package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * The page footer: the operation area (inputs put there by the page) and the buttons, each a link.
 */
public class UIFooter extends UIComponent {
    private final UIComponent operation = new UIComponent();
    private final List<UrlRecord> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        operation.setRootLabel("span");
        operation.setCssClass("operation");
    }

    /** Adds a button opening the url. */
    public void addButton(String caption, String url) {
        buttons.add(new UrlRecord(url, caption));
    }

    /** The area before the buttons, for inputs the buttons use. */
    public UIComponent getOperation() {
        return operation;
    }

    /** The name of the checkboxes a "select all" box would toggle; kept only, as that needs script. */
    public void setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
    }

    public String getCheckAllTargetId() {
        return checkAllTargetId;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.isEmpty() && operation.getComponentCount() == 0 && getComponentCount() == 0)
            return;
        beginOutput(html);
        operation.output(html);
        for (UrlRecord item : buttons)
            html.print(" <a class=\"button\" href=\"%s\">%s</a>", escape(item.getUrl()), escape(item.getName()));
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
