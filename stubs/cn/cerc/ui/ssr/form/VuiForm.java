// Stand-in for the framework's server-side form (cn.cerc.ui.ssr.form.VuiForm): a <form> posting
// back to its page, its blocks reading and writing one record, remembered in a MemoryBuffer.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.IRecordSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent implements IRecordSource {
    private MemoryBuffer buffer;
    private DataRow dataRow = new DataRow();
    private boolean strict = true;
    private String templateId;
    private String action;
    private final UIComponent buttons = new UIComponent();
    private final SsrFormStyleDefault defaultStyle = new SsrFormStyleDefault();

    public VuiForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setCssClass("vuiForm");
        buttons.setRootLabel("div");
        buttons.setCssClass("buttons");
    }

    /** The buffer that remembers the submitted values between requests. */
    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    @Override
    public DataRow current() {
        return dataRow;
    }

    /** Whether only fields defined in the record may be set; the stand-in keeps the flag only. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** The page the form posts to; empty posts back to the current page. */
    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return defaultStyle;
    }

    /** Extra buttons printed at the end of the form. */
    public UIComponent getButtons() {
        return buttons;
    }

    public <T extends SsrBlock> T addBlock(T block) {
        block.setOwner(this);
        return block;
    }

    /** The block of the form with the given id, if any. */
    public java.util.Optional<SsrBlock> getBlock(String id) {
        return blocks().stream().filter(block -> id.equals(block.getId())).findFirst();
    }

    public List<SsrBlock> blocks() {
        List<SsrBlock> items = new ArrayList<>();
        for (UIComponent item : getComponents()) {
            if (item instanceof SsrBlock block)
                items.add(block);
        }
        return items;
    }

    /**
     * Loads the layout the user saved for this template; the stand-in has no layout editor, so
     * every block keeps its place and nothing changes.
     */
    public void loadConfig(IHandle handle) {
    }

    /**
     * When the request carries submitId, copies the posted value of every block field into the
     * record (and the buffer); otherwise fills the record from the request's value of a field (a
     * link's parameter) or from values buffered by an earlier submit.
     */
    public boolean readAll(HttpServletRequest request, String submitId) {
        return readAll(request, submitId, new String[0]);
    }

    /**
     * Like readAll(request, submitId), any of the other ids posted counting as a submit too;
     * returns whether the form was submitted.
     */
    public boolean readAll(HttpServletRequest request, String submitId, String... otherIds) {
        boolean submit = request != null && request.getParameter(submitId) != null;
        for (String id : otherIds)
            submit = submit || (request != null && request.getParameter(id) != null);
        for (SsrBlock block : blocks()) {
            for (String field : block.fields()) {
                if (submit) {
                    String value = request.getParameter(field);
                    if (value == null && block instanceof FormBooleanField)
                        value = "";
                    if (value == null)
                        continue;
                    dataRow.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (request != null && request.getParameter(field) != null) {
                    // a link that opens the page names the field's value
                    dataRow.setValue(field, request.getParameter(field));
                } else if (buffer != null) {
                    String value = buffer.getString(field);
                    if (!"".equals(value))
                        dataRow.setValue(field, value);
                }
            }
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("method", "post");
        setCssProperty("action", action == null ? "" : action);
        if (templateId != null && getId() == null)
            setId(templateId);
        beginOutput(html);
        boolean hasSubmit = false;
        for (UIComponent item : getComponents()) {
            item.output(html);
            if (item instanceof SsrBlock block && block.hasSubmit())
                hasSubmit = true;
        }
        if (buttons.getComponentCount() > 0)
            buttons.output(html);
        else if (!hasSubmit)
            html.print("<div class=\"buttons\"><button type=\"submit\" name=\"submit\" value=\"search\">查询</button></div>");
        endOutput(html);
    }
}
