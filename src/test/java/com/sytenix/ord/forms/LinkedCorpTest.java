/*
 * Starts a second server in the same JVM and signs a separate client into it as customer corp
 * 100002, while the inherited helpers work as CORP_NO, the supplier corp 100001. The main test
 * makes a customer purchase order with a business template, confirms it, sends it to the queue and
 * runs the SQL queue consumer. It then checks that a matching sales order exists at corp 100001
 * and that the supplier can find and accept it. Other tests check that the customer's pages report
 * no downstream link, that the supplier lists documents the customer keeps for it, and that the
 * customer can save a student file and receive goods.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ServerMain;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;

/**
 * Corp 100002 (user 10000201), linked in schema.sql as a customer of corp 100001: its purchase order to
 * 100001 arrives there through the queue as a sales order, and 100001 sees it among its customer's orders,
 * as it sees the other documents of the customer's books meant for it; corp 100002 itself has no customer
 * corp linked.
 */
class LinkedCorpTest extends ProgramTest {
    /**
     * The customer corp used both in direct SQL seeding and in the customer client's sign-in.
     */
    private static final String CUS_CORP = "100002";
    private static Server customerServer;
    private static HttpClient customer;
    private static String customerSite;

    @BeforeAll
    static void signInAsCustomer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back from its first connector to
        // build the site address.
        customerServer = ServerMain.startServer(0);
        customerSite = "http://127.0.0.1:" + ((ServerConnector) customerServer.getConnectors()[0]).getLocalPort();
        // The cookie manager keeps the session cookie from the sign-in, so every later customer
        // request runs as user 10000201; redirects are followed to the final page.
        customer = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        // The sign-in response is not checked; a failed sign-in would surface later as failing
        // pages or services.
        customer.send(HttpRequest.newBuilder(URI.create(customerSite + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("corpNo=" + CUS_CORP + "&userCode=10000201")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @AfterAll
    static void stopCustomerServer() throws Exception {
        // Stops the customer server once after all tests of the class.
        customerServer.stop();
    }

    private static String customerGet(String path) throws Exception {
        return customer.send(HttpRequest.newBuilder(URI.create(customerSite + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Posts the data set as JSON to the service path and asserts the answer is OK, naming the
     * service and its message on failure.
     */
    private static DataSet customerService(String id, DataSet dataIn) throws Exception {
        String json = customer.send(HttpRequest.newBuilder(URI.create(customerSite + "/services/" + id))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(dataIn.json()))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        DataSet out = new DataSet().setJson(json);
        assertTrue(out.isOk(), id + ": " + out.message());
        return out;
    }

    /**
     * Builds a DA purchase order to supplier S100001 with two lines, 2 at 5 and 3 at 6; append
     * passes an empty number, modify passes the assigned one.
     */
    private static DataSet order(String tbNo, String part1, String part2) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "DA").setValue("TBNo_", tbNo).setValue("SupCode_", "S100001")
                .setValue("PayType_", 1).setValue("WHCode_", "仓库").setValue("ManageNo_", "M" + part1);
        dataIn.append().setValue("It_", 1).setValue("PartCode_", part1).setValue("Desc_", "互联品一").setValue("Unit_", "个")
                .setValue("Num_", 2).setValue("OriUP_", 5);
        dataIn.append().setValue("It_", 2).setValue("PartCode_", part2).setValue("Desc_", "互联品二").setValue("Unit_", "个")
                .setValue("Num_", 3).setValue("OriUP_", 6);
        return dataIn;
    }

    @Test
    void purchaseOrderArrivesAsSalesOrder() throws Exception {
        // One nano-time key names both parts (key + A, key + B) and the business template.
        String key = "LK" + System.nanoTime() % 100000000;
        String part1 = key + "A", part2 = key + "B";
        // the customer's products, the same products at corp 100001 mapped to them, and the customer's
        // business flow: its purchase order (step 1) becomes a sales order of corp 100001 (step 2)
        for (String part : new String[] { part1, part2 }) {
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values (?,?,'互联品','个')", CUS_CORP, part);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values (?,?,'互联品','个')", CORP_NO, part);
            // Maps each customer part to the same code at corp 100001 under customer C100002.
            sql("insert into part_cus (CorpNo_,CusCode_,CusCorpNo_,CusPart_,PartCode_) values (?,'C100002',?,?,?)",
                    CORP_NO, CUS_CORP, part, part);
        }
        sql("insert into p_business_template_h (corp_no_,code_,name_,bus_type_) values (?,?,?,0)", CUS_CORP, key, key);
        // Item 1 is a DA at the customer itself, item 2 an OD at corp 100001.
        sql("insert into p_business_template_b (corp_no_,code_,it_,target_corp_no_,tb_) values (?,?,1,?,'DA'),(?,?,2,?,'OD')",
                CUS_CORP, key, CUS_CORP, CUS_CORP, key, CORP_NO);
        sql("insert ignore into corp_option (CorpNo_,Code_,Value_) values (?,'EnableBusinessTemplate','on')", CUS_CORP);

        // signed in as the customer: the purchase order to corp 100001, its flow, confirmed, sent
        String daNo = customerService("TAppTranDA.append", order("", part1, part2)).head().getString("TBNo_");
        // The template is attached by resending the appended order, both lines included, through
        // modify.
        DataSet modify = order(daNo, part1, part2);
        modify.head().setValue("TemplateNo_", key);
        customerService("TAppTranDA.modify", modify);
        DataSet confirm = new DataSet();
        confirm.head().setValue("TBNo_", daNo).setValue("Status_", 1);
        // Status 1 confirms the order, whose OrderNo_ is then read from PurH to send the whole
        // business order to the queue.
        customerService("TAppTranDA.update_status", confirm);
        MysqlQuery pur = new MysqlQuery(handle());
        pur.add("select OrderNo_ from PurH where CorpNo_='%s' and TBNo_='%s'", CUS_CORP, daNo);
        String orderNo = pur.openReadonly().getString("OrderNo_");
        customerGet("/forms/FrmBusinessOrderRecord.sendQueueAll?orderNo=" + URLEncoder.encode(orderNo, StandardCharsets.UTF_8));
        // The consumer is run directly so the queued messages are handled before the sales order
        // is queried.
        SpringBean.get(SqlmqConsumer.class).runAll();

        MysqlQuery od = new MysqlQuery(handle());
        // The sales order is found by CusOrdNo_, the customer's purchase order number, with lines
        // in item order: two lines, the first with part1, the second with quantity 3.
        od.add("select h.CusCode_,b.PartCode_,b.Num_ from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        od.add("where h.CorpNo_='%s' and h.CusOrdNo_='%s' order by b.It_", CORP_NO, daNo);
        od.openReadonly();
        assertEquals(2, od.size(), "no sales order made of " + daNo);
        assertEquals("C100002", od.getString("CusCode_"));
        assertEquals(part1, od.getString("PartCode_"));
        assertEquals(3, od.records().get(1).getDouble("Num_"));
        // corp 100001 finds it among the orders of its linked customer
        String page = get("/forms/FrmSearchCusDA");
        assertTrue(page.contains(daNo), page);
        // and accepts it, though the order names no buyer to tell
        page = post("/forms/FrmSearchCusDA.acceptDA", "cusCorpNo", CUS_CORP, "tbNo", daNo, "fnl", "true");
        assertTrue(page.contains("成功接收"), page);
    }

    @Test
    void corpWithoutDownstreamLinkIsTold() throws Exception {
        // Each page, opened by the customer, must report that the corp has no downstream link.
        for (String page : new String[] { "/forms/FrmTranSA", "/forms/FrmCheckCusXJ", "/forms/FrmSearchBG" }) {
            String html = customerGet(page);
            assertTrue(html.contains("您还未与任何下游互联"), html);
        }
    }

    @Test
    void supplierListsTheCustomersDocuments() throws Exception {
        // a sales document corp 100001 keeps in its customer's books, and the customer's price inquiry to it
        String key = String.valueOf(System.nanoTime() % 100000000);
        // The SA is kept in the customer's books with SupCorpNo_ naming corp 100001.
        sql("insert into transah (CorpNo_,TBNo_,TBDate_,DeliveryDate_,SupCorpNo_,Status_) values (?,?,curdate(),curdate(),?,0)",
                CUS_CORP, "SA" + key, CORP_NO);
        sql("insert into tranxjh (CorpNo_,TBNo_,TBDate_,SupCode_,Status_) values (?,?,curdate(),'S100001',1)",
                CUS_CORP, "XJ" + key);
        String html = get("/forms/FrmTranSA");
        // The supplier's page must also show the customer's display name text.
        assertTrue(html.contains("SA" + key) && html.contains("示范客户"), html);
        html = get("/forms/FrmCheckCusXJ");
        assertTrue(html.contains("XJ" + key), html);
        // the customer's return to corp 100001, made by the customer's own user, on the page's default "BG*"
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,RecCode_,Status_,AppUser_) "
                + "values (?,'BG',?,curdate(),'S100001','S100001',1,'10000201')", CUS_CORP, "BG" + key);
        String today = new cn.cerc.db.core.FastDate().getDate();
        // The search uses the page's default number pattern "BG*" and today's date for both ends
        // of the range.
        html = post("/forms/FrmSearchBG", "submit", "search", "TBNo_", "BG*", "TBDate_From", today, "TBDate_To", today);
        assertTrue(html.contains("FrmSearchBG.modify?tbNo=BG" + key), html);
    }

    @Test
    void customerSavesStudentFileOfItsSupplier() throws Exception {
        // Names corp 100001 as the customer's student-file supplier; the delete lets the append
        // below start clean.
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,'StudentFileSupCorpNo',?)", CUS_CORP, CORP_NO);
        sql("delete from studentfile where CusCorpNo_=? and BENo_='BE-T-LINK'", CUS_CORP);
        // Every field of the file is sent in the query string together with opera append and
        // submit 1.
        String html = customerGet("/forms/FrmStudentProgram?submit=1&tbNo=BE-T-LINK&opera=append&StudentName_=Li&Sex_=1"
                + "&BirthDay_=2015-06-01&School_=S1&Grade_=6&IDNumber_=440101201506010022&ParentName_=P&Mobile_=13800000001"
                + "&Area1_=GD&Area2_=GZ&Area5_=No1");
        assertTrue(html.contains("保存成功！"), html);
    }

    @Test
    void customerReceivesGoodsIntoItsWarehouse() throws Exception {
        String key = "SD" + System.nanoTime() % 100000000;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values (?,?,'进货品','个')", CUS_CORP, key);
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,RecCode_,Currency_,Status_,Final_) "
                + "values (?,'DA',?,curdate(),'S100001','S100001','CNY',1,1)", CUS_CORP, key);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_) values (?,?,1,?,'进货品','个',2,5,10)",
                CUS_CORP, key, key);
        // products joins document number, item and part code with backquotes, URL-encoded,
        // matching the seeded confirmed order and its single line.
        String html = customerGet("/forms/FrmTranSADecoder.copySAToAB?supCode=S100001&products="
                + URLEncoder.encode(key + "`1`" + key, StandardCharsets.UTF_8));
        assertTrue(html.contains("进货成功") && html.contains(key), html);
    }
}
