// Stand-in for the framework's figure item (cn.cerc.ui.other.StrongItem): a caption and a value
// in bold.
package cn.cerc.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;

public class StrongItem extends UIComponent {
    private String name = "";
    private String value = "";

    public StrongItem(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("strongItem");
    }

    public String getName() {
        return name;
    }

    public StrongItem setName(String name) {
        this.name = name == null ? "" : name;
        return this;
    }

    public StrongItem setValue(double value) {
        this.value = DoubleField.format(value);
        return this;
    }

    public StrongItem setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public String getValue() {
        return value;
    }

    private String unit = "";

    /** The unit printed after the value (e.g. "元"). */
    public StrongItem setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<span>").print(escape(name)).print("：</span>");
        html.print("<strong>").print(escape(value)).print("</strong>").print(escape(unit));
        endOutput(html);
    }
}
