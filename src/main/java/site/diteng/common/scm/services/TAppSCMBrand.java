/*
 * Serves the corp's product brands from table scmbrand. Search reads them sorted by brand,
 * narrowed to one brand when the head sends one. Append inserts a brand after checking that the
 * name is not empty and not yet kept for the corp. Both methods filter on the session's corp, so
 * neither reads or adds another corp's brands.
 */
package site.diteng.common.scm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** The service TAppSCMBrand: the product brands of the corp (table scmbrand). */
@Component
public class TAppSCMBrand implements IService {

    /** The brand Brand (none when unknown), or every brand of the corp. */
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Brand_,AppUser_,AppDate_ from %s", "scmbrand");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // The key tested here is Brand, while Append reads Brand_. When Brand has no value, every
        // brand of the corp is returned.
        if (headIn.hasValue("Brand"))
            where.eq("Brand_", headIn.getString("Brand"));
        where.build();
        query.add("order by Brand_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Adds the brand Brand_; a brand already kept is refused. */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        String brand = headIn.getString("Brand_");
        // stopRun throws when its condition is true. Only the empty string is refused, so a name
        // of spaces passes.
        DataValidateException.stopRun(Lang.as("品牌名称不允许为空！"), "".equals(brand));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "scmbrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", brand).build();
        query.open();
        // The query is opened with open, not openReadonly, because the new row is appended to this
        // same query. A hit on an existing brand stops the call before append.
        DataValidateException.stopRun(String.format(Lang.as("品牌 %s 已存在！"), brand), !query.eof());
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Brand_", brand);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        // Answers the posted row, including the AppUser_ and AppDate_ just set.
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }
}
