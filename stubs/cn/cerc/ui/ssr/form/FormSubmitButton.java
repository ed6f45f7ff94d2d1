// Stand-in for the framework's submit block of a VuiForm (cn.cerc.ui.ssr.form): the search button.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormSubmitButton extends SsrBlock {

    @Override
    public List<String> fields() {
        return List.of();
    }

    @Override
    public boolean hasSubmit() {
        return true;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"formField\"><button type=\"submit\" name=\"submit\" value=\"search\">查询</button></div>");
    }
}
