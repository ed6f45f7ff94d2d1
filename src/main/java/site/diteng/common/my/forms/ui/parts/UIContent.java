package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * The content area of a page (what UICustomPage.getContent() gives): a div holding the page's blocks.
 */
public class UIContent extends UIComponent {

    public UIContent(UIComponent owner) {
        super(owner);
        // Prints as a div with class "content" around the page's blocks.
        setRootLabel("div");
        setCssClass("content");
    }
}
