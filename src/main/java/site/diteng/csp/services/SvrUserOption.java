/*
 * Saves and reads the option values of one user of the signed-in corp. userOf picks the user for
 * both methods.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.csp.api.ApiUserOption;

/**
 * The user options of the platform, kept in this program's table user_option: the user is head
 * UserCode (else the signed-in user), each row a Code_ and its Value_.
 */
@Component
public class SvrUserOption implements ApiUserOption {

    private static String userOf(IHandle handle, DataSet dataIn) {
        String user = dataIn.head().getString("UserCode");
        // An empty or missing UserCode in the head falls back to the signed-in user.
        return "".equals(user) ? handle.getUserCode() : user;
    }

    @Override
    public DataSet SaveUserOptions(IHandle handle, DataSet dataIn) {
        String user = userOf(handle, dataIn);
        // Runs one statement per record. When the row already exists under the table's key, only
        // its Value_ is replaced; an empty dataIn writes nothing and still answers ok.
        for (var row : dataIn.records()) {
            MysqlServer.execute("insert into user_option (CorpNo_,UserCode_,Code_,Value_) values (?,?,?,?) "
                    + "on duplicate key update Value_=?", handle.getCorpNo(), user, row.getString("Code_"),
                    row.getString("Value_"), row.getString("Value_"));
        }
        return new DataSet().setOk();
    }

    @Override
    public DataSet DownloadOptions(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Value_ from %s", "user_option");
        // Reads the options of the same user that SaveUserOptions would write for this head.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userOf(handle, dataIn)).build();
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        return dataOut.setOk();
    }
}
