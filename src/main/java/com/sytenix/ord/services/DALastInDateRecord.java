/*
 * Queues purchase line numbers with their part codes, then writes one shared last-in date onto the
 * matching PurB rows of one purchase order, which the constructor opens by corp and order number.
 * Set the date before close, because close runs save and then closes the query builder.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.HashMap;
import java.util.Map;

// 按采购单序记录料号，并回写上次入库时间
class DALastInDateRecord extends CustomService implements AutoCloseable {
    private Map<Integer, String> items = new HashMap<>();
    private Datetime lastIndate;
    private BuildQuery builder;
    private MysqlQuery ds;

    public DALastInDateRecord(CustomService owner, boolean refData, String purNo) {
        super.init(owner, refData);
        builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        builder.byField("TBNo_", purNo);
        builder.add("select * from %s", "PurB");
        ds = builder.open();
    }

    public void update(int purIt, String partCode) {
        // Only the first part code queued for a line number is kept, and later calls for that line
        // are ignored.
        items.putIfAbsent(purIt, partCode);
    }

    public void save() {
        ds.first();
        while (ds.fetch()) {
            String partCode = items.get(ds.getInt("It_"));
            if (partCode != null && ds.getString("PartCode_").equals(partCode)) {
                ds.edit();
                ds.setValue("LastInDate_", lastIndate);
                ds.post();
            }
        }
        // With the queue cleared, a second save, such as the one close runs, writes nothing unless
        // new lines were queued.
        items.clear();
    }

    @Override
    public void close() {
        save();
        if (builder != null) {
            builder.close();
        }
    }

    public Datetime getLastIndate() {
        return lastIndate;
    }

    public void setLastIndate(Datetime lastIndate) {
        this.lastIndate = lastIndate;
    }
}
