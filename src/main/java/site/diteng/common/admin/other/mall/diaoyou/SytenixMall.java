package site.diteng.common.admin.other.mall.diaoyou;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;

/**
 * The partner mall that some corps sell through: open for a corp when the settings give its address
 * (mall.diaoyou.&lt;corpNo&gt;.url); its api is that address plus the path of the call.
 */
public class SytenixMall {
    private static final Logger log = LoggerFactory.getLogger(SytenixMall.class);

    /** The calls the mall offers, with their path. */
    public enum CMallUrlEnum {
        /**
         * The constant names are what code refers to; only the path is sent to the mall.
         */
        作废订单("/order/cancel"),
        订单发货("/order/deliver"),
        物料入账("/material/append"),
        物料回收("/material/recycle"),
        积分入账("/integral/append"),
        积分回收("/integral/recycle");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    private static String site(String corpNo) {
        // A missing setting gives "", which closes the mall for that corp. For corp "1000" the key
        // is mall.diaoyou.1000.url.
        return ServerConfig.getProperty(String.format("mall.diaoyou.%s.url", corpNo), "");
    }

    public static boolean isOpen(String corpNo) {
        return !site(corpNo).isEmpty();
    }

    public static String getApi(String corpNo, CMallUrlEnum url) {
        // Every path starts with "/", so the configured address should not end with one.
        return site(corpNo) + url.path();
    }

    /** Posts the record to the mall's call for the corp (when the mall is open); the mall's answer, or "". */
    public static String post(String corpNo, CMallUrlEnum url, DataRow record) {
        // A closed mall sends no request and gives the same "" as a failed call.
        if (!isOpen(corpNo))
            return "";
        try {
            String response = new Curl().doPost(getApi(corpNo, url), record.json());
            log.info("mall {} {}: {}", url.path(), record.json(), response);
            return response;
        } catch (IOException | InterruptedException e) {
            log.error("mall {} {}: {}", url.path(), record.json(), e.getMessage());
            return "";
        }
    }
}
