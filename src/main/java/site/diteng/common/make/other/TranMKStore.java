package site.diteng.common.make.other;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * One production order (TB_ MK, kept in OrdH/OrdB like the sales orders) opened for editing: query 0 is
 * its head, query 1 its lines; save() writes both back.
 */
@Component
@Scope("prototype")
public class TranMKStore extends Handle {
    private final MysqlQuery[] queries = new MysqlQuery[2];

    public void open(String tbNo) {
        // The order of this array fixes the indexes: 0 is the head in OrdH and 1 is the lines in
        // OrdB.
        String[] tables = { "OrdH", "OrdB" };
        for (int i = 0; i < tables.length; i++) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", tables[i]);
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            if (i == 1)
                query.add("order by It_");
            // Opened for editing rather than read-only, so that save() can write the rows back.
            query.open();
            queries[i] = query;
        }
    }

    /**
     * index must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public MysqlQuery getQuery(int index) {
        return queries[index];
    }

    /**
     * Writes the head before the lines. open() must run first, because until then both queries are
     * null and this loop fails.
     */
    public void save() {
        for (MysqlQuery query : queries)
            query.save();
    }
}
