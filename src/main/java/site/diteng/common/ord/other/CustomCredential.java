/*
 * Opens one document for change by choosing its head and line tables from the document type and
 * querying both for the handle's corp and the given number. open must run before head() or
 * getBody() are used; until then both return null and getTbNo returns "". The lines are read in
 * It_ order.
 */
package site.diteng.common.ord.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;

/** One document of a type, opened for change: head() is its head row, getBody() its lines. */
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    /**
     * tbNo stays "" until open is called.
     */
    private String tbNo = "";
    private MysqlQuery head;
    private MysqlQuery body;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
    }

    /** The head and line tables of the document type. */
    public static String[] tables(TBType tb) {
        // Several types share tables; for example, AG, AI and BE all use TranB2H and TranB2B. Any
        // type not listed throws IllegalArgumentException with the type's name.
        return switch (tb) {
        case OD, MK -> new String[] { "OrdH", "OrdB" };
        case BC -> new String[] { "TranB1H", "TranB1B" };
        case AG, AI, BE -> new String[] { "TranB2H", "TranB2B" };
        case AB, BG -> new String[] { "TranA2H", "TranA2B" };
        case DA, DB -> new String[] { "PurH", "PurB" };
        case OE -> new String[] { "TranDEH", "TranDEB" };
        case OC -> new String[] { "TranOCH", "TranOCB" };
        default -> throw new IllegalArgumentException(tb.name());
        };
    }

    /** Opens the document; when mustExist, a missing one raises TBNoNotFindException. */
    public void open(String tbNo, boolean mustExist) throws TBNoNotFindException {
        // tbNo is set before the query, so getTbNo reports the requested number even when open
        // throws.
        this.tbNo = tbNo;
        String[] tables = tables(tb);
        head = new MysqlQuery(handle);
        head.add("select * from %s", tables[0]);
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        // The throw comes before the lines are queried, so body keeps its earlier value. Without
        // mustExist, a missing document leaves head empty and opens an empty body.
        if (mustExist && head.eof())
            throw new TBNoNotFindException(tbNo);
        body = new MysqlQuery(handle);
        body.add("select * from %s", tables[1]);
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
