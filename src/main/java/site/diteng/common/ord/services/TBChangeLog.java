package site.diteng.common.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** A change of one field of a document (line It, 0 for the head), written to table tbchangelog by save(). */
public class TBChangeLog {
    private String tb = "";
    private String tbNo = "";
    /**
     * it defaults to 0, so a change logged without setIt is recorded against the head.
     */
    private int it;
    private String log = "";
    private String field = "";
    private String fieldName = "";
    private String oldValue = "";
    private String newValue = "";

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /**
     * Each call inserts a new row without checking for earlier ones, so calling save twice writes
     * the change twice. AppUser_ comes from handle.getUserCode() and AppDate_ is the time of the
     * call.
     */
    public void save(IHandle handle) {
        MysqlServer.execute("insert into tbchangelog (CorpNo_,TB_,TBNo_,It_,Log_,Field_,FieldName_,OldValue_,"
                + "NewValue_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tb, tbNo, it, log,
                field, fieldName, oldValue, newValue, handle.getUserCode(), new Datetime().asTimestamp());
    }
}
