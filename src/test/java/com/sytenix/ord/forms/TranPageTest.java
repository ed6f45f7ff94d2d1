package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

/**
 * Shared steps of the document page tests: a customer, a supplier and products with unique codes,
 * reading the document number off a page, and a status change asked by a user without permission.
 */
abstract class TranPageTest extends ProgramTest {
    protected static final String KEY = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();

    /** Removes the documents made for this run's partners, so sums over the corp stay as other tests expect. */
    @AfterAll
    static void removeDocuments() {
        String[][] tables = { { "OrdH", "OrdB", "CusCode_" }, { "TranB1H", "TranB1B", "CusCode_" },
                { "TranA2H", "TranA2B", "SupCode_" } };
        for (String[] t : tables) {
            String partner = "CusCode_".equals(t[2]) ? "C" + KEY : "S" + KEY;
            try {
                sql("delete from " + t[1] + " where CorpNo_=? and TBNo_ in (select TBNo_ from " + t[0]
                        + " where CorpNo_=? and " + t[2] + "=?)", CORP_NO, CORP_NO, partner);
                sql("delete from " + t[0] + " where CorpNo_=? and " + t[2] + "=?", CORP_NO, partner);
            } catch (RuntimeException e) {
                // a table the run never wrote to may not exist yet
            }
        }
    }

    /** The corp's default warehouse, which documents take when the user has none. */
    protected static void warehouse() {
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
    }

    protected static String cus() {
        warehouse();
        // the sales made for this customer take products without a sales order, as the corp's option allows
        sql("delete from corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP_NO);
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP_NO);
        String code = "C" + KEY;
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_) values (?,?,?,?,?,?)",
                CORP_NO, code, "测试客户" + KEY, "测试客户" + KEY, "CNY", "");
        return code;
    }

    protected static String sup() {
        warehouse();
        String code = "S" + KEY;
        sql("insert ignore into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) values (?,?,?,?,?)", CORP_NO, code,
                "测试厂商" + KEY, "测试厂商" + KEY, "CNY");
        return code;
    }

    protected static String part(int n) {
        String code = "P" + KEY + n;
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,OutUP_) values (?,?,?,?,?,?,?)",
                CORP_NO, code, "测试商品" + n, "规格" + n, "PCS", 5 * n, 10 * n);
        return code;
    }

    /**
     * update_status of the service with the isAsync mark, asked through /services/ by a new user of the corp
     * who holds no permission; signs the test user back in.
     */
    protected static DataSet updateStatusAsClerk(String service, String tbNo, int status) throws Exception {
        String clerk = "CL" + System.nanoTime() % 100000000;
        sql("insert into userinfo (CorpNo_,Code_,Name_) values (?,?,'仓管')", CORP_NO, clerk);
        post("/login", "corpNo", CORP_NO, "userCode", clerk);
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBNo_", tbNo).setValue("Status_", status).setValue("isAsync", true);
            return service(service, in);
        } finally {
            post("/login", "corpNo", CORP_NO, "userCode", USER_CODE);
        }
    }

    /** The document number shown in the head form of a document page. */
    protected static String tbNo(String html) {
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"([A-Z]+[0-9]+)\"").matcher(html);
        assertTrue(m.find(), html);
        return m.group(1);
    }
}
