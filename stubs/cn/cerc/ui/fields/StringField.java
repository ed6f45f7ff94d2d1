// Stand-in for the framework's text field (cn.cerc.ui.fields.StringField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    private String htmType;

    /** The input type ("radio"...) of the field in a form. */
    public StringField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    @Override
    protected String inputType() {
        return htmType != null ? htmType : super.inputType();
    }

    @Override
    public StringField setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public StringField setHidden(boolean hidden) {
        super.setHidden(hidden);
        return this;
    }
}
