/*
 * Gathers purchase-order lines by order number, with one record per order created on first use; on
 * save every record is handed the single shared date and then saved. setLastIndate must run before
 * save or close for the records to receive a date; otherwise each is given null.
 */
package com.sytenix.ord.services;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.CustomService;

/** Last receipt date of purchase order lines (PurB.LastInDate_), for lines of several orders at once. */
public class DALastInDate implements AutoCloseable {
    private final CustomService owner;
    private final boolean refData;
    private final Map<String, DALastInDateRecord> orders = new LinkedHashMap<>();
    private Datetime lastIndate;

    public DALastInDate(CustomService owner, boolean refData) {
        this.owner = owner;
        this.refData = refData;
    }

    public void setLastIndate(Datetime lastIndate) {
        this.lastIndate = lastIndate;
    }

    public void update(String purNo, int purIt, String partCode) {
        // computeIfAbsent builds the record only the first time an order number appears; later
        // lines of that order go to the same record.
        orders.computeIfAbsent(purNo, no -> new DALastInDateRecord(owner, refData, no)).update(purIt, partCode);
    }

    public void save() {
        for (DALastInDateRecord order : orders.values()) {
            order.setLastIndate(lastIndate);
            order.save();
        }
    }

    @Override
    public void close() {
        // Close saves again, so calling save and then close saves every record twice.
        save();
        for (DALastInDateRecord order : orders.values())
            order.close();
        // Cleared after closing, so a second close finds no records.
        orders.clear();
    }
}
