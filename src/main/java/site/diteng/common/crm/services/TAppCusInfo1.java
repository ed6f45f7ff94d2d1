package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** The customers the retail pages choose from (table cusinfo). */
@Component
@Scope("prototype")
public class TAppCusInfo1 extends CustomService {

    /**
     * The customers of code Code_, sales mode SalesMode_ (1 retail, 0 wholesale) and Disable_ (or disable)
     * when given, at most MaxRecord_: rows of cusinfo, by code.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        // Each filter applies only when headIn carries its key, and all are joined by AND.
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SalesMode_"))
            where.eq("SalesMode_", headIn.getInt("SalesMode_"));
        // Disable_ wins when both keys are given; disable is read only when Disable_ is absent.
        if (headIn.hasValue("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        else if (headIn.hasValue("disable"))
            where.eq("Disable_", headIn.getBoolean("disable"));
        where.build();
        query.add("order by Code_");
        // When MaxRecord_ is 0 or absent, no maximum is set here.
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }
}
