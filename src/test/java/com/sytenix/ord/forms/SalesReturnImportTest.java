/*
 * Covers the TFrmTranAG sales-return pages: TranDocumentFlow creates the AG documents and adds
 * lines, and the tests check the results in TranA2*, TranB2B, TranC2* and complaint tables.
 * customerReturn inserts a return that corp 100002 made to supplier S100001, and lines sums the
 * quantity of one product on one document.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;

/**
 * A sales return (TFrmTranAG) of customer C100002, whose own corp 100002 keeps us as supplier S100001: its
 * returns to us are listed and taken over, a complaint is settled by it, and it is written off as a loss.
 */
class SalesReturnImportTest extends TranPageTest {
    /**
     * CUS is the customer code under which corp 100002 is known here.
     */
    static final String CUS = "C100002";
    private final TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAG");

    /** An effective return (BG) of the customer's corp to us, of product part for 2 at 10. */
    static String customerReturn(String part) {
        // The number is "BG", then KEY, then up to four digits from nanoTime, so repeated calls
        // within one run differ.
        String bgNo = "BG" + KEY + System.nanoTime() % 10000;
        // The head belongs to corp 100002 and is effective (Status_ 1, Final_ 1), with a total of
        // 20 that matches its one line of 2 at 10.
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_,TOriAmount_,AppUser_,Remark_) "
                + "values ('100002','BG',?,?,'S100001',1,1,20,'10000201','退货')", bgNo, new FastDate().getDate());
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,Final_) "
                + "values ('100002',?,1,?,'客户退货品','PCS',2,10,20,1)", bgNo, part);
        return bgNo;
    }

    static double lines(String table, String tbNo, String part) {
        MysqlQuery query = new MysqlQuery(handle());
        // Summing keeps the count right when a product lands on several lines of the document.
        query.add("select sum(Num_) as Num_ from %s where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", table,
                CORP_NO, tbNo, part);
        query.open();
        return query.getDouble("Num_");
    }

    @Test
    void customersReturnIsListedShownAndImported() throws Exception {
        warehouse();
        String part = part(1);
        String bgNo = customerReturn(part);
        String agNo = flow.create(CUS);
        String today = new FastDate().getDate();
        // The search is limited to BG* numbers dated today, which is the day customerReturn
        // stores.
        String html = get("/forms/TFrmTranAG.searchCusBG?submit=search&TBNo_=BG*&TBDate_From=" + today + "&TBDate_To=" + today);
        TranDocumentFlow.assertShows(html, bgNo);
        TranDocumentFlow.assertShows(get("/forms/TFrmTranAG.searchCusBGDetail?tbNo=" + bgNo), "客户退货品");
        String answer = get("/forms/TFrmTranAG.copyCusBGToAG?tbNo=" + bgNo);
        // Copying the return must put its quantity 2 on the new AG document.
        assertEquals(2, lines("TranB2B", agNo, part), answer);
    }

    @Test
    void listShowsEachReturnOfTheCustomer() throws Exception {
        String cus = cus(), first = flow.create(cus), second = flow.create(cus);
        String today = new FastDate().getDate();
        String html = post("/forms/TFrmTranAG", "submit", "search", "TBNo_", "AG*", "CusCode_", cus, "TBDate_From",
                today, "TBDate_To", today, "Status_", "-2", "SearchText_", "");
        // Both documents of the same customer must show up in one search.
        TranDocumentFlow.assertShows(html, "tbNo=" + first);
        TranDocumentFlow.assertShows(html, "tbNo=" + second);
    }

    @Test
    void returnIsWrittenOffAsALoss() throws Exception {
        String part = part(2);
        String agNo = flow.create(cus());
        flow.addLines(part);
        get("/forms/TFrmTranAG.pushToBR?deptCode=D" + KEY);
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select h.TB_,b.Num_ from TranC2H h inner join TranC2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        query.add("where h.CorpNo_='%s' and h.DeptCode_='D%s' and b.PartCode_='%s'", CORP_NO, KEY, part);
        query.open();
        // The pushed document is found by department D+KEY and product; its type must be BR and
        // its line quantity 1.
        assertEquals("BR", query.getString("TB_"), agNo);
        assertEquals(1, query.getDouble("Num_"));
    }

    @Test
    void returnIsKeptInTheObjectTypeBook() throws Exception {
        String objType = "OT" + KEY;
        try {
            UpdateManager um = new UpdateManager(handle());
            // Book month 201101 is used; a BackAmount_ of -12 must be stored unchanged in
            // objtype_amount.
            um.setBookMonth("201101");
            um.addBook(new ObjTypeAmountBook());
            um.add(new ObjTypeAmountData()).setObjType(objType).setCurrency("CNY").setBackAmount(-12);
            um.execute();
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select BackAmount_ from objtype_amount where CorpNo_='%s' and ObjType_='%s'", CORP_NO, objType);
            query.open();
            assertEquals(-12, query.getDouble("BackAmount_"));
        } finally {
            sql("delete from objtype_amount where CorpNo_=? and ObjType_=?", CORP_NO, objType);
        }
    }

    @Test
    void complaintIsSettledByTheReturn() throws Exception {
        String part = part(3), cus = cus(), bcNo = "BC" + KEY + System.nanoTime() % 10000;
        // An effective sale of 4 at 30 gives the complaint below a source document, bcNo.
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values (?,'BC',?,?,?,1,1)", CORP_NO,
                bcNo, new FastDate().getDate(), cus);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Final_) "
                + "values (?,?,1,?,'测试商品3','PCS',4,30,120,'仓库',1)", CORP_NO, bcNo, part);
        String ksNo = "KS" + KEY + System.nanoTime() % 10000;
        // The complaint starts with plan_ 0 and handle_status_ 0.
        sql("insert into t_customer_complaint_h (corp_no_,tb_no_,tb_date_,cus_code_,src_no_,part_code_,plan_,handle_status_) "
                + "values (?,?,?,?,?,?,0,0)", CORP_NO, ksNo, new FastDate().getDate(), cus, bcNo, part);
        String agNo = flow.create(cus);
        String answer = get("/forms/TFrmTranAG.ksAppendBody?tbNo=" + ksNo);
        assertTrue(answer.contains("添加成功"), answer);
        // The return takes the sold quantity 4 from the complaint's source sale.
        assertEquals(4, lines("TranB2B", agNo, part));
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select handle_status_,do_no_ from t_customer_complaint_h where corp_no_='%s' and tb_no_='%s'", CORP_NO, ksNo);
        query.open();
        // Settling sets handle_status_ to 1 and records the AG number in do_no_.
        assertEquals(1, query.getInt("handle_status_"));
        assertEquals(agNo, query.getString("do_no_"));
    }

    @Test
    void voidWithoutVoidPermissionIsRefused() throws Exception {
        String agNo = flow.create(cus());
        // Setting status -1 as a clerk must fail with a message about void permission (作废权限).
        String message = updateStatusAsClerk("TAppTranAG.update_status", agNo, -1).message();
        assertTrue(message.contains("作废权限"), message);
    }
}
