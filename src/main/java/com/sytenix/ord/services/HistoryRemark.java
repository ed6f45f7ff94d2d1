/*
 * Records a remark for a document with the current user and time, unless the same corp already
 * holds an identical remark for that document.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/* 记录订单备注 */
public class HistoryRemark {

    // 同一单据的相同备注只记录一次
    public static void save(IHandle handle, String tbNo, String remark) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_oc_history_remark");
        // The document number and remark are formatted straight into the SQL text, so they pass
        // through safe first; the corp code goes in unchanged.
        ds.add("where CorpNo_='%s' and TBNo_='%s' and Remark_='%s'", handle.getCorpNo(), safe(tbNo), safe(remark));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("Remark_", remark);
            ds.setValue("AppUser_", handle.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
    }

    // 转义SQL字符串中的反斜杠与单引号
    private static String safe(String text) {
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
    }
}
