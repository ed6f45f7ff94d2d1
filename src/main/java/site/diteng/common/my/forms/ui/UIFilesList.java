package site.diteng.common.my.forms.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * The attachments of a document: a list of links to the files, and an upload form posting to the
 * upload page.
 */
public class UIFilesList extends UIComponent {
    private final String uploadUrl;
    private String formId;
    /**
     * It starts as an empty set, so output prints nothing until setDataSet is called with rows.
     */
    private DataSet dataSet = new DataSet();
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private final UrlRecord downloadUrl = new UrlRecord();

    public UIFilesList(UIComponent owner, String uploadUrl, String... params) {
        super(owner);
        this.uploadUrl = uploadUrl;
    }

    public UIFilesList setFormId(String formId) {
        this.formId = formId;
        return this;
    }

    public UIFilesList addHidden(String name, String value) {
        // Null is stored as "". Adding a name again replaces its value but keeps the name's first
        // position.
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    public UIFilesList setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** The page listing all the files (its parameters filled by the caller). */
    public UrlRecord getDonwloadUrl() {
        return downloadUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        // A null or empty set prints nothing at all, not even the heading.
        if (dataSet == null || dataSet.size() == 0)
            return;
        html.print("<div class=\"filesList\"><h4>附件</h4><ul>");
        // Each row supplies url_ and name_. Both go through escape before they reach the link.
        for (var row : dataSet.records())
            html.print("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", escape(row.getString("url_")),
                    escape(row.getString("name_")));
        html.print("</ul></div>");
    }
}
