package site.diteng.common.cash.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** Bank accounts of the corp (table bankinfo). */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {

    /** The corp's default bank: its first bank by code; dataOut head Code_, Name_ (empty when it has none). */
    public boolean getDefBank() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_ from %s", "bankinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by Code_");
        // Only the first bank by code is needed.
        query.setMaximum(1);
        query.openReadonly();
        // With no bank the head stays empty and the service still returns true.
        if (!query.eof())
            dataOut().head().copyValues(query.current());
        return true;
    }
}
