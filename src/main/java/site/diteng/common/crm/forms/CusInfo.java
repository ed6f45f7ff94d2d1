/*
 * Renders one customer of the current corp as a read-only list of label and value pairs. execute
 * reads the url and code request parameters and queries cusinfo, filtered by the session's corp
 * and that code. It then shows either a not-found message or one HTML field per column, escaping
 * each value before it is printed.
 */
package site.diteng.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The record (cusinfo) of customer code, read only; the pages that link here may pass the page to go back
 * to as url.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class CusInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("客户资料"));
        String url = getRequest().getParameter("url");
        // matches requires the whole value to fit the pattern, so only names made of letters,
        // digits, underscores and dots get a back link. For example, FrmCusInfo.list passes, while
        // any value with a slash or colon shows no link.
        if (url != null && url.matches("[A-Za-z0-9_.]+"))
            page.getHeader().addLeftMenu(url, Lang.as("返回"));
        String code = getRequest().getParameter("code");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,ShortName_,Name_,Contact_,Mobile_,Tel1_,Fax_,Email_,Address_,SalesCode_,SalesArea_,");
        query.add("Currency_,Disable_,Remark_ from %s", "cusinfo");
        // A missing code is searched as an empty string, so the page shows the not-found message
        // unless some customer has an empty code.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code == null ? "" : code).build();
        query.openReadonly();
        if (query.eof()) {
            page.setMessage(String.format(Lang.as("客户 %s 不存在"), code == null ? "" : code));
            return page;
        }
        // Values are read while the query sits on its only row, before the rendering lambda runs.
        // Disable_ true shows 停用; otherwise the status shows 启用.
        String[][] items = { { Lang.as("客户代码"), query.getString("Code_") },
                { Lang.as("客户简称"), query.getString("ShortName_") }, { Lang.as("客户全称"), query.getString("Name_") },
                { Lang.as("联系人"), query.getString("Contact_") }, { Lang.as("手机"), query.getString("Mobile_") },
                { Lang.as("电话"), query.getString("Tel1_") }, { Lang.as("传真"), query.getString("Fax_") },
                { Lang.as("邮箱"), query.getString("Email_") }, { Lang.as("地址"), query.getString("Address_") },
                { Lang.as("业务员"), query.getString("SalesCode_") }, { Lang.as("销售区域"), query.getString("SalesArea_") },
                { Lang.as("币别"), query.getString("Currency_") },
                { Lang.as("状态"), query.getBoolean("Disable_") ? Lang.as("停用") : Lang.as("启用") },
                { Lang.as("备注"), query.getString("Remark_") } };
        page.appendContent(html -> {
            for (String[] item : items)
                html.print("<div class=\"formField\"><label>%s</label><span>%s</span></div>", item[0], escape(item[1]));
        });
        return page;
    }

    /**
     * & is replaced first so the entities added after it are not escaped again, e.g. < becomes
     * &lt;, not &amp;lt;.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
