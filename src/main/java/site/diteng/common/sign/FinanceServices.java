/*
 * Gathers ServiceSign constants for nine finance service beans, from SvrAPCashApply to
 * TAppYMDSale, as public static final fields. Each nested class is initialized on first use and
 * builds its signs once, so every caller shares one ServiceSign object per method. The names keep
 * the exact spelling of each string, with underscores and mixed case, because only the string is
 * handed to ServiceSign.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class FinanceServices {
    public static class SvrAPCashApply {
        public static final ServiceSign createDAtoPF = new ServiceSign("SvrAPCashApply.createDAtoPF");
    }

    /**
     * The field names follow the strings exactly, e.g. get_custrade_history in lower case next to
     * GetARDetailedHistory in mixed case.
     */
    public static class TAppCusBook {
        public static final ServiceSign get_custrade_history = new ServiceSign("TAppCusBook.get_custrade_history");
        public static final ServiceSign GetARDetailedHistory = new ServiceSign("TAppCusBook.GetARDetailedHistory");
    }

    /**
     * Eight signs; ODdownload and ODdownload_SaleDetail are strings distinct from
     * download_SaleDetail and from the other download_ signs, so a caller must pick the matching
     * constant.
     */
    public static class TAppProductAnalyse {
        public static final ServiceSign download_AreaList = new ServiceSign("TAppProductAnalyse.download_AreaList");
        public static final ServiceSign download_cus = new ServiceSign("TAppProductAnalyse.download_cus");
        public static final ServiceSign download_PartType = new ServiceSign("TAppProductAnalyse.download_PartType");
        public static final ServiceSign download_SaleDetail = new ServiceSign("TAppProductAnalyse.download_SaleDetail");
        public static final ServiceSign download_SalesList = new ServiceSign("TAppProductAnalyse.download_SalesList");
        public static final ServiceSign downloadBCDetailByOrdNo = new ServiceSign("TAppProductAnalyse.downloadBCDetailByOrdNo");
        public static final ServiceSign ODdownload = new ServiceSign("TAppProductAnalyse.ODdownload");
        public static final ServiceSign ODdownload_SaleDetail = new ServiceSign("TAppProductAnalyse.ODdownload_SaleDetail");
    }

    public static class TAppPurchaseAnalyse {
        public static final ServiceSign download = new ServiceSign("TAppPurchaseAnalyse.download");
        public static final ServiceSign download_PurchaseDetail = new ServiceSign("TAppPurchaseAnalyse.download_PurchaseDetail");
        public static final ServiceSign getABAmount = new ServiceSign("TAppPurchaseAnalyse.getABAmount");
    }

    /**
     * Shares no constants with TAppCusBook; its two signs are separate strings on another bean.
     */
    public static class TAppSupBook {
        public static final ServiceSign get_SupTrade_Detail = new ServiceSign("TAppSupBook.get_SupTrade_Detail");
        public static final ServiceSign GetAPDetailedHistory = new ServiceSign("TAppSupBook.GetAPDetailedHistory");
    }

    public static class TAppTranAP {
        public static final ServiceSign getAPInfo = new ServiceSign("TAppTranAP.getAPInfo");
    }

    /**
     * The method part ends in 2, and this class holds no sign named getARInfo.
     */
    public static class TAppTranAR {
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        /**
         * update_status also appears on TAppTranFY. The nested class, not the field name, tells
         * the two signs apart, so callers must qualify the field with its class.
         */
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
    }

    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }

    /**
     * Three signs whose names end ByDay, ByMonth and ByYear; each is a separate method string on
     * one bean.
     */
    public static class TAppYMDSale {
        public static final ServiceSign download_ByDay = new ServiceSign("TAppYMDSale.download_ByDay");
        public static final ServiceSign download_ByMonth = new ServiceSign("TAppYMDSale.download_ByMonth");
        public static final ServiceSign download_ByYear = new ServiceSign("TAppYMDSale.download_ByYear");
    }
}
