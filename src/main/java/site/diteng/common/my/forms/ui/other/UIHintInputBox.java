package site.diteng.common.my.forms.ui.other;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;

/** A small form asking for a few values: a title, labelled inputs, and buttons that post it. */
public class UIHintInputBox extends UIComponent {
    private final UIForm form;

    public UIHintInputBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("hintInputBox");
        // Everything added later goes into this form, so any of its buttons submits all its inputs
        // together.
        form = new UIForm(this);
    }

    public UIForm getForm() {
        return form;
    }

    public UIHintInputBox addTitle(String title) {
        new UIDiv(form).setCssClass("title").setText(title);
        return this;
    }

    /** A labelled input of the type given (text, password...); the input, to set further. */
    public UIInput addLine(String label, String inputType, String name, String placeholder) {
        UIDiv line = new UIDiv(form);
        // The label's for and the input's id are both the name, so clicking the label focuses the
        // input. The name has to be unique on the page.
        new UILabel(line).setFor(name).setText(label);
        UIInput input = new UIInput(line).setInputType(inputType).setName(name).setPlaceholder(placeholder);
        input.setId(name);
        return input;
    }

    public UIButton addButton(String text) {
        // Every button is of type submit, so any of them posts the form.
        return new UIButton(form).setType("submit").setText(text);
    }
}
