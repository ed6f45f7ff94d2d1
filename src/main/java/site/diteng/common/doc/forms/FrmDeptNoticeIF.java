/*
 * Shows one department notice read-only. The notice number comes through the page with the user's
 * form buffer, and the head is read from t_dept_notice_h for the current corp. Its fields print as
 * label and value rows, with the source number shown as a link to its document's page.
 */
package site.diteng.common.doc.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Department notices (IF, t_dept_notice_h, made by SvrDeptNoticeIF.createIF from an order change):
 * the notice tbNo and the document it tells the departments about.
 */
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmDeptNoticeIF extends CustomForm {

    @Override
    public IPage execute() {
        // Every request shows the same read view, whatever method it names.
        return modify();
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("部门通知单"));
        String tbNo;
        // The buffer is keyed to the user and this method, and it is closed as soon as the number
        // is read.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDeptNoticeIF.modify")) {
            tbNo = page.getValue(buff, "tbNo");
        }
        MysqlQuery head = new MysqlQuery(this);
        head.add("select tb_no_,tb_date_,src_tb_,src_no_,status_,create_user_ from %s", "t_dept_notice_h");
        head.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo).build();
        head.openReadonly();
        // An unknown number gives a page that holds only the message.
        if (head.eof()) {
            page.setMessage(String.format(Lang.as("部门通知单 %s 不存在"), tbNo));
            return page;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time. Both values go into an href attribute and the link text.
        String srcNo = head.getString("src_no_").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        String srcTb = head.getString("src_tb_").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        // For example, a src_tb_ of BC links to FrmTranBC.modify. A status of 1 shows as
        // effective, and any other value shows as draft.
        String[][] items = { { Lang.as("单号"), head.getString("tb_no_") }, { Lang.as("日期"), head.getString("tb_date_") },
                { Lang.as("来源单号"), String.format("<a href=\"FrmTran%s.modify?tbNo=%s\">%s</a>",
                        srcTb, srcNo, srcNo) },
                { Lang.as("状态"), head.getInt("status_") == 1 ? Lang.as("生效") : Lang.as("草稿") },
                { Lang.as("建档人员"), head.getString("create_user_") } };
        page.appendContent(html -> {
            for (String[] item : items)
                html.print("<div class=\"formField\"><label>%s</label><span>%s</span></div>", item[0], item[1]);
        });
        return page;
    }
}
