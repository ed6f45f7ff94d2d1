/*
 * Checks the purchase approval page against a purchase order line made for the test. insertDraftDA
 * writes a supplier, a product with its stock row, a DA head and one line, all keyed by the same
 * code. The tests search for the line, approve it and search again, post an approval with no
 * selection, and ask a permissionless clerk to void the order.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

public class TFrmApprovalDATest extends ProgramTest {

    /** A purchase order line waiting for approval: supplier, product, head and line. */
    public static String insertDraftDA(String code) {
        // The document number is the code after "DA", e.g. code A12345678 gives DAA12345678.
        String tbNo = "DA" + code;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?)", CORP_NO, code, "供" + code, "供" + code);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,?)", CORP_NO, code, "件" + code, "规", "个");
        sql("insert into PartStock (CorpNo_,Code_) values (?,?)", CORP_NO, code);
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,AppUser_,ReceiveDate_) values (?,'DA',?,?,?,?,?)",
                CORP_NO, tbNo, new FastDate().getDate(), code, USER_CODE, new FastDate().getDate());
        // The line is 5 units at 2 each, so OriAmount_ is 10.
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,ReceiveDate_) "
                + "values (?,?,1,?,?,'规','个',5,2,10,?)", CORP_NO, tbNo, code, "件" + code, new FastDate().getDate());
        return tbNo;
    }

    @Test
    void searchAndApprove() throws Exception {
        // The remainder keeps at most eight digits, e.g. "A12345678".
        String code = "A" + (System.nanoTime() % 100000000L);
        String tbNo = insertDraftDA(code);
        // With Approval_ false the search lists unapproved lines, so the new line must appear.
        String page = post("/forms/TFrmApprovalDA", "submit", "search", "Approval_", "false", "SearchText_", code);
        assertTrue(page.contains(tbNo) && page.contains("件" + code), page);

        // An item joins the document number, product code and line number 1 with "=", and opera 1
        // asks for approval.
        page = post("/forms/TFrmApprovalDA.updateStatus", "items", tbNo + "=" + code + "=1", "opera", "1");
        assertTrue(page.contains("审核单据成功"), page);
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Approval_ from PurB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        query.open();
        assertEquals(true, query.getBoolean("Approval_"));
        // After approval, the same search with Approval_ true must find the document.
        page = post("/forms/TFrmApprovalDA", "submit", "search", "Approval_", "true", "SearchText_", code);
        assertTrue(page.contains(tbNo), page);
    }

    @Test
    void approveWithoutSelectionShowsMessage() throws Exception {
        assertTrue(post("/forms/TFrmApprovalDA.updateStatus", "opera", "1").contains("请您先选择至少一条单据"));
    }

    @Test
    void voidWithoutVoidPermissionIsRefused() throws Exception {
        String tbNo = insertDraftDA("V" + (System.nanoTime() % 100000000L));
        // Status -1 asks to void it; the clerk lacks void permission, so the message names that
        // permission.
        String message = TranPageTest.updateStatusAsClerk("TAppTranDA.update_status", tbNo, -1).message();
        assertTrue(message.contains("作废权限"), message);
    }
}
