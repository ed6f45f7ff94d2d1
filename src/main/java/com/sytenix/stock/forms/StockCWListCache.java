/*
 * Checks whether the handle's corp has a warehouse with the given code in StockCWList, querying
 * the table on every call.
 */
package com.sytenix.stock.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The warehouses of the corp (table StockCWList: CWCode_).
 */
@Component
public class StockCWListCache {

    public boolean hasCWCode(IHandle handle, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_ from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", cwCode).build();
        query.openReadonly();
        // Any matching row makes it true; an unknown code gives false.
        return !query.eof();
    }
}
