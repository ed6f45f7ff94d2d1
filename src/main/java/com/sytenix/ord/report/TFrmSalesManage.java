/*
 * Lists enabled salespeople for the retail performance module, with a free-text search and a link
 * to the retail goods statistics form. The search form is bound to a per-user buffer. Its values
 * are copied into the user-list request with the salesperson and enabled flags forced on. The
 * returned rows feed a grid showing name, role, mobile and QQ. A failed call shows only the error
 * message.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Webform(module = "TRetail", name = "零售业绩管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesManage extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售业绩管理"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助栏
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine(Lang.as("业务人员列表"));

        // 相关链接
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord urlTotal = sheetUrl.addUrl();
        urlTotal.setName(Lang.as("零售商品统计"));
        urlTotal.setSite("TFrmSalesTotal");

        // The buffer is keyed by form name and user, so the last search text can be kept per user
        // between visits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmSalesManage")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // `strict(false)` lets the form carry fields not declared as blocks. `dataIn` starts
            // empty, so there are no default filters.
            search.action("TFrmSalesManage").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // The "submit" argument is passed to `readAll` along with the request, which fills the
            // form's row before it is copied below.
            search.readAll(this.getRequest(), "submit");

            DataRow userInfoIn = new DataRow();
            // The flags are set after the copy, so any Salesman_ or Enabled_ value in the search
            // row is overwritten with true.
            userInfoIn.copyValues(search.dataRow());
            userInfoIn.setValue("Salesman_", true);
            userInfoIn.setValue("Enabled_", true);

            // The filter row is wrapped as a DataSet for the API call. A failure result is checked
            // through `isFail` on the returned set.
            DataSet ds = CspServer.target(ApiUserInfo.class).userList(this, userInfoIn.toDataSet());
            if (ds.isFail()) {
                jspPage.setMessage(ds.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            UserField tbNo = new UserField(grid, Lang.as("业务"), "Code_", "Name_");
            tbNo.setShortName("");
            StringField rod_name = new StringField(grid, Lang.as("角色"), "RoleName",6);
            StringField cmName = new StringField(grid, Lang.as("手机"), "Mobile_",6);
            StringField contact = new StringField(grid, "QQ", "QQ_",6);

            if (this.getClient().isPhone()) {
                // An empty list on a phone adds a no-data notice. The grid is still built below.
                if (ds.eof()) {
                    new UINoData(jspPage.getContent());
                }

                // The first line pairs the row index with the user code/name link. Role, mobile
                // and QQ follow as table lines. This layout is set only for phones.
                grid.addLine().addItem(it, tbNo);
                grid.addLine().addItem(rod_name).setTable(true);
                grid.addLine().addItem(cmName).setTable(true);
                grid.addLine().addItem(contact).setTable(true);
            }
            return jspPage;
        }
    }

    @Override
    public String _call(String src) throws Exception {
        // Requests to this form are routed through the default dispatcher.
        return super.callDefault(src);
    }
}
