/*
 * Prototype scope gives each injection its own list of queries. open(tbNo) must run first: it
 * clears the list and opens PurH, then PurB, for the handle's corp and tbNo. It returns the number
 * of head rows found, which is 0 when the order does not exist. save() then saves the head query
 * before the lines query.
 */
package site.diteng.common.pur.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

/** One purchase order being built: getQuery(0) its head (PurH), getQuery(1) its lines (PurB); save() writes. */
@Component
@Scope("prototype")
public class DaStore extends Handle {
    private final List<MysqlQuery> queries = new ArrayList<>();

    public int open(String tbNo) {
        queries.clear();
        for (String table : new String[] { "PurH", "PurB" }) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", table);
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            query.open();
            queries.add(query);
        }
        // A result of 0 means no head exists for tbNo, but both queries are still open and can
        // take new rows.
        return queries.get(0).size();
    }

    /**
     * Before open, the list is empty and any index throws IndexOutOfBoundsException.
     */
    public MysqlQuery getQuery(int index) {
        return queries.get(index);
    }

    public void save() {
        for (MysqlQuery query : queries)
            query.save();
    }
}
