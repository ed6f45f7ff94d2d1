package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * A picker page (SelectDeptInfo, SelectBankInfo ...): the page that sent the user here put into the
 * buffer named after the picker selectTarget (where the choice goes), proirPage (back) and
 * selectTitle. Lists the rows of a query; the first column of each row links to selectTarget with
 * the row's key as the parameter the target reads.
 */
public class SelectRecords {

    /** columns: pairs of field and title; the first field is the one linked. */
    public static IPage show(AbstractForm form, String bufferName, String defaultTitle, MysqlQuery query,
            String param, String keyField, String... columns) {
        UICustomPage page = new UICustomPage(form);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), bufferName)) {
            String target = buff.getString("selectTarget");
            String prior = buff.getString("proirPage");
            String title = buff.getString("selectTitle");
            // An empty proirPage shows no back link, and an empty selectTitle falls back to
            // defaultTitle.
            if (!"".equals(prior))
                page.getHeader().addLeftMenu(prior, "返回");
            page.getHeader().setPageTitle("".equals(title) ? defaultTitle : title);
            // Lists at most 500 rows.
            query.setMaximum(500);
            query.openReadonly();
            DataGrid grid = page.createGrid(page.getContent(), new DataSet().appendDataSet(query));
            // columns must hold (field, title) pairs. An odd length fails on the last field with
            // an index error.
            for (int i = 0; i < columns.length; i += 2) {
                StringField field = new StringField(grid, columns[i + 1], columns[i]);
                // Only the first column links: it goes to selectTarget with param set to the row's
                // keyField value.
                if (i == 0)
                    field.createUrl((row, url) -> url.setSite(target).putParam(param, row.getString(keyField)));
            }
        }
        return page;
    }
}
