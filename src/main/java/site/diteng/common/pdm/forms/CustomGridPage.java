/*
 * Renders a page where the user lists the grid fields to hide, and saves that list per corp, user
 * and owner page in user_option. call first stores any posted value, then reads the saved list
 * back through GridColumnsManager.hiddenFields and prints a form that posts to action.
 * setOwnerPage and setAction should run before call, because both default to empty strings.
 */
package site.diteng.common.pdm.forms;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The page where a user chooses which columns of a grid to hide: posts "hidden" (comma list of
 * fields) to its action, kept under "GridColumns.<ownerPage>" in user_option.
 */
public class CustomGridPage extends UICustomPage {
    /**
     * This becomes the suffix of the option code, so pages sharing one owner share one hidden
     * list; when it is empty the code is just "GridColumns.".
     */
    private String ownerPage = "";
    private String action = "";

    public CustomGridPage(IForm form) {
        super(form);
    }

    public CustomGridPage addMenuPath(String url, String caption) {
        getHeader().addLeftMenu(url, caption);
        return this;
    }

    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    private boolean submit = true;

    /** Whether the form offers its save button. */
    public CustomGridPage setSubmit(boolean submit) {
        this.submit = submit;
        return this;
    }

    /** Saves a posted choice, then shows the current one with its form. */
    public void call() {
        getHeader().setPageTitle("表格自定义");
        IHandle handle = getForm();
        String hidden = getForm().getRequest().getParameter("hidden");
        // Only a request carrying hidden writes anything. An empty string still counts and saves
        // an empty list, which shows every column again.
        if (hidden != null) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "user_option");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                    .eq("Code_", "GridColumns." + ownerPage).build();
            query.open();
            // With no row yet for this corp, user and code, a new row is inserted with the three
            // key fields; otherwise the existing row is edited in place.
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("UserCode_", handle.getUserCode());
                query.setValue("Code_", "GridColumns." + ownerPage);
            } else
                query.edit();
            query.setValue("Value_", hidden);
            query.post();
            setMessage("保存成功！");
        }
        // The list is read after saving, so the form shows exactly what was just stored.
        List<String> items = GridColumnsManager.hiddenFields(handle, ownerPage);
        // Double quotes are turned into &quot; so the joined list stays inside the value
        // attribute; without the submit flag the form has no save button.
        appendContent(html -> html.print("<form method=\"post\" action=\"%s\"><label>隐藏的栏位（逗号分隔）</label>"
                + "<input name=\"hidden\" value=\"%s\">%s</form>", action,
                String.join(",", items).replace("\"", "&quot;"), submit ? "<button type=\"submit\">保存</button>" : ""));
    }
}
