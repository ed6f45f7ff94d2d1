package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** A retail sale's edit page and its checkout, as the cashier uses them. */
class TFrmTranBETest extends ProgramTest {

    @Test
    void checkoutKeepsTheCardAccountPicked() throws Exception {
        // The code is at most 5 digits. It also serves as the member card number.
        String cus = "CBA" + System.nanoTime() % 100000;
        // insert ignore: the warehouse row may already be there from an earlier test.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, cus, cus, "会员乙", "13800000001");
        // the corp's walk-in customer, whose member card retail sales take
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        // The old value is cleared first, so this customer is the only default.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?)", CORP_NO, cus);
        DataSet in = new DataSet();
        in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1);
        // append makes the retail draft and returns its number.
        DataSet out = service("TAppTranBE.append", in);
        assertTrue(out.isOk(), out.json());
        String tbNo = out.head().getString("TBNo_");

        // the member field's label is the page's link to change the member
        String html = get("/forms/TFrmTranBE.modify?tbNo=" + tbNo);
        assertTrue(html.contains("<a href=\"TFrmTranBE.searchVipInfo\""), html);

        // the card account is filled by a picker into a readonly field, and posted with the form
        html = post("/forms/TFrmTranBE.accounts", "submit", "1", "opera", "modify", "Code_", "1", "PayAmount_", "0",
                "GiveAmount_", "0", "BankName_", "测试银行", "BankAmount_", "5", "FastAmount_", "0");
        MysqlQuery head = new MysqlQuery(handle());
        head.add("select BankName_ from TranB2H where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        // The name is read from the head table. The page is the failure message.
        assertEquals("测试银行", head.openReadonly().getString("BankName_"), html);
    }
}
