/*
 * Shows, read only, one user of the session's corp chosen by the request parameter code. A left
 * join with dept supplies the department name. When no row matches, the page only carries a
 * message. Otherwise the fields are collected as label/value pairs and printed as HTML, with each
 * value escaped.
 */
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The record (userinfo) of user code of the corp, with the name of its department, read only.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class UserInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("用户资料"));
        // code is null when the parameter is absent. Both the query and the message then use "",
        // so nothing is found and the message shows an empty user.
        String code = getRequest().getParameter("code");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select u.Code_,u.Name_,u.Mobile_,u.EmailAccount_,u.DeptCode_,d.Name_ as DeptName_,u.RoleCode_,");
        // The left join keeps a user whose department code is empty or unknown; DeptName_ then
        // comes back empty.
        query.add("u.Enabled_ from %s u left join %s d on d.CorpNo_=u.CorpNo_ and d.Code_=u.DeptCode_", "userinfo",
                "dept");
        // Matching on the session's corp as well as the code keeps users of other corps out of
        // reach.
        query.addWhere().eq("u.CorpNo_", getCorpNo()).eq("u.Code_", code == null ? "" : code).build();
        query.openReadonly();
        if (query.eof()) {
            page.setMessage(String.format(Lang.as("用户 %s 不存在"), code == null ? "" : code));
            return page;
        }
        // The department reads as code and name, e.g. "D01 Sales". When the name is empty, trim
        // drops the trailing space, leaving "D01".
        String[][] items = { { Lang.as("用户帐号"), query.getString("Code_") },
                { Lang.as("用户姓名"), query.getString("Name_") }, { Lang.as("手机"), query.getString("Mobile_") },
                { Lang.as("邮箱"), query.getString("EmailAccount_") },
                { Lang.as("部门"), String.join(" ", query.getString("DeptCode_"), query.getString("DeptName_")).trim() },
                { Lang.as("角色"), query.getString("RoleCode_") },
                { Lang.as("状态"), query.getBoolean("Enabled_") ? Lang.as("启用") : Lang.as("停用") } };
        page.appendContent(html -> {
            // Labels come from Lang.as and are printed as they are; only the values pass through
            // escape.
            for (String[] item : items)
                html.print("<div class=\"formField\"><label>%s</label><span>%s</span></div>", item[0], escape(item[1]));
        });
        return page;
    }

    /**
     * & is replaced first, so the entities made by the later replacements are not escaped again:
     * "<" becomes "&lt;", not "&amp;lt;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
