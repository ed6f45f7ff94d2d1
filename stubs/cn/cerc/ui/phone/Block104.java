// Stand-in for the framework's phone search line (cn.cerc.ui.phone.Block104): a <div> with an input
// and a submit button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIInput;

public class Block104 extends UIComponent {
    private final UIInput input;
    private final UIButton submit;

    public Block104(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block104");
        input = new UIInput(this);
        submit = new UIButton(this);
    }

    public UIInput getInput() {
        return input;
    }

    public UIButton getSubmit() {
        return submit;
    }
}
