package site.diteng.common.pdm.entity;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Anti-counterfeit codes of products; a scanned code may be a link carrying the code as "c".
 */
public class TotalSecurityEntity {

    /** The query parameters of a link. */
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> items = new LinkedHashMap<>();
        // URI.create throws IllegalArgumentException on a malformed link. The raw query keeps
        // escapes, so an encoded & or = does not split a pair.
        String query = URI.create(url).getRawQuery();
        if (query == null)
            return items;
        // A repeated key keeps its last value, and a pair without = maps to "". E.g. a=1&b&a=2
        // gives a=2, b="".
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            items.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return items;
    }

    /** Moves the stock count of the anti-counterfeit code by num (+1 back in, -1 out). */
    public static void updateTotalSecurity(cn.cerc.db.core.IHandle handle, String code, int num) {
        // Num_ is changed inside SQL, so concurrent calls add up. An unknown code changes no row
        // and raises nothing.
        cn.cerc.db.mysql.MysqlServer.execute("update t_total_security set Num_=Num_+? where CorpNo_=? and Code_=?", num,
                handle.getCorpNo(), code);
    }
}
