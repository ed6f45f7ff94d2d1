/*
 * Runs flows in which another corp's documents, or records already in our tables, turn into new
 * documents or updates. Tables are seeded with sql and the pages are driven with get and post.
 * Document numbers are KEY plus a clock suffix, so each run writes fresh rows. Results are read
 * back with MysqlQuery.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * What the downstream customer C100002 (corp 100002) received from us becomes our sale; a retail sale's goods are
 * scanned out by serial number; an approval's subject follows its document; a logistics quote is saved.
 */
class DownstreamPagesTest extends TranPageTest {

    @Test
    void downstreamReceiptIsListedAndMadeASale() throws Exception {
        // sales without a sales order are allowed (the corp's option)
        sql("delete from corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP_NO);
        // The option is deleted just before, so this insert cannot meet an existing row.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP_NO);
        warehouse();
        String part = part(1), abNo = "AB" + KEY + System.nanoTime() % 10000, today = new FastDate().getDate();
        // Corp 100002 records a confirmed receipt of 3 at 10, 30 in all; its line carries our part
        // code in SupPart_, and the sale checked below is looked up by that code.
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_,TOriAmount_,Remark_) "
                + "values ('100002','AB',?,?,'S100001',1,1,30,'下游进货')", abNo, today);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,SupPart_,Desc_,Unit_,Rate1_,Num_,GoodUP_,Discount_,OriUP_,OriAmount_,Final_) "
                + "values ('100002',?,1,'X1',?,'下游商品','PCS',1,3,10,1,10,30,1)", abNo, part);
        // The search covers only today, the date the receipt was given.
        String html = post("/forms/FrmImpCusAB", "submit", "search", "CusCorpNo_", "100002", "TBDate_From", today,
                "TBDate_To", today);
        TranDocumentFlow.assertShows(html, abNo);
        TranDocumentFlow.assertShows(get("/forms/FrmImpCusAB.download?tbNo=" + abNo + "&cusCorpNo=100002"), "下游商品");
        // appendToBC is given no document number, so it works on the receipt downloaded by the
        // previous request; these three calls must stay in this order.
        TranDocumentFlow.assertShows(get("/forms/FrmImpCusAB.appendToBC"), "生成销售单成功");
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select sum(b.Num_) as Num_ from TranB1H h inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        // The new sale keeps the receipt number in ManageNo_, so summing its lines for our part
        // must give the 3 received.
        query.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and b.PartCode_='%s'", CORP_NO, abNo, part);
        query.open();
        assertEquals(3, query.getDouble("Num_"));
    }

    @Test
    void productIsScannedOntoARetailSaleOnThePhone() throws Exception {
        String part = part(2), beNo = "BE" + KEY + System.nanoTime() % 10000, serial = "SN" + KEY + System.nanoTime() % 10000;
        sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values (?,'BE',?,?,?,1,1)", CORP_NO,
                beNo, new FastDate().getDate(), cus());
        sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,Final_) "
                + "values (?,?,1,?,'测试商品2','PCS',2,20,40,1)", CORP_NO, beNo, part);
        // The serial is stored as one corp 100002 sold us, with no retail sale set yet; the scan
        // must fill BENo_ with this sale's number.
        sql("insert into scanbeserialnumber (CorpNo_,SupCorpNo_,BCNo_,SupPart_,SerialNumber_,PartCode_,Desc_,Unit_,ABNo_,AppUser_) "
                + "values (?,'100002','BC0',?,?,?,'测试商品2','PCS','AB0',?)", CORP_NO, part, serial, part, USER_CODE);
        try {
            // device=phone applies to the pages that follow; the finally block requests device=pc
            // so later tests get PC pages.
            String html = get("/forms/FrmFurnitureBE?device=phone&submit=search&TBNo_=" + beNo);
            TranDocumentFlow.assertShows(html, "待扫描商品");
            html = get("/forms/FrmFurnitureBE.scan?tbNo=" + beNo + "&SerialNumber_=" + serial + "&submit=search");
            TranDocumentFlow.assertShows(html, "扫描成功");
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select BENo_ from scanbeserialnumber where CorpNo_='%s' and SerialNumber_='%s'", CORP_NO, serial);
            query.open();
            assertEquals(beNo, query.getString("BENo_"));
        } finally {
            get("/forms/FrmFurnitureBE?device=pc");
        }
    }

    @Test
    void approvalSubjectFollowsItsDocument() throws Exception {
        String tbNo = "UB" + KEY + System.nanoTime() % 10000;
        sql("insert into t_tranb1_change_h (corp_no_,tb_no_,tb_,status_,create_user_) values (?,?,'UB',2,?)", CORP_NO,
                tbNo, USER_CODE);
        // The change line refers to sale BC0001, and the refreshed subject must name it.
        sql("insert into t_tranb1_change_b (corp_no_,tb_no_,it_,part_code_,src_no_,src_it_,num_,price_,src_num_,src_price_) "
                + "values (?,?,1,'P1','BC0001',1,5,12,4,10)", CORP_NO, tbNo);
        // The subject starts as 'old', so a subject containing BC0001 can only come from the
        // update.
        sql("insert into workflow_record (CorpNo_,TBNo_,TB_,It_,FlowUser_,Subject_,Status_,NotifyTime_,AppUser_) "
                + "values (?,?,'UB',1,?,'old',0,now(),?)", CORP_NO, tbNo, USER_CODE, USER_CODE);
        TranDocumentFlow.assertShows(get("/forms/FrmMyWorkFlow.updateSubject?tbNo=" + tbNo), "更新完成");
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Subject_ from workflow_record where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        query.open();
        assertTrue(query.getString("Subject_").contains("BC0001"), query.getString("Subject_"));
    }

    @Test
    void logisticsQuoteLinesAreSaved() throws Exception {
        String tbNo = "LQ" + KEY + System.nanoTime() % 10000;
        sql("insert into t_logistics_quote_h (CorpNo_,TBNo_,TBDate_,Logistics_,Status_,Final_) values (?,?,?,'顺丰',0,0)",
                CORP_NO, tbNo, new FastDate().getDate());
        sql("insert into t_logistics_quote_b (CorpNo_,TBNo_,It_,Area1_,Area2_,OriUP_) values (?,?,1,'广东','深圳',8)",
                CORP_NO, tbNo);
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo).setValue("Logistics_", "顺丰").setValue("TBDate_", new FastDate().getDate());
        in.append().setValue("It_", 1).setValue("OriUP_", 9.5).setValue("Remark_", "调价");
        DataSet out = service("SvrLogisticsQuote.save", in);
        assertTrue(out.isOk(), out.message());
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select OriUP_ from t_logistics_quote_b where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        query.open();
        assertEquals(9.5, query.getDouble("OriUP_"));
    }
}
