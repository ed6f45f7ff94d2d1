package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectRecords;

/**
 * Chooses a carrier the corp works with (table Logistics) for the page that sent the user here
 * (buffer "SelectLogistics"), which gets its name as the parameter logistics.
 */
@Component
@Scope("prototype")
public class SelectLogistics extends CustomForm {

    @Override
    public IPage execute() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_ from %s", "Logistics");
        // Only carriers of the current corp are listed, ordered by code, although the name is what
        // goes back.
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Code_");
        return SelectRecords.show(this, "SelectLogistics", "选择物流公司", query, "logistics", "Name_", "Name_",
                "物流公司", "Code_", "代码");
    }
}
