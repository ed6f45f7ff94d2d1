/*
 * Gathers ServiceSign constants for the beans SvrCheckDraftTB and TAppTBOptions, so callers refer
 * to a shared static field instead of writing the name string at each call. Only the string
 * reaches ServiceSign, so if a service method is renamed, its string here must change too.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class AdminServices {
    public static class SvrCheckDraftTB {
        public static final ServiceSign getDraftNum = new ServiceSign("SvrCheckDraftTB.getDraftNum");
    }

    public static class TAppTBOptions {
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault");
        public static final ServiceSign Download = new ServiceSign("TAppTBOptions.Download");
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource");
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
