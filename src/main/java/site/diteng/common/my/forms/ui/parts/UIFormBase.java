package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.IRecordSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The shared part of the product's edit and search forms: a &lt;form&gt; posting back to its page
 * (or to its action), its fields bound to one record, its buttons submitting name=value.
 */
public abstract class UIFormBase extends UIComponent implements IRecordSource {
    private final HttpServletRequest request;
    /**
     * Starts as an empty row, so current() has a record until setRecord is given another.
     */
    private DataRow record = new DataRow();
    private MemoryBuffer buffer;
    /**
     * Never null: setAction maps null to "".
     */
    private String action = "";
    private String title;
    /**
     * The buttons and expender blocks have no owner, so they are not among the form's children;
     * output and readFields handle them explicitly.
     */
    private final UIComponent buttons = new UIComponent();
    private final UIComponent expender = new UIComponent();

    public UIFormBase(UIComponent owner, HttpServletRequest request) {
        super(owner);
        this.request = request;
        setRootLabel("form");
        buttons.setRootLabel("div");
        buttons.setCssClass("buttons");
        expender.setRootLabel("div");
        expender.setCssClass("expender");
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public DataRow current() {
        return record;
    }

    public DataRow getRecord() {
        return record;
    }

    public UIFormBase setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    public UIFormBase setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public String getAction() {
        return action;
    }

    public UIFormBase setAction(String action) {
        this.action = action == null ? "" : action;
        return this;
    }

    public UIFormBase setSearchTitle(String title) {
        this.title = title;
        return this;
    }

    /** The buttons printed at the end of the form. */
    /** A new button of the form (its caption, posting name and its value). */
    public cn.cerc.ui.vcl.UIButton getButton(String caption, String name) {
        // Each call adds a new button to the buttons block; calling twice with the same caption
        // gives two buttons.
        return new cn.cerc.ui.vcl.UIButton(buttons).setText(caption).setName(name);
    }

    public UIComponent getButtons() {
        return buttons;
    }

    private ButtonField submit;

    /** The form's own submit button (name "submit"), made on first use. */
    public ButtonField getSubmit() {
        // Made once; later calls return the same button, so it is printed only once.
        if (submit == null)
            submit = new ButtonField(buttons, "确定", "submit", "ok");
        return submit;
    }

    /** More fields, shown after the main ones. */
    public UIComponent getExpender() {
        return expender;
    }

    @Override
    public UIFormBase setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormBase setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    /**
     * Reads the posted form: finds the pressed button (its name posted with its value); when a
     * button was pressed or "submit" was posted, copies every posted field into the record (and the
     * buffer); otherwise fills empty record fields from the buffer. Returns the pressed button.
     */
    protected ButtonField readFields() {
        ButtonField pressed = null;
        // Only buttons in the buttons block are checked; one with a null field or value never
        // counts as pressed. When several match, the last one wins.
        for (AbstractField field : allFields(buttons, new java.util.ArrayList<>())) {
            if (field instanceof ButtonField button && request != null && button.getField() != null
                    && button.getData() != null && button.getData().equals(request.getParameter(button.getField())))
                pressed = button;
        }
        // The hidden "submit" input goes with every post of this form, so a post counts as a
        // submit even when no button was pressed.
        boolean submit = pressed != null || (request != null && request.getParameter("submit") != null);
        java.util.List<AbstractField> fields = allFields(this, new java.util.ArrayList<>());
        // Expender fields are read after the form's own fields.
        allFields(expender, fields);
        for (AbstractField field : fields) {
            String code = field.getField();
            if (code == null || field instanceof ButtonField)
                continue;
            if (submit && request != null) {
                String value = request.getParameter(code);
                // An unchecked checkbox posts nothing, so an editable boolean field missing from
                // the post is stored as "false"; a readonly one keeps its record value.
                if (value == null && field instanceof BooleanField && !field.isReadonly())
                    value = "false";
                // Any other field missing from the post keeps its record value.
                if (value == null)
                    continue;
                record.setValue(code, value);
                if (buffer != null)
                    buffer.setValue(code, value);
            } else if (buffer != null && !record.hasValue(code)) {
                String value = buffer.getString(code);
                if (!"".equals(value))
                    record.setValue(code, value);
            }
        }
        return pressed;
    }

    private static java.util.List<AbstractField> allFields(UIComponent parent, java.util.List<AbstractField> items) {
        for (UIComponent item : parent.getComponents()) {
            if (item instanceof AbstractField field)
                items.add(field);
            // Recurses into every child, so fields nested in groups are found too.
            allFields(item, items);
        }
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        // Method and action are set again on every output and replace anything set before.
        setCssProperty("method", "post");
        setCssProperty("action", action);
        beginOutput(html);
        if (title != null)
            html.print("<h3>%s</h3>", escape(title));
        for (UIComponent child : getComponents())
            child.output(html);
        if (expender.getComponentCount() > 0)
            expender.output(html);
        if (buttons.getComponentCount() > 0)
            buttons.output(html);
        // posting this form is a submit (the real client's submitForm adds it); last, so a pressed
        // button's own "submit" value comes first
        html.print("<input type=\"hidden\" name=\"submit\" value=\"submit\">");
        endOutput(html);
    }
}
