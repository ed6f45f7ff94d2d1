/*
 * The constructor reads the corp's product records from Mongo once and keeps the icon of each
 * requested code in a map. getPartImage then answers from that map only.
 */
package site.diteng.common.pdm.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoQuery;
import site.diteng.common.admin.config.MongoTable;

/** Pictures of products (mongo_partinfo iconImage_), read once for the given codes. */
public class PartInfoImage {
    private final Map<String, String> images = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        // An empty list skips the query, so every lookup gives "".
        if (partCodes.isEmpty())
            return;
        MongoQuery query = new MongoQuery(handle);
        query.add("select * from %s", MongoTable.getPartInfo());
        query.add("where corpNo_='%s'", handle.getCorpNo());
        query.open();
        // All of the corp's rows are read and filtered here. If a code appears twice, the later
        // row's icon wins.
        while (query.fetch())
            if (partCodes.contains(query.getString("partCode_")))
                images.put(query.getString("partCode_"), query.getString("iconImage_"));
    }

    /** The picture's address, "" when the product has none. */
    public String getPartImage(String partCode) {
        return images.getOrDefault(partCode, "");
    }
}
