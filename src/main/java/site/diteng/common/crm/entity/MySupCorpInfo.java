package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.scm.other.SupNotFindException;

/** Maps a corp's supplier code to the supplier's own corp (SupInfo.VineCorp_) and back. */
public class MySupCorpInfo {
    private final IHandle handle;
    /**
     * Both stay empty until open succeeds.
     */
    private String supCorpNo = "";
    private String cusCode = "";

    public MySupCorpInfo(IHandle handle) {
        this.handle = handle;
    }

    /**
     * Opens supplier supCode of the current corp: its own corp, and the customer code under which that
     * corp keeps the current corp (CusInfo.VineCorp_).
     */
    public void open(String supCode) throws SupNotFindException {
        // If the supplier is unknown, this throws before either field is assigned, so any earlier
        // values remain.
        this.supCorpNo = getSupCorpNo(handle, handle.getCorpNo(), supCode);
        MysqlQuery query = new MysqlQuery(handle);
        // If several customers of the supplier's corp point back to this corp, the first row
        // returned is taken.
        query.add("select Code_ from CusInfo where CorpNo_=%s and VineCorp_=%s", SqlWhere.toSql(supCorpNo),
                SqlWhere.toSql(handle.getCorpNo()));
        query.open();
        this.cusCode = query.eof() ? "" : query.getString("Code_");
    }

    public String getSupCorpNo() {
        return supCorpNo;
    }

    public String getCusCode() {
        return cusCode;
    }

    /** The corp number of supplier supCode of corpNo. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) throws SupNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from SupInfo where CorpNo_=%s and Code_=%s", SqlWhere.toSql(corpNo),
                SqlWhere.toSql(supCode));
        query.open();
        if (query.eof())
            throw new SupNotFindException(supCode);
        // May be empty when the supplier has no corp of its own. The exception is thrown only for
        // a supplier that does not exist.
        return query.getString("VineCorp_");
    }

    /** The code under which corpNo keeps the supplier whose own corp is supCorpNo; "" if none. */
    public static String getSupCode(IHandle handle, String corpNo, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from SupInfo where CorpNo_=%s and VineCorp_=%s", SqlWhere.toSql(corpNo),
                SqlWhere.toSql(supCorpNo));
        query.open();
        // The first matching row if several suppliers share that corp.
        return query.eof() ? "" : query.getString("Code_");
    }
}
