package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/** The corp's own currency (OurInfo.Currency_, CNY when unset) and the rounding of amounts. */
@Component
public class CurrencyRate {
    /**
     * Used when the corp has no OurInfo row or its Currency_ is empty.
     */
    public static final String DEFAULT_CURRENCY = "CNY";

    /**
     * Always returns the fixed default, whatever the corp has set. Use getDefaultCurrency for the
     * corp's own currency.
     */
    public String DefaultCurrency() {
        return DEFAULT_CURRENCY;
    }

    public String getDefaultCurrency(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Currency_ from %s", "OurInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        // A missing OurInfo row and an empty Currency_ both fall back to CNY.
        String value = query.eof() ? "" : query.getString("Currency_");
        return Utils.isEmpty(value) ? DEFAULT_CURRENCY : value;
    }

    /**
     * Fills map with the currencies the corp uses (its own, then those of its customers and
     * suppliers), code to code; returns the corp's own currency.
     */
    public String loadToMap(IHandle handle, Map<String, String> map) {
        String currency = getDefaultCurrency(handle);
        // The corp's own currency goes in first, so it is the first entry of the LinkedHashMap
        // built by getCurrencyMap.
        map.put(currency, currency);
        MysqlQuery query = new MysqlQuery(handle);
        // Empty currencies of customers and suppliers are skipped. The union drops codes that
        // appear in both tables.
        query.add("select distinct Currency_ from CusInfo where CorpNo_=%s and Currency_<>''",
                SqlWhere.toSql(handle.getCorpNo()));
        query.add("union select distinct Currency_ from SupInfo where CorpNo_=%s and Currency_<>''",
                SqlWhere.toSql(handle.getCorpNo()));
        query.openReadonly();
        // putIfAbsent keeps entries already in map, including any the caller put there before.
        while (query.fetch())
            map.putIfAbsent(query.getString("Currency_"), query.getString("Currency_"));
        return currency;
    }

    /** The currencies the corp uses, code to code (see loadToMap). */
    public Map<String, String> getCurrencyMap(IHandle handle) {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        loadToMap(handle, map);
        return map;
    }

    /** An amount in the currency rounded to cents. */
    public double formatAmount(IHandle handle, String currency, double amount) {
        // Always rounds to two decimal places, e.g. 12.3456 becomes 12.35.
        return Utils.roundTo(amount, -2);
    }
}
