package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectRecords;

/**
 * Chooses a department of the corp for the page that sent the user here (buffer "SelectDeptInfo"),
 * which gets it as the parameter deptCode.
 */
@Component
@Scope("prototype")
public class SelectDeptInfo extends CustomForm {

    @Override
    public IPage execute() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_ from %s", "dept");
        // Only departments of the current corp are listed, ordered by code.
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Code_");
        return SelectRecords.show(this, "SelectDeptInfo", "选择部门", query, "deptCode", "Code_", "Code_", "部门代码",
                "Name_", "部门名称");
    }
}
