/*
 * Returns the user's default supplier code, kept in this page's form buffer for the user; on a
 * miss it takes the lowest Code_ among the corp's suppliers with a non-empty VineCorp_ and stores
 * it.
 */
package com.sytenix.ord.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;

import site.diteng.common.admin.services.cache.BufferType;

/** The user's default supplier book: the one chosen last, else the first supplier that has its own corp. */
@Component
@Scope("prototype")
public class TFrmSupFirst extends Handle {

    public String getAndSetDefaultBook() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupFirst")) {
            String supCode = buff.getString("SupCode_");
            // A stored code is returned without checking the supplier again; only an empty value
            // falls through to the query.
            if (!supCode.isEmpty())
                return supCode;
            MysqlQuery query = new MysqlQuery(this);
            query.add("select Code_ from SupInfo where CorpNo_=%s and VineCorp_<>'' order by Code_ limit 1",
                    SqlWhere.toSql(getCorpNo()));
            query.open();
            // With no such supplier it returns "" and stores nothing, so the next call queries
            // again.
            if (query.eof())
                return "";
            buff.setValue("SupCode_", query.getString("Code_"));
            return query.getString("Code_");
        }
    }
}
