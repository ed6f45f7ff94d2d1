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
    /**
     * Made without an owner, so it is not among the footer's children; output prints it
     * explicitly, before the buttons.
     */
    private final UIComponent operation = new UIComponent();
    /**
     * Matches javascript:submitForm('formId'[, 'opera'[, 'action']]) with an optional semicolon;
     * group 1 is the form id, 2 the opera value, 3 the action. Example:
     * "javascript:submitForm('form1','save')" gives form="form1", value="save" and no formaction.
     */
    private static final java.util.regex.Pattern SUBMIT_FORM = java.util.regex.Pattern.compile(
            "javascript:submitForm\\('([^']*)'(?:,\\s*'([^']*)')?(?:,\\s*'([^']*)')?\\);?");
    private final List<UrlRecord> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        operation.setRootLabel("span");
        operation.setCssClass("operation");
    }

    /** Adds a button opening the url. */
    public UrlRecord addButton(String caption, String url) {
        UrlRecord button = new UrlRecord(url, caption);
        buttons.add(button);
        return button;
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
        // An empty footer prints nothing, not even its footer tag.
        if (buttons.isEmpty() && operation.getComponentCount() == 0 && getComponentCount() == 0)
            return;
        beginOutput(html);
        operation.output(html);
        for (UrlRecord item : buttons) {
            String id = item.getId() == null ? "" : String.format(" id=\"%s\"", escape(item.getId()));
            // A null url is matched as "", so it never counts as a submit.
            java.util.regex.Matcher submit = SUBMIT_FORM.matcher(item.getUrl() == null ? "" : item.getUrl());
            // Readonly comes first: a disabled button prints as a span even when its url is a
            // submitForm call.
            if (item.isReadonly())
                html.print(" <span class=\"button disabled\"%s>%s</span>", id, escape(item.getName()));
            else if (submit.matches())
                // the page script's submitForm(formId[, opera[, action]]): a button posting that form
                html.print(" <button type=\"submit\" class=\"button\"%s form=\"%s\" name=\"opera\" value=\"%s\"%s>%s</button>",
                        id, escape(submit.group(1)), escape(submit.group(2) != null ? submit.group(2) : item.getName()),
                        submit.group(3) != null ? " formaction=\"" + escape(submit.group(3)) + "\"" : "",
                        escape(item.getName()));
            else
                html.print(" <a class=\"button\"%s href=\"%s\">%s</a>", id, escape(item.getUrl()), escape(item.getName()));
        }
        // Children print after all the buttons.
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
