/*
 * Answers two customer lookups on this corp's cusinfo table, with each query scoped to the
 * caller's corp from the handle. One returns the whole row of a customer found by code. The other
 * returns the codes and salespeople of the enabled customers linked to a given platform corp.
 */
package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.trade.api.ApiCusInfo;

/** The corp's customers (table cusinfo), answered to another corp. */
@Component
public class SvrCusInfo implements ApiCusInfo {

    /** The customer head cus_code_ of the asked corp. */
    @Override
    public DataSet getCusInfo(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("cus_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        // An unknown code yields a failed DataSet that carries the message, rather than an
        // exception.
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("客户 %s 不存在"), cusCode));
        return new DataSet().appendDataSet(query).setOk();
    }

    @Override
    public DataSet getCusSalesCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,SalesCode_ from %s", "cusinfo");
        // Several customer rows may share one VineCorp_, so this can return more than one row, or
        // none; both still answer ok.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", headIn.getString("CusCorpNo_"))
                .eq("Disable_", false).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
