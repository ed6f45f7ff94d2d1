package site.diteng.common.admin.other.mall.diaoyou;

import cn.cerc.db.core.ServerConfig;

/**
 * The partner mall that some corps sell through: open for a corp when the settings give its address
 * (mall.diaoyou.&lt;corpNo&gt;.url); its api is that address plus the path of the call.
 */
public class SytenixMall {

    /** The calls the mall offers, with their path. */
    public enum CMallUrlEnum {
        作废订单("/order/cancel");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    private static String site(String corpNo) {
        return ServerConfig.getProperty(String.format("mall.diaoyou.%s.url", corpNo), "");
    }

    public static boolean isOpen(String corpNo) {
        return !site(corpNo).isEmpty();
    }

    public static String getApi(String corpNo, CMallUrlEnum url) {
        return site(corpNo) + url.path();
    }
}
