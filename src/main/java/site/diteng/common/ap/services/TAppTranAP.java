/*
 * Sums a supplier's monthly payable book rows over a month range into one record. The opening
 * comes from the first month and the closing from the last, movements are added across the months,
 * and the adjustment is whatever the movements do not explain.
 */
package site.diteng.common.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/** Payables of a supplier (the payable book ARAPamount, TB_ AP). */
@Component
@Scope("prototype")
@Description("应付账款")
public class TAppTranAP extends CustomService {

    /**
     * The payable of supplier SupCode_ over the months YMFrom_ to YMTo_ (yyyyMM): opening of the first
     * month, receipts added, returns, amount paid (CutAmount_), other adjustments and closing of the
     * last month; no record when the range has none.
     */
    public boolean getAPInfo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), Utils.isEmpty(supCode));
        // TB_ defaults to AP, but any book type in ARAPamount can be asked for.
        String tb = headIn.hasValue("TB_") ? headIn.getString("TB_") : TBType.AP.name();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select YM_,InitAmount_,AddAmount_,BackAmount_,CutAmount_,EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", tb).eq("ObjCode_", supCode)
                .between("YM_", ym(headIn, "YMFrom_"), ym(headIn, "YMTo_")).build();
        query.add("order by YM_");
        query.openReadonly();
        // A range with no rows answers success with an empty dataOut.
        if (query.eof())
            return true;
        // Read before fetching, while the query stands on the earliest month.
        double init = query.getDouble("InitAmount_");
        double add = 0, back = 0, actual = 0, end = init;
        while (query.fetch()) {
            add += query.getDouble("AddAmount_");
            back += query.getDouble("BackAmount_");
            actual += query.getDouble("CutAmount_");
            end = query.getDouble("EndAmount_");
        }
        dataOut().append();
        dataOut().setValue("InitAmount_", init);
        dataOut().setValue("AddAmount_", add);
        dataOut().setValue("BackAmount_", back);
        dataOut().setValue("ActualAmount_", actual);
        // Example: opening 100, added 500, returned 50, paid 300 and closing 260 give
        // 260-100-500+50+300 = 10.
        dataOut().setValue("AdjAmount_", Utils.roundTo(end - init - add + back + actual, -4));
        dataOut().setValue("EndAmount_", end);
        return true;
    }

    private static int ym(DataRow headIn, String field) throws DataValidateException {
        // Dashes are dropped and only the first six digits are kept, so yyyy-MM and yyyy-MM-dd
        // both give yyyyMM; fewer than six leading digits stop the run.
        String value = headIn.getString(field).replace("-", "");
        DataValidateException.stopRun(Lang.as("年月格式不正确！"), !value.matches("\\d{6}.*"));
        return Integer.parseInt(value.substring(0, 6));
    }
}
