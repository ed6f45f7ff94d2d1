package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/** The notice a list shows on a phone when the search found no rows. */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("noData");
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // The text is passed through Lang.as before printing.
        html.print(Lang.as("没有找到符合条件的数据"));
        endOutput(html);
    }
}
