package com.sytenix.ord.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

class OrdH_updatePlanNumTest extends ProgramTest {
    private final String ordNo = "OD" + System.currentTimeMillis();

    /**
     * Each call opens a new query, so every assertion sees the line as the latest execute left it.
     */
    private MysqlQuery line(int it) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select PlanNum_,MakeNum_,PlanStatus_ from OrdB where CorpNo_='%s' and TBNo_='%s' and It_=%s",
                CORP_NO, ordNo, it);
        query.openReadonly();
        return query;
    }

    @Test
    void planningCountsUpToTheOrderedQuantity() throws Exception {
        sql("insert into OrdB (CorpNo_,TBNo_,It_,Num_,PlanStatus_) values (?,?,1,10,0),(?,?,2,5,3)", CORP_NO, ordNo,
                CORP_NO, ordNo);
        OrdH_updatePlanNum tool = new OrdH_updatePlanNum(handle());
        tool.execute(ordNo, 1, 4);
        assertEquals(4, line(1).getDouble("PlanNum_"));
        assertEquals(10, line(1).getDouble("MakeNum_"));
        assertEquals(1, line(1).getInt("PlanStatus_"));
        tool.execute(ordNo, 1, 6);
        assertEquals(2, line(1).getInt("PlanStatus_"));
        // a line marked as not to be planned is refused
        assertThrows(DataValidateException.class, () -> tool.execute(ordNo, 2, 1));
    }

    @AfterEach
    void cleanUp() {
        sql("delete from OrdB where CorpNo_=? and TBNo_=?", CORP_NO, ordNo);
    }
}
