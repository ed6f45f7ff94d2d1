package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class FrmCheckSupAPTest extends ProgramTest {

    @Test
    void showsMonthlyPayableFromSupplierReceivables() throws Exception {
        String no = String.valueOf(System.nanoTime() % 1000000);
        String supCode = "AS" + no;
        String cusCode = "AC" + no;
        String ym = new FastDate().getYearMonth();
        try {
            // the supplier is a corp of its own (here the same corp) keeping us as customer cusCode
            sql("insert into SupInfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", CORP_NO, supCode,
                    "对账供应商", "对账供应商", CORP_NO);
            sql("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", CORP_NO, cusCode,
                    "对账客户", "对账客户", CORP_NO);
            sql("insert into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,InitAmount_,AddAmount_,CutAmount_,EndAmount_) "
                    + "values (?,'AR',?,?,100,50,30,120)", CORP_NO, ym, cusCode);
            String page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", supCode, "YMFrom", ym, "YMTo", ym);
            assertTrue(page.contains(cusCode) && page.contains(">120<") && page.contains("合计"), page);
            // the mall's bill page leads to the same report
            assertTrue(get("/forms/FrmMallBill").contains("起始年月"));
            page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", supCode, "YMFrom", "202601", "YMTo",
                    "202612");
            assertTrue(page.contains("查询时间不能超过6个月"), page);
        } finally {
            sql("delete from SupInfo where CorpNo_=? and Code_=?", CORP_NO, supCode);
            sql("delete from CusInfo where CorpNo_=? and Code_=?", CORP_NO, cusCode);
            sql("delete from ARAPamount where CorpNo_=? and ObjCode_=?", CORP_NO, cusCode);
        }
    }
}
