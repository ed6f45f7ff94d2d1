/*
 * Serves the platform's read and save calls for one corp setting, keyed by the CorpNo_ and Code_
 * of the request head rather than by the handle's corp. Both calls go through open, so a save
 * lands on the row that a later read finds.
 */
package site.diteng.common.admin.services.options;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiVineOptions;

/**
 * The platform's corp settings kept in this program: table corp_option, the store of the corp
 * options (CorpOption), so a setting saved here is the value its option reads.
 */
@Component
public class VineOptions implements ApiVineOptions {

    /**
     * Opened editable, not read-only, because saveOption appends or edits on this same query
     * before posting it.
     */
    private static MysqlQuery open(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "corp_option");
        query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_")).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        return query;
    }

    @Override
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn);
        DataSet dataOut = new DataSet();
        // A missing row comes back as an empty Value_, not as the option's getDefault: an unset
        // CostCalMethod reads "" here but "0" through the option class.
        dataOut.append().setValue("Code_", headIn.getString("Code_")).setValue("Value_",
                query.eof() ? "" : query.getString("Value_"));
        return dataOut.setOk();
    }

    @Override
    public DataSet saveOption(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn);
        // With no row yet, a new one gets both key fields before the value; otherwise the found
        // row is edited, so saving twice updates rather than adding a second row.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", headIn.getString("CorpNo_"));
            query.setValue("Code_", headIn.getString("Code_"));
        } else
            query.edit();
        query.setValue("Value_", headIn.getString("Value_"));
        query.post();
        return new DataSet().setOk();
    }
}
