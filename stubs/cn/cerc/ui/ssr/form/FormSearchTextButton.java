// Stand-in for the framework's search box block of a VuiForm (cn.cerc.ui.ssr.form): a text input
// with the search (submit) button.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.HtmlWriter;

public class FormSearchTextButton extends SsrFormField<FormSearchTextButton> {

    public FormSearchTextButton() {
        super("查询条件", "SearchText_");
        placeholder("请输入查询条件");
    }

    @Override
    public boolean hasSubmit() {
        return true;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"formField searchText\">");
        outputInput(html, field(), valueOf(field()));
        html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
        html.println("</div>");
    }
}
