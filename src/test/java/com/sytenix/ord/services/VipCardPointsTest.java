package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** The points a member spent on a mall order (Integral_) go back to the card when the order is turned back to a draft. */
class VipCardPointsTest extends ProgramTest {

    @Test
    void mallOrderBackToDraftGivesItsPointsBack() throws Exception {
        // The remainder keeps the card code unique per run, so rows left by an earlier run do not
        // clash with this one.
        String code = "C-VP" + System.nanoTime() % 1000000;
        // The card starts with 100 points. The same code serves as card code and customer code, so
        // the order appended below belongs to this member.
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_,Values_) values (?,?,?,'会员丁',1,100)",
                CORP_NO, code, code);
        DataSet in = new DataSet();
        in.head().setValue("CusCode_", code).setValue("IsBE_", false).setValue("DeliverType_", 0)
                .setValue("Contact_", "张三").setValue("Mobile_", "13800000001");
        // Appending makes a new order for the member. Its number is read back so the order can be
        // changed directly by SQL.
        String tbNo = service("TAppTranOC.append", in).head().getString("TBNo_");
        // confirmed, ordered in the mall by the member, who paid 10 points
        sql("update TranOCH set Status_=1,OrderChannel_='DITENG_C_MALL',CardNo_=?,Integral_=10 where CorpNo_=? and TBNo_=?",
                code, CORP_NO, tbNo);

        DataSet head = new DataSet();
        head.head().setValue("TBNo_", tbNo);
        DataSet out = service("TAppTranOC.updateStatus0", head);
        assertTrue(out.isOk(), out.json());
        MysqlQuery card = new MysqlQuery(handle());
        card.add("select Values_ from vipcard where CorpNo_='%s' and Code_='%s'", CORP_NO, code);
        // 110 is the card's 100 points plus the 10 Integral_ the order had taken.
        assertEquals(110, card.openReadonly().getInt("Values_"));
        sql("delete from TranOCH where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, code);
    }
}
