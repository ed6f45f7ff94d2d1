package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.mysql.MysqlQuery;

/** The picking sheets by picking-machine account: the accounts are the corp's users of that kind. */
class FrmPrintCWSortingTest extends ProgramTest {

    @Test
    void printingASheetCountsThePrint() throws Exception {
        String account = "PC" + System.nanoTime() % 100000000;
        String tbNo = "BC" + account;
        sql("insert into userinfo (CorpNo_,Code_,Name_,AccountType_) values (?,?,'拣货机',1)", CORP_NO, account);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_) values (?,'BC',?,curdate(),'C100002')", CORP_NO, tbNo);
        sql("insert into printcwsorting (CorpNo_,TB_,TBNo_,CusCode_,PrintCWAccount_) values (?,'BC',?,'C100002',?)",
                CORP_NO, tbNo, account);
        String page = get("/forms/FrmPrintCWSorting");
        assertTrue(page.contains("<option value=\"" + account + "\""), page);

        getBytes("/forms/FrmPrintCWSorting.exportPdf?width=80&tbNos=" + tbNo + "%60" + account);
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select PrintTimes_ from printcwsorting where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        assertEquals(1, query.openReadonly().getInt("PrintTimes_"));
    }
}
