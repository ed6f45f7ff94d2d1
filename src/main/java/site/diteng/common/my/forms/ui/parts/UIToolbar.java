package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * The side panel of a page holding its help, figures and extra links (UISheetHelp, UISheetLine...).
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
        setCssClass("toolbar");
    }

    /** The panel's help section (made on first use). */
    public UISheetHelp getSheetHelp() {
        // Only the first UISheetHelp child is returned.
        for (UIComponent item : getComponents())
            if (item instanceof UISheetHelp help)
                return help;
        return new UISheetHelp(this);
    }

    /** The panel's section of class clazz (made on first use; clazz needs a constructor taking the owner). */
    public UIComponent getSheet(Class<? extends UIComponent> clazz) {
        for (UIComponent item : getComponents())
            if (clazz.isInstance(item))
                return item;
        try {
            return clazz.getConstructor(UIComponent.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            // This is reached for a class without a public constructor taking a UIComponent, or
            // when that constructor throws.
            throw new IllegalArgumentException(e);
        }
    }
}
