package com.sytenix.ord.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

class AtomicOrderTest {

    @Test
    void numbersCountPerCorpTypeAndDay() {
        String corpNo = "9" + (System.nanoTime() % 100000);
        String day = new Datetime().format("yyMMdd");
        String yesterday = new FastDate().inc(Datetime.DateType.Day, -1).toString();
        try (Jedis redis = JedisFactory.getJedis()) {
            // the counter another day reached does not carry over to today
            redis.setex(String.format("%s.%s.%s", corpNo, "OD", yesterday), 60, "7");
            // A number is the type, then yyMMdd, then a three-digit daily sequence from 001.
            assertEquals("OD" + day + "001", AtomicOrder.get(corpNo, "OD"));
            assertEquals("OD" + day + "002", AtomicOrder.get(corpNo, "OD"));
            assertEquals("OD" + day + "003", AtomicOrder.get(corpNo, "OD"));
            // another document type, and another corp, count on their own
            assertEquals("DA" + day + "001", AtomicOrder.get(corpNo, "DA"));
            assertEquals("OD" + day + "001", AtomicOrder.get(corpNo + "1", "OD"));
            // today's counter lapses within a day, so the next day starts at 1 again
            long ttl = redis.ttl(String.format("%s.%s.%s", corpNo, "OD", new FastDate()));
            // Today's key lapses within 86400 s; nothing else clears it.
            assertTrue(ttl > 0 && ttl <= 86400);
        }
    }
}
