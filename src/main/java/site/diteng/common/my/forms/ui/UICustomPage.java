package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The standard page of a form: a header, a message line, the content and a side toolbar, printed
 * as one plain HTML document to the form's response.
 */
public class UICustomPage extends site.diteng.common.my.forms.ui.page.UIPage {
    /**
     * Not final because setForm may replace it; the request, client and response are always read
     * from the current form.
     */
    private IForm form;
    private final UIHeader header;
    private final PageContent content;
    private boolean showHeader = true;
    private boolean showAside = true;
    private UIToolbar toolBar;
    private UIFooter footer;
    private String message = "";
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<String> cssFiles = new ArrayList<>();

    public UICustomPage(IForm form) {
        this.form = form;
        // The header has no owner, so it is not a child of the content; execute prints it itself,
        // and only while showHeader holds.
        this.header = new UIHeader(null);
        // Every component created with the content as owner prints inside the main div, in the
        // order it was created.
        this.content = new PageContent(form);
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** The request of the page's form. */
    public jakarta.servlet.http.HttpServletRequest getRequest() {
        return form.getRequest();
    }

    @Override
    public void setForm(IForm form) {
        this.form = form;
    }

    public UIHeader getHeader() {
        return header;
    }

    public site.diteng.common.my.forms.ui.parts.UIContent getContent() {
        return content;
    }

    /** The page shows no menu bar (a page opened on its own, e.g. from a scanned code). */
    public void disableNav() {
        // This clears the same flag as disableHeader: without the header there is no menu bar
        // either.
        showHeader = false;
    }

    /** The page shows no side toolbar. */
    public void disableAside() {
        showAside = false;
    }

    /** The page shows no header. */
    public void disableHeader() {
        showHeader = false;
    }

    /** The side toolbar of the page, made on first use. */
    public UIToolbar getToolBar(IForm form) {
        // The toolbar has no owner. Execute prints it beside the content only if it was made here
        // and showAside still holds.
        if (toolBar == null)
            toolBar = new UIToolbar(null);
        return toolBar;
    }

    /** The footer of the page with its buttons, made on first use. */
    public UIFooter getFooter() {
        // The footer has no owner. Execute prints it below the main div only once it has been made
        // here.
        if (footer == null)
            footer = new UIFooter(null);
        return footer;
    }

    /** A grid over the data set, placed in parent. */
    public DataGrid createGrid(UIComponent parent, DataSet dataSet) {
        DataGrid grid = new DataGrid(parent);
        grid.setDataSet(dataSet);
        return grid;
    }

    public String getMessage() {
        return message;
    }

    public UICustomPage setMessage(String message) {
        // Null becomes "", so execute's empty check can tell when a message line is needed.
        this.message = message == null ? "" : message;
        return this;
    }

    /** Shows an error message on the page. */
    public UICustomPage showError(String message) {
        return setMessage(message);
    }

    /** The side toolbar of the page, made on first use. */
    @Override
    public UIToolbar getToolBar() {
        return getToolBar(form);
    }

    private final java.util.Map<String, Object> items = new java.util.LinkedHashMap<>();

    /** A value the page template reads, kept as an attribute of the request too (forms called after read it). */
    public UICustomPage put(String key, Object value) {
        items.put(key, value);
        // When the form has no request, the value is kept only in the page's items.
        if (form.getRequest() != null)
            form.getRequest().setAttribute(key, value);
        return this;
    }

    public boolean isPhone() {
        // A form without a client counts as not a phone.
        return form.getClient() != null && form.getClient().isPhone();
    }

    /** The page itself: its content is the document body. */
    public UICustomPage getDocument() {
        return this;
    }

    /** A search form at the top of the content, remembering its values in buff. */
    public site.diteng.common.my.forms.ui.parts.UIFormSearch createSearch(MemoryBuffer buff) {
        // The search form is owned by the content, so it prints among the content's children in
        // the order it was created.
        var search = new site.diteng.common.my.forms.ui.parts.UIFormSearch(content, form.getRequest());
        search.setBuffer(buff);
        return search;
    }

    public site.diteng.common.my.forms.ui.parts.UIFormSearch createSearch() {
        return new site.diteng.common.my.forms.ui.parts.UIFormSearch(content, form.getRequest());
    }

    /** An edit form in the content. */
    public site.diteng.common.my.forms.ui.parts.UIFormVertical createForm() {
        return new site.diteng.common.my.forms.ui.parts.UIFormVertical(content, form.getRequest());
    }

    /** Style sheets of the real client's editor; kept but not printed, like addCssFile. */
    public void addSummerCssFile(String file) {
        cssFiles.add(file);
    }

    /** Script files of the real client's editor; kept but not printed, like addScriptFile. */
    public void addSummerScriptFile(String file) {
        scriptFiles.add(file);
    }

    /**
     * The request parameter of that name, stored into the buffer when present; otherwise the value
     * buffered by an earlier request.
     */
    public String getValue(MemoryBuffer buff, String key) {
        // A parameter that is present but empty still counts as given. It overwrites the buffered
        // value with "" rather than falling back to it.
        String value = form.getRequest() == null ? null : form.getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }

    /**
     * Client script to run on the page. The stand-in keeps it but does not print it: the scripts
     * call the real client library, which this server does not serve.
     */
    public void addScriptCode(Consumer<HtmlWriter> scriptCode) {
        scriptCodes.add(scriptCode);
    }

    /** A function of client script; kept but not printed, like addScriptCode. */
    public void addScriptFunction(Consumer<HtmlWriter> scriptFunction) {
        scriptFunctions.add(scriptFunction);
    }

    /** A client script file; kept but not printed, like addScriptCode. */
    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    /** A style sheet of the real client; kept but not printed, the page carries its own plain style. */
    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    /** Markup printed as given at the end of the content. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        // An anonymous child of the content, so the markup lands after everything created in the
        // content before this call.
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** Names a component for the real client's templates; a component created in the content prints there already. */
    public void add(String id, Object value) {
        // An id that is already set is kept. Values that are not components are ignored.
        if (value instanceof UIComponent component && (component.getId() == null || "".equals(component.getId())))
            component.setId(id);
    }

    /** The id of the search form the real client waits on while loading; nothing to do here. */
    public void setSearchWaitingId(String searchWaitingId) {
    }

    @Override
    public String execute() throws ServletException, IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // The header's title must not be null, because escapeText calls replace on it.
        html.println("<title>%s</title>", escapeText(header.getPageTitle()));
        html.println("<style>body{font-family:sans-serif;margin:0}header{background:#eee;padding:.5em 1em}"
                + ".main{display:flex;gap:1em;padding:1em}.content{flex:1}.toolbar{width:18em}"
                + "table.dbgrid{border-collapse:collapse}table.dbgrid td,table.dbgrid th{border:1px solid #ccc;padding:2px 6px}"
                + "footer{padding:.5em 1em;border-top:1px solid #ccc}.message{color:#b00;padding:.5em 1em}.formField{margin:.3em 0}.formField label{margin-right:.5em}"
                + "</style>");
        // the pages' buttons "javascript:submitForm(form, opera[, action])" post the form with its opera
        html.println("<script>function submitForm(id,opera,action){var f=document.getElementById(id)||document.forms[0];"
                + "function put(n,v){var i=document.createElement('input');i.type='hidden';i.name=n;i.value=v;f.appendChild(i);}"
                + "if(opera)put('opera',opera);put('submit',opera||'submit');if(action)f.action=action;f.submit();}</script>");
        html.println("</head><body>");
        if (showHeader)
            header.output(html);
        // Only a non-empty message gets its line.
        if (!"".equals(message))
            html.println("<div class=\"message\">%s</div>", message);
        html.print("<div class=\"main\">");
        content.output(html);
        // Inside the main div, the toolbar sits to the right of the content through the flex style
        // above.
        if (toolBar != null && showAside)
            toolBar.output(html);
        html.println("</div>");
        if (footer != null)
            footer.output(html);
        html.println("</body></html>");

        HttpServletResponse response = form.getResponse();
        // The charset has to be set before getWriter, or the writer would not encode in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html.toString());
        // The response is already written here, so no view name is returned.
        return null;
    }

    private static String escapeText(String text) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // twice: "<" becomes "&lt;", not "&amp;lt;". Quotes are left as they are, so this suits
        // element text, not attribute values.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
