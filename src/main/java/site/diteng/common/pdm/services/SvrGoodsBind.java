package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The corp's bundles of products sold as one (tables s_link_goods_bind_head and s_link_goods_bind_body). */
@Component
public class SvrGoodsBind implements IService {

    /** The bundles whose number or name holds SearchText_, at most MaxRecord_: rows bind_sn_, bind_name_. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select bind_sn_,bind_name_ from %s", "s_link_goods_bind_head");
        // Only the handle's corp's bundles are searched.
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("bind_sn_", text).or().like("bind_name_", text);
        }
        where.build();
        // Rows come in bundle number order.
        query.add("order by bind_sn_");
        // When MaxRecord_ is absent or not above zero, no maximum is set here.
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
