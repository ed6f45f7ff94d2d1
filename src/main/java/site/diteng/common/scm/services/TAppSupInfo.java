package site.diteng.common.scm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** The service TAppSupInfo: the corp's suppliers (table supinfo). */
@Component
public class TAppSupInfo implements IService {

    /** The supplier Code_ (one row, none when unknown). */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** The suppliers in use that are linked to a corp of the platform (VineCorp_): rows Code_, ShortName_, VineCorp_. */
    public DataSet getSupList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,ShortName_,VineCorp_ from %s", "supinfo");
        // Disable_=0 returns only suppliers in use.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
        // Null and "" VineCorp_ are both left out.
        query.add("and ifnull(VineCorp_,'')<>''");
        query.add("order by Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Adds the supplier sent (the fields of supinfo, e.g. a supplier copied from another corp); a code that
     * is empty or in use gets the next free code S00001... Answers the new supplier in the head (Code_).
     */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        // ShortName_ is required, and it also serves as the fallback for Name_.
        DataValidateException.stopRun(Lang.as("厂商简称不允许为空！"), "".equals(headIn.getString("ShortName_")));
        String code = headIn.getString("Code_");
        // An empty or taken code is replaced by the first free code from S00001 on: if S00001 and
        // S00002 exist, the supplier gets S00003. A sent code that is free is kept.
        for (int i = 1; "".equals(code) || exists(handle, code); i++)
            code = String.format("S%05d", i);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        query.append();
        // Copies every supinfo column that headIn carries with a non-null value. UID_ is skipped
        // so the database assigns it.
        for (String field : SqlQuery.tableInfo("supinfo").columns()) {
            if (!"UID_".equals(field) && headIn.exists(field) && headIn.getValue(field) != null)
                query.setValue(field, headIn.getValue(field));
        }
        // Set after the copy so that the corp and the chosen code override whatever headIn sent.
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Code_", code);
        // An empty Name_ takes ShortName_.
        if ("".equals(query.getString("Name_")))
            query.setValue("Name_", headIn.getString("ShortName_"));
        // An empty currency defaults to CNY.
        if ("".equals(query.getString("Currency_")))
            query.setValue("Currency_", "CNY");
        // Both the creation and update stamps are set to now, overriding any values sent.
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }

    /**
     * True when the corp already has a supplier with this code.
     */
    private static boolean exists(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return !query.eof();
    }
}
