/*
 * Groups the ServiceSign constants of eight service beans, from SvrTaskTranXJ to TAppVipCard, as
 * public static final fields. Each field is created once, when its nested class is first
 * initialized, so every caller shares one ServiceSign object per method. The class and field names
 * mirror the string, but only the string is passed on, and the compiler cannot catch a typo in it.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class CrmServices {
    public static class SvrTaskTranXJ {
        public static final ServiceSign append = new ServiceSign("SvrTaskTranXJ.append");
        public static final ServiceSign delete = new ServiceSign("SvrTaskTranXJ.delete");
    }

    public static class SvrTranKS {
        public static final ServiceSign download = new ServiceSign("SvrTranKS.download");
        public static final ServiceSign modifyHandleStatus = new ServiceSign("SvrTranKS.modifyHandleStatus");
    }

    public static class TAppCusInfo {
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
        public static final ServiceSign GetCusARAmount = new ServiceSign("TAppCusInfo.GetCusARAmount");
        public static final ServiceSign getCusCreditLimit = new ServiceSign("TAppCusInfo.getCusCreditLimit");
        public static final ServiceSign getHistory = new ServiceSign("TAppCusInfo.getHistory");
        public static final ServiceSign search = new ServiceSign("TAppCusInfo.search");
    }

    /**
     * TAppCusInfo1 is a bean apart from TAppCusInfo, so its Download sign lives in its own class.
     */
    public static class TAppCusInfo1 {
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo1.Download");
    }

    public static class TAppCusShareBrand {
        /**
         * The method part of the string keeps its underscore and mixed case exactly as written.
         */
        public static final ServiceSign GetNum_BrandAndPartCode = new ServiceSign("TAppCusShareBrand.GetNum_BrandAndPartCode");
        public static final ServiceSign GetSupBrands = new ServiceSign("TAppCusShareBrand.GetSupBrands");
    }

    public static class TAppSyncCus {
        public static final ServiceSign appendFromCusByCode = new ServiceSign("TAppSyncCus.appendFromCusByCode");
    }

    /**
     * The class name keeps its underscore, and the method part of the sign is execute, as for
     * SvrQimenDeliveryConfirm in MallServices.
     */
    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    public static class TAppVipCard {
        /**
         * The fields here mix cases (Append1, getARAmount, Search), and each one keeps the case of
         * the string it builds.
         */
        public static final ServiceSign Append1 = new ServiceSign("TAppVipCard.Append1");
        public static final ServiceSign getARAmount = new ServiceSign("TAppVipCard.getARAmount");
        public static final ServiceSign getDefaultVipCard = new ServiceSign("TAppVipCard.getDefaultVipCard");
        public static final ServiceSign Search = new ServiceSign("TAppVipCard.Search");
    }
}
