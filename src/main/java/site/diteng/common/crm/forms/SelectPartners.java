package site.diteng.common.crm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The page choosing a customer or supplier for the page that sent the user here: that page put into
 * the buffer (named after this page) selectTarget (where the chosen code goes, as parameter code),
 * proirPage (back) and selectTitle. Lists the partners of the corp, searchable by code or name.
 */
public class SelectPartners {

    public static IPage show(AbstractForm form, String bufferName, String table, String defaultTitle) {
        UICustomPage page = new UICustomPage(form);
        // The buffer is closed when the page is built. Missing keys read as "".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), bufferName)) {
            String target = buff.getString("selectTarget");
            String prior = buff.getString("proirPage");
            String title = buff.getString("selectTitle");
            // There is a back link only when the calling page gave proirPage.
            if (!"".equals(prior))
                page.getHeader().addLeftMenu(prior, "返回");
            page.getHeader().setPageTitle("".equals(title) ? defaultTitle : title);
            String text = form.getRequest().getParameter("SearchText_");
            // The search text is escaped before it is put back into the input box.
            page.appendContent(html -> html.print("<form method=\"post\"><input name=\"SearchText_\" value=\"%s\">"
                    + "<button type=\"submit\">查询</button></form>",
                    text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")));
            MysqlQuery query = new MysqlQuery(form);
            query.add("select Code_,ShortName_,Name_ from %s", table);
            var where = query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("Disable_", 0);
            // Blank text lists all partners. Otherwise the text is matched against code, name or
            // short name.
            if (text != null && !"".equals(text.trim()))
                where.AND().like("Code_", text.trim()).or().like("Name_", text.trim()).or().like("ShortName_", text.trim());
            where.build();
            query.add("order by Code_");
            // Only the first 200 partners by code are shown.
            query.setMaximum(200);
            query.openReadonly();
            DataGrid grid = page.createGrid(page.getContent(), new DataSet().appendDataSet(query));
            new StringField(grid, "代码", "Code_");
            // Only the short name links back, to selectTarget with the chosen code.
            new StringField(grid, "简称", "ShortName_").createUrl((row, url) -> url.setSite(target)
                    .putParam("code", row.getString("Code_")));
            new StringField(grid, "全称", "Name_");
        }
        return page;
    }
}
