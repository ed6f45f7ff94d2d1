package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class ModulePagesTest extends ProgramTest {

    @Test
    void moduleTOrdListsItsPages() throws Exception {
        String page = get("/forms/TOrd");
        assertTrue(page.contains("管理公司的客户资料") && page.contains("href=\"FrmTradeBill\""), page);
    }

    @Test
    void moduleTRetailShowsItsReadme() throws Exception {
        assertTrue(get("/forms/TRetail").contains("进行零售相关的管理"));
    }

    @Test
    void kanbanSumsThisMonthsConfirmedDocuments() throws Exception {
        sql("delete from OrdH where CorpNo_=? and TBNo_ like 'ODK%'", CORP_NO);
        for (String tbNo : new String[] { "ODK01", "ODK02" })
            sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Final_,TOriAmount_) values (?,'OD',?,?,1,123.5)", CORP_NO,
                    tbNo, new FastDate().getDate());
        String page = get("/forms/McSalesStatistics");
        assertTrue(page.contains("247"), page);
        assertTrue(get("/forms/McPurchaseSupply").contains("<table"));
    }
}
