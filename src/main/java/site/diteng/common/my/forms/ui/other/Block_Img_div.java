package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;

/**
 * An image with lines of text under it (e.g. an empty cart); a line with a script is a button.
 */
public class Block_Img_div extends UIComponent {
    /**
     * The image has no owner. Output prints it explicitly, before the lines.
     */
    private final UIImage image = new UIImage();
    private final List<String[]> blocks = new ArrayList<>();

    public Block_Img_div(UIComponent owner) {
        super(owner);
    }

    public UIImage getImage() {
        return image;
    }

    public Block_Img_div addBlock(String text) {
        return addBlock(text, null);
    }

    /** A line; onclick is client script, kept only. */
    public Block_Img_div addBlock(String text, String onclick) {
        blocks.add(new String[] { text, onclick });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"imgDiv\">");
        image.output(html);
        for (String[] block : blocks)
            html.print("<div>%s</div>", escape(block[0]));
        html.print("</div>");
    }
}
