package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The customers that deliver web orders for the corp in their zone (cusinfo with a corp of their own, VineCorp_). */
@Component
public class SvrZoneArea implements IService {

    /**
     * The enabled delivering customers of zone AreaLevel_ (and province Area1_, city Area2_, text
     * SearchText_ in code or name): rows Code_, ShortName_, VineCorp_, AreaLevel_, Area1_ to Area4_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,ShortName_,VineCorp_,AreaLevel_,Area1_,Area2_,Area3_,Area4_ from %s", "cusinfo");
        // Only enabled customers of the handle's corp are searched.
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        where.add("VineCorp_ is not null and VineCorp_<>''");
        // Without AreaLevel_, customers of every zone level are answered.
        if (headIn.hasValue("AreaLevel_"))
            where.eq("AreaLevel_", headIn.getInt("AreaLevel_"));
        if (headIn.hasValue("Area1_"))
            where.eq("Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            where.eq("Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text).or().like("ShortName_", text).or().like("Name_", text);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
