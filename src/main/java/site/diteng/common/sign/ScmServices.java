package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class ScmServices {
    /**
     * Append and Search are capitalised in both field and string. The string names the method, so
     * its case must match exactly.
     */
    public static class TAppSCMBrand {
        public static final ServiceSign Append = new ServiceSign("TAppSCMBrand.Append");
        public static final ServiceSign Search = new ServiceSign("TAppSCMBrand.Search");
    }

    public static class TAppSupInfo {
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign getSupList = new ServiceSign("TAppSupInfo.getSupList");
    }
}
