/*
 * Checks that SvrCardCusType answers from a result kept in Redis. Sale data inserted after the
 * first call does not change the answer until the cached keys for this corp are deleted, after
 * which the answer differs. The cache and the sale rows are both cleared before the test starts
 * and after it ends.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/** A card marked @ServiceCache(level = user) answers from its kept result until that expires. */
class ServiceCacheTest extends ProgramTest {
    static final String TBNO = "BCCACHE01";

    /**
     * Deletes every key matching this service and corp. The connection is returned to the pool
     * through try-with-resources.
     */
    static void clearCache() {
        try (Jedis redis = JedisFactory.getJedis()) {
            for (String key : redis.keys("service-cache:SvrCardCusType:" + CORP_NO + ":*"))
                redis.del(key);
        }
    }

    static void cleanUp() {
        sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, TBNO);
        sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, TBNO);
    }

    @Test
    void cardResultIsKeptUntilItExpires() throws Exception {
        cleanUp();
        // The cache is cleared first, so the first call computes a fresh result rather than
        // reading one left by an earlier run.
        clearCache();
        DataSet first = service("SvrCardCusType", new DataSet());
        assertTrue(first.isOk(), first.message());

        // Delete-then-insert lets the fixed codes CACHE01 and CACHE-P1 be reused on every run.
        sql("delete from cusinfo where CorpNo_=? and Code_='CACHE01'", CORP_NO);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,OutUPLevel_) values (?,'CACHE01','缓存','缓存',1)", CORP_NO);
        sql("delete from PartInfo where CorpNo_=? and Code_='CACHE-P1'", CORP_NO);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values (?,'CACHE-P1','缓存品','个')", CORP_NO);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_,Status_) values (?,'BC',?,?,'CACHE01',1,1)",
                CORP_NO, TBNO, new Datetime().getDate());
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_) values (?,?,1,'CACHE-P1',7,1)", CORP_NO, TBNO);

        // The JSON is identical even though a new sale of 7 now exists, so the answer came from
        // the kept result.
        assertEquals(first.json(), service("SvrCardCusType", new DataSet()).json());
        clearCache();
        // With the keys gone, the service recomputes its answer, which now includes the new sale
        // and so differs.
        assertNotEquals(first.json(), service("SvrCardCusType", new DataSet()).json());
        cleanUp();
        clearCache();
    }
}
