package site.diteng.common.cash.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectRecords;

/**
 * Chooses a bank account of the corp (table bankinfo) for the page that sent the user here (buffer
 * "SelectBankInfo"), which gets it as the parameter code.
 */
@Component
@Scope("prototype")
public class SelectBankInfo extends CustomForm {

    @Override
    public IPage execute() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_ from %s", "bankinfo");
        // Only the corp's own banks are listed, ordered by code.
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Code_");
        // The chosen Code_ is passed back to the calling page as the parameter code.
        return SelectRecords.show(this, "SelectBankInfo", "选择银行", query, "code", "Code_", "Code_", "银行代码",
                "Name_", "银行名称");
    }
}
