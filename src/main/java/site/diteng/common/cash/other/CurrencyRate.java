package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/** The corp's own currency (OurInfo.Currency_, CNY when unset) and the rounding of amounts. */
@Component
public class CurrencyRate {
    public static final String DEFAULT_CURRENCY = "CNY";

    public String DefaultCurrency() {
        return DEFAULT_CURRENCY;
    }

    public String getDefaultCurrency(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Currency_ from %s", "OurInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        String value = query.eof() ? "" : query.getString("Currency_");
        return Utils.isEmpty(value) ? DEFAULT_CURRENCY : value;
    }

    /** An amount in the currency rounded to cents. */
    public double formatAmount(IHandle handle, String currency, double amount) {
        return Utils.roundTo(amount, -2);
    }
}
