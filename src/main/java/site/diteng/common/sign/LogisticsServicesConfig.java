package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs of the logistics services: one nested class per service bean.
 */
public class LogisticsServicesConfig {
    /**
     * Holds the sign for each called method of the TAppLogistics bean. Java builds the nested
     * class's static signs when that class is first used, not when the outer class loads.
     */
    public static class TAppLogistics {
        /**
         * The argument wraps onto the next line only for width. It is still one literal in the
         * "Service.method" form.
         */
        public static final ServiceSign searchLogisticsForCheck = new ServiceSign(
                "TAppLogistics.searchLogisticsForCheck");
    }
}
