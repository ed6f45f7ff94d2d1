package site.diteng.common.accounting.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.entity.CreateBillEnum;

/** Looks at the bills a document raised (table t_arap_bill). */
public class BillTools {

    /** 历史结转 when the document's bill of that kind dates from an earlier month, else 手动建立. */
    public static CreateBillEnum createType(IHandle handle, String kind, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AppDate_ from %s", "t_arap_bill");
        // Only the first bill found is looked at.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Kind_", kind).eq("SrcNo_", tbNo).build();
        query.openReadonly();
        // No bill, or a bill of the current month, gives 手动建立.
        if (!query.eof() && !query.getDatetime("AppDate_").getYearMonth().equals(new Datetime().getYearMonth()))
            return CreateBillEnum.历史结转;
        return CreateBillEnum.手动建立;
    }

    /** What the customer still owes in the currency: its receivables less its receipts. */
    public static double arEndAmount(IHandle handle, String cusCode, String currency) {
        MysqlQuery query = new MysqlQuery(handle);
        // AR bills count up and CR bills count down: AR 500 with CR 200 leaves 300.
        query.add("select sum(case when Kind_='AR' then Amount_ else -Amount_ end) as Amount_ from %s", "t_arap_bill");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ObjCode_", cusCode).in("Kind_",
                java.util.List.of("AR", "CR")).build();
        query.openReadonly();
        return query.getDouble("Amount_");
    }
}
