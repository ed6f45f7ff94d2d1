/*
 * Wraps this component's own output in a minimal UTF-8 HTML document and writes it straight to the
 * form's response. No other page layout is added, and execute returns null once the text is
 * written.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.ServletException;

/**
 * A small search page (a search box and its results), printed as a plain HTML page.
 */
public class SearchPage extends UIComponent implements IPage {
    private final IForm form;

    public SearchPage(IForm form) {
        this.form = form;
        setRootLabel("div");
        setCssClass("searchPage");
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws ServletException, IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        output(html);
        html.println("</body></html>");
        // The content type has to be set before getWriter is called, because the servlet writer
        // takes its charset from it.
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().write(html.toString());
        return null;
    }
}
