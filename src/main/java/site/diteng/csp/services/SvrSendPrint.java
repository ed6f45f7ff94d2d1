package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiSendPrint;

/**
 * The print machines the platform sends a user's prints to, kept in this program (table csp_send_print):
 * MachineCode_ of each, IsLastPrint_ on the one the user printed with last.
 */
@Component
public class SvrSendPrint implements ApiSendPrint {

    @Override
    public DataSet downloadPrint(IHandle handle, DataRow headIn) {
        // CorpNo_ and UserCode_ come from the head, not from the signed-in handle. IsLastPrint_
        // marks the machine the user printed with last.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select MachineCode_,IsLastPrint_ from %s", "csp_send_print");
        query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_")).eq("UserCode_", headIn.getString("UserCode_")).build();
        query.add("order by UID_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
