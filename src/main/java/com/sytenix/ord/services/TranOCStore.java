package com.sytenix.ord.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * One online order (网单) opened for editing: query 0 is its head (TranOCH), query 1 its lines (TranOCB);
 * save() writes both back.
 */
@Component
@Scope("prototype")
public class TranOCStore extends Handle {
    /**
     * Index 0 holds the head query and index 1 the lines query; open() fills both, and getQuery
     * and save depend on that order.
     */
    private final MysqlQuery[] queries = new MysqlQuery[2];

    /** Opens the order tbNo; answers the number of heads found (0 when there is no such order). */
    public int open(String tbNo) {
        String[] tables = { "TranOCH", "TranOCB" };
        for (int i = 0; i < tables.length; i++) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", tables[i]);
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            // Only the lines are sorted, by It_, so they come back in line order.
            if (i == 1)
                query.add("order by It_");
            query.open();
            queries[i] = query;
        }
        // The lines query is opened even when no head is found, so it is empty for an unknown
        // number.
        return queries[0].size();
    }

    /**
     * index must be 0 (head) or 1 (lines).
     */
    public MysqlQuery getQuery(int index) {
        return queries[index];
    }

    /**
     * open() must have run first, or the array still holds nulls.
     */
    public void save() {
        for (MysqlQuery query : queries)
            query.save();
    }
}
