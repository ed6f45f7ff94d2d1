package site.diteng.common.ar.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** Receivables of a customer (the receivable book ARAPamount, TB_ AR). */
@Component
@Scope("prototype")
@Description("应收账款")
public class TAppTranAR extends CustomService {

    /**
     * The receivable of customer CusCode_ in month YM_ (yyyyMM): opening balance, sales added, returns,
     * amount received (CutAmount_), other adjustments and closing balance; no record when the month has
     * none.
     */
    public boolean getARInfo2() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select InitAmount_,AddAmount_,CutAmount_,EndAmount_ from ARAPamount");
        query.add("where CorpNo_=%s and TB_='AR' and ObjCode_=%s and YM_=%s", SqlWhere.toSql(getCorpNo()),
                SqlWhere.toSql(headIn.getString("CusCode_")), SqlWhere.toSql(headIn.getInt("YM_")));
        query.open();
        if (query.eof())
            return true;
        double init = query.getDouble("InitAmount_");
        double add = query.getDouble("AddAmount_");
        double actual = query.getDouble("CutAmount_");
        double end = query.getDouble("EndAmount_");
        dataOut().append();
        dataOut().setValue("InitAmount_", init);
        dataOut().setValue("AddAmount_", add > 0 ? add : 0);
        dataOut().setValue("BackAmount_", add < 0 ? -add : 0);
        dataOut().setValue("ActualAmount_", actual);
        dataOut().setValue("AdjAmount_", end - init - add + actual);
        dataOut().setValue("EndAmount_", end);
        return true;
    }
}
