// Stand-in for the framework's phone block Block402 (cn.cerc.ui.phone): see PhoneBlock.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block402 extends PhoneBlock {

    public Block402(UIComponent owner) {
        super(owner);
    }

    public UISpan getDescribe() {
        return describe();
    }

    public Block402 setDescribe(String text) {
        describe().setText(text);
        return this;
    }

    public Block402 setTitle(String text) {
        title().setText(text);
        return this;
    }

    public BlockInput getInput() {
        return input();
    }

    private final UIImage product = new UIImage(this);
    private final UISpan add = new UISpan(this);
    private final UISpan diff = new UISpan(this);
    private final UISpan remark = new UISpan(this);

    public UIImage getProduct() {
        return product;
    }

    public UISpan getAdd() {
        return add;
    }

    public UISpan getDiff() {
        return diff;
    }

    public UISpan getRemark() {
        return remark;
    }

    /** The data-json attribute the client script reads. */
    public Block402 setDataJson(String json) {
        setCssProperty("data-json", json);
        return this;
    }

    public Block402 setDataName(String name) {
        setCssProperty("data-name", name);
        return this;
    }

    public Block402 setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

}
