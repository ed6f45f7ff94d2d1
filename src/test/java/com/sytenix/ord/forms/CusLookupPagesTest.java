/*
 * Checks the customer, trade zone, bundle and option lookups that document pages use. Pages are
 * read through the TranPageTest helpers, and services are called locally with a DataRow of inputs.
 * Seeded rows use insert ignore or replace so reruns don't fail on existing keys. cus() and
 * part(n) come from the base class.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.CustomServices;

/** The customer, zone, bundle and option lookups of the document pages. */
class CusLookupPagesTest extends TranPageTest {

    @Test
    void deliveringCustomerOfTheZoneIsListed() throws Exception {
        String code = "Z" + KEY;
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,AreaLevel_,Area1_) values (?,?,?,?,?,?,?)",
                CORP_NO, code, "代发客户" + KEY, "代发客户" + KEY, "V" + KEY, 2, "广东省");
        // The customer is stored at area level 2, so a level-2 search must list it and a level-1
        // search must not.
        String path = "/forms/SelectTradeZone?submit=search&SearchText_=" + code + "&AreaLevel_=";
        TranDocumentFlow.assertShows(get(path + "2"), "代发客户" + KEY);
        assertFalse(get(path + "1").contains("代发客户" + KEY));
    }

    @Test
    void bundleIsFoundForAWebOrder() throws Exception {
        String bindSn = "BD" + KEY;
        sql("insert ignore into s_link_goods_bind_head (corp_no_,bind_sn_,bind_name_) values (?,?,?)", CORP_NO, bindSn,
                "组合商品" + KEY);
        get("/forms/TFrmTranOC.modify?tbNo=OC" + KEY);
        TranDocumentFlow.assertShows(get("/forms/TFrmTranOC.appendFromBind?submit=search&SearchText_=" + bindSn),
                "组合商品" + KEY);
    }

    @Test
    void customerOfTheUsersOrderIsInTheHistoryAndItsCreditIsItsLimitLessWhatItUses() throws Exception {
        String cusCode = cus();
        // Making an order for the customer is what puts it into the search box's history.
        new TranDocumentFlow("TFrmTranOD").create(cusCode);
        TranDocumentFlow.assertShows(get("/forms/TFrmTranOD.searchBox"), "测试客户" + KEY);

        sql("update cusinfo set AllowAmount_=? where CorpNo_=? and Code_=?", 1000, CORP_NO, cusCode);
        // Any credit line left by an earlier run is removed, so only the 300 inserted next is
        // counted as used.
        sql("delete from cus_credit_line where CorpNo_=? and CusCode_=?", CORP_NO, cusCode);
        sql("insert into cus_credit_line (CorpNo_,CusCode_,Amount_) values (?,?,?)", CORP_NO, cusCode, 300);
        var credit = CrmServices.TAppCusInfo.getCusCreditLimit.callLocal(handle(), DataRow.of("CusCode_", cusCode));
        // A limit of 1000 with 300 in use gives 1000 - 300 = 700.
        assertEquals(700, credit.dataOut().head().getDouble("CusCredits"), 0.001);
        var single = CrmServices.TAppCusInfo.DownloadSingle.callLocal(handle(), DataRow.of("Code_", "NO" + KEY));
        // An unknown customer code must fail, and the message must name that code.
        assertTrue(single.isFail() && single.message().contains("NO" + KEY), single.message());
    }

    @Test
    void retailPagesListEnabledCustomers() throws Exception {
        String cusCode = cus();
        TranDocumentFlow.assertShows(get("/forms/FrmTranCheckoutBE.selectCus"), "测试客户" + KEY);
        var svr = CrmServices.TAppCusInfo1.Download.callLocal(handle(), DataRow.of("Code_", cusCode));
        assertEquals("测试客户" + KEY, svr.dataOut().getString("ShortName_"));
    }

    @Test
    void productOfACustomersCorpIsAddedAndMapped() throws Exception {
        String cusCorpNo = "X" + KEY;
        String partCode = "Q" + KEY;
        // The product belongs to the customer's corp, not ours.
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,?)", cusCorpNo, partCode,
                "客户商品", "规格", "PCS");
        get("/forms/TFrmTranOD.appendPartInfo?cusCorpNo=" + cusCorpNo + "&cusPart=" + partCode + "&cusCode=" + cus()
                + "&tbNo_DA=DA" + KEY);
        MysqlQuery query = new MysqlQuery(handle());
        // The join checks that our corp now holds a copy of the product under the same code and
        // that part_cus maps it to the customer's corp and part.
        query.add("select p.Desc_,c.CusPart_ from PartInfo p inner join part_cus c on c.CorpNo_=p.CorpNo_");
        query.add("and c.PartCode_=p.Code_ where p.CorpNo_='%s' and p.Code_='%s' and c.CusCorpNo_='%s'", CORP_NO,
                partCode, cusCorpNo);
        query.openReadonly();
        assertEquals("客户商品", query.getString("Desc_"));
        assertEquals(partCode, query.getString("CusPart_"));
    }

    @Test
    void documentTypeOptionsAndPackingRowsAreRead() throws Exception {
        // The type code is Q plus up to four digits from the clock, so the option row is unlikely
        // to clash with an existing type.
        String tb = "Q" + Long.toString(System.nanoTime() % 10000);
        sql("replace into tb_options (CorpNo_,TB_,AutoPrint_) values (?,?,?)", CORP_NO, tb, 1);
        try {
            assertTrue(AdminServices.TAppTBOptions.Download.callLocal(handle(), DataRow.of("TB_", tb)).dataOut().head()
                    .getBoolean("AutoPrint_"));
        } finally {
            sql("delete from tb_options where CorpNo_=? and TB_=?", CORP_NO, tb);
        }
        // Once the row is gone, download falls back to defaults: auto print off, draft printing
        // allowed.
        DataRow none = AdminServices.TAppTBOptions.Download.callLocal(handle(), DataRow.of("TB_", tb)).dataOut().head();
        assertFalse(none.getBoolean("AutoPrint_"));
        assertTrue(none.getBoolean("AllowDraftPrint_"));

        DataRow key = DataRow.of("CusCode_", cus(), "PartCode_", part(31));
        // With no mapping the download returns no rows; after one row is inserted it returns
        // exactly one.
        assertEquals(0, CustomServices.TApp164003CusPart.download.callLocal(handle(), key).dataOut().size());
        sql("insert into t_164003_cus_part (CorpNo_,CusCode_,PartCode_) values (?,?,?)", CORP_NO, cus(), part(31));
        assertEquals(1, CustomServices.TApp164003CusPart.download.callLocal(handle(), key).dataOut().size());
    }
}
