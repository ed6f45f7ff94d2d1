/*
 * Builds a document number as the type code, then today's yyMMdd, then a per-day sequence padded
 * to at least three digits. Because Redis INCR is atomic, concurrent callers for the same corp,
 * type and day receive distinct sequences.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.TBType;

/**
 * 利用 Redis 计数器生成单号，计数键按帐套、单别与日期区分，
 * 首次生成时设置有效期一天
 */
public class AtomicOrder {
    private final static Logger log = LoggerFactory.getLogger(AtomicOrder.class);

    private AtomicOrder() {

    }

    /**
     * Example: the third call on a day for type "OC" yields "OC" + yyMMdd + "003".
     */
    public static String get(String corpNo, String tb) {
        if (Utils.isEmpty(corpNo))
            throw new RuntimeException(Lang.as("帐套代码不允许为空"));
        if (Utils.isEmpty(tb))
            throw new RuntimeException(Lang.as("单别代码不允许为空"));

        String currentDate = new Datetime().format("yyMMdd");
        String key =String.format("%s.%s.%s", corpNo, tb, new FastDate());
        log.info("单别 {} key {}", tb, key);
        // Try-with-resources returns the Redis connection even when getNewNo throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            long value = redis.incr(key);
            // The expiry is set only when the key is created, so later increments do not extend
            // its one-day lifetime.
            if (value == 1)
                redis.expire(key, 86400);
            String suffix = getNewNo(value);
            return tb + currentDate + suffix;
        }
    }

    // 总编码长度限制13位
    private static String getNewNo(long lastNo) {
        // Sequences from 1 to 99998 are accepted. Padding only widens short values (9 → "009",
        // 1234 → "1234"), so with a two-character type code the number reaches 2 + 6 + 5 = 13
        // characters.
        if (lastNo >= 99999)
            throw new RuntimeException(Lang.as("自动编码失败：总编码长度已超出最大长度13位！"));
        return String.format("%03d", lastNo);
    }

    /**
     * Calls Redis for real, then logs how %03d pads short values and leaves longer ones unchanged.
     */
    public static void main(String[] args) {
        log.info(get("911001", TBType.OC.name()));

        log.info(String.format("%03d", 9));
        log.info(String.format("%03d", 89));
        log.info(String.format("%03d", 789));
        log.info(String.format("%03d", 6789));
        log.info(String.format("%03d", 56789));
    }

}
