/*
 * Creates an online order on TFrmTranOE for the test customer, adds two products through
 * selectProduct, and checks the head total against the sum of the body lines. After all tests, the
 * orders made for that customer are removed.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.mysql.MysqlQuery;

/** 在线订货单 (OE) made through its page TFrmTranOE. */
class TFrmTranOETest extends TranPageTest {

    @AfterAll
    static void removeOrders() {
        // Body lines are deleted before the headers, because the subquery finds their numbers
        // through the headers.
        sql("delete from TranDEB where CorpNo_=? and TBNo_ in (select TBNo_ from TranDEH where CorpNo_=? and TB_='OE' and CusCode_=?)",
                CORP_NO, CORP_NO, "C" + KEY);
        sql("delete from TranDEH where CorpNo_=? and TB_='OE' and CusCode_=?", CORP_NO, "C" + KEY);
    }

    @Test
    void headTotalIsTheSumOfTheLines() throws Exception {
        String html = get("/forms/TFrmTranOE.appendHead?code=" + cus());
        // The new order's number is the first "OE" followed by digits on the returned page.
        Matcher m = Pattern.compile("OE\\d+").matcher(html);
        assertTrue(m.find(), html);
        String tbNo = m.group();
        post("/forms/TFrmTranOE.selectProduct", "partCode", part(51), "num", "2");
        post("/forms/TFrmTranOE.selectProduct", "partCode", part(52), "num", "1");
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select h.TOriAmount_,sum(b.OriAmount_) as Lines_,count(*) as Count_ from TranDEH h");
        query.add("join TranDEB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        query.add("where h.CorpNo_='%s' and h.TBNo_='%s' group by h.TOriAmount_", CORP_NO, tbNo);
        query.openReadonly();
        assertEquals(2, query.getInt("Count_"), query.json());
        // The expected 1540 is 2 × 510 + 1 × 520: the quantities posted times the prices the test
        // expects for part(51) and part(52). The head total must equal the summed lines.
        assertEquals(2 * 510 + 520, query.getDouble("Lines_"));
        assertEquals(2 * 510 + 520, query.getDouble("TOriAmount_"));
    }
}
