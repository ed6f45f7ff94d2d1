/*
 * Checks four separate behaviours: shop balance bookkeeping, keeping one remark per document,
 * white list lookup, and refusing an empty half-product search. The tests that write rows delete
 * their own rows first, so each can run again.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

class ShopAndRemarkTest extends ProgramTest {

    /**
     * Arguments are formatted into the SQL text via %s, and the query is opened read-only.
     */
    static MysqlQuery read(String sql, Object... args) {
        MysqlQuery ds = new MysqlQuery(handle());
        ds.add(sql, args);
        ds.openReadonly();
        return ds;
    }

    @Test
    void onlyOnlinePaymentsRaiseTheShopBalance() {
        sql("delete from s_link_shop_balance where corp_no_=? and shop_code_='SHOPT1'", CORP_NO);
        ShopBalanceTool tool = new ShopBalanceTool(handle());
        // Offline 50 plus online 30 gives a total of 80 and a balance of 30, so the assertions
        // expect the online -5 call to change neither figure.
        tool.offline("SHOPT1", 50);
        tool.online("SHOPT1", 30);
        tool.online("SHOPT1", -5);
        MysqlQuery ds = read("select * from s_link_shop_balance where corp_no_='%s' and shop_code_='SHOPT1'", CORP_NO);
        assertEquals(80, ds.getDouble("total_amount_"));
        assertEquals(50, ds.getDouble("offline_amount_"));
        assertEquals(30, ds.getDouble("balance_"));
    }

    @Test
    void aRemarkIsKeptOncePerDocument() {
        sql("delete from t_oc_history_remark where CorpNo_=? and TBNo_='OCT0001'", CORP_NO);
        HistoryRemark.save(handle(), "OCT0001", "it's urgent");
        // Saving the same text for OCT0001 a second time must not add a second row.
        HistoryRemark.save(handle(), "OCT0001", "it's urgent");
        assertEquals(1, read("select * from t_oc_history_remark where CorpNo_='%s' and TBNo_='OCT0001'", CORP_NO).size());
    }

    @Test
    void whiteListKnowsOnlyEnabledEntries() throws Exception {
        sql("delete from t_white_list where value_='WLT-13800000000'");
        var type = site.diteng.common.admin.entity.WhiteListEntity.WhiteListTypeEnum.司机;
        assertFalse(WhiteListUtils.check(handle(), type, "WLT-13800000000"));
        // Type 0 with status 1 is the row the test expects check to find for 司机.
        sql("insert into t_white_list (type_,value_,status_) values (0,'WLT-13800000000',1)");
        assertEquals(true, WhiteListUtils.check(handle(), type, "WLT-13800000000"));
    }

    @Test
    void halfProductSearchNeedsAText() throws Exception {
        // An empty search is refused with a fixed message.
        DataSet out = service("SvrWorkPlanOrdNoNum.search", new DataSet());
        assertFalse(out.isOk());
        assertEquals("请先输入查询条件！", out.message());
    }
}
