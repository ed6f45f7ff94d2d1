package com.sytenix.ord.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * One online order (OE) being worked on: getQuery(0) is its head (TranDEH), getQuery(1) its lines
 * (TranDEB); save() writes what was changed.
 */
@Component
@Scope("prototype")
public class TranOEStore extends Handle {
    /**
     * Index 0 holds the head and index 1 the lines, as open() adds them.
     */
    private final List<MysqlQuery> queries = new ArrayList<>();

    /** Opens the order; the number of heads found (0 or 1). */
    public int open(String tbNo) {
        // Clearing first means that reopening replaces the queries instead of adding to them.
        queries.clear();
        queries.add(query("TranDEH", tbNo, ""));
        queries.add(query("TranDEB", tbNo, "order by It_"));
        return queries.get(0).size();
    }

    private MysqlQuery query(String table, String tbNo, String order) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // The head passes "", which adds no ordering.
        query.add(order);
        query.open();
        return query;
    }

    /** A new draft order under a new number, its head written; the head query is returned. */
    public MysqlQuery createHead() {
        // The number is taken first, so open() finds nothing and both queries start empty, ready
        // for the new head to be appended.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OE);
        open(tbNo);
        MysqlQuery head = queries.get(0);
        head.append();
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TB_", TBType.OE.name());
        head.setValue("TBNo_", tbNo);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("AppUser_", getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        return head;
    }

    public MysqlQuery getQuery(int index) {
        return queries.get(index);
    }

    /** Writes what was changed; the head's total (TOriAmount_) is the sum of its lines' amounts. */
    public void save() {
        double total = 0;
        // The total is worked out again from every line on each save, so any TOriAmount_ set by
        // hand is overwritten. With no lines it is 0.
        for (DataRow line : queries.get(1))
            total += line.getDouble("OriAmount_");
        MysqlQuery head = queries.get(0);
        // Requires a head row, whether from open() finding one or from createHead().
        head.edit();
        head.setValue("TOriAmount_", total);
        head.post();
        // The head is saved before the lines, following the list order.
        for (MysqlQuery query : queries)
            query.save();
    }

    /** The corp number a customer has in this program (cusinfo.VineCorp_), or "". */
    public String getCusCorpNo(String cusCode) {
        return MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("select VineCorp_ from cusinfo where CorpNo_=? and Code_=?")) {
                ps.setString(1, getCorpNo());
                ps.setString(2, cusCode);
                try (var rs = ps.executeQuery()) {
                    // Gives "" both when no customer matches and when VineCorp_ is null, never
                    // null.
                    return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
                }
            }
        });
    }
}
